package com.caldedex.sholawatmerdu;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen facts and the adaptive-columns setting that ColumnGridLayoutManager reads.
 */
final class ScreenHelper {

    // key of the CustomCheckboxPreference in res/xml/settings.xml
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private ScreenHelper() {
    }

    // the setting is on unless the user turned it off
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    // the shorter side of the screen, in pixels
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
