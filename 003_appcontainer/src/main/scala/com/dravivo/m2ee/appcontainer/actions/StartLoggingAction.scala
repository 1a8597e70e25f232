/*
 * Handles "start_logging" by calling start on the log manager and replying with an empty JSON
 * object. Its params are ignored.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.JSONObject
class StartLoggingAction(logManager: ILogManager) extends AdminAction("start_logging") {

  override def execute(params: JSONObject): JSONObject = {
    logManager.start()
    new JSONObject()
  }
}
