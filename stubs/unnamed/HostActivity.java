/*
 * Stand-in for the Flutter engine's host activity (the engine is not served here): a plain
 * Activity whose lifecycle registry follows it, and which calls configureChannels() in onCreate, as
 * the engine does when it attaches.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class HostActivity extends Activity {

    public static final class LifecycleRegistry {
        public LifecycleState state = LifecycleState.INITIALIZED;
    }

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();

    /** Where the app creates its channels to the page. */
    public void configureChannels() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.state = LifecycleState.CREATED;
        configureChannels();
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.state = LifecycleState.STARTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.state = LifecycleState.RESUMED;
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleRegistry.state = LifecycleState.STARTED;
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleRegistry.state = LifecycleState.CREATED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.state = LifecycleState.DESTROYED;
    }
}
