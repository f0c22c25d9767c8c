// Stand-in for the Flutter engine's BinaryMessenger. Not Flutter's code: it joins the app's
// channels to the Dart side's stand-in by channel name, with no codec and no threads.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, Consumer<MethodCall>> listeners = new HashMap<>();

    /** Dart side: sends a call to the handler that the app set on the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler synchronously within send; Flutter delivers the call to the handler
            // asynchronously.
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: receives the calls that the app makes with invokeMethod on the channel. */
    public void listen(String channel, Consumer<MethodCall> listener) {
        listeners.put(channel, listener);
    }
}
