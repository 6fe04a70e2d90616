/*
 * Supplies the casting options that MainActivity's setCastOptions call stores in the static
 * fields, and adds no extra session providers.
 */
package com.norvozo.google_cast;

import android.content.Context;

import java.util.List;

import unnamed.CastConfig;
import unnamed.CastOptionsProvider;
import unnamed.CastSessionProvider;
import unnamed.Checks;

public final class GoogleCastOptionsProvider implements CastOptionsProvider {
    public static CastConfig castOptions;
    public static boolean castOptionsSet;

    public CastConfig getCastOptions(Context context) {
        CastConfig options = castOptions;
        if (options == null) {
            // Reached when the options are asked for before setCastOptions has run, while
            // castOptions is still null.
            Checks.throwUninitialized("options");
        }

        return options;
    }

    public List<CastSessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
