/*
 * Keeps the app's chosen storage folder and a saved path string in the private "local_files"
 * preferences. getInstance hands out one shared helper built from the first context it is given.
 * setDocumentFile records a folder's URI and keeps access to it across restarts. getDocumentFile
 * rebuilds the folder from that saved URI, or falls back to a folder under external storage named
 * for the running package.
 */
package com.velveza.ui.localhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class LocalHelper{
	private Context context;
	private static volatile LocalHelper instance;
	private DocumentFile mDocumentFile;
	private SharedPreferences pref;
	
	/**
	 * Double-checked locking on the volatile field creates a single instance, and later calls
	 * ignore their context argument.
	 */
	public static LocalHelper getInstance(Context context){
		if (instance == null) {
	        synchronized (LocalHelper.class) {
	            if (instance == null) {
	            	instance = new LocalHelper(context);
	            }
	        }
	    }
		return instance;
	}
	
	public LocalHelper(Context context){
		this.context = context;
		this.pref = context.getSharedPreferences("local_files", Context.MODE_PRIVATE);
	}
	
	public void setDocumentFile(DocumentFile df, Uri u){
		SharedPreferences.Editor editor = this.pref.edit();
		// The URI saved is df's, while the permission below is taken on u; getDocumentFile later
		// reads the saved value back as a tree URI.
		editor.putString("document_file_uri", df.getUri().toString());
		editor.commit();
		
		context.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		this.mDocumentFile = df;
	}
	
	public DocumentFile getDocumentFile(){
		String appName = "";
		// Rebuilds the folder on every call instead of reusing mDocumentFile, so it follows the
		// latest saved URI. Packages other than the two listed get no folder name appended.
		if(this.pref.getString("document_file_uri", "").equalsIgnoreCase("")){
			if(context.getPackageName().equalsIgnoreCase("aimusics.main")){
				appName = "AiMusic";
			}else if(context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
				appName = "AiFoto";
			}
			
			this.mDocumentFile = DocumentFile.fromFile(new File(Environment.getExternalStorageDirectory()+"/"+appName));
		}else{
			this.mDocumentFile = DocumentFile.fromTreeUri(this.context, Uri.parse(this.pref.getString("document_file_uri", "")));
		}
		
		return this.mDocumentFile;
	}
	
	public void savePreferenceNode(String node){
		SharedPreferences.Editor editor = this.pref.edit();
		editor.putString("node", node);
		editor.commit();
	}
	
	public String getPreferenceNode(){
		// Falls back to the external storage root path when no node has been saved.
		return this.pref.getString("node", Environment.getExternalStorageDirectory().toString());
	}
}
