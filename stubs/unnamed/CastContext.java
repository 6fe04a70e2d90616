/*
 * Stand-in for the Cast framework's context (the framework is not served here). Like the
 * framework, it reads the options provider's class name from the app's manifest meta-data, creates
 * the provider and asks it for the options, once for the process.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CastContext {
    public static final String OPTIONS_PROVIDER_KEY =
        "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sharedInstance;

    public final CastConfig castOptions;

    private CastContext(CastConfig castOptions) {
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            try {
                String name = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(OPTIONS_PROVIDER_KEY);
                CastOptionsProvider provider = (CastOptionsProvider)
                    Class.forName(name).getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(provider.getCastOptions(context));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Cannot load the cast options provider", e);
            }
        }
        return sharedInstance;
    }
}
