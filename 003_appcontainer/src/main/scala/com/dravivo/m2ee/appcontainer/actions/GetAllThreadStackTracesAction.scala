/*
 * Dumps the stack of every live thread as a JSON object keyed by thread name, with each value an
 * array of that thread's frames.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.m2ee.api.AdminAction
import com.dravivo.thirdparty.org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters.MapHasAsScala
class GetAllThreadStackTracesAction extends AdminAction("get_all_thread_stack_traces") {
  override def execute(params: JSONObject): JSONObject = {
    val tracesByThreadName = new JSONObject
    Thread.getAllStackTraces.asScala.foreach {
      // Threads that share a name overwrite each other, so only the last one iterated keeps its
      // entry.
      case (thread, stack) => tracesByThreadName.put(String.valueOf(thread.getName), new JSONArray(java.util.Arrays.asList(stack: _*)))
    }
    tracesByThreadName
  }
}
