/*
 * Screen queries from a Context's resources. isLargeScreen compares the layout's size bits, so
 * both large and xlarge screens pass; the width is that of the current orientation.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * In pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
