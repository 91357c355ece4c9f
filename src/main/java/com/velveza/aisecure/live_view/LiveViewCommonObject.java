/*
 * Adjusts a live-view activity's window and action bar to the current orientation, and builds the
 * list of cameras the user may watch live. The background task sends two CGI requests with the
 * session id: one for the user's privilege settings and one for the saved camera list.
 * combinePrivAndCamList then drops each camera whose privilege entry has liveview 0, stores both
 * raw responses and the filtered list in shared preferences, and returns the filtered JSON. That
 * string, or null on any failure, reaches the caller's callback.
 */
package com.velveza.aisecure.live_view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveViewCommonObject {
    public static void setStatusbarVisibility(Context context) {
        AppCompatActivity mAppCompatActivity = (AppCompatActivity) context;

        // Both fullscreen flags are cleared first so that only the one chosen below stays set;
        // otherwise a flag from the previous orientation would remain.
        mAppCompatActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        mAppCompatActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Portrait shows the system bars. Landscape hides the status and navigation bars in sticky
        // immersive mode, so a swipe shows them briefly before they hide again.
        if (GeneralObject.isOrientationProtrait(context)) {
            mAppCompatActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mAppCompatActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            mAppCompatActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mAppCompatActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setActionbarVisibility(Context context) {
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar; nothing is changed
        // then.
        if (actionBar != null) {
            if (GeneralObject.isOrientationProtrait(context)) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    private static JSONArray getPriviJSONArray(String priviJsonString) {
        try {
            JSONObject priviJSONObject = new JSONObject(priviJsonString);

            // A response counts as valid only when it has no error_code key and success equals 0.
            // A missing success key throws JSONException, which is caught, and the method returns
            // null.
            if (!priviJSONObject.has("error_code") && priviJSONObject.getInt("success") == 0) {
                return priviJSONObject.getJSONArray("cameras");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONArray getCamListJSONArray(String camListString) {
        try {
            JSONObject camListJSONObject = new JSONObject(camListString);

            // Uses the same validity rule as getPriviJSONArray, but reads the CameraList array.
            if (!camListJSONObject.has("error_code") && camListJSONObject.getInt("success") == 0) {
                return camListJSONObject.getJSONArray("CameraList");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void saveListsToPref(String privJsonString, String camListString, JSONArray cameraListWithLiveviewPrivilege, Context context) {
        // This is the same preferences file that setVariables opens; apply commits the three
        // strings asynchronously.
        SharedPreferences mPref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPref.edit();

        mEditor.putString("CameraListWithLiveviewPrivilege", cameraListWithLiveviewPrivilege.toString());
        mEditor.putString("userprivilege", privJsonString);
        mEditor.putString("cameraList", camListString);
        mEditor.apply();
    }

    private static void removeNoPrivilegeCameraWithId(int id, JSONArray cameraListJSONArray) {
        try {
            for (int i = 0; i < cameraListJSONArray.length(); i++) {
                // Privilege entries key cameras by lowercase "id", while camera list entries use
                // "ID".
                if (cameraListJSONArray.getJSONObject(i).getInt("ID") == id) {
                    // Only the first matching camera is removed. The break also stops the loop
                    // from continuing over indices that shifted after the removal.
                    cameraListJSONArray.remove(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String combinePrivAndCamList(String privilegeJsonString, String camListString, Context context) {
        try {
            JSONArray privilegeJSONArray = getPriviJSONArray(privilegeJsonString);
            JSONArray camListJSONArray = getCamListJSONArray(camListString);

            // If either response is invalid, nothing is saved and null is returned. Example:
            // privileges [{id 3, liveview 0}, {id 5, liveview 1}] and cameras with ID 3, 5 and 7
            // leave cameras 5 and 7; camera 7 stays because it has no privilege entry.
            if (privilegeJSONArray != null && camListJSONArray != null) {
                for (int i = 0; i < privilegeJSONArray.length(); i++) {
                    JSONObject currentJSONObject = privilegeJSONArray.getJSONObject(i);

                    if (currentJSONObject.getInt("liveview") == 0) {
                        removeNoPrivilegeCameraWithId(currentJSONObject.getInt("id"), camListJSONArray);
                    }
                }

                saveListsToPref(privilegeJsonString, camListString, camListJSONArray, context);
                return camListJSONArray.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public interface onFinishCallback {
        void onReceive(String status);
    }

    public static class combinePrivAndCamListAsyncTask extends AsyncTask<Object, Void, String> {
        private Context context;
        private onFinishCallback onFinishCallback;

        private SharedPreferences mPref;
        private String mSID;
        private LoginTool mLoginTool;

        public combinePrivAndCamListAsyncTask(onFinishCallback onFinishCallback) {
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        protected String doInBackground(Object... objects) {
            setVariables(objects);

            Map<String, String> params = new HashMap<>();
            params.put("sid", mSID);
            String privilegeJsonString = mLoginTool.cgi_return_msg(context, "/apps/nvr/common/queryUserPrivilegeSetting.cgi", params);

            // The same map is reused, so the second request sends both sid and getlist=1, while
            // the first sent only sid.
            params.put("getlist", "1");
            String camListJsonString = mLoginTool.cgi_return_msg(context, "/apps/nvr/common/savecam.cgi", params);

            return combinePrivAndCamList(privilegeJsonString, camListJsonString, context);
        }

        @Override
        protected void onPostExecute(String camListJsonString) {
            super.onPostExecute(camListJsonString);
            // Runs on the UI thread and passes null when either response was invalid or could not
            // be parsed.
            onFinishCallback.onReceive(camListJsonString);
        }

        /**
         * execute must be called with a Context first and a LoginTool second; any other order
         * throws ClassCastException. The session id is read from User.sid when the task runs.
         */
        private void setVariables(Object[] objects) {
            context = (Context) objects[0];
            mPref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
            mSID = User.sid;
            mLoginTool = (LoginTool) objects[1];
        }
    }
}
