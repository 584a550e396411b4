// Stand-in for Flutter's MethodChannel, routed through the in-process BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) messenger.handlers.remove(name);
    else messenger.handlers.put(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    if (messenger.dart != null) messenger.dart.onMethodCall(new MethodCall(method, arguments), callback);
    else if (callback != null) callback.notImplemented();
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}
