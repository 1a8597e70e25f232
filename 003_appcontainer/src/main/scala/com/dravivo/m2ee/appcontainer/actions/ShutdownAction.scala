/*
 * Handles "shutdown" by stopping the app container synchronously, then shutting down the admin
 * handler on a background future. The empty reply therefore returns without waiting for that.
 * "system_exit" defaults to true.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.{AdminAction, AppContainer}
import com.dravivo.thirdparty.org.json.JSONObject

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

class ShutdownAction(appContainer: AppContainer) extends AdminAction("shutdown") {

  override def execute(params: JSONObject): JSONObject = {
    val systemExit = params.optBoolean("system_exit", true)

    appContainer.shutDown()
    Future {
      appContainer.shutdownAdminHandler(systemExit)
    }
    new JSONObject()
  }
}
