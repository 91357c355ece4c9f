/*
 * Shows short toasts and confirmation dialogs on the context given at construction.
 * showSimpleConfirmDialog turns a positive answer into a broadcast carrying an action extra, so
 * the caller reacts in its own receiver. showLeaveAppConfirmDialog closes the activity when the
 * user answers yes.
 */
package com.velveza.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.velveza.library_velveza_ui.R;

public class AlertMessageController {
	AlertDialog mTimeoutDialog;
	Context mContext;
	
	public AlertMessageController(Context context){
		this.mContext = context;
		mTimeoutDialog = new AlertDialog.Builder(context).create();
	}
	
    /**
     * Uses the context passed in here rather than the stored one.
     */
    public void showInfo(Context context, String messsage) {
        Toast.makeText(context, messsage, Toast.LENGTH_SHORT).show();
    }
    
    public void showInfo(String messsage){
    	Toast.makeText(mContext, messsage, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * filter and negative must not be null; the literal text "null" means no broadcast for filter
     * and no negative button for negative. For example, filter "action_server_list" with action
     * "action_delete" broadcasts that action when the user confirms.
     */
    public void showSimpleConfirmDialog(String messsage, String filter, final String action, String positive, String negative){
        final String confirmFilter = filter;
        final String confirmAction = action;
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.CONFIRMATION));
		builder.setMessage(messsage);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!confirmFilter.equalsIgnoreCase("null")){
		            Intent intent = new Intent(confirmFilter);
					intent.putExtra("action", confirmAction);
					mContext.sendBroadcast(intent);
				}
			}
		});
	   // Leaving out the negative button gives the dialog a single choice.
	   if(!negative.equalsIgnoreCase("null")){
		   builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {}
	       });  
	   }
	   builder.create().show();	
    }
    
    /**
     * The stored context must be an Activity, or the cast in the yes handler throws
     * ClassCastException.
     */
    public void showLeaveAppConfirmDialog(String messsage){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.CONFIRMATION));
        builder.setMessage(messsage);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	((Activity) mContext).finish();
            }
        });

        builder.create().show();
    }
}
