package com.videomaker.core.helpers;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The failure dialog's OK: closes the activity, whose result is already set.
 */
public class ErrorDialogListener implements DialogInterface.OnClickListener {
    public Activity activity;

    public ErrorDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
