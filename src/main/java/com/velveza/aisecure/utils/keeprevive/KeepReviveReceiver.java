/*
 * Shows a dialog that cannot be cancelled when a broadcast with the ReviveFail extra arrives, such
 * as the "KeepRevive" broadcast from KeepReviveService. Pressing OK stores SidTimeout=true in the
 * AI_MUSICS_PREF preferences and finishes the hosting activity.
 */
package com.velveza.aisecure.utils.keeprevive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velveza.aisecure.R;

public class KeepReviveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // This expects the intent to carry extras. Only the ReviveFail key triggers the dialog;
        // its value is not read.
        if(intent.getExtras().containsKey("ReviveFail")) {
            AlertDialog.Builder mMessageDialog = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled, so the user has to press OK, which records the
            // timeout and closes the screen.
            mMessageDialog.setCancelable(false);
            mMessageDialog.setTitle(R.string.CONFIRMATION);
            mMessageDialog.setMessage(R.string.SESSION_TIMEOUT);
            mMessageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is saved before finish. The cast to Activity needs the receiver to
                    // be registered with an Activity context, because an application context would
                    // fail here.
                    SharedPreferences pref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("SidTimeout", true);
                    edit.apply();

                    ((Activity)context).finish();
                }
            });
            mMessageDialog.create().show();
        }
    }
}
