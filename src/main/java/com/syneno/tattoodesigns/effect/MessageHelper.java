/*
 * The dialog field tracks the one dialog showing. show() closes any earlier one first, and each
 * button handler calls dismiss(), which clears the field. Each public method catches and logs its
 * own exceptions, so a toast or dialog that fails, for example after its activity has finished,
 * never reaches the caller. Dialogs are built on AppUtils.getThemedContext so they pick up that
 * context's theme.
 */
package com.syneno.tattoodesigns.effect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * Toasts and the one dialog at a time that dismiss() closes. A new dialog replaces the one
 * showing.
 */
public class MessageHelper {
    /**
     * Null when no dialog made by show() is being tracked.
     */
    private AlertDialog dialog;

    public MessageHelper() {
    }

    public void showMessage(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A title and message with an OK button. cancelable false keeps it up until OK.
     */
    public void showDialog(Context context, String title, String message, boolean cancelable) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(context));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Clears the tracked field as well as closing the dialog.
                    dismiss();
                }
            });
            show(builder);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Behaves exactly like showDialog.
     */
    public void showAlertDialog(Context context, String title, String message, boolean cancelable) {
        showDialog(context, title, message, cancelable);
    }

    /**
     * Behaves exactly like showDialog.
     */
    public void showAlert(Context context, String title, String message, boolean cancelable) {
        showDialog(context, title, message, cancelable);
    }

    /**
     * Says why storage is needed; the settings button opens this app's settings page, where the
     * permission can be granted after "don't ask again".
     */
    public void showPermissionDialog(final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(context));
            builder.setTitle(R.string.core_permission_title);
            builder.setMessage(R.string.core_permission_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.core_permission_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Closes this dialog before the settings screen opens over it.
                    dismiss();
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dismiss();
                }
            });
            show(builder);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void dismiss() {
        try {
            // The isShowing check skips a dialog already closed, for example by Back. The field is
            // cleared even when dismiss throws, so calling this again or with nothing showing does
            // no harm.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        dialog = null;
    }

    private void show(AlertDialog.Builder builder) {
        // Closing the previous dialog first keeps at most one tracked at a time.
        dismiss();
        dialog = builder.create();
        dialog.show();
    }
}
