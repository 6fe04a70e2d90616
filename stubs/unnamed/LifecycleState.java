/* Stand-in for the Flutter engine's lifecycle states (the engine is not served here). */
package unnamed;

public enum LifecycleState {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
