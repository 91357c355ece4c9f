/*
 * Extends the library's market update checker with its own version comparison. When the version
 * request returns JSON, callback reads its "version" field, compares it with the installed app's
 * versionName by major, minor and patch number, and shows the library's update dialog only when
 * the market version is newer. A boolean in the default shared preferences, defaulting to true,
 * records whether version checking is enabled; the two accessors read and write it, but callback
 * does not consult it.
 */
package com.velveza.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.service.MarketService;

import org.json.JSONObject;

public class MarketServiceCustom extends MarketService{
	/**
	 * Kept so callback can read the installed package info and the preference accessors can reach
	 * shared preferences.
	 */
	private Activity act;
	
	public MarketServiceCustom (Activity act) {
		super(act);
		this.act = act;
	}
	
	@Override
    protected void callback(String url, JSONObject json, AjaxStatus status) {
        // If the version field is missing, "0.0.0" is compared, which is newer than no installed
        // version with non-negative parts.
        String version = "0.0.0";
        // json is null when the version request failed
        if (json != null) {

        	version = json.optString("version", "0.0.0");
            try {
				// Reads this app's own versionName; the NameNotFoundException branch below only
				// logs the error.
				String localVersion = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
				if (checkVersionCustom(version, localVersion)) {
					showUpdateDialog(json);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				// A version that is not three numbers, e.g. "1.5" or "1.5.0-beta", cannot be
				// compared, so no dialog appears.
				e.printStackTrace();
			}
        }
    }
	@Override
	protected void showUpdateDialog(final JSONObject json) { 
		// Delegates unchanged, so the library builds and shows the dialog from the same JSON.
		super.showUpdateDialog(json);
	}
	
	private static final String ENABLE_VERSION_CHECK = "enable_version_check";
	public void setVersionCheckEnable(boolean enable) {
		PreferenceManager.getDefaultSharedPreferences(act)
		.edit().putBoolean(ENABLE_VERSION_CHECK, enable).commit();
	}
	
	public boolean getVersionCheckEnable() {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean(ENABLE_VERSION_CHECK, true);
	}

	// Compares "major.minor.patch" versions; true if the market version is newer
	private boolean checkVersionCustom(String marketVersion, String localVersion) {
		boolean isUpdate = false;
		// split takes a regex in which "." matches any character, so dots are first turned into a
		// literal marker; "1.10.2" becomes ["1","10","2"].
		String[] str_split = marketVersion.replace(".", "_,_").split("_,_");
		int marketVersionNumber[] = {
			Integer.parseInt(str_split[0]),
			Integer.parseInt(str_split[1]),
			Integer.parseInt(str_split[2])
			};

		str_split = localVersion.replace(".", "_,_").split("_,_");
		int localVersionNumber[] = {
			Integer.parseInt(str_split[0]),
			Integer.parseInt(str_split[1]),
			Integer.parseInt(str_split[2])
			};

		if (marketVersionNumber[0] > localVersionNumber[0]) {
			isUpdate = true;
		} else if (marketVersionNumber[0] == localVersionNumber[0]) {
			if (marketVersionNumber[1] > localVersionNumber[1]) {
				isUpdate = true;
			} else if(marketVersionNumber[1] == localVersionNumber[1]) {
				if (marketVersionNumber[2] > localVersionNumber[2]) {
					isUpdate = true;
				}	
			}
			
		}
		
		return isUpdate;
	}
}
