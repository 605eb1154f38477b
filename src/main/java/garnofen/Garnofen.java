/*
 * Exposes native node operations, most taking a long handle and returning a String. The static
 * initializer loads the shared libraries and runs _init before any of these operations can be
 * called. A private proxy class stands in for a SignalHandler held on the Go side, keyed by a
 * reference number.
 */
package garnofen;

import go.Seq;

public abstract class Garnofen {
    private Garnofen() {
    }

    private static native void _init();
    static {
        Seq.touch(); // for loading the shared libs.
        // Runs only after Seq.touch, so the native libraries are loaded first.
        _init();
    }

    /**
     * Empty; calling it triggers class initialization, which runs the static block.
     */
    public static void touch() {
    }


    // Functions
    public static native String connect(long nodeHandle, String multiaddress, long timeoutMs);

    public static native String drainReceiveDiagnostics();

    public static native String filterSubscribe(long nodeHandle, String filterJSON, String peerID, long timeoutMs);

    public static native String filterUnsubscribe(long nodeHandle, String filterJSON, String peerID, long timeoutMs);

    public static native String isStarted(long nodeHandle);

    public static native String lightpushPublish(long nodeHandle, String pubsubTopic, String jsonWakuMessage, String peerID, long timeoutMs);

    public static native String newNode(long nodeCfgHandle, String configJSON);

    public static native String peerID(long nodeHandle);

    public static native void setMobileSignalHandler(long nodeHandle, SignalHandler handler);

    public static native void setReceiveDiagnostics(boolean enabled);

    public static native String start(long nodeHandle);

    public static native String stop(long nodeHandle);

    private static final class proxySignalHandler implements Seq.Proxy, SignalHandler {
        private final int refnum;

        /**
         * Raises the Go reference count for refnum and returns that same number.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySignalHandler(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void handleSignal(String signal);
    }
}
