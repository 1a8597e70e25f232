/*
 * Removes the log subscriber named by the request's "name" field and replies with an empty object.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.JSONObject

class RemoveLogSubscriberAction(logManager: ILogManager) extends AdminAction("remove_log_subscriber") {
  override def execute(params: JSONObject): JSONObject = {
    val subscriberName = params.getString("name")
    logManager.removeLogSubscriber(subscriberName)

    new JSONObject
  }
}
