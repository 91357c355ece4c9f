/*
 * Runs as a started service that looks for an older app installed under one of a fixed set of
 * package names and offers to uninstall it through an overlay confirmation dialog. onStartCommand
 * takes the name from the "package_name" extra and passes it to checkOldVersion. That method stops
 * at once if the "uninstall" preferences show the dialog's checkbox was ticked; otherwise it scans
 * launcher activities for matching packages and picks which package, or which pair, to offer.
 * Either dialog button ends the service through onDestroy, which calls stopSelf.
 */
package com.velveza.update;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velveza.library.login.R;

import java.util.List;

public class OldVersionUninstallerService extends Service {
	public static final String ACTION = "com.velveza.update.OldVersionUninstallerService";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service does its work only when started.
		return null;
	}
	/**
	 * Static, so it holds the name from the latest start for every instance; checkOldVersion still
	 * receives it as a parameter.
	 */
	static String package_name;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no package name, so the service ends straight away.
		if (intent != null) {
			package_name = intent.getStringExtra("package_name");

			checkOldVersion(package_name);
		}
		else {
			onDestroy();	
		}
        return super.onStartCommand(intent,flags,startId);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Ends this started service; any exception is only logged.
			stopSelf();
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	private void checkOldVersion(String old_version_name) {
		boolean foundOldVersion = false;
		boolean foundTabVersion = false;
		SharedPreferences sp = getSharedPreferences("uninstall", Context.MODE_PRIVATE);
		// Set by the dialog's checkbox; once it is true, no scan and no dialog happen for any
		// package name.
		boolean isCheckedBefore = sp.getBoolean("isOldVersionChecked", false);
		
		if (isCheckedBefore) {
			onDestroy();
		}
		else {
			Intent intent = new Intent(
			"android.intent.action.MAIN", null);
			intent.addCategory("android.intent.category.LAUNCHER");
			// Only activities with a launcher entry are listed, so a package without one is never
			// found. A package with several launcher activities appears several times, which is
			// harmless because matches only set flags to true.
			List<ResolveInfo> app_list = getPackageManager().queryIntentActivities(intent, 0);
			
			for(int i=0;i<app_list.size();i++){


			    String package_name=app_list.get(i).activityInfo.packageName;
			    // Either name of the download pair searches for both of its packages. The other
			    // three names need an exact case-insensitive match. Any other name matches
			    // nothing, and the service ends below.
			    if (old_version_name.equalsIgnoreCase("as.arc.downloadcenter") || old_version_name.equalsIgnoreCase("as.arc.downloadcenter.tab")) {
			    	if (package_name.equalsIgnoreCase("as.arc.downloadcenter")) {
				    	foundOldVersion = true;
				    } else if (package_name.equalsIgnoreCase("as.arc.downloadcenter.tab")) {
				    	foundTabVersion = true;
				    }
			    }
			    else if (old_version_name.equalsIgnoreCase("aiphoto.init")) {
			    	if (package_name.equalsIgnoreCase(old_version_name)) {
			    		foundOldVersion = true;
			    	}
			    } else if (old_version_name.equalsIgnoreCase("aimusics.main")) {
			    	if (package_name.equalsIgnoreCase(old_version_name)) {
			    		foundOldVersion = true;
			    	}
			    } else if (old_version_name.equalsIgnoreCase("as.arc.aicontrol")) {
			    	if (package_name.equalsIgnoreCase(old_version_name)) {
			    		foundOldVersion = true;
			    	}
			    }
				
			    


			 }
			// Both pair packages found offers the combined marker that uninstalls both; only the
			// base package offers that package; only the tab package offers it alone.
			// foundTabVersion can only be set in the pair case.
			if (foundOldVersion) {
				if (old_version_name.equalsIgnoreCase("as.arc.downloadcenter") || old_version_name.equalsIgnoreCase("as.arc.downloadcenter.tab")) {
					//old AiDownloader may be two packages, need to check uninstall both
					if (foundTabVersion) {
						showConfirmUninstallDialog(this, "AiDownload");
					} else {
						showConfirmUninstallDialog(this, "as.arc.downloadcenter");
					}
				} else {
					showConfirmUninstallDialog(this, old_version_name);
				}
			} else if (foundTabVersion) {
				showConfirmUninstallDialog(this, "as.arc.downloadcenter.tab");
			}
			// With no dialog shown, no button would end the service, so it is stopped here.
			if (!foundOldVersion && !foundTabVersion) {
				onDestroy();
			}
		}

			
 
	}
	
	public void showConfirmUninstallDialog(final Context context, final String package_name) {

		//SharedPreferences, for recording the isCheckedBefore
		final SharedPreferences.Editor editor = this.getSharedPreferences("uninstall",Context.MODE_PRIVATE).edit();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.CONFIRMATION));
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			   public void onClick(
				DialogInterface dialog,
				int which)
			   {
				   // The combined marker opens two system uninstall screens one after the other,
				   // one for each pair package.
				   if (package_name.equalsIgnoreCase("AiDownload")) {
					    Intent intentUninstall = new Intent(Intent.ACTION_DELETE);
					   	intentUninstall.setData(Uri.parse("package:as.arc.downloadcenter"));
					   	// NEW_TASK is needed because the context here is a service, not an
					   	// activity.
					   	intentUninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentUninstall);	

						Intent intentUninstall2 = new Intent(Intent.ACTION_DELETE);
					   	intentUninstall2.setData(Uri.parse("package:as.arc.downloadcenter.tab"));
					   	intentUninstall2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentUninstall2);	
				   } else {
					   Intent intentUninstall = new Intent(Intent.ACTION_DELETE);
					   	intentUninstall.setData(Uri.parse("package:"+ package_name));
					   	intentUninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentUninstall);
				   }
				   
				   
				   // Both buttons end the service once the dialog has been answered.
				   onDestroy();
			   }
		});
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
		{
			   public void onClick(
				DialogInterface dialog,
				int which)
			   {
				   onDestroy();
			   }
		});
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.custom_dialog_uninstall_old_version, null);
		builder.setView(dialogView);
		TextView dialog_message = (TextView)dialogView.findViewById(R.id.dialog_message);
		// Maps the package name to the label shown in the message; a name not listed leaves it
		// empty.
		String app_name = "";
		if (package_name.equalsIgnoreCase("as.arc.downloadcenter") || package_name.equalsIgnoreCase("as.arc.downloadcenter.tab") || package_name.equalsIgnoreCase("AiDownload")) {
			app_name = "AiDownload";
		} else if (package_name.equalsIgnoreCase("aiphoto.init")) {
			app_name = "AiFoto";
		} else if (package_name.equalsIgnoreCase("aimusics.main")) {
			app_name = "AiMusic";
		} else if (package_name.equalsIgnoreCase("as.arc.aicontrol")) {
			app_name = "AiMaster";
		}
		dialog_message.setText(getString(R.string.INFO_UNINSTALL_OLD_VERSION,app_name) );
		
		CheckBox dialog_checkBox = (CheckBox)dialogView.findViewById(R.id.dialog_submsg_checkbox);
		
		dialog_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Unticking writes false, so the stored flag follows the checkbox. It is committed
				// at once, even if the user then presses Cancel.
				if (isChecked) {
					editor.putBoolean("isOldVersionChecked", true);
				}
				else {
					editor.putBoolean("isOldVersionChecked", false);
				}
				editor.commit();
			}
		});
		
		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT (TYPE_APPLICATION_OVERLAY from Android 8) lets a service show a window
		// without an activity; it needs the SYSTEM_ALERT_WINDOW permission. Non-cancelable means the
		// service stops only through a button.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCancelable(false);
		dialog.show();
	}

}
