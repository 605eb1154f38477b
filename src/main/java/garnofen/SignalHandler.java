/*
 * Callback for string signals, registered through setMobileSignalHandler.
 */
package garnofen;

public interface SignalHandler {
    void handleSignal(String signal);
}
