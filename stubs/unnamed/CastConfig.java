/* Stand-in for the Cast framework's cast options (the framework is not served here). */
package unnamed;

public final class CastConfig {
    public final String receiverApplicationId;

    public CastConfig(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }
}
