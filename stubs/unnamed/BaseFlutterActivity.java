/*
 * Handlers registered in configureFlutterEngine answer invokeMethod calls; this hook takes no
 * FlutterEngine argument, unlike FlutterActivity's configureFlutterEngine(FlutterEngine).
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's activity, which no registry here serves: on create it lets the
 * subclass register method-channel handlers, and invokeMethod delivers a call to a channel as the
 * Dart side would. A channel with no handler answers "not implemented"; an exception thrown by a
 * handler goes back as an "error" reply, as the engine does.
 */
public class BaseFlutterActivity extends Activity {

    public interface MethodCallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result) throws Exception;
    }

    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    // Called once the engine is set up; subclasses register their channels here.
    protected void configureFlutterEngine() {
    }

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public final ChannelResult invokeMethod(String channel, ChannelCall call) {
        ChannelResult result = new ChannelResult();
        MethodCallHandler handler = handlers.get(channel);
        try {
            if (handler == null) result.notImplemented();
            else handler.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
        return result;
    }
}
