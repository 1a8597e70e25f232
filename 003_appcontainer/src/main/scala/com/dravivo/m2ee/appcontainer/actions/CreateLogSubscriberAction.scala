/*
 * Hands the whole request object to the log manager to create a subscriber, then replies with an
 * empty object.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.JSONObject

class CreateLogSubscriberAction(logManager: ILogManager) extends AdminAction("create_log_subscriber") {
  override def execute(params: JSONObject): JSONObject = {
    logManager.createSubscriber(params)
    new JSONObject()
  }
}
