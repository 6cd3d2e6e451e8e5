package com.torvivel.payment.dialog;

import android.content.Context;

/**
 * Screen measures that the SDK's dialogs size themselves by.
 */
public class ScreenUtils {
    private final Context context;

    private ScreenUtils(Context context) {
        this.context = context;
    }

    public static ScreenUtils getInstance(Context context) {
        return new ScreenUtils(context);
    }

    // The display's width in pixels.
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
