/*
 * Keeps the reply in public fields; error drops its details argument here, whereas Flutter's
 * Result passes details on to Dart.
 */
package unnamed;

/**
 * Stand-in for the Flutter engine's method result: keeps the reply that would go back to the Dart
 * side, a value, an error code with its message, or "not implemented".
 */
public final class ChannelResult {
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public void success(Object value) {
        this.value = value;
    }

    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
    }

    public void notImplemented() {
        notImplemented = true;
    }
}
