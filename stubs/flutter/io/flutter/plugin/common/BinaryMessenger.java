// Stand-in for Flutter's messenger: routes channel traffic in-process between the app's handlers
// and a host that plays the Dart side (call, listen, cancel and the dart handler).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
  /** Dart's handler for the app's invokeMethod calls; its Result is null when the app wants no answer. */
  public MethodChannel.MethodCallHandler dart;

  public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), result);
  }

  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streams.get(channel);
    if (handler != null) handler.onListen(arguments, sink);
  }

  public void cancel(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streams.get(channel);
    if (handler != null) handler.onCancel(arguments);
  }
}
