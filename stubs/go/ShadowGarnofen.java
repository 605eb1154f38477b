// Stand-in for the native side of garnofen.Garnofen (the Go Waku library behind gomobile), as a
// Robolectric shadow: an in-process Waku network. Nodes get ids, start and stop, have peer ids;
// a dial reaches a started node by the "/p2p/<peer id>" its address ends in; filter subscriptions
// are recorded per node; a lightpush reaches, as a message signal, the handler of every started
// node subscribed to its pubsub topic. Answers are {"result": ...} or {"error": ...}; a failed
// dial or filter call throws, as a Go error does through gomobile.
package go;

import garnofen.Garnofen;
import garnofen.SignalHandler;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Garnofen.class, isInAndroidSdk = false)
public class ShadowGarnofen {
  private static final Map<Long, Node> nodes = new ConcurrentHashMap<>();
  private static final AtomicLong ids = new AtomicLong();

  private static final class Node {
    final String peerId = "16Uiu2" + UUID.randomUUID().toString().replace("-", "");
    final Set<String> topics = ConcurrentHashMap.newKeySet();
    volatile boolean started;
    volatile SignalHandler handler;
  }

  @Resetter
  public static void reset() {
    nodes.clear();
  }

  private static String result(Object value) {
    String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    return "{\"result\":" + json + "}";
  }

  private static String error(String message) {
    return "{\"error\":" + JSONObject.quote(message) + "}";
  }

  private static Node node(long handle) {
    Node node = nodes.get(handle);
    if (node == null) throw new IllegalArgumentException("node " + handle + " not found");
    return node;
  }

  private static String topicOf(String filterJSON) {
    try {
      return new JSONObject(filterJSON).optString("pubsubTopic", filterJSON);
    } catch (JSONException e) {
      return filterJSON;
    }
  }

  @Implementation
  protected static String newNode(long nodeCfgHandle, String events) {
    try {
      new JSONObject(events);
    } catch (JSONException e) {
      return error("invalid config: " + e.getMessage());
    }
    long id = ids.incrementAndGet();
    nodes.put(id, new Node());
    return result(id);
  }

  @Implementation
  protected static void setMobileSignalHandler(long resultHandle, SignalHandler handler) {
    Node node = nodes.get(resultHandle);
    if (node != null) node.handler = handler;
  }

  @Implementation
  protected static String start(long resultHandle) {
    Node node = nodes.get(resultHandle);
    if (node == null) return error("node " + resultHandle + " not found");
    node.started = true;
    return result(true);
  }

  @Implementation
  protected static String stop(long resultHandle) {
    Node node = nodes.get(resultHandle);
    if (node == null) return error("node " + resultHandle + " not found");
    node.started = false;
    return result(true);
  }

  @Implementation
  protected static String peerID(long nodeHandle) {
    Node node = nodes.get(nodeHandle);
    return node == null ? error("node " + nodeHandle + " not found") : result(node.peerId);
  }

  @Implementation
  protected static String connect(long nodeHandle, String multiaddress, long timeoutMs) {
    node(nodeHandle);
    for (Node peer : nodes.values()) {
      if (peer.started && multiaddress.endsWith("/p2p/" + peer.peerId)) return result(true);
    }
    throw new IllegalStateException("dial " + multiaddress + ": no started node at that address");
  }

  @Implementation
  protected static String filterSubscribe(long nodeHandle, String pubsubTopic, String contentTopic, long timeoutMs) {
    node(nodeHandle).topics.add(topicOf(pubsubTopic));
    return result(true);
  }

  @Implementation
  protected static String filterUnsubscribe(long nodeHandle, String pubsubTopic, String contentTopic, long timeoutMs) {
    node(nodeHandle).topics.remove(topicOf(pubsubTopic));
    return result(true);
  }

  @Implementation
  protected static String lightpushPublish(
      long nodeHandle, String pubsubTopic, String jsonWakuMessage, String peerID, long timeoutMs) {
    Node sender = nodes.get(nodeHandle);
    if (sender == null || !sender.started) return error("node " + nodeHandle + " not started");
    JSONObject message;
    try {
      message = new JSONObject(jsonWakuMessage);
    } catch (JSONException e) {
      return error("invalid message: " + e.getMessage());
    }
    boolean known = peerID.isEmpty();
    for (Node peer : nodes.values()) known |= peer.started && peer.peerId.equals(peerID);
    if (!known) return error("no lightpush peer " + peerID);
    String signal;
    try {
      signal = new JSONObject().put("type", "message")
          .put("event", new JSONObject().put("pubsubTopic", pubsubTopic).put("wakuMessage", message))
          .toString();
    } catch (JSONException e) {
      return error(e.getMessage());
    }
    for (Node peer : nodes.values()) {
      SignalHandler handler = peer.handler;
      if (peer.started && handler != null && peer.topics.contains(pubsubTopic)) handler.handleSignal(signal);
    }
    return result(String.format("0x%08x", (pubsubTopic + jsonWakuMessage).hashCode()));
  }
}
