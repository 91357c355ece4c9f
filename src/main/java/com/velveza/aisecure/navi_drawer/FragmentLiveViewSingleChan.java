/*
 * Runs a full-screen live view for one camera. Camera details come from JSON in shared
 * preferences, and they are turned into stream URLs that a DecodeThread decodes onto the
 * TextureView's surface, with an optional second DecodeThread for audio. Decoding starts from
 * onResume or from onSurfaceTextureAvailable, whichever runs while both a surface exists and the
 * page is visible. killAllThread stops the decoders, the one-second OSD refresh and pending
 * AsyncTasks on pause, view destruction and configuration change. Header buttons send recording,
 * PTZ and preset requests through LoginTool on background tasks. A touch listener pans and
 * pinch-zooms the picture, toggles the top bar on single tap and locks the pager while zoomed.
 */
package com.velveza.aisecure.navi_drawer;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velveza.aisecure.R;
import com.velveza.aisecure.live_view.FragmentSlidePagerSingleChan;
import com.velveza.aisecure.live_view.LiveViewCommonObject;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.stream.DecodeThread;
import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.library.login.BundleKey;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows the camera at position idxCam of the live-view camera list. Because
 * bShowPanel is static, a single-tap toggle made on one page carries over to every other page
 * built from this class.
 */
public class FragmentLiveViewSingleChan extends Fragment {

    /**
     * Root of the inflated layout, and every findViewById in this class goes through it. After a
     * configuration change it is reassigned to the fragment's own container view.
     */
    private View rootView;
    private SharedPreferences mPref;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private LoginTool mLoginTool;
    private Context context;
    /**
     * Presets parsed from the first non-null preset reply. It stays null until then, and once set
     * it is not rebuilt for this instance.
     */
    private ArrayList<JSONObject> mPresetList;
    /**
     * Every AsyncTask started here is added so that killAllThread can cancel the unfinished ones.
     * Entries are removed only when that method clears the list, not as each task finishes.
     */
    private ArrayList<AsyncTask> asyncTaskArrayList = new ArrayList();
    /**
     * Entry idxCam of the "CameraListWithLiveviewPrivilege" preference array. If that lookup fails
     * it stays an empty object, and every getter that reads it then takes its fallback branch.
     */
    private JSONObject mCameraInfo = new JSONObject();

    /**
     * Audio format id from the first "Aformat" entry. A value of 0 hides the voice button; any
     * other value is handed to the audio DecodeThread.
     */
    private int mAudioID;
    private int mCID;
    /**
     * Session id copied from User.sid at creation and sent with every stream URL and CGI request.
     */
    private String mSID;
    /**
     * Last seen "port" preference. The P2P preference listener compares against it to tell whether
     * the port changed.
     */
    private String mPort;
    private String mLoginType;

    /**
     * Stream resolution in pixels, with 320x240 kept when no matching stream profile is found. It
     * drives the transcoding decision and the aspect-ratio layout, and it is passed to the video
     * DecodeThread.
     */
    private int mWidth = 320;
    private int mHeight = 240;

    private RelativeLayout textureViewLayout;
    private TextureView textureView;
    private Surface textureSurface;
    private DecodeThread m_videoDecodeThread;
    private DecodeThread m_AudioDecodeThread;
    /**
     * Static, so it is shared by every instance and survives re-creation. Single taps flip it, and
     * HidePanel applies it only in landscape.
     */
    private static boolean bShowPanel = true;
    /**
     * Starts muted, so startAllThread skips audio until the voice button unmutes.
     */
    private boolean bMute = true;
    /**
     * Local record state. A tap toggles it, and the server status check overwrites it.
     */
    private boolean bRecording = false;
    private boolean bCgiAvailable = false;
    private boolean bCameraEnabled = true;
    /**
     * True between onResume and onPause. onSurfaceTextureAvailable returns at once while it is
     * false.
     */
    private boolean isVisible = false;
    /**
     * Starts true so that the first landscape surface does not add the action bar height.
     * onConfigurationChanged clears it so that the next surface callback adds the height exactly
     * once.
     */
    private boolean isAddedActionBarHeight = true;

    private Handler OSDHandler;
    private ActionBar actionBar;

    private enum Mode {
        None, Twoway, PTZ, Preset
    }

    /**
     * Set when the PTZ or preset panel is opened, but not reset when a panel closes.
     * InitHeaderIcon reopens the named panel whenever the view is rebuilt.
     */
    private Mode FunctionMode = Mode.None;

    private int mPID;

    private HidePanelListener hidePanelListener;

    /**
     * Position of this camera in the preference list, taken from the "idxCamera" argument. It is
     * also compared with the "idxCamera" preference to decide whether this page starts streaming.
     */
    private int idxCam = 0;

    /**
     * Loads session and camera details before any view exists. The statements inside the try must
     * keep their order: mCID is needed to find the camera object, mPID must be set before the
     * resolution lookup that selects a stream profile by it, and any JSONException skips every
     * step after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);

        mSID = User.sid;
        mPort = mPref.getString("port", "0");
        mLoginType = mPref.getString("login_type", "0");
        mLoginTool = new LoginTool(getActivity());
        actionBar = getActivity().getActionBar();

        // Check CGI is SSL or not
        String IP = WebServer.getIpUrl();
        // Takes the text before the first colon, so a base URL beginning "https:" sets the flag
        // and one beginning "http:" leaves it false.
        bCgiAvailable = IP.substring(0, IP.indexOf(":")).equals("https");

        if (getArguments() != null) {
            idxCam = getArguments().getInt("idxCamera");
        }
        try {
            // The default "0" is not a JSON array, so a missing list or an idxCam out of range
            // throws. Then mCameraInfo stays empty, mCID and mPID stay 0, and the 320x240 fallback
            // remains.
            mCameraInfo = new JSONArray(mPref.getString("CameraListWithLiveviewPrivilege", "0")).getJSONObject(idxCam);
            mCID = mCameraInfo.getInt("ID");
            mPID = getProfileIdFromCameraObject();
            getCameraEnabled();
            setCameraResolutionFromCameraObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the value 1 counts as enabled, and a missing key keeps the camera enabled. A disabled
     * camera shows the disabled icon instead of a stream, and it gets no audio.
     */
    private void getCameraEnabled() {
        try {
            bCameraEnabled = mCameraInfo.getInt("EnableThisCamera") == 1;
        } catch (JSONException e) {
            bCameraEnabled = true;
            e.printStackTrace();
        }
    }

