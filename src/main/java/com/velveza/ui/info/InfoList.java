package com.velveza.ui.info;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.library_velveza_ui.R;
import com.velveza.ui.utilities.UITool;

import java.util.ArrayList;

public class InfoList extends AppCompatActivity {

	private ListView mListView;
	private ArrayList<ObjInfo> mList;
	private InfoListAdapter mInfoListAdapter;
	/**
	 * Set by getCurrentVersion in onCreate; stays empty if the package lookup fails.
	 */
	private String mCurrentVersion = "";
	private String mOnlineVersion = "";
	private String mCopyRight = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lock to portrait on devices not larger than the rotation threshold
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_info_ist);
		init();
		setToolBar();
		findViews();
		// Must run before setViews, because buildInfoList copies mCurrentVersion into the first
		// row and the adapter reads mCopyRight.
		getCurrentVersion();
		setViews();
	}

	private void init() {
		mList = new ArrayList<ObjInfo>();
		mInfoListAdapter = new InfoListAdapter(this);
	}

	private void findViews() {
		mListView = (ListView) findViewById(R.id.info_list);
	}

	private void setViews() {
		buildInfoList();
		mListView.setAdapter(mInfoListAdapter);
	}

	private void setToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.INFO);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoList.this.finish();

			}

		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	private void getOnlineVersion() {
		new VersionChecker().execute();
	}

	private void getCurrentVersion() {
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					this.getPackageName(),
					0);

			mCurrentVersion = packageInfo.versionName;
			// The copyright year is derived from the leading digits of the version code
			int versionCode = packageInfo.versionCode;
			String package_name = this.getPackageName();
			//for aifoto
			if (package_name.equalsIgnoreCase("com.velveza.aifoto")) {
				versionCode = versionCode / 1000000;
				mCopyRight = "© " + versionCode + " Example Corp. All Rights Reserved.";
			} else {
				versionCode = versionCode / 100000;
				mCopyRight = "© " + versionCode + " Example Corp. All Rights Reserved.";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void buildInfoList() {
		// Cleared first so repeated calls, such as the one from VersionChecker, do not append
		// duplicates.
		mList.clear();

		for (int i = 0; i < 6; i++) {
			ObjInfo obj = new ObjInfo();
			switch (i) {
				case 0:
					obj.setTitle(getString(R.string.C_VERSION));
					obj.setSubtitle(mCurrentVersion);
					mList.add(obj);
					break;
				case 1:
					obj.setTitle(getString(R.string.O_VERSION));
					obj.setSubtitle(mOnlineVersion.equalsIgnoreCase("") ? mCurrentVersion : mOnlineVersion);
					break;
				case 2:
					obj.setTitle(null);
					obj.setSubtitle(null);
					mList.add(obj);
					break;
				case 3:
					obj.setTitle(getString(R.string.PRIVACY_STATEMENT));
					obj.setSubtitle(null);
					mList.add(obj);
					break;
				case 4:
					obj.setTitle(getString(R.string.TERM_OF_USE));
					obj.setSubtitle(null);
					mList.add(obj);
					break;
				case 5:
					obj.setTitle(null);
					obj.setSubtitle(null);
					mList.add(obj);
					break;
			}
		}
	}

	/**
	 * Renders mList with two layouts and fixes each row's look and click action by position,
	 * matching the order built in buildInfoList.
	 */
	private class InfoListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public InfoListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, though init creates it before the adapter is attached.
			if (mList == null) {
				return 0;
			} else {
				return mList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (mList == null) {
				return null;
			} else {
				return mList.get(position);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Row 4 is the copyright row, inflated from its own layout.
			return position == 4 ? 1 : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			View v = null;
			if (convertView == null) {
				holder = new ItemHolder();
				if (position == 4) {
					v = inflater.inflate(R.layout.list_item_copyright, null);
					holder.mTitle = (TextView) v.findViewById(R.id.text_copyright);
				} else {
					v = inflater.inflate(R.layout.list_item_infos, null);
					holder.mContent = (RelativeLayout) v.findViewById(R.id.layout_content);
					holder.mTitle = (TextView) v.findViewById(R.id.text_title);
					holder.mSubtitle = (TextView) v.findViewById(R.id.text_subtitle);
					holder.mIconNext = (ImageView) v.findViewById(R.id.ic_action_next);
				}
				v.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
				v = convertView;
			}

			if (position == 4) {
				holder.mTitle.setText(mCopyRight);
			} else {
				// An untitled row is a spacer: its title is hidden and its content area is shrunk
				// to the list_margin_horizontal height on the info background colour.
				if (mList.get(position).getTitle() == null) {
					holder.mTitle.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mContent.getLayoutParams();
					layoutParams.height = getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal);
					holder.mContent.setLayoutParams(layoutParams);
					holder.mContent.setBackgroundColor(getResources().getColor(R.color.info_background));
				} else {
					// Row 0 gets the fully rounded background, row 3 the bottom-rounded one, and
					// the remaining titled row, 2, the top-rounded one, so privacy and terms look
					// like one grouped block.
					if (position == 0) {
						holder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
					} else if (position == 3) {
						holder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners_info_bottom));
					} else {
						holder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners_info_top));
					}
					// A recycled spacer row keeps its shrunk height, so the layout's height is restored.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mContent.getLayoutParams();
					layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					holder.mContent.setLayoutParams(layoutParams);
					holder.mTitle.setText(mList.get(position).getTitle());
					holder.mTitle.setVisibility(View.VISIBLE);
				}

				// A row with a subtitle shows it and hides the arrow. A titled row without one
				// shows the arrow as a link, and a spacer shows neither.
				if (mList.get(position).getSubtitle() == null) {
					holder.mSubtitle.setVisibility(View.GONE);
					if (mList.get(position).getTitle() == null) {
						holder.mIconNext.setVisibility(View.GONE);
					} else {
						holder.mIconNext.setVisibility(View.VISIBLE);
					}
				} else {
					holder.mSubtitle.setText(mList.get(position).getSubtitle());
					holder.mSubtitle.setVisibility(View.VISIBLE);
					holder.mIconNext.setVisibility(View.GONE);
				}
				// Row 0 opens the version dialog, and rows 2 and 3 open InfoWebpage with isPrivacy
				// true or false; clicks on spacer rows do nothing. A new listener is set on every
				// bind because recycled views move between positions.
				holder.mContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position == 0) {
							showInfoDialog();
						}

						if (position == 2) {
							Intent intent = new Intent(InfoList.this, InfoWebpage.class);
							intent.putExtra("isPrivacy", true);
							InfoList.this.startActivity(intent);
						}

						if (position == 3) {
							Intent intent = new Intent(InfoList.this, InfoWebpage.class);
							intent.putExtra("isPrivacy", false);
							InfoList.this.startActivity(intent);
						}
					}
				});
			}

			return v;
		}

		private void showInfoDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(InfoList.this);

			builder.setTitle(R.string.app_name);

			Context context = InfoList.this;
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.aboutus, null);

			builder.setView(v);

			TextView tvVersion = (TextView) v.findViewById(R.id.textVersion);
			TextView tvCopyRight = (TextView) v.findViewById(R.id.copy_right);

			PackageManager pm = InfoList.this.getPackageManager();
			String version = null;
			int versionCode = 0;
			try {
				PackageInfo pi = pm.getPackageInfo(InfoList.this.getPackageName(), 0);
				version = pi.versionName;
				versionCode = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String buildVersion = String.valueOf(versionCode);

			String copy_right = "";
			String package_name = InfoList.this.getPackageName();
			//for aifoto
			if (package_name.equalsIgnoreCase("com.velveza.aifoto")) {
				versionCode = versionCode / 1000000;
				copy_right = "© " + versionCode + " Example Corp.";
			} else {
				versionCode = versionCode / 100000;
				copy_right = "© " + versionCode + " Example Corp.";
			}

			// substring(4) drops the first four digits of the version code, so 123456789 shows as
			// (56789) after the version name.
			tvVersion.setText(version + "  (" + buildVersion.substring(4) + ")");
			tvCopyRight.setText(copy_right);
			builder.setNegativeButton(R.string.OK, null);
			builder.show();
		}

		private class ItemHolder {
			RelativeLayout mContent;
			TextView mTitle;
			TextView mSubtitle;
			ImageView mIconNext;
		}
	}

	/**
	 * doInBackground only returns the current mOnlineVersion. onPostExecute then rebuilds the rows
	 * and notifies the adapter, so the list redraws on the main thread.
	 */
	public class VersionChecker extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return mOnlineVersion;
		}

		@Override
		protected void onPostExecute(String onlineVersion) {
			super.onPostExecute(onlineVersion);
			buildInfoList();
			mInfoListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing when both version strings match, ignoring case. Otherwise it opens the store
	 * app through the market scheme and, if no activity handles that, the store's web page for the
	 * same package id.
	 */
	private void goGooglePlay() {
		if (mCurrentVersion.equalsIgnoreCase(mOnlineVersion)) {
			return;
		}

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName())));
		}
	}

	/**
	 * Holds one row's title and subtitle; a null title marks a spacer row, and a null subtitle
	 * hides the subtitle view.
	 */
	class ObjInfo {
		private String mTitle;
		private String mSubtitle;

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getSubtitle() {
			return mSubtitle;
		}

		public void setSubtitle(String subtitle) {
			mSubtitle = subtitle;
		}
	}
}
