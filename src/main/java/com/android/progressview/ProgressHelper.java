/*
 * Builds one spinner dialog lazily on the first show() and keeps it, so later show() calls reuse
 * the same dialog and message. Every call catches and logs its own exceptions, so callers never
 * need a try block.
 */
package com.android.progressview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * A spinner dialog for one screen. show() shows it, dismiss() or hide() closes it, and show() shows
 * it again after that.
 */
public class ProgressHelper {
    private Context context;
    private ProgressDialog dialog;

    public ProgressHelper(Context context) {
        this.context = context;
    }

    public void show() {
        try {
            // A finishing activity can no longer show a new dialog window, so show() returns
            // without building or showing one.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            // A dialog is built once per helper, so a show() after dismiss() shows the same
            // instance again.
            if (dialog == null) {
                dialog = new ProgressDialog(AppUtils.getDialogContext(context));
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIndeterminate(true);
                dialog.setMessage(context.getString(R.string.please_wait));
                dialog.setCanceledOnTouchOutside(false);
            }
            // A second show() while the dialog is already up does nothing.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void dismiss() {
        try {
            // The dialog is null before the first show(), so dismiss() or hide() called first does
            // nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void hide() {
        dismiss();
    }
}
