/*
 * Lists the saved accounts for one host and lets the user pick one, or, in edit mode, open one for
 * editing or delete it. onCreate reads the host id, name and edit flag from the launching intent,
 * loads the accounts through LoginTool and binds them to AccountAdapter. Picking an account either
 * hands it back to the caller with result code 2010 or starts a login, depending on the running
 * package. Deleting an account asks for confirmation, broadcasts the change, removes the account
 * from storage and reloads the list.
 */
package com.velveza.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library_velveza_ui.R;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class AccountChooser extends Activity{
	private static final String TAG = AccountChooser.class.getName();
	private LoginTool loginTool;
	
    /**
     * Set to true each time this screen is created; because it is static, other classes see the
     * new value.
     */
    public static boolean SERVER_MULTIPLE_ACCOUNT;
    public static String SERVER_NAME = "server_name";
    public static String SERVER_DESCRIPTION = "server_description";
    public static String SERVER_HOST_ID = "server_host_id";
    public static String SERVER_CURRENT_MEMBER = "server_current_member";
    public static String SERVER_PRE_MEMBER = "server_pre_member";  
    public static String SERVER_EDIT_MODE = "server_edit_mode"; 
    public static String SERVER_FOLDER_PATH = "server_folder_path"; 
    
    private String mHostId;
    private String mDescription;
    private String mServerName;
    private boolean isEditMode = false;
    
    private ArrayList<Server> mAccountServerList;
    private AccountAdapter adapter;
    private TextView mTitle;
    private ListView mListView;
    private BroadcastReceiver mAiFotoReceiver;
    private Server server;

@Override
protected void onCreate(Bundle savedInstanceState) {
	
	// Must run before setContentView, because Android rejects window features requested after the
	// content is set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_server_account_list);
    init();
    findViews();
    setViews();
  }

private void init() {
	// The launching intent must carry extras; without them getExtras() returns null and this line
	// throws.
	mHostId = getIntent().getExtras().getString(SERVER_HOST_ID);
	mDescription = getIntent().getExtras().getString(SERVER_DESCRIPTION);
	mServerName = getIntent().getExtras().getString(SERVER_NAME);
	isEditMode = getIntent().getExtras().getBoolean(SERVER_EDIT_MODE);
	
	loginTool = new LoginTool(this);
	// Accounts are loaded once here by host id; after a deletion the adapter reloads its own copy
	// of the list.
	mAccountServerList = loginTool.readAccounts(mHostId);
	adapter = new AccountAdapter(mAccountServerList);
	
	SERVER_MULTIPLE_ACCOUNT = true;
	
}

private void findViews() {
	mListView = (ListView)findViewById(R.id.listview_account);
	mTitle = (TextView)findViewById(R.id.server_accounts);
}

private void setViews(){
	mTitle.setText(mServerName);
	
	// Only this package gets a white title color; every other package keeps the layout's color.
	if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
		mTitle.setTextColor(ContextCompat.getColor(AccountChooser.this, R.color.white));
	}
	
	mListView.setAdapter(adapter);
}

