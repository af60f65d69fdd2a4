/*
 * Shows a three-button resume prompt and reports the pressed button to an ItemSelectListener as a
 * number.
 */
package app.iptv.core.common.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.reverse.streamplay.R;

import app.interfaces.listeners.ItemSelectListener;

public final class DialogUtils {
    private DialogUtils() {
    }

    /** Asks where to play a file from: 1 is start over, 2 is resume and 3 is leave. */
    public static void showResumeDialog(Activity activity, String title, ItemSelectListener listener) {
        // setCancelable(false) blocks the back key and outside touches, so the user can leave only
        // by pressing one of the three buttons. The which argument is ignored.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setNegativeButton(R.string.resume_start_over, (dialog, which) -> listener.onItemSelected(1))
                .setPositiveButton(R.string.resume_resume, (dialog, which) -> listener.onItemSelected(2))
                .setNeutralButton(R.string.resume_leave, (dialog, which) -> listener.onItemSelected(3))
                .show();
    }
}
