/* Stand-in for the Cast framework's options-provider interface (the framework is not served here). */
package unnamed;

import android.content.Context;

import java.util.List;

public interface CastOptionsProvider {
    CastConfig getCastOptions(Context context);

    List<CastSessionProvider> getAdditionalSessionProviders(Context context);
}
