/*
 * Handles the "set_log_level" admin command by subscribing each chosen log subscriber to each
 * chosen log node at a given level. Subscribers come from "subscriber", which may be one name, an
 * array of names, "*" or absent. Node and level pairs come from either a top-level "node" and
 * "level" or a "nodes" array of objects with "name" and "level". Both sets are fully resolved
 * before the loop, so an unknown node, level or subscriber throws before any level changes. The
 * reply is an empty JSON object.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.{ILogManager, ILogNode, LogLevel, LogSubscriber}
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.thirdparty.org.json.{JSONArray, JSONException, JSONObject}

import scala.util.Try
import scala.jdk.CollectionConverters._

class SetLoglevelAction(logManager: ILogManager)
    extends AdminAction("set_log_level") {
  private val logger = logManager.getLogNode("Logging")

  override def execute(params: JSONObject): JSONObject = {
    val subscribers: Iterable[LogSubscriber] = determineSubscribers(params)
    // A missing "force" reads as false, so unknown node names are rejected by default.
    val nodeLevels: Map[ILogNode, LogLevel] = determineNodeLevels(params, params.optBoolean("force"))

    // Each subscriber is paired with each node, so 2 subscribers and 3 nodes give 6 subscribe
    // calls.
    for {
      subscriber <- subscribers
      (node, level) <- nodeLevels
    } {
      node.subscribe(subscriber, level)
      logger.debug(s"Loglevel for ${subscriber.getName}, lognode ${node.name} set to loglevel ${level.name}")
    }

    new JSONObject()
  }

  private def determineNodeLevels(params: JSONObject, force: Boolean): Map[ILogNode, LogLevel] =
    Option(params.optJSONArray("nodes")) match {
      case None =>
        // Without a "nodes" array, getString throws a JSONException if the top-level "node" or
        // "level" key is missing.
        Map(determineLogNode(params, "node", force) -> determineLogLevel(params))
      case Some(nodes: JSONArray) =>
        (for {
          i <- 0 until nodes.length
          node = nodes.getJSONObject(i)
        } yield determineLogNode(node, "name", force) -> determineLogLevel(node)).toMap
    }

  private def determineLogNode(jsonObject: JSONObject, parameterName: String, force: Boolean): ILogNode = {
    val node = jsonObject.getString(parameterName)
    // Names the manager does not know are accepted only when force is true.
    if (force || logManager.hasLogNode(node)) {
      logManager.getLogNode(node)
    } else {
      throw new AdminException(
        s"Unknown LogNode $node. Use the 'force' parameter with value 'true' to force setting log level for this node.")
    }
  }

  private def determineLogLevel(jsonObject: JSONObject): LogLevel = {
    val level = jsonObject.getString("level")
    // Any exception from valueOf, such as for a misspelled level, becomes an AdminException naming
    // the input.
    Try(LogLevel.valueOf(level))
      .getOrElse(throw new AdminException(s"Unknown LogLevel $level"))
  }

  private def determineSubscribers(params: JSONObject): Iterable[LogSubscriber] =
    // A missing key gives null, which Option turns into None. The array case is matched first,
    // then the literal "*", then any other string.
    Option(params.opt("subscriber")) match {
      case Some(subscribers: JSONArray) =>
        for {
          i <- 0 until subscribers.length
        } yield determineSubscriber(subscribers.getString(i))
      // "*" or no subscriber given means all subscribers
      case Some("*") | None =>
        logManager.allSubscribers.values.asScala
      case Some(subscriber: String) =>
        List(determineSubscriber(subscriber))
      // Other JSON values, such as a number or an object, end up here.
      case _ =>
        throw new JSONException(
          "Please use a string or an array of strings for 'subscribers'.")
    }

  private def determineSubscriber(name: String): LogSubscriber =
    // A null result for an unknown name becomes an AdminException.
    Option(logManager.getLogSubscriber(name))
      .getOrElse(throw new AdminException(s"Unknown LogSubscriber $name"))

}
