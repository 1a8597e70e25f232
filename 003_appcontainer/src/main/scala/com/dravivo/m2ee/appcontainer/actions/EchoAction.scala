/*
 * Echo check: the request must carry "echo" set to "ping". The reply is "pong" while the log
 * manager holds no critical messages; otherwise it is "krak" with the total critical count and one
 * entry per held message.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.{ILogManager, LogMessage}
import com.dravivo.m2ee.api.AdminHandlerErrorCode.Echo.NoPing
import com.dravivo.m2ee.api.{AdminAction, InfoAdminException}
import com.dravivo.thirdparty.org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters.ListHasAsScala

class EchoAction(val logManager: ILogManager) extends AdminAction("echo") {
  override def execute(params: JSONObject): JSONObject = {
    val ping = params.getString("echo")
    // Any other value, such as "Ping", fails with the NoPing code, while a missing key already
    // throws in getString.
    if (ping != "ping") throw new InfoAdminException(NoPing)

    val result = new JSONObject
    val messages: java.util.List[LogMessage] = logManager.getCriticalMessages
    if (messages.isEmpty) {
      result.put("echo", "pong")
    } else {
      result.put("echo", "krak")
      result.put("critical_count", logManager.getTotalNumberOfCriticalMessages)
      val errors = new JSONArray
      messages.asScala.foreach(message => {
        val error = new JSONObject
        error.put("timestamp", message.timestamp)
        error.put("message", message.message)
        // A null cause is written as an empty string, because org.json's put with null would drop
        // the key.
        error.put("cause", Option(message.cause).getOrElse(""))
        errors.put(error)
      })
      result.put("errors", errors)
    }
    result
  }
}