    /**
     * Builds the view and wires the surface listener, the touch listener and the header icons.
     * Decoding does not start here; it waits for onSurfaceTextureAvailable or onResume once a
     * surface exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_live_view_1ch, container, false);

        textureViewLayout = rootView.findViewById(R.id.textureview_layout);
        textureView = textureViewLayout.findViewById(R.id.textureView_ch);
        textureView.setSurfaceTextureListener(new SurfaceTextureListener());
        textureView.setOnTouchListener(new OnTouchListener());
        InitHeaderIcon();
        // Applies the stored panel flag to the top bar. In portrait the bar stays as laid out.
        CheckPanelVisibity();
        // onDestroyView undoes this.
        RegisterListeners();

        return rootView;
    }

    /**
     * Handles a surface that outlived the pause. onSurfaceTextureAvailable will not fire again for
     * that surface, so threads restart here. When no surface exists yet, the surface callback
     * starts them instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        LiveViewCommonObject.setActionbarVisibility(context);
        LiveViewCommonObject.setStatusbarVisibility(context);
        isVisible = true;
        if (textureSurface != null) {
            startAllThread();
        }
    }

    /**
     * Swaps in a fresh copy of the layout for the new configuration. The old views are removed and
     * all threads are stopped first, because the new TextureView creates its own surface and
     * restarts decoding through its listener. The preference listener registered in onCreateView
     * stays in place and is not registered again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();

        if (container != null) {
            container.removeAllViewsInLayout();
            killAllThread();
        }

        // With a non-null container, inflate attaches the layout and returns the container itself,
        // so rootView becomes the fragment's root view rather than the new layout's top element.
        rootView = inflater.inflate(R.layout.fragment_live_view_1ch, container);
        LiveViewCommonObject.setActionbarVisibility(context);
        LiveViewCommonObject.setStatusbarVisibility(context);
        textureViewLayout = rootView.findViewById(R.id.textureview_layout);
        textureView = textureViewLayout.findViewById(R.id.textureView_ch);
        textureView.setSurfaceTextureListener(new SurfaceTextureListener());
        textureView.setOnTouchListener(new OnTouchListener());
        InitHeaderIcon();
        // The top bar shows again after every rotation. isAddedActionBarHeight is cleared so the
        // aspect calculation can add the action bar height once in landscape.
        bShowPanel = true;
        isAddedActionBarHeight = false;

    }

    /**
     * Searches the "CameraList" array in the "cameraList" preference, in order, for the first
     * entry whose ID equals mCID. It returns null when nothing matches or when the JSON cannot be
     * read, as with the default "0".
     */
    private JSONObject getCameraObjectOfCameraId() {
        try {
            JSONObject object = new JSONObject(mPref.getString("cameraList", "0"));
            JSONArray cameraArray = object.getJSONArray("CameraList");
            for (int i = 0; i < cameraArray.length(); i++) {
                JSONObject obj = cameraArray.getJSONObject(i);
                int camid = obj.getInt("ID");

                if (mCID == camid) {
                    return obj;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the camera's "Default_LV_Pid". It returns 1 when the camera is not found or the key
     * is absent.
     */
    private int getProfileIdFromCameraObject() {
        try {
            JSONObject obj = getCameraObjectOfCameraId();
            if (obj != null)
                return obj.getInt("Default_LV_Pid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Returns the "Vsize" of the first Resolution entry in the StreamProfiles element whose SPNum
     * equals mPID. It returns null if the camera, the profile or any key along the way is absent.
     */
    private String getVsizeFromCameraObject() {
        try {
            JSONObject obj = getCameraObjectOfCameraId();
            if (obj != null) {
                JSONArray StreamProfilesArray = obj.getJSONArray("StreamProfiles");
                for (int i = 0; i < StreamProfilesArray.length(); i++) {
                    JSONObject streamProfilesObj = StreamProfilesArray.getJSONObject(i);
                    int spNum = streamProfilesObj.getInt("SPNum");
                    if (spNum == mPID) {
                        JSONArray ResolutionArray = streamProfilesObj.getJSONArray("Resolution");
                        JSONObject ResolutionObj = ResolutionArray.getJSONObject(0);
                        return ResolutionObj.getString("Vsize");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setCameraResolutionFromCameraObject() {
        // Splits at the first "x": "1920x1080" gives a width of 1920 and a height of 1080. A null
        // result keeps the current values.
        String Vsize = getVsizeFromCameraObject();
        if (Vsize != null) {
            mWidth = Integer.parseInt(Vsize.substring(0, Vsize.indexOf("x")));
            mHeight = Integer.parseInt(Vsize.substring(Vsize.indexOf("x") + 1, Vsize.length()));
        }
    }

    /**
     * Chooses the transcoded stream by comparing mWidth*mHeight with a limit picked by the
     * transcode setting. Setting 1 always transcodes, setting 8 never does, settings 2 to 7 use
     * their own limits, and any other value uses 1280x720. Example: 1920x1080 is 2,073,600 pixels,
     * so setting 3 (limit 921,600) transcodes. Setting 4 (limit 2,073,600) does not, because the
     * test is strictly greater.
     */
    private boolean UsingTranscoding() {
        int resolution;
        int selected = 0;

        resolution = mWidth * mHeight;

        String index = UtilSettings.getInstance().getSettings(getActivity()).getTranscodeIndex();
        selected = Integer.parseInt(index);
        switch (selected) {
            case 1:
                return true;
            case 2:
                if (resolution > 640 * 480)
                    return true;
                break;
            case 3:
                if (resolution > 1280 * 720)
                    return true;
                break;
            case 4:
                if (resolution > 1920 * 1080)
                    return true;
                break;
            case 5:
                if (resolution > 1600 * 1200)
                    return true;
                break;
            case 6:
                if (resolution > 2048 * 1536)
                    return true;
                break;
            case 7:
                if (resolution > 2560 * 1920)
                    return true;
                break;
            case 8:
                return false;
            default:
                if (resolution > 1280 * 720)
                    return true;
                break;
        }

        return false;
    }

    /**
     * Large and extra-large screen size classes count as tablets. They request 1024x768 transcoded
     * video instead of 640x480.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Heap the VM can still hand out, computed as max minus used, where used is total minus free.
     * Example: max 256 MB, total 64 MB and free 16 MB give 208 MB, which is passed to both decode
     * threads.
     */
    private int CalculateAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        return (int) (maxMemory - totalMemory + freeMemory);
    }

    /**
     * Returns at once if a decoder already exists or there is no surface, so repeated calls from
     * onResume and the surface callback start at most one video thread. Otherwise it builds the
     * stream URL, shows the progress overlay, and starts the decoder, the OSD timer and a
     * recording-status query, in that order.
     */
    public void StartVideoDecode() {
        if (m_videoDecodeThread != null || textureSurface == null)
            return;
        initOSDLayout();
        if (bCameraEnabled) {
            String URI;
            if (UsingTranscoding()) {
                if (isTablet(getActivity())) {
                    // bid gets a fresh random value from 0 to 999 on each start. Only the
                    // transcoded URLs carry the width and height chosen from the screen class.
                    URI = String.format("sid=%s&cid=%d&pid=%d&type=video&bid=%d&width=1024&height=768", mSID, mCID, mPID,
                            ((int) (Math.random() * 1000f) % 1000));
                    URI = BuildUpURI("/apps/nvr/common/streamTranscode.cgi", URI);
                } else {
                    URI = String.format("sid=%s&cid=%d&pid=%d&type=video&bid=%d&width=640&height=480", mSID, mCID, mPID,
                            ((int) (Math.random() * 1000f) % 1000));
                    URI = BuildUpURI("/apps/nvr/common/streamTranscode.cgi", URI);
                }
            } else {
                URI = String.format("sid=%s&cid=%d&pid=%d&type=video&bid=%d", mSID, mCID, mPID,
                        ((int) (Math.random() * 1000f) % 1000));
                URI = BuildUpURI("/apps/nvr/common/streamout.cgi", URI);
            }

            RelativeLayout progressbarLayout = rootView.findViewById(R.id.textureview_layout).findViewById(R.id.progressBarLayout);
            progressbarLayout.setVisibility(View.VISIBLE);
            m_videoDecodeThread = new DecodeThread(textureSurface, URI, idxCam, progressbarLayout, getActivity(), CalculateAvailableMemory(), mWidth, mHeight);
            m_videoDecodeThread.SetSurfaceSize(textureView.getWidth(), textureView.getHeight(), 0, 0);
            // When the decoder reports that touch may be enabled, a new listener with the
            // double-tap detector replaces the current one. The new listener starts at scale 1
            // with an identity matrix, so any zoom held by the old listener is dropped.
            m_videoDecodeThread.setTouchEnableListener(new DecodeThread.TouchEnableListener() {
                @Override
                public void TouchEnable() {
                    OnTouchListener onTouchListener = new OnTouchListener();
                    onTouchListener.UpdateGestureDetector();
                    textureView.setOnTouchListener(onTouchListener);
                }
            });
            m_videoDecodeThread.start();
            StartOSDHandler();
            CheckManualRecordingStatusAsyncTask m_checkManualRecordingStatus = new CheckManualRecordingStatusAsyncTask();
            asyncTaskArrayList.add(m_checkManualRecordingStatus);
            m_checkManualRecordingStatus.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            // Disabled camera: no thread is created, so the progress overlay is hidden and the
            // disabled icon is shown in its place.
            rootView.findViewById(R.id.textureview_layout).findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.textureview_layout).findViewById(R.id.icon_camera_disabled).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the whole OSD when neither the camera name nor the frame rate is enabled in settings.
     * Otherwise it applies the landscape geometry when needed and fills only the enabled parts.
     */
    private void initOSDLayout() {
        RelativeLayout OSDLayout = getOSDLayout();
        if (!isShowingOSDInfo()) {
            OSDLayout.setVisibility(View.GONE);
            return;
        }
        //Landscape
        if (!GeneralObject.isOrientationProtrait(context)) {
            changeOSDTolandscape(OSDLayout);
        }
        initOSDCameraName(OSDLayout, getCameraName());
        initOSDFrameRate(OSDLayout);
    }

    /**
     * Landscape geometry is a 50 dp start margin and a 130x20 dp box, converted to pixels with the
     * current display density.
     */
    private void changeOSDTolandscape(RelativeLayout OSDLayout) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) OSDLayout.getLayoutParams();
        params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        OSDLayout.setLayoutParams(params);
    }

    private void initOSDCameraName(RelativeLayout OSDLayout, String cameraName) {
        TextView OSDCameraName = OSDLayout.findViewById(R.id.osd_camera_name);
        setOSDCameraName(OSDCameraName, cameraName);
    }

    private void setOSDCameraName(TextView OSDCameraName, String cameraName) {
        if (isShowOSDCameraName()) {
            OSDCameraName.setText(cameraName);
        } else {
            OSDCameraName.setVisibility(View.GONE);
        }
    }

    /**
     * Writes "[FPS:" followed by the decoder's frame rate, for example "[FPS:25.0]", or
     * "[FPS:0.0]" when no decoder exists. It hides the view when frame-rate display is off.
     */
    private void setOSDFrameRate(TextView OSDFrameRate, DecodeThread decodeThread) {
        if (isShowOSDFrameRate()) {
            OSDFrameRate.setText("[FPS:" + String.valueOf((decodeThread != null) ? decodeThread.GetFrameRate() : 0.0f) + "]");
        } else {
            OSDFrameRate.setVisibility(View.GONE);
        }
    }

    /**
     * When the frame rate is turned off, its view is hidden and the camera-name view loses its
     * ALIGN_END rule, so its position no longer depends on that rule.
     */
    private void initOSDFrameRate(RelativeLayout OSDLayout) {
        if (!isShowOSDFrameRate()) {
            TextView OSDFrameRate = OSDLayout.findViewById(R.id.osd_fps);
            OSDFrameRate.setVisibility(View.GONE);
            //重新設定RelativeLayout.LayoutParams
            TextView OSDCameraName = OSDLayout.findViewById(R.id.osd_camera_name);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) OSDCameraName.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_END);
            OSDCameraName.setLayoutParams(params);
        }
    }

    /**
     * Returns an empty string when mCameraInfo has no "CameraName", as after a failed lookup in
     * onCreate.
     */
    private String getCameraName() {
        try {
            return mCameraInfo.getString("CameraName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Interrupts the thread and sets its bThreadInterrupted flag, then drops the reference so
     * StartVideoDecode can create a new thread. The stopped thread is not joined.
     */
    public void StopVideoDecode() {
        if (m_videoDecodeThread != null && !m_videoDecodeThread.isInterrupted()) {
            m_videoDecodeThread.interrupt();
            m_videoDecodeThread.bThreadInterrupted = true;
            m_videoDecodeThread = null;
        }
    }

    /**
     * Audio uses the same streamout endpoint with type=audio and no surface. Nothing happens when
     * an audio thread already exists or the camera is disabled.
     */
    public void StartAudio() {
        if (m_AudioDecodeThread != null)
            return;
        if (bCameraEnabled) {
            String URI = String.format("sid=%s&cid=%d&type=audio", mSID, mCID);
            URI = BuildUpURI("/apps/nvr/common/streamout.cgi", URI);
            m_AudioDecodeThread = new DecodeThread(null, URI, CalculateAvailableMemory());
            m_AudioDecodeThread.SetAudioFormat(mAudioID);
            m_AudioDecodeThread.start();
        }
    }

    public void StopAudio() {
        if (m_AudioDecodeThread != null && !m_AudioDecodeThread.isInterrupted()) {
            m_AudioDecodeThread.interrupt();
            m_AudioDecodeThread.bThreadInterrupted = true;
            m_AudioDecodeThread = null;
        }
    }

    /**
     * Video always starts, but audio starts only after the user has unmuted.
     */
    public void startAllThread() {
        StartVideoDecode();
        if (!bMute)
            StartAudio();
    }

    /**
     * Stops both decoders and the OSD timer, then cancels each unfinished AsyncTask with
     * interruption and empties the list. It is called from onPause, from onDestroyView and on
     * configuration change.
     */
    public void killAllThread() {
        StopVideoDecode();
        StopOSDHandler();
        StopAudio();
        for (int i = 0; i < asyncTaskArrayList.size(); i++) {
            if (!(asyncTaskArrayList.get(i).getStatus() == AsyncTask.Status.FINISHED)) {
                asyncTaskArrayList.get(i).cancel(true);
            }
        }
        asyncTaskArrayList.clear();
    }

    /**
     * Hides whichever control panel is showing, checking PTZ first, and sets the voice icon and
     * bMute back to muted. FunctionMode is left unchanged.
     */
    public void ResetScreenButton() {
        RelativeLayout ptzLayout = rootView.findViewById(R.id.ptz_layout);
        RelativeLayout presetLayout = rootView.findViewById(R.id.preset_layout);
        ImageView voiceIcon = rootView.findViewById(R.id.btn_voice);
        if (ptzLayout.isShown()) {
            ptzLayout.setVisibility(View.GONE);
        } else if (presetLayout.isShown()) {
            presetLayout.setVisibility(View.GONE);
        }
        bMute = true;
        voiceIcon.setImageResource(R.drawable.cam_control_sound_off);
    }

    /**
     * Concatenates the server base URL, a CGI path, "?" and the query string.
     */
    private String BuildUpURI(String URI, String uriSpec) {
        return WebServer.getIpUrl() + URI + "?" + uriSpec;
    }

    /**
     * Only P2P logins watch preferences. On any preference change a new "port" value is pushed to
     * the running decoders, and mPort is updated on every call, whether or not the port changed.
     */
    private void RegisterListeners() {
        if (mLoginType.equalsIgnoreCase(BundleKey.loginType.P2P.name())) {
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    String newPort = mPref.getString("port", "0");

                    if (!Objects.equals(mPort, newPort)) {
                        if (m_videoDecodeThread != null)
                            m_videoDecodeThread.UpdatePort(newPort);
                        if (m_AudioDecodeThread != null)
                            m_AudioDecodeThread.UpdatePort(newPort);
                        System.out.println("update Port");
                    }
                    mPort = newPort;
                }
            };
            mPref.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    private void UnRegisterListeners() {
        if (listener != null) {
            mPref.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
    }

    /**
     * Shows or hides the top bar according to the static bShowPanel flag.
     */
    private void HidePanel() {
        RelativeLayout layout = rootView.findViewById(R.id.liveviewtopbar);
        layout.setVisibility(bShowPanel ? View.VISIBLE : View.GONE);
    }

    /**
     * Only landscape applies the flag; in portrait the top bar keeps its current visibility
     * whatever bShowPanel says.
     */
    public void CheckPanelVisibity() {
        if (!GeneralObject.isOrientationProtrait(context)) {
            HidePanel();
        }
    }

    /**
     * Wires the header buttons and runs again after each layout rebuild, which also restores the
     * voice icon and reopens the panel named by FunctionMode. Everything sits in one try, so a
     * missing "Aformat" or "ptz" key ends the method early and leaves the PTZ and preset buttons
     * without listeners.
     */
    private void InitHeaderIcon() {
        ImageView recording = rootView.findViewById(R.id.btn_recording);
        ImageView snapshot = rootView.findViewById(R.id.btn_snapshot);
        ImageView voice = rootView.findViewById(R.id.btn_voice);
        ImageView ptz = rootView.findViewById(R.id.btn_ptz);
        ImageView preset = rootView.findViewById(R.id.btn_preset);
        RelativeLayout ptzLayout = rootView.findViewById(R.id.ptz_layout);
        RelativeLayout presetLayout = rootView.findViewById(R.id.preset_layout);

        IconHandler iconHandler = new IconHandler();
        recording.setOnClickListener(iconHandler);
        snapshot.setOnClickListener(iconHandler);

        try {
            mAudioID = mCameraInfo.getJSONArray("Aformat").getJSONObject(0).getInt("id");
            if (mAudioID != 0) {
                voice.setOnClickListener(iconHandler);
                voice.setImageResource(bMute ? R.drawable.cam_control_sound_off : R.drawable.cam_control_sound_on);
            } else {
                voice.setVisibility(View.GONE);
            }

            switch (FunctionMode) {
                case PTZ:
                    ptzLayout.setVisibility(View.VISIBLE);
                    break;
                case Preset:
                    presetLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // A ptz value of 0 hides the PTZ and preset buttons. Any other value wires them and
            // fetches the presets, and a value other than 7 also hides the zoom buttons.
            int ptzType = mCameraInfo.getInt("ptz");
            if (ptzType != 0) {
                ptz.setOnClickListener(iconHandler);
                preset.setOnClickListener(iconHandler);
                if (ptzType != 7) {
                    HideZoomButtonInPTZLayout(rootView);
                }
                SetPTZButtonHandler(rootView);
                GetPresetListAsyncTask presetListAsyncTask = new GetPresetListAsyncTask();
                asyncTaskArrayList.add(presetListAsyncTask);
                presetListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                ptz.setVisibility(View.GONE);
                preset.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HideZoomButtonInPTZLayout(View v) {
        ImageView zoomIn = v.findViewById(R.id.ptz_zoomin);
        ImageView zoomOut = v.findViewById(R.id.ptz_zoomout);
        zoomIn.setVisibility(View.GONE);
        zoomOut.setVisibility(View.GONE);
    }

    /**
     * Saves the frame currently on the TextureView as a quality-100 JPEG named yyyyMMdd_HHmmss.jpg
     * under DCIM in a folder named after the app. It then registers the file with the media
     * scanner and reports the result in a dialog. Without storage permission it only asks for it,
     * and onRequestPermissionsResult performs the save.
     */
    private void SaveImageToAlbum() {

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getActivity().getString(R.string.app_name));
        String format = s.format(date);
        String mPhotoResult = "";
        AlertDialog.Builder builder = null;

        if (grantPermission()) {
            if ((!photoDir.exists()) && (!photoDir.mkdirs())) {
                mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
            } else {
                try {
                    File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getActivity().getString(R.string.app_name), format + ".jpg");
                    FileOutputStream fos;

                    fos = new FileOutputStream(image);

                    Bitmap snapshot = textureView.getBitmap();
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    if (snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_SUCCESSFULLY);
                    } else {
                        mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
                    }

                    // The scan runs whenever the file could be opened, even if compress reported
                    // failure.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{image.toString()}, null,
                            null);
                } catch (FileNotFoundException e) {
                    mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
                    e.printStackTrace();
                }
            }
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.CONFIRMATION);
            builder.setMessage(mPhotoResult);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog dialog = builder.create();
            addAlertDismissCancellListener(dialog);
            dialog.show();
        }
    }

    /**
     * Both ways of closing the dialog re-apply the live view's status-bar setting.
     */
    private void addAlertDismissCancellListener(final AlertDialog dialog) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                LiveViewCommonObject.setStatusbarVisibility(context);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LiveViewCommonObject.setStatusbarVisibility(context);
            }
        });
    }

    /**
     * Request code 1 ties this request to the handler in onRequestPermissionsResult. The write and
     * read permissions are requested together, and that handler requires both to be granted.
     */
    private boolean grantPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    /**
     * For request code 1, repeats the snapshot steps of SaveImageToAlbum, with the timestamp taken
     * when the result arrives. If the request is refused or the result array is empty, it shows
     * the failure message without touching the disk.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getActivity().getString(R.string.app_name));
        String format = s.format(date);
        String mPhotoResult = "";
        AlertDialog.Builder builder = null;

        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //we have already acquired the permission
                if ((!photoDir.exists()) && (!photoDir.mkdirs())) {
                    mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
                } else {
                    try {
                        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getActivity().getString(R.string.app_name), format + ".jpg");
                        FileOutputStream fos;

                        fos = new FileOutputStream(image);

                        Bitmap snapshot = textureView.getBitmap();
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        if (snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                            mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_SUCCESSFULLY);
                        } else {
                            mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
                        }

                        MediaScannerConnection.scanFile(getActivity(), new String[]{image.toString()}, null,
                                null);
                    } catch (FileNotFoundException e) {
                        mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
                        e.printStackTrace();
                    }
                }
            } else {
                mPhotoResult = getActivity().getString(R.string.PHOTO_SAVE_FAILED);
            }
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.CONFIRMATION);
            builder.setMessage(mPhotoResult);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog dialog = builder.create();
            addAlertDismissCancellListener(dialog);
            dialog.show();
        }
    }

    /**
     * Fetches the camera's presets with action=get in the background. onPostExecute builds
     * mPresetList only once, and a reply containing a "success" key leaves that list empty. The
     * preset buttons are wired after every reply, including a null one.
     */
    private class GetPresetListAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("Cameraid", String.valueOf(mCID));
            map.put("sid", mSID);
            map.put("action", "get");

            return mLoginTool.cgi_return_msg(getActivity(), "/apps/nvr/common/camera_ptz.cgi", map);
        }

        @Override
        protected void onPostExecute(String obj) {

            if (mPresetList == null && obj != null) {
                mPresetList = new ArrayList<JSONObject>();
                try {
                    JSONObject objs = new JSONObject(obj);
                    if (!objs.has("success")) {
                        int presetNum = objs.getJSONObject("PresetData").getInt("PresetNum");
                        JSONArray jsArray = objs.getJSONObject("PresetData").getJSONArray("PresetList");
                        JSONObject jObj;
                        // PresetNum sets the loop count. If it exceeds the array length,
                        // getJSONObject throws and the list keeps the entries read so far.
                        for (int i = 0; i < presetNum; i++) {
                            jObj = jsArray.getJSONObject(i);
                            mPresetList.add(jObj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SetPresetButtonHandler();
        }
    }

    /**
     * One handler serves all header buttons, dispatched by view id. Opening the PTZ or preset
     * panel closes the other one, so at most one panel is shown.
     */
    private class IconHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            RelativeLayout ptzLayout = rootView.findViewById(R.id.ptz_layout);
            RelativeLayout presetLayout = rootView.findViewById(R.id.preset_layout);
            switch (v.getId()) {
                case R.id.btn_recording:
                    ImageView recording = v.findViewById(R.id.btn_recording);
                    // The icon flips before the request is sent. The status check queued after the
                    // request then sets it to the server's state.
                    if (!bRecording) {
                        recording.setImageResource(R.drawable.btn_recording_blink);
                        ((AnimationDrawable) recording.getDrawable()).start();
                    } else {
                        ((AnimationDrawable) recording.getDrawable())
                                .stop();
                        recording.setImageResource(R.drawable.cam_control_record);
                    }
                    bRecording = !bRecording;
                    SendManualRecordingAsyncTask asyncTask = new SendManualRecordingAsyncTask();
                    asyncTaskArrayList.add(asyncTask);
                    // bRecording has already been flipped, so true requests rec=1 and false
                    // requests rec=0.
                    asyncTask.executeOnExecutor(
                            Executors.newCachedThreadPool(), bRecording);
                    break;
                case R.id.btn_snapshot:
                    SaveImageToAlbum();
                    break;
                case R.id.btn_voice:
                    ImageView imageview = v.findViewById(R.id.btn_voice);
                    // The voice toggle starts or stops the audio thread directly and keeps bMute
                    // in step with the icon.
                    if (!bMute) {
                        StopAudio();
                        imageview.setImageResource(R.drawable.cam_control_sound_off);
                        bMute = true;
                    } else {
                        StartAudio();
                        imageview.setImageResource(R.drawable.cam_control_sound_on);
                        bMute = false;
                    }
                    break;
                case R.id.btn_ptz:
                    if (ptzLayout.isShown()) {
                        ptzLayout.setVisibility(View.GONE);
                    } else {
                        ptzLayout.setVisibility(View.VISIBLE);
                        FunctionMode = Mode.PTZ;
                        if (presetLayout.isShown()) {
                            presetLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.btn_preset:
                    if (presetLayout.isShown()) {
                        presetLayout.setVisibility(View.GONE);
                    } else {
                        presetLayout.setVisibility(View.VISIBLE);
                        FunctionMode = Mode.Preset;
                        if (ptzLayout.isShown()) {
                            ptzLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * All eight arrow buttons and the two zoom buttons share one listener. It maps the tapped
     * view's id to a direction name and sends that name in a new background task.
     */
    private void SetPTZButtonHandler(View v) {
        // For PTZ ICON
        View.OnClickListener ptzIconlistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mName = null;

                switch (view.getId()) {
                    case R.id.ptz_lefttop:
                        mName = "upleft";
                        break;
                    case R.id.ptz_top:
                        mName = "up";
                        break;
                    case R.id.ptz_righttop:
                        mName = "upright";
                        break;
                    case R.id.ptz_left:
                        mName = "left";
                        break;
                    case R.id.ptz_right:
                        mName = "right";
                        break;
                    case R.id.ptz_leftbottom:
                        mName = "downleft";
                        break;
                    case R.id.ptz_bottom:
                        mName = "down";
                        break;
                    case R.id.ptz_rightbottom:
                        mName = "downright";
                        break;
                    case R.id.ptz_zoomin:
                        mName = "in";
                        break;
                    case R.id.ptz_zoomout:
                        mName = "out";
                        break;
                }
                SendPTZCommandAsyncTask asyncTask = new SendPTZCommandAsyncTask();
                asyncTaskArrayList.add(asyncTask);
                asyncTask.executeOnExecutor(
                        Executors.newCachedThreadPool(), new String[]{mName});

            }

        };

        ImageView lefttop = v.findViewById(R.id.ptz_lefttop);
        lefttop.setOnClickListener(ptzIconlistener);

        ImageView top = v.findViewById(R.id.ptz_top);
        top.setOnClickListener(ptzIconlistener);

        ImageView righttop = v.findViewById(R.id.ptz_righttop);
        righttop.setOnClickListener(ptzIconlistener);

        ImageView left = v.findViewById(R.id.ptz_left);
        left.setOnClickListener(ptzIconlistener);

        ImageView right = v.findViewById(R.id.ptz_right);
        right.setOnClickListener(ptzIconlistener);

        ImageView leftbottom = v.findViewById(R.id.ptz_leftbottom);
        leftbottom.setOnClickListener(ptzIconlistener);

        ImageView bottom = v.findViewById(R.id.ptz_bottom);
        bottom.setOnClickListener(ptzIconlistener);

        ImageView rightbottom = v.findViewById(R.id.ptz_rightbottom);
        rightbottom.setOnClickListener(ptzIconlistener);

        ImageView zoomin = v.findViewById(R.id.ptz_zoomin);
        zoomin.setOnClickListener(ptzIconlistener);

        ImageView zoomout = v.findViewById(R.id.ptz_zoomout);
        zoomout.setOnClickListener(ptzIconlistener);
    }

    /**
     * Wires the first mPresetList.size() buttons with numbered pressed and normal icons and a
     * click listener, leaving the other buttons untouched. With more than ten presets, the array
     * lookup for the eleventh throws and the catch ends the loop after ten buttons. A null list
     * throws at once, so no button is wired.
     */
    private void SetPresetButtonHandler() {
        // For Preset Icon
        View.OnClickListener presetIconlistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mName = null;
                int idx = 1;

                switch (view.getId()) {
                    case R.id.preset_1:
                        idx = 1;
                        break;
                    case R.id.preset_2:
                        idx = 2;
                        break;
                    case R.id.preset_3:
                        idx = 3;
                        break;
                    case R.id.preset_4:
                        idx = 4;
                        break;
                    case R.id.preset_5:
                        idx = 5;
                        break;
                    case R.id.preset_6:
                        idx = 6;
                        break;
                    case R.id.preset_7:
                        idx = 7;
                        break;
                    case R.id.preset_8:
                        idx = 8;
                        break;
                    case R.id.preset_9:
                        idx = 9;
                        break;
                    case R.id.preset_10:
                        idx = 10;
                        break;
                }
                // Button n maps to list entry n-1, and that entry's Name and Token are sent with
                // action=go. A tap on a number beyond the list size does nothing.
                if (idx <= mPresetList.size())
                    try {
                        JSONObject obj = mPresetList.get((idx - 1));
                        mName = obj.getString("Name");
                        String Token = obj.getString("Token");
                        SendPresetCommandAsyncTask asyncTask = new SendPresetCommandAsyncTask();
                        asyncTaskArrayList.add(asyncTask);
                        asyncTask.executeOnExecutor(
                                Executors.newCachedThreadPool(), new String[]{mName, Token});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        };

        try {
            int[] btnIDArrayList = new int[]{R.id.preset_1, R.id.preset_2,
                    R.id.preset_3, R.id.preset_4, R.id.preset_5, R.id.preset_6,
                    R.id.preset_7, R.id.preset_8, R.id.preset_9, R.id.preset_10};
            int[] normalSelector = new int[]{R.drawable.ptz_icon_1,
                    R.drawable.ptz_icon_2, R.drawable.ptz_icon_3,
                    R.drawable.ptz_icon_4, R.drawable.ptz_icon_5,
                    R.drawable.ptz_icon_6, R.drawable.ptz_icon_7,
                    R.drawable.ptz_icon_8, R.drawable.ptz_icon_9,
                    R.drawable.ptz_icon_10};
            int[] pressSelector = new int[]{R.drawable.ptz_icon_1_h,
                    R.drawable.ptz_icon_2_h, R.drawable.ptz_icon_3_h,
                    R.drawable.ptz_icon_4_h, R.drawable.ptz_icon_5_h,
                    R.drawable.ptz_icon_6_h, R.drawable.ptz_icon_7_h,
                    R.drawable.ptz_icon_8_h, R.drawable.ptz_icon_9_h,
                    R.drawable.ptz_icon_10_h};

            for (int i = 0; i < mPresetList.size(); i++) {

                ImageView icon = rootView.findViewById(btnIDArrayList[i]);

                // Set onClickListener to Method button
                icon.setOnClickListener(presetIconlistener);
                // Set Selector Image Resources to Method button
                SetSelector(icon, normalSelector[i], pressSelector[i],
                        pressSelector[i]);
                // Set Method Button Clickable
                icon.setClickable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a go-to-preset request; the reply is not read.
     */
    private class SendPresetCommandAsyncTask extends
            AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String mName = params[0];
            String token = params[1];
            Map<String, String> map = new HashMap<>();
            map.put("Cameraid", String.valueOf(mCID));
            map.put("sid", mSID);
            map.put("action", "go");
            map.put("name", mName);
            map.put("token", token);

            return mLoginTool
                    .cgi_return_msg(getActivity(), "/apps/nvr/common/camera_ptz.cgi", map);
        }
    }

    /**
     * Sends one PTZ step. The names "in" and "out" become action=zoom, and every other name
     * becomes action=move. The reply is printed to stdout.
     */
    private class SendPTZCommandAsyncTask extends
            AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String mName = params[0];
            Map<String, String> map = new HashMap<>();
            map.put("Cameraid", String.valueOf(mCID));
            map.put("sid", mSID);
            if (mName.equalsIgnoreCase("in") || mName.equalsIgnoreCase("out"))
                map.put("action", "zoom");
            else
                map.put("action", "move");
            map.put("name", mName);

            return mLoginTool
                    .cgi_return_msg(getActivity(), "/apps/nvr/common/camera_ptz.cgi", map);
        }

        @Override
        protected void onPostExecute(String obj) {
            super.onPostExecute(obj);
            System.out.println(obj);
        }
    }

    /**
     * Sets manual recording with an HTTP GET, and LinkedHashMap keeps the parameters in the order
     * id, sid, rec. When the request completes it queues a status check so the record icon matches
     * the server.
     */
    private class SendManualRecordingAsyncTask extends
            AsyncTask<Boolean, Integer, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            boolean bstatus = params[0];
            Map<String, String> map = new LinkedHashMap<>();
            map.put("id", String.valueOf(mCID));
            map.put("sid", mSID);
            map.put("rec", bstatus ? "1" : "0");

            return mLoginTool
                    .cgi_return_msg_UseHttpGet(getActivity(), "/apps/nvr/common/recmgr.cgi", map);
        }

        @Override
        protected void onPostExecute(String obj) {
            super.onPostExecute(obj);
            System.out.println(obj);
            CheckManualRecordingStatusAsyncTask asyncTask;

            asyncTask = new CheckManualRecordingStatusAsyncTask();
            asyncTaskArrayList.add(asyncTask);
            asyncTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Queries camera status for the session and updates the record icon from the entry whose id
     * equals mCID. The reply must lack "error_code" and carry success 0; otherwise, or when the
     * reply is null, the icon is left alone.
     */
    private class CheckManualRecordingStatusAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("sid", mSID);

            return mLoginTool
                    .cgi_return_msg(getActivity(), "/apps/nvr/common/camStatusInfo.cgi", map);
        }

        @Override
        protected void onPostExecute(String obj) {
            JSONArray cameraArray;
            if (obj != null) {
                try {
                    JSONObject jObj = new JSONObject(obj);
                    if (!jObj.has("error_code")) {
                        if (jObj.getInt("success") == 0) {
                            cameraArray = jObj.getJSONArray("list");
                            for (int i = 0; i < cameraArray.length(); i++) {
                                jObj = cameraArray.getJSONObject(i);
                                if (mCID == jObj.getInt("id")) {
                                    System.out.println(jObj.toString());
                                    ImageView recording = rootView.findViewById(R.id.btn_recording);
                                    // A status of 1 starts the blinking animation and returns at
                                    // once. Any other value restores the static icon and clears
                                    // bRecording.
                                    if (jObj.getInt("manual_rec_btn_status") == 1) {
                                        recording.setImageResource(R.drawable.btn_recording_blink);
                                        ((AnimationDrawable) recording.getDrawable()).start();
                                        bRecording = true;
                                        return;
                                    } else {
                                        recording.setImageResource(R.drawable.cam_control_record);
                                        bRecording = false;
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * StateListDrawable uses the first added state set that matches. Pressed therefore wins over
     * focused, and the empty set added last is the default.
     */
    public void SetSelector(ImageView button, int normal, int press, int focus) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                getResources().getDrawable(press));
        states.addState(new int[]{android.R.attr.state_focused},
                getResources().getDrawable(focus));
        states.addState(new int[]{}, getResources().getDrawable(normal));

        button.setImageDrawable(states);
    }

    private class SurfaceTextureListener implements
            TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Wraps the texture in a Surface, but streams only when the page is visible and the
            // "idxCamera" preference equals idxCam. With keep-aspect-ratio on, the layout shrinks
            // to fit mWidth x mHeight using the larger of the two ratios. Example: 1920x1080 in a
            // 1080x1920 view gives ratios of about 1.78 and 0.5625, so the layout becomes
            // 1080x608.
            if (!isVisible)
                return;
            textureSurface = new Surface(surface);
            if (mPref.getInt("idxCamera", 0) - idxCam == 0)
                startAllThread();

            if (UtilSettings.getInstance().getSettings(getActivity()).isKeepAspectRatio() && mWidth != 0 && mHeight != 0) {
                float widthRatio = (float) mWidth / textureView.getWidth();
                float textureViewHeight = textureView.getHeight();

                // In landscape after a rotation, the action bar height is added once to the height
                // available for the picture.
                if (!GeneralObject.isOrientationProtrait(context) && actionBar != null && !isAddedActionBarHeight) {
                    textureViewHeight += actionBar.getHeight();
                    isAddedActionBarHeight = true;
                }
                float heightRatio = mHeight / textureViewHeight;

                float ratio = Math.max(widthRatio, heightRatio);

                int scaleWidth = (int) Math.ceil(mWidth / ratio);
                int scaleHeight = (int) Math.ceil(mHeight / ratio);

                ViewGroup.LayoutParams layoutParams = textureViewLayout.getLayoutParams();
                layoutParams.width = scaleWidth;
                layoutParams.height = scaleHeight;
                textureViewLayout.setLayoutParams(layoutParams);
                // In portrait the layout weight is set to 0, so the height computed above is not
                // overridden by weight distribution.
                if (GeneralObject.isOrientationProtrait(context)) {
                    LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) textureViewLayout.getLayoutParams();
                    layoutParam.weight = 0;
                    textureViewLayout.setLayoutParams(layoutParam);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Keeps the decoder's output size in step with the view.
            if (m_videoDecodeThread != null)
                m_videoDecodeThread.SetSurfaceSize(width, height, 0, 0);

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The texture is released here, and returning false keeps the TextureView from
            // releasing it again. Clearing textureSurface makes StartVideoDecode and onResume wait
            // for a new surface.
            surface.release();
            textureSurface = null;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Pans and zooms the TextureView through a single matrix. saveScale stays between 1 and 4.
     * right and bottom hold how far the zoomed picture overhangs the view, and translation is kept
     * within -right..0 horizontally and -bottom..0 vertically.
     */
    private class OnTouchListener implements View.OnTouchListener {
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        private ScaleGestureDetector mScaleDetector;
        private GestureDetector mGestureDetector;

        private float minScale = 1f;
        private float maxScale = 4f;
        private float saveScale = 1f;
        private int mode = NONE;
        private Matrix matrix = new Matrix();
        private float m[] = new float[9];
        private PointF last = new PointF();
        private PointF start = new PointF();
        private float right, bottom;
        /**
         * Counts ACTION_MOVE events during a double tap. Ten or more means the second tap was a
         * drag, so the zoom is not toggled.
         */
        int move = 0;


        OnTouchListener() {
            mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
            mGestureDetector = new GestureDetector(getActivity(), new SingleTapGestureDetector());
        }

        /**
         * Replaces the single-tap detector with one that also handles double taps. It runs when
         * DecodeThread allows touch.
         */
        void UpdateGestureDetector() {
            mGestureDetector = new GestureDetector(getActivity(), new DoubleSingleTapGestureDetector());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The detectors see each event first, so onScale may already have changed the matrix
            // and its bounds. Moves pan only in ZOOM mode, or with one finger while zoomed in, and
            // each delta is clipped to the bounds. The transform is applied on every event.
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            matrix.getValues(m);
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];
            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == ZOOM || (mode == DRAG && saveScale > minScale)) {
                        // Clipping example: at scale 2 in a view 1000 px wide, right is 1000. With
                        // x at -950 and deltaX at -100, deltaX becomes -50, so x stops at -1000.
                        float deltaX = curr.x - last.x;// x difference
                        float deltaY = curr.y - last.y;// y difference

                        //DragY
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -bottom)
                            deltaY = -(y + bottom);

                        //DragX
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -right)
                            deltaX = -(x + right);

                        matrix.postTranslate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
            }

            textureView.setTransform(matrix);
            textureView.invalidate();
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the accumulated scale to 1..4 and rescales this step to match. At 3.5
                // with a factor of 1.5, the product 5.25 is capped at 4 and the step becomes
                // 4/3.5, about 1.14. While zoomed with a valid surface the pager stops paging, so
                // swipes pan instead of turning the page.
                float mScaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                float scaleWidth = textureView.getWidth();
                float scaleHeight = textureView.getHeight();
                saveScale *= mScaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    mScaleFactor = minScale / origScale;
                }

                if (saveScale != 1f && textureSurface.isValid()) {
                    FragmentSlidePagerSingleChan.mViewPager.SetPaging(false);
                } else {
                    FragmentSlidePagerSingleChan.mViewPager.SetPaging(true);
                }
                // How far the picture overhangs at the new zoom: a view 1000 px wide at scale 2
                // extends 1000 px past its right edge.
                right = scaleWidth * saveScale - scaleWidth;
                bottom = scaleHeight * saveScale - scaleHeight;

                if (scaleWidth < 0 && scaleHeight < 0) {

                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    matrix.getValues(m);
                    float x = m[Matrix.MTRANS_X];
                    float y = m[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (x < -right)
                            matrix.postTranslate(-(x + right), 0);
                        else if (x > 0)
                            matrix.postTranslate(-x, 0);
                        if (y < -bottom)
                            matrix.postTranslate(0, -(y + bottom));
                        else if (y > 0)
                            matrix.postTranslate(0, -y);
                    }

                } else {
                    // When zooming out, the offset is pulled back vertically into -bottom..0 if
                    // the view width is positive, and otherwise horizontally into -right..0.
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    if (mScaleFactor < 1) {
                        matrix.getValues(m);
                        float x = m[Matrix.MTRANS_X];
                        float y = m[Matrix.MTRANS_Y];
                        if (mScaleFactor < 1) {

                            if (scaleWidth > 0) {
                                if (y < -bottom)
                                    matrix.postTranslate(0, -(y + bottom));
                                else if (y > 0)
                                    matrix.postTranslate(0, -y);
                            } else {
                                if (x < -right)
                                    matrix.postTranslate(-(x + right), 0);
                                else if (x > 0)
                                    matrix.postTranslate(-x, 0);
                            }
                        }
                    }
                }

                return true;
            }
        }

        private class SingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Flips the panel flag shared by all pages, applies it in landscape and notifies
                // hidePanelListener. onSingleTapConfirmed fires only after the double-tap window
                // has passed.
                bShowPanel = !bShowPanel;
                CheckPanelVisibity();
                if (hidePanelListener != null)
                    hidePanelListener.HidePanel();
                return super.onSingleTapConfirmed(e);
            }
        }

        private class DoubleSingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                bShowPanel = !bShowPanel;
                CheckPanelVisibity();
                if (hidePanelListener != null)
                    hidePanelListener.HidePanel();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // When the finger lifts after a double tap with fewer than 10 moves, a zoomed view
                // resets to scale 1 and re-enables paging. An unzoomed view instead zooms 2x
                // around the tap point and disables paging. move resets after every lift.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        move++;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (move < 10 && saveScale != 1f) {
                            matrix.reset();
                            matrix.postScale(1f, 1f);
                            saveScale = 1f;
                            FragmentSlidePagerSingleChan.mViewPager.SetPaging(true);
                        } else if (move < 10 && saveScale == 1f) {
                            matrix.reset();
                            matrix.postScale(2f, 2f, e.getX(), e.getY());
                            saveScale = 2f;
                            right = textureView.getWidth() * saveScale - textureView.getWidth();
                            bottom = textureView.getHeight() * saveScale - textureView.getHeight();
                            FragmentSlidePagerSingleChan.mViewPager.SetPaging(false);
                        }
                        move = 0;
                }
                return super.onDoubleTapEvent(e);
            }

        }

    }


    /**
     * Stops all work and marks the page invisible, so a surface callback that arrives while paused
     * does not restart decoding.
     */
    @Override
    public void onPause() {
        super.onPause();
        killAllThread();
        isVisible = false;
    }

    /**
     * After the threads stop, the preference listener registered in onCreateView is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        killAllThread();
        UnRegisterListeners();
    }


    //    OSD function
    private void StartOSDHandler() {
        // Refreshes the frame-rate text every second with a self-reposting runnable on this
        // Handler, until StopOSDHandler removes it. Nothing is scheduled while
        // DecodeThread.bSIDTimeout is set.
        final RelativeLayout OSDLayout = getOSDLayout();
        if (!DecodeThread.bSIDTimeout) {
            OSDHandler = new Handler();
            OSDHandler.postDelayed(new Runnable() {
                public void run() {
                    UpdateOSDFrameRate(OSDLayout);
                    OSDHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }
    }

    private RelativeLayout getOSDLayout() {
        return rootView.findViewById(R.id.osd_layout);
    }

    private boolean isShowingOSDInfo() {
        return isShowOSDCameraName() || isShowOSDFrameRate();
    }

    private boolean isShowOSDCameraName() {
        return UtilSettings.getInstance().getSettings(this.getActivity()).isOSDCameraName();
    }

    private boolean isShowOSDFrameRate() {
        return UtilSettings.getInstance().getSettings(this.getActivity()).isOSDFrameRate();
    }

    /**
     * Removing every pending callback ends the one-second repost chain.
     */
    public void StopOSDHandler() {
        if (OSDHandler != null)
            OSDHandler.removeCallbacksAndMessages(null);
    }

    private void UpdateOSDFrameRate(View v) {
        TextView OSDFrameRate = v.findViewById(R.id.osd_fps);
        setOSDFrameRate(OSDFrameRate, m_videoDecodeThread);
    }

    /**
     * Called after each single-tap panel toggle. The listener is supplied through
     * setHidePanelListener.
     */
    public interface HidePanelListener {
        void HidePanel();
    }

    public void setHidePanelListener(HidePanelListener listener) {
        hidePanelListener = listener;
    }

}
