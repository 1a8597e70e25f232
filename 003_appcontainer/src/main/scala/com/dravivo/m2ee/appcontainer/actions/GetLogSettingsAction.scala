/*
 * Reports which log nodes feed which subscribers, and at what level. The request picks one view:
 * "node" lists that node's subscribers, "subscriber" lists that subscriber's level per node, and
 * "sort" gives the whole map keyed by subscriber or by node. Unknown names, an unknown sort value,
 * or none of the three keys raise AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.{ILogManager, ILogNode, LogLevel, LogSubscriber}
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.thirdparty.org.json.JSONObject

import scala.jdk.CollectionConverters.{CollectionHasAsScala, MapHasAsScala}

class GetLogSettingsAction(logManager: ILogManager) extends AdminAction("get_log_settings") {
  override def execute(params: JSONObject): JSONObject = {
    // The keys are tried in the order node, subscriber, sort, and only the first one present is
    // used. For example, {node: a, sort: x} never looks at sort.
    Option(params.optString("node", null))
      .map(getSubscribersForNode)
      .orElse(Option(params.optString("subscriber", null)).map(getNodesForSubscriber))
      .orElse(Option(params.optString("sort", null)).map(getSortedLogSettings))
      .getOrElse(throw new AdminException("Please specify node, subscriber or sort option in params"))
  }

  private def getSortedLogSettings(sort: String): JSONObject = {
    val result = new JSONObject
    sort match {
      case "subscriber" =>
        logManager.allSubscribers().asScala.foreach {
          case (name, subscriber) ⇒ result.put(name, getNodes(subscriber))
        }
        result
      case "node" =>
        logManager.allNodes().asScala.foreach {
          case (name, node) ⇒ result.put(name, getSubscribers(node))
        }
        result
      case _ ⇒ throw new AdminException(s"Unknown sort option: $sort")
    }
  }

  private def getNodesForSubscriber(name: String): JSONObject =
    Option(logManager.getLogSubscriber(name))
      .map(getNodes)
      .getOrElse(throw new AdminException(s"Unknown LogSubscriber $name"))

  private def getSubscribersForNode(name: String): JSONObject =
    if (!logManager.hasLogNode(name)) {
      throw new AdminException(s"Unknown LogNode $name")
    } else getSubscribers(logManager.getLogNode(name))

  /**
   * Every node the manager knows gets a key: subscribed nodes show their level, and the rest show
   * NONE.
   */
  private def getNodes(subscriber: LogSubscriber): JSONObject = {
    val result = new JSONObject
    val allNodes = logManager.allNodes().values().asScala.toSeq
    val subscriptions = subscriber.getSubscriptions.asScala.toMap
    subscriptions.foreach {case (node, level) =>
      result.put(node.name(), level.name())
    }
    // new nodes are not available in existing subscriptions, but they are implicitly set to NONE
    for (node <- allNodes if !subscriptions.contains(node)) {
      result.put(node.name(), LogLevel.NONE.name())
    }
    result
  }

  /**
   * Lists only the subscribers the node itself records, without the NONE filling that getNodes
   * adds.
   */
  private def getSubscribers(logNode: ILogNode): JSONObject = {
    val result = new JSONObject
    logNode.getSubscribers.asScala.foreach {case (subscriber, level) => result.put(subscriber.getName, level.name)}
    result
  }
}
