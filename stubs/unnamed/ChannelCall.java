/*
 * A null arguments map makes argument throw here, whereas Flutter's MethodCall.argument returns
 * null.
 */
package unnamed;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call: the method name and its arguments map.
 */
public final class ChannelCall {
    public final String method;
    private final Map<String, ?> arguments;

    public ChannelCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments.get(key);
    }
}
