/*
 * Lazily created, process-wide singleton that shows an untitled, non-cancelable progress dialog
 * with an optional message, and dismisses it. Only one dialog reference is held, so each show is
 * expected to be paired with a dismiss.
 */
package com.weltavan.lighting.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;

public class ProgressDialogManager {

    public static ProgressDialogManager instance;

    private Dialog dialog;
    private TextView messageView;

    public static ProgressDialogManager getInstance() {
        if (instance == null) {
            instance = new ProgressDialogManager();
        }

        return instance;
    }

    private ProgressDialogManager() {

    }

    public void show(Context context) {
        show(context, null);
    }

    public void show(Context context, String message) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_progress);

        View progressBar = dialog.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        messageView = dialog.findViewById(R.id.txt_message);
        // A null or empty message hides the text line, leaving only the spinner.
        if (message != null && !message.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // A transparent window background means only the layout's own content is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither back nor an outside touch closes the dialog; only dismiss does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            // If dialog.dismiss throws, the error is logged and the reference stays set.
            try {
                messageView = null;
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Logger.e(e, "Failed to hide progress dialog");
            }
        }
    }
}
