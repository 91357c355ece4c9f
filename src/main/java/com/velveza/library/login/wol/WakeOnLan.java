/*
 * Wakes a remote server after the user confirms a dialog. It first sends a magic packet to the
 * server's MAC addresses and then, when enabled, asks a web service to wake the server's
 * registered devices. Each static entry point stores the Context in a shared static field first,
 * because TaskWOW later reads it from a worker thread for preferences and connectivity. TaskWOW
 * checks the network, logs in with stored or derived credentials and fetches the device list with
 * the returned token. It then either reports each device to a status receiver or sends a wake
 * request to devices that are asleep or off.
 */
package com.velveza.library.login.wol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.R;
import com.velveza.library.login.Server;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WakeOnLan {

	private static final String TAG = WakeOnLan.class.getSimpleName();
	private static boolean mDebugMode = true;
	/**
	 * Shared by the entry points and by TaskWOW. It stays null until wake_on_lan or
	 * getStatusTaskWOW runs, so a TaskWOW executed before either call has no Context to read.
	 */
	private static Context context;

	public WakeOnLan() {
	}

	/**
	 * Confirms with the user and, on OK, sends the magic packet and may also start the web wake
	 * task for this server.
	 */
	public static void wake_on_lan(final Context c, final Server mServer) {
		WakeOnLan.context = c;
		WakeOnLan.showWOLDialog(c, mServer);
	}
	
	/**
	 * Looks the server up by position in LoginTool's list and offers only the magic packet.
	 * Nothing happens if the list is null, and idx must be a valid index into it.
	 */
	public static void wake_on_lan(final Context c, int idx) {
		WakeOnLan.context = c;
		if (LoginTool.mServerList != null) {
			WakeOnLan.showWOLDialog(c, LoginTool.mServerList.get(idx).getMacArray());
		}
	}

	/**
	 * Packet-only variant: OK sends a magic packet to the given MAC addresses, and Cancel does
	 * nothing.
	 */
	private static void showWOLDialog(final Context c, final String[] mac) {
		AlertDialog alertdialog = new AlertDialog.Builder(c).setIcon(android.R.drawable.ic_dialog_alert).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.CONFIRMATION)
				.setMessage(c.getString(R.string.WAKE_ON_LAN)).setPositiveButton(c.getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// With zero delay the send is queued on the Handler's thread and
								// runs after this click handler returns. Any exception from the
								// send is printed and dropped.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										try {
											MagicPacket.send(mac);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 0);
							}
						}).setNegativeButton(c.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
	
	private static void showWOLDialog(final Context c, final Server mServer) {
		// The MAC array is taken when the dialog is built, while the web step reads the server's
		// other fields only after OK is pressed.
		final String[] mac = mServer.getMacArray();

		AlertDialog alertdialog = new AlertDialog.Builder(c)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.CONFIRMATION)
										
										.setMessage(c.getString(R.string.WAKE_ON_LAN))
										.setPositiveButton(c.getString(R.string.OK),new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

												new Handler().postDelayed(new Runnable() {
													public void run() {
														try {
															MagicPacket.send(mac);
															
															// The web wake runs when the server's setting parses
															// as true, or when the app's package name matches a
															// fixed value. Boolean.parseBoolean accepts only
															// "true", ignoring case, so "yes" or "1" do not
															// count. The task runs on the thread pool so it does
															// not wait behind other AsyncTasks.
															if ((mServer.getWowEnable()!=null && Boolean.parseBoolean(mServer.getWowEnable())) || c.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")) {
																new TaskWOW(mServer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
															}else{
																if (mDebugMode) {
																	Log.v(TAG, "WOW not enabled...");
																}
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}, 0);
											}
										})
										.setNegativeButton(c.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
									}).show();
	}

	/**
	 * Returns the task without starting it, so the caller can set a status receiver before
	 * executing it. isCheckStatusOnly is passed on to the task.
	 */
	public static TaskWOW getStatusTaskWOW(Context c ,Server server,boolean isCheckStatusOnly){
		WakeOnLan.context = c;
	    return new TaskWOW(server,isCheckStatusOnly);
	}

	/**
	 * Background job that returns null when it stops before any request (no network, no
	 * credentials). Once the login request has been made it returns an empty string, whatever the
	 * outcome.
	 */
	public static class TaskWOW extends AsyncTask<Void, Void, String> {

		private Server mServer;
		/**
		 * When true, devices are only reported to the status receiver and no wake request is sent.
		 */
		private boolean isCheckStatusOnly = false;
		public TaskWOW(Server server) {
			this.mServer = server;
			this.isCheckStatusOnly = false;
		}

		public TaskWOW(Server server, boolean isCheckStatusOnly) {
			this.mServer = server;
			this.isCheckStatusOnly = isCheckStatusOnly;
		}

		@Override
		protected String doInBackground(Void... params) {

			// 0.) check internet
			if (!haveInternet()) {
				if (mDebugMode) {
					Log.v(TAG, "WOW failed due to no network available");
				}
				return null;
			}

			// 1.) orbweb server login (the "wow_address" setting points all three calls at one host)
			final String mWowAddress = context.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).getString("wow_address", "");
			final String mLoginUrl = (mWowAddress.length() > 0 ? "http://" + mWowAddress : "https://orbweb.me") + "/api/v1/member/login/";
			final String mDeviceUrl = (mWowAddress.length() > 0 ? "http://" + mWowAddress : "https://orbweb.me") + "/api/v1/device/";
			
			Map<String, Object> mLoginRequestBuilder = new HashMap<String, Object>();
			final String mWowUserName = mServer.getWowUsername();
			final String mWowPassword = mServer.getWowPwd();
			

			HttpURLConnection mLoginConnection = null;
			HttpURLConnection mDeviceConnection = null;
			HttpURLConnection mWakeConnection = null;

			String mLoginResult = null;
			String mDeviceResult = null;
			
			String mWowUserName_bk = null;
			String mWowPwd_bk = null;
			
			// If either stored value is null or empty, both fallbacks are built: the username from
			// the serial and the password from the MAC addresses.
			if (mWowUserName == null || mWowPassword == null || mWowUserName.equalsIgnoreCase("") || mWowPassword.equalsIgnoreCase("")) {
				if (mDebugMode) {
					Log.v(TAG, "failed to get username or pwd");
				}

				mWowUserName_bk = buildWowUserName(mServer);
				mWowPwd_bk = buildWowPwd(mServer);
			}
			
			// Gives up only when the stored pair is incomplete and the built pair is incomplete as
			// well.
			if ((mWowUserName == null || mWowPassword == null || mWowUserName.equalsIgnoreCase("") || mWowPassword.equalsIgnoreCase("")) && 
				(mWowUserName_bk == null || mWowPwd_bk == null || mWowUserName_bk.equalsIgnoreCase("") || mWowPwd_bk.equalsIgnoreCase(""))) {
				if (mDebugMode) {
					Log.v(TAG, "WOW failed due to no username or pwd");	
				}
				return null;
			
			}else{
				// The stored pair is used only when both parts are present; otherwise both come
				// from the built pair, never a mix. The password is lowercased either way, so a
				// MAC-based password like "AA:BB" is sent as "aa:bb".
				if (mWowUserName != null && mWowPassword != null && !mWowUserName.equalsIgnoreCase("") && !mWowPassword.equalsIgnoreCase("")) {
					mLoginRequestBuilder.put("username", mWowUserName);
					mLoginRequestBuilder.put("password", mWowPassword.toLowerCase());
				}else{
					mLoginRequestBuilder.put("username", mWowUserName_bk);
					mLoginRequestBuilder.put("password", mWowPwd_bk.toLowerCase());
				}
			}
			
			mLoginConnection = getConnection("POST", mLoginUrl, mLoginRequestBuilder, null);

			// getResult gives null when opening or reading the response throws, for example when
			// HttpURLConnection throws on an error status. In that case all later steps are
			// skipped.
			mLoginResult = getResult(mLoginConnection);
			
			if (mDebugMode) {
				// the login result carries the session token, so only its presence is logged
				Log.v(TAG, "mLoginResult received : " + (mLoginResult != null));
			}

			// A null login result, or a response without success set to true, ends the task with
			// no device calls; the return value is still an empty string.
			if (mLoginResult == null) {
			} else {
				try {
					JSONObject mLoginResultObject = new JSONObject(mLoginResult);
					if (mLoginResultObject.optBoolean("success")) {
						// The Authorization value is "Token " plus Base64 of "user:token". For
						// example, user "u1" and token "abc" give "u1:abc", which encodes to
						// "dTE6YWJj".
						String mToken = mLoginResultObject.optString("user") + ":" + mLoginResultObject.optString("token");
						String mKey = "Token " + Base64.encodeToString(mToken.getBytes(), Base64.NO_WRAP);
						
						// 2.) get device list
						mDeviceConnection = getConnection("GET", mDeviceUrl, null, mKey);
						mDeviceResult = getResult(mDeviceConnection);
						
						if (mDebugMode) {
							Log.v(TAG, "mDeviceResult : " + mDeviceResult);
						}
						
						if (mDeviceResult == null) {
							if (mDebugMode) {
								Log.v(TAG, "mDeviceResult null");
							}
						} else {
							JSONObject mDeviceResultObj = new JSONObject(mDeviceResult);
							
							if ( mDeviceResultObj.optBoolean("success")) {
								// A missing or non-array devices field skips the loop, and a null
								// entry in the array is passed to ItemWOW as it is.
								JSONArray mDevicesJSONArray = mDeviceResultObj.optJSONArray("devices");
								
								if(mDevicesJSONArray!=null){
									for (int i = 0; i < mDevicesJSONArray.length(); i++) {
										JSONObject mDevice = mDevicesJSONArray.optJSONObject(i);
										
										ItemWOW mItemWOW = new ItemWOW(mDevice);
										if(isCheckStatusOnly){
											if(mStatusReceiver !=null){
												mStatusReceiver.onStatusReceive(mServer, mItemWOW);
											}
										}else{
											// 3.) send wakeup packet to a sleeping or powered-off device
										if (mItemWOW.getState() == STATE_SLEEPING || mItemWOW.getState() == STATE_OFF) {
												
												if (mDebugMode) {
												Log.v(TAG, "Try to wake up device : " + mItemWOW.getPk() + ", due to state : " + checkState(mItemWOW.getState()));
												}
												
												// The keys must be "ka" and "wup", since the PUT
												// branch of getConnection picks the values by these
												// names, ignoring case.
												Map<String, Object> mWakeUpBuilder = new HashMap<String, Object>();
												mWakeUpBuilder.put("ka", mItemWOW.getWowAlive());
												mWakeUpBuilder.put("wup", mItemWOW.getWowPattern());

												String mWakeUpUrl = (mWowAddress.length() > 0 ? "http://" + mWowAddress : "https://wow.orbweb.me") + "/wow/";
												mWakeConnection = getConnection("PUT", mWakeUpUrl, mWakeUpBuilder, mKey);
												
												// getResponseCode sends the request if it has not
												// gone out yet, and only 200 counts as success. A
												// failed status is just logged and the loop
												// continues, but an exception here ends the loop
												// through the outer catch.
												int mWakeResponseCode = mWakeConnection.getResponseCode();
												
												if (mDebugMode) {
													Log.v(TAG, "mWakeResponseCode : " + mWakeResponseCode);
												}
												
												if (mWakeResponseCode == HttpURLConnection.HTTP_OK) {
													
													if (mDebugMode) {
														Log.v(TAG, "Device wake up success ...");
													}
												} else {
													
													if (mDebugMode) {
														Log.v(TAG, "Device wake up failed : " + mItemWOW.getPk());
													}
												}
										} else {
												if (mDebugMode) {
												Log.v(TAG, "Not allow to wake device : " + mItemWOW.getPk() + ", due to state : " + checkState(mItemWOW.getState()));
												}
											}
										}
									}
								}
							} else {
								if (mDebugMode) {
									Log.v(TAG, "Failed to get device list");
								}
							}
						}
					} else {
					}
				} catch (Exception e) {
					// Any JSON or I/O exception from steps 2 and 3 stops processing the remaining
					// devices, and the task still returns an empty string.
					e.printStackTrace();
				}
			}

			return "";
		}
		
		/**
		 * Builds the fallback username from the serial plus a fixed mail domain. A null or empty
		 * serial gives an empty string, which makes doInBackground give up when the stored
		 * credentials are also missing.
		 */
		public String buildWowUserName(Server server){
			String username = "";
			if(server.getSerial()!=null && !server.getSerial().equalsIgnoreCase("")){
				if (mDebugMode) {
					Log.v(TAG,"WOW build username");
				}
				username=server.getSerial()+"@velveza.com";
			}else{
				if (mDebugMode) {
					Log.v(TAG,"build WOW username failed");
				}
			}
				
			return username;
		}
		
		/**
		 * Joins the server's MAC addresses with ':' and skips the all-zero address. For example,
		 * ["AA:BB:CC:DD:EE:FF", "11:22:33:44:55:66"] gives "AA:BB:CC:DD:EE:FF:11:22:33:44:55:66",
		 * and a null or empty array gives an empty string.
		 */
		public String buildWowPwd(Server server){
			 String pwd="";
			 if(server.getMacArray()!=null && server.getMacArray().length!=0){
					if (mDebugMode) {
						Log.v(TAG, "WOW build password");
					}
					for(int i=0;i<server.getMacArray().length;i++){
						if(!server.getMacArray()[i].equalsIgnoreCase("00:00:00:00:00:00")){
							if(i==0){
								pwd=server.getMacArray()[i];
							}else{
								pwd=pwd+":"+server.getMacArray()[i];
							}
						}
					}
				}else{
					if (mDebugMode) {
						Log.v(TAG, "build WOW password failed");
					}
				}
			return pwd;
		}
		
		
		/**
		 * True only when an active network exists and is connected or connecting. It reads the
		 * shared static Context, so that must be set first.
		 */
		public boolean haveInternet() {

			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

			return (info == null || !info.isConnectedOrConnecting()) ? false : true;
		}

		/**
		 * Joins the pairs into a query string of name=value entries, the values
		 * URL-encoded, separated by '&'.
		 * 
		 * @param params
		 *            the names and values.
		 * @return a string containing a query that can be appended to a URL,
		 *         without a question mark.
		 * @throws UnsupportedEncodingException
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
			StringBuilder postParamBuffer = new StringBuilder();
			boolean first = true;

			// For example, username "a b" and password "x" give "username=a+b&password=x". Names
			// are not encoded, and the pair order follows the list, which is unspecified when it
			// comes from a HashMap.
			for (NameValuePair line : params) {
				if (first)
					first = false;
				else
					postParamBuffer.append("&");
				postParamBuffer.append(line.getName());
				postParamBuffer.append("=");
				postParamBuffer.append(URLEncoder.encode(line.getValue(), "UTF-8"));
			}

			return postParamBuffer.toString();
		}

		/** 
		 * Reads the response body of the connection and disconnects it.
		 * @return String(JSON format)
		 */
		public static String getResult(HttpURLConnection connection) {
			String response = null;
			
			try {
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
				StringBuffer result = new StringBuffer();

				String buffer = null;

				// Every line gets a trailing newline, so a one-line body "{}" comes back as
				// "{}\n"; JSONObject accepts the trailing whitespace.
				while ((buffer = reader.readLine()) != null) {
					result.append(buffer);
					result.append("\n");
				}
				
				response = new String(result.toString().getBytes(),"UTF-8");

				in.close();
				connection.disconnect();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Stays null when opening or reading the stream throws, since both catch blocks only
			// print.
			return response;
		}

		/**
         * Installs a default SSL socket factory backed by VelvezaX509TrustManager.
         */
	    public final void trustAllHosts() {
	        try {
	            TrustManager[] trustAllCertificates = new TrustManager[] {new VelvezaX509TrustManager(null)};
	            SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustAllCertificates, new SecureRandom());
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

		/**
		 * Opens and configures a connection, writes a form-encoded body for POST or a JSON body
		 * for PUT, then connects; GET sends only headers. Exceptions are printed, and the
		 * connection is returned as far as it was set up, or null if the URL is malformed.
		 */
		private HttpURLConnection getConnection(String requestMethod, String mUrl, Map<String, Object> mParams, String mKey) {

			HttpURLConnection con = null;
			URL url = null;

			try {
				url = new URL(mUrl);
				con = (HttpURLConnection) url.openConnection();

				if (mUrl.startsWith("https")) {
	                con = (HttpsURLConnection) url.openConnection();
	            } else {
	            	con = (HttpURLConnection) url.openConnection();
	            }

				if (mKey != null) {
					con.addRequestProperty("Authorization", mKey);
				}

				// Modify TimeOut related settings
				con.setReadTimeout(10000);
				// Both timeouts are 10000 ms (10 seconds). Redirects are not followed, so a 3xx
				// response reaches the caller as it is.
				con.setConnectTimeout(10000);
				con.setInstanceFollowRedirects(false);
				
				con.setRequestMethod(requestMethod);
				
				if (requestMethod.equalsIgnoreCase("POST")) {
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);

					// A POST with a null map sends no body.
					if (mParams != null) {
						List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();

						for (Map.Entry<String, Object> entry : mParams.entrySet()) {
							String key = entry.getKey().toString();
							String value = entry.getValue().toString();

							mNameValuePairs.add(new BasicNameValuePair(key, value));
						}
						
						OutputStream os = con.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						
						writer.write(getQuery(mNameValuePairs));
						writer.flush();
						writer.close();
						os.close();
					}
				} else if (requestMethod.equalsIgnoreCase("PUT")) {
				
					String ka = "";
					String wup = "";
					
					// PUT expects a non-null map, because it is iterated without a check. Keys
					// other than ka and wup are ignored, and a missing one stays an empty string.
					for (Map.Entry<String, Object> entry : mParams.entrySet()) {
							String key = entry.getKey().toString();
							String value = entry.getValue().toString();

							if (key.equalsIgnoreCase("ka")) {
								ka = value;
							} else if (key.equalsIgnoreCase("wup")) {
								wup = value;
							}
					}
				
					con.setDoOutput(true);
					con.setRequestMethod("PUT");
					OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
					out.write(buildKaWupJson(ka, wup));
					out.close();
				}

				con.connect();
				
				if (mDebugMode) {
					// With debug on, reading the response code here already completes the request,
					// and the caller then reads that same response.
					Log.v(TAG, "Connection response code : " + con.getResponseCode());
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return con;
		}
		
		private String buildKaWupJson(String ka, String wup) {
			class ItemKaWup {
                String ka;
                String wup;

                public void setKa(String mKa) {
                    ka = mKa;
                }
                
                public void setWup(String mWup) {
                	wup = mWup;
                }
            }
			
			ItemKaWup mItemKaWup = new ItemKaWup();
			mItemKaWup.setKa(ka);
			mItemKaWup.setWup(wup);
			
			String mKaWupResult = new Gson().toJson(mItemKaWup);
			
			if (mDebugMode) {
				Log.v(TAG, "ka : " + ka);
			}
			
			if (mDebugMode) {
				Log.v(TAG, "wup : " + wup);
			}
			
			if (mDebugMode) {
				Log.v(TAG, "gson KaWupResult : " + mKaWupResult);
			}
			
			// For example, ka "k1" and wup "w1" give {"ka":"k1","wup":"w1"}.
			String mStrJSON = "{" + "\"ka\":" + "\"" + ka + "\"" + "," + "\"wup\":" + "\"" + wup + "\"" + "}";
			
			if (mDebugMode) {
				Log.v(TAG, "KaWupResult : " + mStrJSON);
			}

			return mStrJSON;
		}
		
		/**
		 * Device state codes as read from ItemWOW; code 4 has no name here and checkState reports
		 * it as STATE_OFFLINE.
		 */
		private final static int STATE_OFFLINE = 0x0;
		private final static int STATE_ONLINE = 0x1;
		private final static int STATE_SLEEPING = 0x2;
		private final static int STATE_WAKING = 0x3;
		private final static int STATE_OFF = 0x5;
		
		/**
		 * Maps a state code to its name, used only for logging; any unlisted code falls back to
		 * "STATE_OFFLINE".
		 */
		public String checkState(int mState) {
			switch (mState) {
			case STATE_ONLINE:
				return "STATE_ONLINE";
				
			case STATE_SLEEPING:
				return "STATE_SLEEPING";
				
			case STATE_OFFLINE:
				return "STATE_OFFLINE";
				
			case STATE_OFF:
				return "STATE_OFF";
				
			case STATE_WAKING:
				return "STATE_WAKING";
			}
			return "STATE_OFFLINE";
		}
		
		/**
		 * Read on the worker thread during status-only runs, so set it before executing the task.
		 * When it is null, the devices are fetched but reported to no one.
		 */
		private onStatusReceiver mStatusReceiver = null;
		public void setStatusReceiver(onStatusReceiver mStatusReceiver){
			this.mStatusReceiver=mStatusReceiver;
		}
		public interface onStatusReceiver {
			void onStatusReceive(Server server, ItemWOW mItemWOW);
		}
	}
}
