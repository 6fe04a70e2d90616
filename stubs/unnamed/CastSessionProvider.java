/* Stand-in for the Cast framework's session provider type (the framework is not served here). */
package unnamed;

public abstract class CastSessionProvider {
}
