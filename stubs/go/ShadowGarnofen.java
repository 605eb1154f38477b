// Stand-in for the native side of garnofen.Garnofen (the Go Waku library behind gomobile), as a
// Robolectric shadow: an in-process Waku network. Nodes get ids, start and stop, have peer ids;
// a dial reaches a started node by the "/p2p/<peer id>" its address ends in; a filter (its pubsub
// topic and content topics, from the filter JSON) is subscribed and unsubscribed through a started
// peer; a lightpush reaches, as a message signal, the handler of every started node with a filter
// on its pubsub topic and content topic. Answers are {"result": ...} or {"error": ...}; a failed
// dial or filter call throws, as a Go error does through gomobile.
package go;

import garnofen.Garnofen;
import garnofen.SignalHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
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
    /** Subscribed (pubsub topic, content topic) pairs, as {@link #pairsOf} writes them. */
    final Set<String> filters = ConcurrentHashMap.newKeySet();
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

  private static String pair(String pubsubTopic, String contentTopic) {
    return pubsubTopic + "\n" + contentTopic;
  }

  /** The (pubsub topic, content topic) pairs that a filter JSON names. */
  private static Set<String> pairsOf(String filterJSON) {
    Set<String> pairs = new HashSet<>();
    try {
      JSONObject filter = new JSONObject(filterJSON);
      JSONArray contentTopics = filter.getJSONArray("contentTopics");
      for (int i = 0; i < contentTopics.length(); i++) {
        pairs.add(pair(filter.getString("pubsubTopic"), contentTopics.getString(i)));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException("invalid filter: " + e.getMessage());
    }
    return pairs;
  }

  /** An empty peer id is any peer; otherwise a started node must have it. */
  private static boolean reachable(String peerID) {
    boolean known = peerID.isEmpty();
    for (Node peer : nodes.values()) known |= peer.started && peer.peerId.equals(peerID);
    return known;
  }

  /** A filter's node, once its peer is found; an unknown peer fails as a dial to it does. */
  private static Node filterNode(long nodeHandle, String peerID) {
    Node node = node(nodeHandle);
    if (!reachable(peerID)) throw new IllegalStateException("dial " + peerID + ": no started node with that peer id");
    return node;
  }

  @Implementation
  protected static String newNode(long nodeCfgHandle, String configJSON) {
    try {
      new JSONObject(configJSON);
    } catch (JSONException e) {
      return error("invalid config: " + e.getMessage());
    }
    long id = ids.incrementAndGet();
    nodes.put(id, new Node());
    return result(id);
  }

  @Implementation
  protected static void setMobileSignalHandler(long nodeHandle, SignalHandler handler) {
    Node node = nodes.get(nodeHandle);
    if (node != null) node.handler = handler;
  }

  @Implementation
  protected static String start(long nodeHandle) {
    Node node = nodes.get(nodeHandle);
    if (node == null) return error("node " + nodeHandle + " not found");
    node.started = true;
    return result(true);
  }

  @Implementation
  protected static String stop(long nodeHandle) {
    Node node = nodes.get(nodeHandle);
    if (node == null) return error("node " + nodeHandle + " not found");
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
  protected static String filterSubscribe(long nodeHandle, String filterJSON, String peerID, long timeoutMs) {
    filterNode(nodeHandle, peerID).filters.addAll(pairsOf(filterJSON));
    return result(true);
  }

  @Implementation
  protected static String filterUnsubscribe(long nodeHandle, String filterJSON, String peerID, long timeoutMs) {
    filterNode(nodeHandle, peerID).filters.removeAll(pairsOf(filterJSON));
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
    if (!reachable(peerID)) return error("no lightpush peer " + peerID);
    String signal;
    try {
      signal = new JSONObject().put("type", "message")
          .put("event", new JSONObject().put("pubsubTopic", pubsubTopic).put("wakuMessage", message))
          .toString();
    } catch (JSONException e) {
      return error(e.getMessage());
    }
    String pair = pair(pubsubTopic, message.optString("contentTopic"));
    for (Node peer : nodes.values()) {
      SignalHandler handler = peer.handler;
      if (peer.started && handler != null && peer.filters.contains(pair)) handler.handleSignal(signal);
    }
    return result(String.format("0x%08x", (pubsubTopic + jsonWakuMessage).hashCode()));
  }
}
