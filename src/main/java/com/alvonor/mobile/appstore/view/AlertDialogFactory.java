/*
 * Builds the app's alert dialogs and returns them unshown, so callers must call show() themselves.
 * The general builder makes a cancelable two-button dialog. The two-argument form fills that
 * dialog with the string resources for the network retry prompt. A separate builder makes a
 * one-button out-of-memory dialog whose button ends the app's own process.
 */
package com.alvonor.mobile.appstore.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import com.alvonor.mobile.appstore.R;

public class AlertDialogFactory {
    
    /**
     * build a new alert dialog.
     * @param context
     * @param title
     * @param message
     * @param positiveButton
     * @param negativeButton
     * @param listener listener for both buttons
     * @return the created dialog
     */
    public static AlertDialog buildAlertDialog(Context context,
            String title,
            String message,
            String positiveButton,
            String negativeButton,
            DialogInterface.OnClickListener listener) {
        
        // The same listener is attached to both buttons, so it tells them apart by its which
        // argument (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE); a back-key cancel closes
        // the dialog without calling it.
        return new AlertDialog.Builder(context)
                       .setTitle(title)
                       .setMessage(message)
                       .setPositiveButton(positiveButton, listener)
                       .setNegativeButton(negativeButton, listener)
                       .setCancelable(true)
                       .create();
    }
    
    public static AlertDialog buildAlertDialog(Context context, DialogInterface.OnClickListener listener) {
        // Every text comes from string resources, so the context must be able to resolve them; the
        // positive button is the retry action and the negative one is cancel.
        return buildAlertDialog(context,
                        context.getString(R.string.network_error_dialog_title),
                        context.getString(R.string.be_ready_to_reload),
                        context.getString(R.string.btn_retry),
                        context.getString(R.string.btn_cancel),
                        listener);
    }
    
    public static AlertDialog buildOutMemoryErrDialog(Context context) {
        return new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.network_error_dialog_title))
                    .setMessage(context.getString(R.string.be_out_mem_err))
                    .setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismisses first, then kills the current process by its own pid, so
                            // nothing after this runs; the dialog keeps the builder's default
                            // cancelable setting, so closing it with back leaves the process
                            // alive.
                            Process.killProcess(Process.myPid());
                        }
                    })
                    .create();
    }
}