private class AccountAdapter extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;
	private ArrayList<Server> list;
	
	public AccountAdapter(ArrayList<Server> list) {
		this.list = list;
		mLayoutInflater = LayoutInflater.from(AccountChooser.this);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they shift when an account is deleted.
		return position;
	}
	
	// System loads listview item when it can be seen by user
	// So listview item can be reused
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the server object corresponding to this item
		final Server server = list.get(position);
		
		ItemHolder item;
		// Holder pattern: the child views are looked up once per inflated row and cached in the
		// view's tag, so recycled rows skip findViewById.
		if (convertView == null) {
			// No view to reuse, so create a new one
			convertView = mLayoutInflater.inflate(R.layout.list_item_account, null);
			item = new ItemHolder();
			item.mAccount = (TextView)convertView.findViewById(R.id.text_account);
			item.mDelete = (ImageView)convertView.findViewById(R.id.icon_delete);

			convertView.setTag(item);
		}else {
			item = (ItemHolder)convertView.getTag();
		}

		item.mAccount.setText(server.getAccount());
		// The delete icon shows only in edit mode, and the same flag decides below what a tap on
		// the row does.
		item.mDelete.setVisibility(isEditMode?View.VISIBLE:View.GONE);

		convertView.setOnClickListener(new View.OnClickListener() {
			
          @Override
          public void onClick(View displayView) {
	           // In edit mode the tapped server is stored in ParamHolder for ServerInfo to read,
	           // and this screen closes.
	           if(isEditMode){
	        	   ParamHolder.setServer(server);
	        	   ParamHolder.selServer = server;
						    	   
	        	   Intent intent = new Intent(AccountChooser.this, ServerInfo.class);
			       intent.putExtra(DefineLogin.EDITMODE, true);
			       intent.putExtra(DefineLogin.LOGIN_TYPE, server.getLoginType().name());
			       startActivity(intent);
			       finish();
			   }else{
				   // Outside edit mode, this package first logs out the current web session when a
				   // cookie is held for the current web server address, then returns the chosen
				   // server to the caller.
				   if(getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
						if(LoginTool.mCookieMap!=null){
							Cookie cookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
							loginTool.doLogout(AccountChooser.this, cookie);
						}
						
					   Intent intent = new Intent();
					   intent.putExtra("server", server);
					   setResult(2010, intent);
					   finish();
				   }else{
					   // Other packages clear the server's passport and end any session held in
					   // User.sid first. The music packages then return the server, and the rest
					   // start a parallel login with ParamHolder.mTargetClass and a
					   // package-specific string. A package that matches none of these checks
					   // stays on this screen after the logout.
					   server.setPassport("");
					    if(User.sid != null){
					    	loginTool.doLogout(AccountChooser.this, User.sid);
					    }
					   
					   if(getPackageName().equalsIgnoreCase("aimusics.main") || getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
						   Intent intent = new Intent();
						   intent.putExtra("server", server);
						   setResult(2010, intent);
						   finish();
					   }				    		
					   if(getPackageName().equalsIgnoreCase("com.velveza.aidownload")){
						   loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "download-center", "0");
					    }
					    
					   if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
						   loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "", "0");
					    }
					
					    if(getPackageName().equalsIgnoreCase("com.velveza.aisecure")){
						   loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "nvr", "0");
					    }
					    
					    if(getPackageName().equalsIgnoreCase("as.arc.aivideos")){
						   loginTool.parallelLogin(AccountChooser.this, server, ParamHolder.mTargetClass, "looksgood", "0");
					    }						    
				   }
			   }
           }
		});
		
		item.mDelete.setOnClickListener(new View.OnClickListener() {
			
		@Override
	    public void onClick(View displayView) {
			String confirmMessage;
			// The warning map supplies the default message and whether this account is the one
			// currently signed in (the "isCurrent" entry).
			final Map warningMsg = LoginTool.getDeleteServerAccountWarningMsg(AccountChooser.this, server, true);
			confirmMessage = String.valueOf(warningMsg.get("msg"));
				
			// Deleting the last account swaps in a stronger message. A missing "isCurrent" entry
			// becomes the text "null", which parses as false.
			if(list.size()==1){

				if(Boolean.parseBoolean(String.valueOf(warningMsg.get("isCurrent")))){
					confirmMessage = getString(R.string.LOGGED_IN_ACCOUNT_ALERT, server.getAccount())+
									 getString(R.string.REMOVE_LAST_ACCOUNT)+
									 getString(R.string.SURE_WISH_CONTINUE);

				}else{
					confirmMessage = getString(R.string.REMOVE_LAST_ACCOUNT)+
					       		 	 getString(R.string.SURE_WISH_CONTINUE);
				}
			}
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(AccountChooser.this);
		    builder.setTitle(R.string.CONFIRMATION)
		           .setMessage(confirmMessage)
		           .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Clearing the signed-in server first means a deleted current account
		            	   // is no longer treated as logged in.
		            	   if(Boolean.parseBoolean(String.valueOf(warningMsg.get("isCurrent")))){
		            		   LoginTool.mSignedInServer = null;
		            	   }
		            
		            	   // Notify the server list that an account is being deleted
						   Intent serverListIntent = new Intent(DefineLogin.ACTION_SERVER_LIST);
						   // Two broadcasts go out before the delete: one to the server list
						   // carrying the confirm-delete-account action, and one on
						   // "filter_notification" carrying action 8.
						   serverListIntent.putExtra("action", DefineLogin.ACTION_CONFIRM_DELETE_ACCOUNT);
						   sendBroadcast(serverListIntent);
						   
						   Intent notificationIntent = new Intent("filter_notification").putExtra("action", 8);
						   sendBroadcast(notificationIntent);
						   
		            	   loginTool.deleteServer(server.getMacAddr(), server.getAccount());
		            	   // The adapter's list is replaced by a fresh read keyed by the server's
		            	   // MAC address and then redrawn; when no accounts are left, the screen
		            	   // closes.
		            	   list = loginTool.readAccounts(server.getMacAddr());
		            	   notifyDataSetChanged();
		            	   dialog.dismiss();
		            	   if(list.size()==0){
		            		   finish();
		            	   }
		               }
		           })
		           .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
		               // Choosing no does nothing here; the dialog closes on its own.
		               public void onClick(DialogInterface dialog, int id) {
		               }
		           });
		    
		    AlertDialog dialog = builder.create();
		    dialog.show();
          }
		});
        return convertView;
     }

	/**
	 * Caches one row's account label and delete icon.
	 */
	class ItemHolder {

		TextView mAccount;
		ImageView mDelete;
	}
}
}
