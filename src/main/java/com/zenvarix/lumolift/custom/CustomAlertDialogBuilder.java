/*
 * Builds the app's custom modal dialogs from fixed layouts: two-button, one-button, message-only
 * and progress-bar variants. Each factory inflates its layout into a new Dialog, fills the text
 * views by shared view ids, and applies the Roboto Light asset font to the message only. The
 * dialog is returned without being shown and without click listeners, so the caller must look up
 * the buttons by the same ids, attach handlers and call show(). Every variant turns off both
 * back-button cancelling and touch-outside cancelling, so a dialog only closes when code dismisses
 * it.
 */
package com.zenvarix.lumolift.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

public class CustomAlertDialogBuilder {
    public static Dialog createDialog(Context ctx, String title, String message, String strOK, String strCancel){
        final Dialog dialog = new Dialog(ctx);
        // The font is loaded from assets on every call, so each dialog reads "Roboto-Light.ttf"
        // again rather than sharing one Typeface.
        Typeface tfRobotoLight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
        dialog.setContentView(R.layout.custom_alert_dialog);
        // These lookups only work after setContentView, because findViewById searches the layout
        // just inflated; the ids must exist in custom_alert_dialog or the casts and setText calls
        // fail.
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        TextView tvDialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
        Button btnOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        Button btnCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        // set dialog title, message.
        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        tvDialogMessage.setTypeface(tfRobotoLight);
        // set buttons; an empty label hides the button.
        if (strOK.isEmpty())
            btnOK.setVisibility(View.INVISIBLE);
        else
            btnOK.setText(strOK);
        if (strCancel.isEmpty())
            btnCancel.setVisibility(View.INVISIBLE);
        else
            btnCancel.setText(strCancel);
        // With cancelling off on both paths, a dialog whose buttons are both hidden can only be
        // closed by the caller calling dismiss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createDialogWithOneButton(Context ctx, String title, String message, String strOK){
        final Dialog dialog = new Dialog(ctx);
        Typeface tfRobotoLight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
        // Uses the single-button layout; the label is applied as given, with no empty-string
        // check.
        dialog.setContentView(R.layout.custom_alert_dialog_one_button);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        TextView tvDialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
        Button btnOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // set dialog title, message.
        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        tvDialogMessage.setTypeface(tfRobotoLight);
        // set buttons.
        btnOK.setText(strOK);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createDialogWithNoButtons(Context ctx, String title, String message){
        final Dialog dialog = new Dialog(ctx);
        Typeface tfRobotoLight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
        // The message-only layout still defines the OK button id, but this method leaves it
        // untouched.
        dialog.setContentView(R.layout.custom_alert_dialog_no_buttons);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        TextView tvDialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
        Button btnOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // set dialog title, message.
        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        tvDialogMessage.setTypeface(tfRobotoLight);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createDialogWithProgressBar(Context ctx, String message){
        final Dialog dialog = new Dialog(ctx);
        Typeface tfRobotoLight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
        // Only the message is set here; the progress indicator comes entirely from the layout's
        // own defaults.
        dialog.setContentView(R.layout.custom_alert_dialog_progress_bar);
        TextView tvDialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
        // set message.
        tvDialogMessage.setText(message);
        tvDialogMessage.setTypeface(tfRobotoLight);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
