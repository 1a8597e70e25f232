/*
 * Registers MIME types from the request: each JSON key is taken as a file extension and its string
 * value as the type, passed to the container pair by pair. The reply is an empty object.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.thirdparty.org.json.JSONObject

import scala.jdk.CollectionConverters.IteratorHasAsScala

class AddMimeTypeAction(container: AppContainer) extends AdminAction("add_mime_type") {
  override def execute(params: JSONObject): JSONObject = {
    params.keys.asScala.foreach { extension =>
      container.addMimeType(extension, params.getString(extension))
    }
    new JSONObject()
  }
}
