/*
 * Presents the end card as a modal AlertDialog whose title, message and button labels come from a
 * DialogConfig. prepare must run before show, since show does nothing until a dialog is built. The
 * positive button redirects, and the negative button or back key closes, through the controller;
 * each passes the movie player's current position.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;
import com.elvovia.ad.internal.view.EndCardContent;

public class ConfirmDialogView implements EndCardContent {

    public final EndCardView endCardView;
    public final Context context;
    public final LegacyAdController controller;
    public final DialogConfig dialogConfig;

    public ConfirmDialogView(Context context, EndCardView endCardView, LegacyAdController controller, DialogConfig dialogConfig) {
        this.context = context;
        this.endCardView = endCardView;
        this.controller = controller;
        this.dialogConfig = dialogConfig;
    }

    @Nullable
    @Override
    public FrameLayout getFrameLayout() {
        // Returns null because the content lives in a separate dialog window, not in a frame
        // layout.
        return null;
    }

    @Nullable
    public Dialog dialog;

    @Override
    public void show() {
        // Null until prepare has built the dialog; showing before then is skipped rather than
        // failing.
        if (dialog == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public void prepare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.dialogConfig.title);

        TextView messageView = new TextView(this.context);
        messageView.setText(this.dialogConfig.message);
        builder.setView(messageView);

        // A null label from the config falls back to a built-in text; the negative button does the
        // same below.
        String positive = this.dialogConfig.positiveButtonText;
        if (positive == null) {
            positive = "Install";
        }
        builder.setPositiveButton(
                positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Errors from the controller or player are logged, not thrown, so a
                        // failing tap cannot crash the dialog's click dispatch.
                        try {
                            controller.redirect(endCardView.moviePlayer.getCurrentPosition());
                        } catch (Throwable e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
        String negative = this.dialogConfig.negativeButtonText;
        if (negative == null) {
            negative = "Cancell";
        }
        builder.setNegativeButton(
                negative,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            controller.close(endCardView.moviePlayer.getCurrentPosition());
                        } catch (Throwable e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Back dismisses the dialog and closes the ad; returning true consumes the
                        // key, while returning false after an error lets default back handling
                        // run.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            try {
                                dialogInterface.dismiss();
                                controller.close(endCardView.moviePlayer.getCurrentPosition());
                            } catch (Throwable e) {
                                ErrorLogger.log(e);
                                return false;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
        dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so the user has to pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void clear() {
    }
}
