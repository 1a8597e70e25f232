/*
 * Closes standard input, output and error, each inside its own Try so a failure on one does not
 * stop the others, then replies with an empty object.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.JSONObject

import scala.util.Try

class CloseStdIOAction extends AdminAction("close_stdio") {
  override def execute(params: JSONObject): JSONObject = {
    Try(System.in.close())
    Try(System.out.close())
    Try(System.err.close())
    new JSONObject()
  }
}
