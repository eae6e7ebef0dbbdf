package com.weltavan.lighting.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Builds the app's alert dialogs.
 */
public class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Returns a builder with the title and message already set; callers add the buttons and show
     * it.
     */
    public static AlertDialog.Builder createBuilder(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
    }
}
