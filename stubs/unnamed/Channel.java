/*
 * Stand-in for a Flutter method channel (the engine is not served here): a named channel between
 * the app and the page, in memory. The app sets handler for calls from the page; invokeMethod hands
 * a call to the page's handler when the page has set one, and drops it otherwise.
 */
package unnamed;

public final class Channel {

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public interface Handler {
        void onMethodCall(String method, Object arguments, Result result);
    }

    public final String name;
    /** The app's handler, for calls from the page. */
    public Handler handler;
    /** The page's handler, for calls from the app. */
    public Handler pageHandler;

    public Channel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(Handler handler) {
        this.handler = handler;
    }

    /** A call from the app to the page. */
    public void invokeMethod(String method, Object arguments, Result result) {
        if (pageHandler != null) pageHandler.onMethodCall(method, arguments, result);
    }
}
