/*
 * Detects whether the Samsung Knox SDK can be reached, blocks the app with a closing dialog when
 * the device's Knox API level is too low, and writes log and error lines both to logcat and to a
 * TextView given at construction. Only isKnoxDevice is static; the other methods need an instance
 * because they use its TextView and tag.
 */
package com.callevik.primary_alerting.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callevik.primary_alerting.R;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class Utils {
    /**
     * Receives every log and exception line, so log and processException need it to be non-null.
     */
    private TextView textView;
    private String TAG;

    public Utils(TextView textView, String TAG) {
        this.textView = textView;
        this.TAG = TAG;
    }

    // Check if the application runs on Knox enrolled device
    public static boolean isKnoxDevice() {
        // Any exception thrown by getAPILevel, such as on a device without Knox, is logged and
        // turned into false instead of reaching the caller.
        boolean isKnoxDevice;
        try {
            EnterpriseDeviceManager.getAPILevel();
            isKnoxDevice = true;

        } catch (Exception e) {
            Log.d("KnoxException", e.toString());
            isKnoxDevice = false;

        }
        return isKnoxDevice;
    }

    // Shows a blocking dialog that exits the app if the Knox API level is below the needed one
    public void checkApiLevel(int apiLevelNeeded, final Context context) {
        // When the level is high enough nothing is shown. Otherwise the dialog cannot be dismissed
        // by back or an outside touch, leaving only CLOSE, which ends the process.
        if (EnterpriseDeviceManager.getAPILevel() < apiLevelNeeded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            Resources resources = context.getResources();
            String message = resources.getString(R.string.api_level_message, EnterpriseDeviceManager.getAPILevel(), apiLevelNeeded);
            builder.setTitle(R.string.app_name).setMessage(message).setCancelable(false).setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            builder.show();
        }
    }

    // Utility function to log messages on UI
    public void log(String message) {
        // The extra blank line separates entries in the TextView, and invalidate asks it to
        // redraw.
        textView.append(message);
        textView.append("\n\n");
        textView.invalidate();
        Log.d(TAG, message);
    }

    // Utility method to process exception. Displays exception message on UI
    public void processException(Exception e, String TAG) {
        // Null is ignored; otherwise the class name and message are shown and logged under the
        // passed tag rather than the field.
        if (e == null) {
            return;
        }
        final String errMessage = e.getClass().getCanonicalName() + ": " + e.getMessage();
        textView.append(errMessage);
        textView.append("\n\n");
        textView.invalidate();
        Log.e(TAG, errMessage);
    }
}
