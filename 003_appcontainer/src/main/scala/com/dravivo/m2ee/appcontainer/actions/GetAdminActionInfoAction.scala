/*
 * Answers an admin request with a JSON array, under key action_info, of the names of the
 * container's admin actions; params is ignored.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.thirdparty.org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters.ListHasAsScala

class GetAdminActionInfoAction(val appContainer: AppContainer) extends AdminAction("get_admin_action_info") {
  override def execute(params: JSONObject): JSONObject = {
    val actionInfo = new JSONArray
    // Only action names are reported, in the order the container returns them.
    appContainer.getAdminActions.asScala.foreach(a => {
      actionInfo.put(a.getName)
    })
    // With no actions, the array is empty but the key is still present.
    new JSONObject().put("action_info", actionInfo)
  }
}
