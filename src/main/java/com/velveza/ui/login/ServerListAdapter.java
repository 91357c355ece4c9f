/*
 * Feeds a list view with one row per Server and turns taps on a row's icons into navigation,
 * delete requests or logins. getView inflates or reuses a row, keeps its child views in an
 * ItemHolder, and sets icon visibility from isEditMode and noNeedWOL. Each tap hands the row's
 * Server to ParamHolder or LoginTool. Outside edit mode, a row tap logs out the current session
 * and starts LoginTool.parallelLogin with targetClass, so setTargetClass should run before rows
 * are tapped. Changing setEditMode only redraws icons once the list rebuilds its rows, because
 * this adapter never calls notifyDataSetChanged.
 */
package com.velveza.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library.login.wol.WakeOnLan;
import com.velveza.library_velveza_ui.R;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class ServerListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	ArrayList<Server> list;

	/**
	 * Read both while drawing rows and inside the click listeners when they fire, so a change
	 * takes effect for clicks at once.
	 */
	boolean isEditMode = false;

	ProgressDialog loading;

	Class targetClass;

	/**
	 * When true the wake-on-LAN icon is hidden in every mode; only the three-argument constructor
	 * can set it.
	 */
	boolean noNeedWOL = false;

	public ServerListAdapter(Context context, ArrayList<Server> srvs) {
		this.context = context;
		list = srvs;
		inflater = LayoutInflater.from(context);
		loginTool = new LoginTool(context);
	}

	public ServerListAdapter(Context context, ArrayList<Server> srvs,boolean noNeedWOL) {
		this.context = context;
		list = srvs;
		this.noNeedWOL = noNeedWOL;
		inflater = LayoutInflater.from(context);
		loginTool = new LoginTool(context);
	}

	/**
	 * Passed unchanged to parallelLogin on a row tap outside edit mode; it stays null until this
	 * is called.
	 */
	public void setTargetClass(Class cls) {
		targetClass =cls;
	}

	LoginTool loginTool;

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
		// The id is just the position, so it moves with an item when the list changes.
		return position;
	}

	public void setEditMode(boolean mode) {
		isEditMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder;
		final Server server = list.get(position);

		// A new row is inflated once and its child views cached as the tag. A recycled row keeps
		// its earlier visibility and listeners, so every visibility and listener below is set
		// again on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ui_server_item, null);
			holder = new ItemHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
			holder.server_icon = (ImageView) convertView.findViewById(R.id.server_icon);
			holder.wol_icon = (ImageView) convertView.findViewById(R.id.wol_icon);
			holder.add_account_icon = (ImageView) convertView.findViewById(R.id.add_account);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

       if (noNeedWOL){
           holder.wol_icon.setVisibility(View.GONE);
       }else {
           holder.wol_icon.setVisibility(isEditMode?View.GONE:View.VISIBLE);
       }


		if (isEditMode) {
			holder.imgDel.setVisibility(View.VISIBLE);
		} else {
			holder.imgDel.setVisibility(View.GONE);
		}

		holder.name.setText(server.getServerName());
		holder.description.setText(server.getDescri());
		// The star is shown active when the server's MAC matches User.hostId, compared ignoring
		// case, or when no host id is set.
		if ((server.getMacAddr().equalsIgnoreCase(User.hostId)) || User.hostId == null) {
			holder.server_icon.setImageResource(R.drawable.favorite_img);
		} else {
			holder.server_icon.setImageResource(R.drawable.favorite_img_disable);
		}

		holder.add_account_icon.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		// Blanks account and password on the list's own Server object before sharing it, so
		// ServerInfo opens with empty credentials in new-account mode.
		holder.add_account_icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ParamHolder.setServer(server);
				ParamHolder.selServer = server;
				server.setAccount("");
				server.setPassword("");

				Intent cIntent = new Intent(context, ServerInfo.class);
				cIntent.putExtra(DefineLogin.EDITMODE, true);
				cIntent.putExtra(DefineLogin.NEW_ACCOUNT, true);
				cIntent.putExtra(DefineLogin.LOGIN_TYPE, server.getLoginType().name());
				context.startActivity(cIntent);

			}
		});

		holder.wol_icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// login wake on lan feature
				WakeOnLan.wake_on_lan(context, server);
			}
		});

		holder.imgDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion only broadcasts a confirm request; the list itself is not changed here.
				if (isEditMode) {
					ParamHolder.setServer(server);
					ParamHolder.selServer = server;

					// Broadcast delete server
					Intent intent = new Intent(DefineLogin.ACTION_SERVER_LIST);
					intent.putExtra("action", DefineLogin.ACTION_CONFIRM_DELETE);
					context.sendBroadcast(intent);
				}
			}
		});

		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is replaced in place with DECODE_PW's result before any branch, so
				// the listed Server keeps that value afterwards.
				server.setPassword(loginTool.DECODE_PW(server.getPassword()));
                if (isEditMode) {
                    // With more than one saved account for this host id the chooser picks one.
                    // Otherwise ServerInfo edits this server, started for result, which needs
                    // context to be an Activity.
                    if (loginTool.readAccounts(server.getMacAddr()).size() > 1) {
                        Intent cIntent = new Intent(context, AccountChooser.class);
                        cIntent.putExtra(AccountChooser.SERVER_DESCRIPTION, server.getDescri());
                        cIntent.putExtra(AccountChooser.SERVER_HOST_ID, server.getMacAddr());
                        cIntent.putExtra(AccountChooser.SERVER_EDIT_MODE, true);
                        cIntent.putExtra(AccountChooser.SERVER_NAME, server.getServerName());
                        context.startActivity(cIntent);
                    } else {
					    ParamHolder.setServer(server);
					    ParamHolder.selServer = server;

					    Intent cIntent = new Intent(context, ServerInfo.class);
					    cIntent.putExtra(DefineLogin.EDITMODE, true);
					    cIntent.putExtra(DefineLogin.LOGIN_TYPE, server.getLoginType().name());
					    ((Activity) context).startActivityForResult(cIntent, DefineLogin.RESULT_CODE_EDIT_SERVER);
                    }
				} else {
					if (loginTool.readAccounts(server.getMacAddr()).size() > 1) {
						Intent cIntent = new Intent(context, AccountChooser.class);
						cIntent.putExtra(AccountChooser.SERVER_DESCRIPTION, server.getDescri());
						cIntent.putExtra(AccountChooser.SERVER_HOST_ID, server.getMacAddr());
						cIntent.putExtra(AccountChooser.SERVER_EDIT_MODE, false);
						cIntent.putExtra(AccountChooser.SERVER_NAME, server.getServerName());
						// For these two package names the chooser is started for result with
						// request code 2010. The return keeps any login from starting while the
						// user chooses.
						if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
							((Activity) context).startActivityForResult(cIntent, 2010);
						} else {
							context.startActivity(cIntent);
						}
						return;
					}
					// The old session's cookie is looked up by the lower-cased IP URL. The inner
					// check repeats the outer package name, so on this path parallelLogin always
					// runs with "720".
					if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
						if (LoginTool.mCookieMap != null) {
							Cookie ck = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
							loginTool.doLogout(context, ck);
						}
						ParamHolder.setServer(server);
						if (context.getPackageName().equalsIgnoreCase("aiphoto.init") || context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
							loginTool.parallelLogin(context, server, targetClass, "photo-gallery", "720");
							return;
						}
					} else {
						// Other packages log out by session id, clear the passport and pick the
						// app string by package name. Without a match app stays empty, and login
						// runs with "0".
						if (User.sid != null) {
							loginTool.doLogout(context, User.sid);
						}
						server.setPassport("");
						ParamHolder.setServer(server);
						String app = "";
						if (context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase
								("com.velveza.aimusics")) {
							app = "SoundsGood";
						}

						if (context.getPackageName().equalsIgnoreCase("com.velveza.aidownload")){
							app="download-center";
						}
						if(context.getPackageName().equalsIgnoreCase("com.velveza.aisecure")){
							app="nvr";
						}
						if(context.getPackageName().equalsIgnoreCase("as.arc.aivideos")){
							app="looksgood";
						}
						loginTool.parallelLogin(context, server, targetClass, app, "0");
					}
				}
			}
		});

		return convertView;

	}

	private class ItemHolder {
		TextView name;
		TextView description;
		RelativeLayout content;
		ImageView imgDel;
		ImageView server_icon;
		ImageView add_account_icon;
		ImageView wol_icon;
	}

}
