// Stand-in for the Flutter engine's MethodChannel: only what this app calls. Not Flutter's code.
package io.flutter.plugin.common;

import java.util.function.Consumer;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Hands the call to whoever listens on this channel on the Dart side; dropped otherwise. */
    public void invokeMethod(String method, Object arguments) {
        Consumer<MethodCall> listener = messenger.listeners.get(name);
        // Delivered at once and undecoded; Flutter's encodes it with the channel codec and sends
        // it asynchronously.
        if (listener != null) listener.accept(new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
