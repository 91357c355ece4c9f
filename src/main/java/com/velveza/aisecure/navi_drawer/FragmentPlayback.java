/*
 * Builds the playback search screen: it takes an optional date and camera name from the fragment
 * arguments, shows a four-row form through PlaybackSearchAdapter, and then loads the camera list
 * in the background. The background task reads the camera list saved in shared preferences, asks
 * the NVR for the user's privilege settings, and drops cameras whose playback privilege is 0.
 * onCreate must run first so that mCamList exists before onCreateView hands it to the adapter.
 * onActivityCreated shows a loading dialog and starts the task, and onPostExecute gives the
 * filtered list to the adapter and closes the dialog. onDestroyView stops the task and keeps the
 * chosen date for a rebuilt view.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velveza.aisecure.R;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPlayback extends Fragment {
    public PlaybackSearchAdapter mAdapter;
    private SharedPreferences mPref;
    private String mSID;
    private LoginTool mLoginTool;
    private combinePlaybackPrivAndCamlistAsyncTask combinePlaybackPrivAndCamlistAsyncTask;
    private ProgressDialog mLoading;
    private String date;
    private String cameraname;
    private JSONArray mCamList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These preferences hold the "cameraList" JSON that the background task reads.
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID = User.sid;
        mLoginTool = new LoginTool(getActivity());
        // Starts empty, so the adapter first receives "[]" and gets the real list later through
        // setCamList.
        mCamList = new JSONArray();

        // Arguments are optional; without them the adapter keeps its own default start time and
        // camera.
        if(getArguments() != null) {
            date = getArguments().getString("date");
            cameraname = getArguments().getString("cameraname");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_search, container, false);

        // The order of these ids is the order of the rows. The adapter draws HEADER_CAMERA and
        // TAB_EVENT_DATE as section headers and makes the other two clickable rows.
        int[] mPBSearchList = {
                R.string.HEADER_CAMERA,
                R.string.camera_name,
                R.string.TAB_EVENT_DATE,
                R.string.START,
        };

        ListView mListView = (ListView) view.findViewById(R.id.playback_search_list);
        // The adapter gets a string copy of the list, so later changes to mCamList reach it only
        // through setCamList.
        mAdapter = new PlaybackSearchAdapter(view.getContext(), mPBSearchList, mCamList.toString());
        mListView.setAdapter(mAdapter);

        // Passed values replace the adapter's defaults. Without them, the start time is ten
        // minutes before the adapter was created and the camera name is the first camera in the
        // list.
        if(date != null || cameraname != null) {
            mAdapter.setDate(date);
            mAdapter.setCameraName(cameraname);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoading = new ProgressDialog(getActivity());
        mLoading.setMessage(getActivity().getString(R.string.LOADING));
        mLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // The dialog can't be dismissed with back; it closes only in onPostExecute or
        // onDestroyView.
        mLoading.setCancelable(false);
        mLoading.show();

        combinePlaybackPrivAndCamlistAsyncTask = new combinePlaybackPrivAndCamlistAsyncTask();
        // Runs on a cached thread pool instead of AsyncTask's default serial executor, so it
        // doesn't wait behind other tasks.
        combinePlaybackPrivAndCamlistAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the adapter and
        // dialog are not touched after the view is gone.
        if(combinePlaybackPrivAndCamlistAsyncTask != null && combinePlaybackPrivAndCamlistAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                combinePlaybackPrivAndCamlistAsyncTask.cancel(true);

        if(mLoading != null && mLoading.isShowing())
            mLoading.cancel();

        // Saves the start time the user picked, so when onCreateView runs again it is handed back
        // to the new adapter.
        date = mAdapter.getDate();
    }

    private class combinePlaybackPrivAndCamlistAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Map<String, String> mParams = new HashMap<>();
            mParams.put("sid", mSID);

            // Sends the session id to the privilege CGI; a null result skips filtering, and the
            // stored list is shown unfiltered.
            String result = mLoginTool.cgi_return_msg(getActivity(), "/apps/nvr/common/queryUserPrivilegeSetting.cgi", mParams);

            try {
                // The list is reloaded from preferences on every run. If the stored text doesn't
                // parse, the catch below only logs, and mCamList keeps its previous value.
                mCamList = new JSONObject(mPref.getString("cameraList", "0")).getJSONArray("CameraList");
                if (result != null) {
                    JSONObject objRoot = new JSONObject(result);

                    // A response counts only when it has no error_code and its success field is 0.
                    if(!objRoot.has("error_code"))
                        if(objRoot.getInt("success") == 0) {
                            JSONArray jsonArray = objRoot.getJSONArray("cameras");
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsobj = jsonArray.getJSONObject(i);
                                int id = jsobj.getInt("id");

                                // Example: a privilege entry {id: 3, playback: 0} removes the
                                // camera whose "ID" is 3. The break stops after the first match,
                                // and cameras missing from the privilege array stay in the list.
                                if(jsobj.getInt("playback") == 0)
                                    for(int j = 0; j < mCamList.length(); j++)
                                        if(mCamList.getJSONObject(j).getInt("ID") == id) {
                                            mCamList.remove(j);
                                            break;
                                        }
                            }
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty result leaves the adapter's list as it was.
            if(mCamList.length() > 0) {
                mAdapter.setCamList(mCamList.toString());
                mAdapter.notifyDataSetChanged();
            }

            if(mLoading != null && mLoading.isShowing())
                mLoading.dismiss();
        }
    }
}
