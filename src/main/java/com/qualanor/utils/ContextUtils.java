/*
 * Static helpers that shake an invalid form field to mark an error, and show or hide a single
 * shared spinner progress dialog.
 */
package com.qualanor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.qualanor.R;

public class ContextUtils {

    /**
     * Holds the most recently shown dialog, which dismissProgressDialog closes, so it must run
     * after showProgressDialog.
     */
    public static ProgressDialog progressDialog;

    public static void showError(Context ctx, EditText text, String mensaje) {
        Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        text.startAnimation(shake);
        text.setError(mensaje);
    }

    /**
     * Only shakes the spinner; no error text is set on it.
     */
    public static void showErrorSpinner(Context ctx, Spinner text, String mensaje) {
        Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        text.startAnimation(shake);
    }

    public static void showProgressDialog(Context ctx, String mensaje) {
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mensaje);
        // Touching outside the dialog does not close it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        progressDialog.dismiss();
    }
}
