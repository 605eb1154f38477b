/*
 * Runs WakuNative's node through js() against a second node that setUp creates directly with the
 * native library. It tests replacing and stopping the module's node, dialing, filter subscriptions
 * that deliver messages to JS, and shutdown when the host is destroyed. Calls answer JSON strings,
 * whose result field result() pulls out. reachable() tells whether a peer is live by dialing it
 * from the remote node with a one-second limit.
 */
package com.elvinia.wakunative

import com.elvinia.dragon.host
import com.elvinia.dragon.js
import expo.modules.JsError
import garnofen.Garnofen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakuNativeTest {
  private val topic = "/waku/2/rs/1/0"
  /**
   * Both filters share one pubsub topic and differ only in their content topic.
   */
  private val filter = JSONObject().put("pubsubTopic", topic).put("contentTopics", JSONArray().put("/app/1/chat/proto")).toString()
  private val group = JSONObject().put("pubsubTopic", topic).put("contentTopics", JSONArray().put("/app/1/group/proto")).toString()
  private val messages = mutableListOf<JSONObject>()
  /**
   * Handle of the second node, read from the number in newNode's result.
   */
  private var remote = 0L
  private lateinit var remotePeer: String

  private fun result(json: Any?) = JSONObject(json as String).get("result")

  /** The module's node: created, started, its peer id. */
  private fun startNode(): String {
    js("WakuNative", "newNode", "{\"clusterId\":1}")
    js("WakuNative", "start")
    return result(js("WakuNative", "peerId")) as String
  }

  /**
   * Any exception from the dial counts as unreachable.
   */
  private fun reachable(peer: String) = runCatching { Garnofen.connect(remote, "/dns4/node.test/tcp/60000/p2p/$peer", 1000) }.isSuccess

  @Before
  fun setUp() {
    host.start()
    // Each event's json string is parsed and kept, so the tests can read its topics and payload.
    host.addListener("WakuNative", "onWakuMessage") { messages += JSONObject(it["json"] as String) }
    // Another node on the network.
    remote = (result(Garnofen.newNode(0, "{}")) as Number).toLong()
    Garnofen.start(remote)
    remotePeer = result(Garnofen.peerID(remote)) as String
  }

  @Test
  fun aNewNodeReplacesTheLiveOneAndStopStopsIt() {
    val first = startNode()
    val second = startNode()
    // Starting a second node drops the first: only the newer peer answers.
    assertTrue(!reachable(first) && reachable(second))

    js("WakuNative", "stop")
    assertTrue(!reachable(second))
  }

  @Test
  fun connectReachesAStartedNodeOnly() {
    startNode()
    assertEquals(true, result(js("WakuNative", "connect", "/dns4/node.test/tcp/60000/p2p/$remotePeer", 5000)))
    // An unknown peer id rejects with ERR_WAKU_DIAL rather than resolving to false.
    val error = assertThrows(JsError::class.java) { js("WakuNative", "connect", "/dns4/node.test/tcp/60000/p2p/16Uiu2unknown", 5000) }
    assertEquals("ERR_WAKU_DIAL", error.code)
  }

  @Test
  fun subscribedMessagesReachJsWithTheirPlacesKept() {
    startNode()
    // There are two subscriptions to the remote peer, one per content topic.
    js("WakuNative", "filterSubscribe", filter, remotePeer, 5000)
    js("WakuNative", "filterSubscribe", group, remotePeer, 5000)
    val message = JSONObject().put("payload", "aGk=").put("contentTopic", "/app/1/chat/proto")
    // message is changed by each call: put replaces its contentTopic before it is serialised.
    fun publish(contentTopic: String) =
      js("WakuNative", "lightpushPublish", topic, remotePeer, message.put("contentTopic", contentTopic).toString(), 5000)

    assertTrue(result(publish("/app/1/chat/proto")) is String)

    val event = messages.single().getJSONObject("event")
    assertEquals(topic, event.getString("pubsubTopic"))
    assertEquals("aGk=", event.getJSONObject("wakuMessage").getString("payload"))
    // A content topic with no subscription delivers nothing, so the count stays at one.
    publish("/app/1/other/proto")
    assertEquals(1, messages.size)

    js("WakuNative", "filterUnsubscribe", filter, remotePeer, 5000)
    publish("/app/1/chat/proto")
    publish("/app/1/group/proto")
    // The list holds the first chat message and then the group one: the chat publish after
    // unsubscribing is not delivered, while the group filter still is.
    val contentTopics = messages.map { it.getJSONObject("event").getJSONObject("wakuMessage").getString("contentTopic") }
    assertEquals(listOf("/app/1/chat/proto", "/app/1/group/proto"), contentTopics)

    // Subscribing through an unknown peer rejects with ERR_WAKU_FILTER.
    val error = assertThrows(JsError::class.java) { js("WakuNative", "filterSubscribe", filter, "16Uiu2unknown", 5000) }
    assertEquals("ERR_WAKU_FILTER", error.code)
  }

  @Test
  fun destroyingTheModuleStopsItsNodeAndEndsItsCallThread() {
    val peer = startNode()
    // Counts the live threads named wakunative-calls.
    fun callThreads() = Thread.getAllStackTraces().keys.count { it.name == "wakunative-calls" }
    val before = callThreads()

    host.destroy()

    val deadline = System.currentTimeMillis() + 5_000
    // Polls for up to five seconds, since the node's stop and the thread's end may finish after
    // destroy returns.
    while ((reachable(peer) || callThreads() == before) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertTrue(!reachable(peer) && callThreads() < before)
  }
}
