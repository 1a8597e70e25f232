/*
 * Status action that always replies with the fixed object {"status": "feut"}, whatever the
 * parameters.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.{JSONException, JSONObject}

class RuntimeStatusAction extends AdminAction("runtime_status") {
  @throws[JSONException]
  override def execute(params: JSONObject): JSONObject = {
    val feedback = new JSONObject
    feedback.put("status", "feut")
    feedback
  }
}
