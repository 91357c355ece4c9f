/*
 * Plays a page of live camera streams in a grid of two tiles in portrait or four in landscape,
 * where tile n shows camera n plus a page offset from a camera list stored in preferences. Each
 * tile's TextureView callback wraps its SurfaceTexture in a Surface, and once the fragment is
 * visible a DecodeThread is started per enabled camera with a URL built from the session id,
 * camera ID and stream profile. The tile is then sized to the stream resolution when aspect ratio
 * is kept. A single tap highlights a tile and stops audio, and a double tap stores the selection
 * and switches to a single-channel pager. Optional on-screen text is refreshed once per second by
 * Handlers, and onPause and onDestroyView stop every thread and handler.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveza.aisecure.R;
import com.velveza.aisecure.live_view.FragmentSlidePagerSingleChan;
import com.velveza.aisecure.live_view.LiveViewCommonObject;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.stream.DecodeThread;
import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FragmentLiveView extends Fragment {
	/**
	 * One Surface per tile, set in setSurfaceToTextureView and nulled when its texture is
	 * destroyed; in portrait the third and fourth are never set.
	 */
	private Surface m_texttureSurfacech1;
	private Surface m_texttureSurfacech2;
	private Surface m_texttureSurfacech3;
	private Surface m_texttureSurfacech4;

	/**
	 * Tile containers, each holding a TextureView, progress bar, OSD layout and clicked-state
	 * layout; the third and fourth are looked up only in landscape and stay null in portrait.
	 */
	private RelativeLayout m_textureViewCh1;
    private RelativeLayout m_textureViewCh2;
    private RelativeLayout m_textureViewCh3;
    private RelativeLayout m_textureViewCh4;

	private Context context;
	/**
	 * Decode threads started for this page; stopVideoDecode interrupts and empties it, and the
	 * size-change and port-update paths search it.
	 */
	private ArrayList<DecodeThread> mVideoThreadList;
	private DecodeThread mAudioThread;
	/**
	 * Parsed from the "CameraListWithLiveviewPrivilege" preference; a camera index (channel plus
	 * page offset) indexes this array.
	 */
	private JSONArray m_jsonCamList = null;
	private SharedPreferences mPref;
	/**
	 * True from onResume until onPause; onSurfaceTextureAvailable does nothing while it is false.
	 */
	private boolean isVisible = false;
	/**
	 * Page-relative channel of the tile currently drawn as clicked.
	 */
	private int mclickedViewIndex = 0;
	/**
	 * Comes from the "idxCamera" argument, or 0 with no arguments; for example an offset of 4 in
	 * landscape makes channel 2 show camera 6.
	 */
	private int mCameraIndexOfThisFragment; // DecodeThread's index compute based
											// on this value

	private ArrayList<Handler> mOSDHandlerList;
	/**
	 * Platform action bar, which may be null; its height is added to the usable height in
	 * landscape by getMaxRatioNumber.
	 */
	private ActionBar mActionBar;
	private String mLoginType;
	/**
	 * Only created for P2P logins, so it stays null otherwise.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Length of m_jsonCamList, or 0 if parsing failed; channels whose camera index reaches it get
	 * neither a thread nor a click listener.
	 */
	private int mCameraNumbers;
	/**
	 * Session id copied once at creation and put into every stream URL.
	 */
	private String mSID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVariables();
	}

	private void initVariables() {
		context = getActivity();
		mVideoThreadList = new ArrayList<DecodeThread>();
		// Without arguments the page starts at camera 0.
		mCameraIndexOfThisFragment = getArguments() == null ? 0 : getArguments().getInt("idxCamera");
		mActionBar = getActivity().getActionBar();
		initPrefVariables();
	}

	private void initPrefVariables() {
		mPref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
		mSID = User.sid;
		mLoginType = mPref.getString("login_type", "0");
		try {
			// The fallback "0" is not a JSON array, so a missing preference throws here, leaving
			// m_jsonCamList null and mCameraNumbers 0.
			m_jsonCamList = new JSONArray(mPref.getString("CameraListWithLiveviewPrivilege", "0"));
			mCameraNumbers = m_jsonCamList.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_live_view, container, false);
		// Views must be found before any surface callback fires, because those callbacks read the
		// tile fields.
		findLayoutView(view);
		// RegisterListeners reads mLoginType, set in onCreate. onDestroyView undoes it.
		RegisterListeners();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LiveViewCommonObject.setActionbarVisibility(context);
		LiveViewCommonObject.setStatusbarVisibility(context);
		// Set before the surface check so that surface callbacks arriving after this point are
		// handled.
		isVisible = true;
		// A non-null first Surface means the availability callback already ran during an earlier
		// visible period, so it will not fire again and the threads removed by onPause are
		// recreated here.
		if(getChannelSurface(0) != null){
			createVideoThreadOfPage();
			// Restores the highlight from the stored selection; a selection off this page falls
			// back to channel 0.
			selectAudioChannel(mPref.getInt("idxCamera", 0));
		}
	}

	private void findLayoutView(View v) {

			m_textureViewCh1 = (RelativeLayout)v.findViewById(R.id.textureView_ch1);
	        // Every tile uses the same child id textureView_ch, so the lookup is scoped to its own
	        // container.
	        TextureView textureCh1 = (TextureView)m_textureViewCh1.findViewById(R.id.textureView_ch);
	        initTextureView(m_textureViewCh1);

	        m_textureViewCh2 = (RelativeLayout)v.findViewById(R.id.textureView_ch2);
	        TextureView textureCh2 = (TextureView)m_textureViewCh2.findViewById(R.id.textureView_ch);
	        initTextureView(m_textureViewCh2);
	        
	        // The listener index is the page-relative channel that getChannelSurface and
	        // getCameraIndex expect.
	        textureCh1.setSurfaceTextureListener(new SurfaceTextureListener(0));
	        textureCh2.setSurfaceTextureListener(new SurfaceTextureListener(1));
	         
	        if(!GeneralObject.isOrientationProtrait(context)){
	        	 m_textureViewCh3 = (RelativeLayout)v.findViewById(R.id.textureView_ch3);
	   	         TextureView textureCh3 = (TextureView)m_textureViewCh3.findViewById(R.id.textureView_ch);
	   	         initTextureView(m_textureViewCh3);

	   	         m_textureViewCh4= (RelativeLayout)v.findViewById(R.id.textureView_ch4);
	   	         TextureView textureCh4 = (TextureView)m_textureViewCh4.findViewById(R.id.textureView_ch);
	   	         initTextureView(m_textureViewCh4);

	   	         textureCh3.setSurfaceTextureListener(new SurfaceTextureListener(2));
	   	         textureCh4.setSurfaceTextureListener(new SurfaceTextureListener(3));
	        }
	}

	/**
	 * Hides the progress bar and OSD until startVideoThread or initOSDLayout shows them.
	 */
	private void initTextureView(RelativeLayout m_textureView) {
		RelativeLayout progressBarLayout = (RelativeLayout)m_textureView.findViewById(R.id.progressBarLayout);
        progressBarLayout.setVisibility(View.GONE);
        
        RelativeLayout OSDLayout = getOSDLayout(m_textureView);
        OSDLayout.setVisibility(View.GONE);
	}
	
	private void clearClickedState() {
		// Un-highlights the previously clicked tile so at most one tile shows the clicked
		// background.
		View viewClickeed = getChannelClickView(mclickedViewIndex);
		if (isAdded())
			viewClickeed.setBackgroundResource(R.drawable.surface_view_normal);
	}

	/**
	 * Takes a page-relative index; for example, in landscape with offset 4, camera 9 gives index
	 * 5, which is off screen.
	 */
	private boolean isOffScreenCamera(int selectedIndex) {
		return selectedIndex < 0 || (GeneralObject.isOrientationProtrait(context) && selectedIndex >= 2) || (!GeneralObject.isOrientationProtrait(context) && selectedIndex >= 4);
	}

	/**
	 * CameraID is a channel and selectedCameraID a camera index; with portrait offset 2, selection
	 * 3 lies in [2,4), so every channel 0 or 1 returns true, because the channel is never compared
	 * with the selection.
	 */
	private boolean isOnScreenCamera(int CameraID, int selectedCameraID) {
		if (GeneralObject.isOrientationProtrait(context) && (selectedCameraID >= mCameraIndexOfThisFragment && selectedCameraID <mCameraIndexOfThisFragment+2)&& (CameraID >= 0 && CameraID < 2)) {
			return true;
		}
		if (!GeneralObject.isOrientationProtrait(context) && (selectedCameraID >= mCameraIndexOfThisFragment && selectedCameraID <mCameraIndexOfThisFragment+4)&& (CameraID >= 0 && CameraID < 4)) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the camera index to a page channel, highlights that tile (or channel 0 when it is off
	 * this page), then stops any running audio thread.
	 */
	public void selectAudioChannel(int idxCamera) {
		if (!isAdded())
			return;
		int indexToThisFragment = getIndexToThisFragment(idxCamera);
		
		int newClickChan = indexToThisFragment;
		if (isOffScreenCamera(indexToThisFragment)) {
			newClickChan = 0;
		}
		setClickState(newClickChan);
		
		stopAudioThread();
	}

	private int getCameraId(int index) {
		int ID = 0;
		try {
			// Returns 0 when the entry or its "ID" cannot be read.
			ID = m_jsonCamList.getJSONObject(index).getInt("ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ID;
	}

	private void setClickState(int clickedViewIndex) {
		clearClickedState();
		// clearClickedState runs first, and mclickedViewIndex changes only if the new tile has a
		// ClickedLayout.
		View viewClickeed = getChannelView(clickedViewIndex);
		viewClickeed = viewClickeed.findViewById(R.id.ClickedLayout);
		if (viewClickeed != null) {
			viewClickeed.setBackgroundResource(R.drawable.surface_view_clicked);
			mclickedViewIndex = clickedViewIndex;
		}

	}

	private int getAudioID(int index) {
		int ID = 0;
		try {
			// Uses only the first entry of "Aformat"; the result is 0 if the array is missing or
			// empty.
			JSONObject AformatListObject = m_jsonCamList.getJSONObject(index).getJSONArray("Aformat").getJSONObject(0);
			ID = AformatListObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ID;
	}

	private boolean getCameraEnabled(int index) {
		int enableCamera = 1;
		try {
			JSONObject cameraObject = m_jsonCamList.getJSONObject(index);
			// A missing or unreadable flag leaves the default of 1, so the camera counts as
			// enabled; any other stored value disables it.
			enableCamera = cameraObject.getInt("EnableThisCamera");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enableCamera == 1 ? true : false;
	}

	public void createVideoThreadOfPage() {
		prepareVideoThread(m_textureViewCh1, 0);
		prepareVideoThread(m_textureViewCh2, 1);
		// Portrait pages have only two tiles.
		if(!GeneralObject.isOrientationProtrait(context)){
			prepareVideoThread(m_textureViewCh3, 2);
			prepareVideoThread(m_textureViewCh4, 3);
		}
    }

	public void createVideoThread(int channel) {
		prepareVideoThread(getChannelView(channel), channel);
	}

	private void prepareVideoThread(final RelativeLayout containerLayout, final int channel) {
		int idxCamera = getCameraIndex(channel);
		// Channels past the end of the list are skipped; with 3 cameras, offset 0 and landscape,
		// channel 3 maps to index 3 and its tile stays blank.
		if (idxCamera >= mCameraNumbers) {
			return;
		}
		// The OSD is set up even for disabled cameras, so they still show their name.
		initOSDLayout(containerLayout, idxCamera);
		if (getCameraEnabled(idxCamera)) {
			startVideoThread(containerLayout, channel);
		} else {
			showDisabledCameraLayout(containerLayout);
		}
	}

	private void initOSDLayout(final RelativeLayout containerLayout, int idxCamera) {
		// Nothing is shown when both the name and the FPS options are off.
		if(!isShowingOSDInfo())
			return;
		RelativeLayout OSDLayout = getOSDLayout(containerLayout);
		OSDLayout.setVisibility(View.VISIBLE);
		if (!GeneralObject.isOrientationProtrait(context)) {
			// The four smaller landscape tiles get a smaller OSD box and text.
			changeOSDToLandscapeMode(OSDLayout);
		}
		String cameraName = getCameraNameOfCameraIndex(idxCamera);
		initOSDCameraName(OSDLayout , cameraName);
		initOSDFrameRate(OSDLayout);
	}
	
	private void initOSDCameraName(RelativeLayout OSDLayout, String cameraName) {
		TextView OSDTextView = (TextView)OSDLayout.findViewById(R.id.osd_camera_name);
		setOSDCameraName(OSDTextView , cameraName);		
	}
	
	private void setOSDCameraName(TextView OSDTextView , String cameraName){
			// The setting is re-checked on every refresh, so turning it off hides the view on the
			// next tick.
			if(isShowOSDCameraName()){
				OSDTextView.setText(cameraName);
			}else{
				OSDTextView.setVisibility(View.GONE);
			}
	}
	
	private void setOSDFrameRate(TextView OSDTextView , DecodeThread videoThread){
			if(isShowOSDFrameRate()){
				// A missing thread shows "[FPS:0.0]".
				float FPS = videoThread!=null?videoThread.GetFrameRate():0.0F;
				OSDTextView.setText("[FPS:"+String.valueOf(FPS)+"]");
			}else{
				OSDTextView.setVisibility(View.GONE);
			}
	}
	
	private void initOSDFrameRate(RelativeLayout OSDLayout) {
		// With FPS hidden, removes the name view's ALIGN_END rule so its end edge is no longer
		// tied to another view.
		if(!isShowOSDFrameRate()){
			TextView OSDFrameRateTextView = (TextView)OSDLayout.findViewById(R.id.osd_fps);
			OSDFrameRateTextView.setVisibility(View.GONE);
			TextView OSDCameraNameTextView = (TextView)OSDLayout.findViewById(R.id.osd_camera_name);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) OSDCameraNameTextView.getLayoutParams();
			layoutParams.removeRule(RelativeLayout.ALIGN_END);
			OSDCameraNameTextView.setLayoutParams(layoutParams);
		}
	}
	
	private RelativeLayout getOSDLayout(RelativeLayout containerLayout){
		return (RelativeLayout)containerLayout.findViewById(R.id.osd_layout);
	}

    private int getCameraIndex(int channel) {
    	// Inverse of getIndexToThisFragment; channel 1 at offset 2 is camera 3.
    	return channel + mCameraIndexOfThisFragment;
    }

    private int getIndexToThisFragment(int index){
    	return index - mCameraIndexOfThisFragment;
    }
	private void startVideoThread(RelativeLayout containerLayout, int channel) {
		// The progress bar is shown and handed to the thread, which receives it with the other
		// arguments.
		RelativeLayout progressBarLayout = (RelativeLayout) containerLayout.findViewById(R.id.progressBarLayout);
		progressBarLayout.setVisibility(View.VISIBLE);
		
		DecodeThread videoThread = new DecodeThread(getChannelSurface(channel), prepareDecodeUrl(getCameraIndex(channel)), getCameraIndex(channel), progressBarLayout, getActivity(),calculateAvailableMemory());
		
		// Sizing is applied before the thread starts, so it decodes into the chosen surface size
		// from the start.
		checkAspectRatio(videoThread);
		
		//update FPS
		if(isShowingOSDInfo()){
			String cameraName = getCameraNameOfCameraIndex(getCameraIndex(channel));
			startOSDUpdateHandler(containerLayout , cameraName , videoThread);
		}
		
		// The thread is listed before it starts, so stopVideoDecode can reach it.
		mVideoThreadList.add(videoThread);
		videoThread.start();
	}
	
	private String getCameraNameOfCameraIndex(int index){
		String result = "";
		try {
			// An empty name is returned when the entry cannot be read.
			result = m_jsonCamList.getJSONObject(index).getString("CameraName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String prepareDecodeUrl(int idxCamera) {
			String CGI_PATH = "/apps/nvr/common/streamTranscode.cgi";
			String option = "";
		// Portrait requests a 640x480 stream and landscape a 320x240 one, for its four smaller
		// tiles.
		if (GeneralObject.isOrientationProtrait(context)) {
			option = "sid=%s&cid=%d&pid=%d&type=video&width=640&height=480";
		} else {
			option = "sid=%s&cid=%d&pid=%d&type=video&width=320&height=240";
		}
		// The camera index is turned into the camera's ID (cid), and that ID selects the profile
		// (pid).
		return GeneralObject.buildURI(context, CGI_PATH, String.format(option, mSID, getCameraId(idxCamera),
				getProfileOfCameraId(getCameraId(idxCamera))));
	}

	private int getProfileOfCameraId(int cameraId) {
		// Stays 1 when no camera in "cameraList" has this ID or the key cannot be read.
		int profile = 1;
		try {
			JSONObject cameraInfo;
			cameraInfo = getCameraObjectOfCameraId(cameraId);
			if (cameraInfo != null) {
				profile = cameraInfo.getInt("Default_LV_Pid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profile;
	}

	private JSONObject getCameraObjectOfCameraId(int cameraId) {
		JSONObject cameraInfo;
		try {
			// The preference is parsed again on every call, and the search is linear; the fallback
			// "0" is not a JSON object, so a missing preference yields null.
			JSONObject m_jsonCamList_CameraList = new JSONObject(mPref.getString("cameraList", "0"));
			JSONArray m_jsonArray_CameraList = m_jsonCamList_CameraList.getJSONArray("CameraList");
			for (int i = 0; i < m_jsonArray_CameraList.length(); ++i) {
				cameraInfo = m_jsonArray_CameraList.getJSONObject(i);
				if (cameraId == cameraInfo.getInt("ID")) {
					return cameraInfo;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void showDisabledCameraLayout(RelativeLayout containerLayout) {
		// Replaces the spinner with the disabled icon; INVISIBLE keeps the spinner's space in the
		// layout.
		RelativeLayout progressBarLayout = (RelativeLayout) containerLayout.findViewById(R.id.progressBarLayout);
		ImageView icon_camera_disabled = (ImageView) containerLayout.findViewById(R.id.icon_camera_disabled);
		icon_camera_disabled.setVisibility(View.VISIBLE);
		progressBarLayout.setVisibility(View.INVISIBLE);
	}
	private Surface getChannelSurface(int channel) {
		// Unknown channels fall back to the first Surface, and the result is null until that
		// tile's texture is available.
		Surface channelSurface = m_texttureSurfacech1;
		switch (channel) {
		case 0:
			channelSurface = m_texttureSurfacech1;
			break;
		case 1:
			channelSurface = m_texttureSurfacech2;
			break;
		case 2:
			channelSurface = m_texttureSurfacech3;
			break;
		case 3:
			channelSurface = m_texttureSurfacech4;
			break;
		default:
			break;
		}
		return channelSurface;
	}

	private RelativeLayout getChannelView(int channel) {
		// Unknown channels fall back to the first tile; in portrait, channels 2 and 3 return null.
		RelativeLayout channelView = m_textureViewCh1;
		switch (channel) {
		case 0:
			channelView = m_textureViewCh1;
			break;
		case 1:
			channelView = m_textureViewCh2;
			break;
		case 2:
			channelView = m_textureViewCh3;
			break;
		case 3:
			channelView = m_textureViewCh4;
			break;
		default:
			break;
		}
		return channelView;
	}

	private View getChannelClickView(int channel) {
		return getChannelView(channel).findViewById(R.id.ClickedLayout);
	}

	private boolean isKeepingRatio() {
		return UtilSettings.getInstance().getSettings(getActivity()).isKeepAspectRatio();
	}

	private void checkAspectRatio(DecodeThread videothread) {
		// Maps the thread's camera index back to its page channel to find the tile frame.
		RelativeLayout surfaceFrame = (RelativeLayout)getChannelView(getIndexToThisFragment(videothread.GetIdxCamera())).findViewById(R.id.textureview_frame);
		if (isKeepingRatio()) { // keep ratio
			// get the live view resolution from the camera list in prefs
			String resolution = getResolutionFromPref(videothread.GetIdxCamera());

			// Without a matching profile the layout is left as it is.
			if (resolution == null)
				return;
			// Expects "WxH"; for example "1280x720" gives width 1280 and height 720.
			int width = Integer.parseInt(resolution.substring(0, resolution.indexOf("x")));
			int height = Integer.parseInt(resolution.substring(resolution.indexOf("x") + 1, resolution.length()));
			TextureView textureView = (TextureView)surfaceFrame.findViewById(R.id.textureView_ch);
			// For a 640x480 portrait view this gives max(1280/640, 720/480) = 2.0, so the view
			// becomes 640x360 and fits both ways.
			float maxNumber = getMaxRatioNumber(textureView, width, height);

			setLayoutSize((TextureView)surfaceFrame.findViewById(R.id.textureView_ch),
					videothread, (int) Math.ceil(width / maxNumber),(int) Math.ceil(height / maxNumber));

		} else { // don't keep ratio

			// Passes the frame's current size, which is 0x0 if the frame has not been laid out
			// yet.
			videothread.SetSurfaceSize(surfaceFrame.getWidth(), surfaceFrame.getHeight(), 0,0);
		}
	}
	
	private float getMaxRatioNumber(TextureView textureView,int width ,int height){
		float widthRatio = (float)width / (float)textureView.getWidth();
		// In landscape the action bar height is added; for example, a 240 px view with a 56 px bar
		// divides by 296.
		float heightRatio = (float)height / (float)(textureView.getHeight() + (GeneralObject.isOrientationProtrait(context) ? 0 : (mActionBar!=null?mActionBar.getHeight():0)));
		return Math.max(widthRatio, heightRatio);
	}

	private void setLayoutSize(TextureView target, DecodeThread videothread,int width,int height) {
		ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		target.setLayoutParams(layoutParams);
		// The decoder gets the same size as the view.
		videothread.SetSurfaceSize(width,height, 0, 0);

	}
    
    /**
     * Reads Default_LV_Pid of the camera at idxCamera, found by its ID in the stored CameraList. It
     * then finds the stream profile whose SPNum equals that value and returns the Vsize of its first
     * Resolution.
     * It returns null when no profile matches or the JSON cannot be read, and the layout is then
     * left unchanged.
     */
    private String getResolutionFromPref(int idxCamera){
    	String result =  null;
    	try{
    		JSONObject m_jsonCamList_CameraList = new JSONObject(mPref.getString("cameraList", "0"));
    		JSONArray m_jsonArray_CameraList = m_jsonCamList_CameraList.getJSONArray("CameraList");
    		String jsonSubKey;
    		for (int i = 0; i < m_jsonArray_CameraList.length(); i++) {
    			JSONObject cameraObjectList;
    			int livePlay_PID;
    			JSONObject cameraProfile;
    			JSONObject cameraResolutionProfile;
    			JSONArray m_jsonArray_StreamProfile = null;
    			JSONArray cameraResolution = null;
    			int SPNum;
    			String vSize;
    			cameraObjectList = m_jsonArray_CameraList.getJSONObject(i);
    			// Matches the camera by the ID stored in m_jsonCamList, not by its position in the
    			// stored "CameraList".
    			if (cameraObjectList.getInt("ID") != getCameraId(idxCamera))
    				continue;
    			livePlay_PID = cameraObjectList.getInt("Default_LV_Pid");

    			// get ALL streamProfiles array
    			jsonSubKey = "StreamProfiles";
    			m_jsonArray_StreamProfile = cameraObjectList.getJSONArray(jsonSubKey);

    			// fetch the profile of live play
    			for (int j = 0; j < m_jsonArray_StreamProfile.length(); j++) {
    				cameraProfile = m_jsonArray_StreamProfile.getJSONObject(j);
    				SPNum = cameraProfile.getInt("SPNum");
    				// Only the profile whose SPNum equals the camera's live-view profile is used.
    				if (SPNum == livePlay_PID) {
    					// get the resolution
    					// get ALL CameraResolution array
    					jsonSubKey = "Resolution";
    					cameraResolution =  cameraProfile.getJSONArray(jsonSubKey);
    					cameraResolutionProfile = cameraResolution.getJSONObject(0);
    					jsonSubKey = "Vsize";
    					vSize = cameraResolutionProfile.getString(jsonSubKey);
    					result = vSize;
    					return result;
    				}
    			}
    		}
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    	return result;
    }
	private int calculateAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Maximum heap minus the part currently in use, i.e. the heap still obtainable, narrowed
		// to int.
		return (int) (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory());
	}

	public void stopVideoDecode() {
		for (int i = 0; i < mVideoThreadList.size(); i++) {
			// Each thread is both interrupted and flagged, so a decode loop can stop whether it
			// checks the interrupt state or the flag.
			if ((mVideoThreadList.get(i) != null) && !(mVideoThreadList.get(i)).isInterrupted()) {
				(mVideoThreadList.get(i)).interrupt();
				(mVideoThreadList.get(i)).bThreadInterrupted = true;
			}
		}
		// Clearing drops the references, so a later call or the port update no longer touches
		// stopped threads.
		mVideoThreadList.clear();
	}

	private void startAudioThread(int ID, int selectedCameraID) {
		String CGI_PATH = "/apps/nvr/common/streamout.cgi";
		// Audio always asks for profile 1 of the camera whose ID is given in selectedCameraID,
		// while the ID parameter sets the audio format.
		String option = "sid=%s&cid=%d&pid=1&type=audio";
		String url = GeneralObject.buildURI(context, CGI_PATH, String.format(option, mSID, selectedCameraID));
		mAudioThread = new DecodeThread(null, url, calculateAvailableMemory());
		mAudioThread.SetAudioFormat(ID);
		mAudioThread.start();
	}

	public void stopAudioThread() {
		// The reference is kept after stopping, so updateNewP2PPort still reaches this thread.
		if (mAudioThread != null) {
			(mAudioThread).interrupt();
			(mAudioThread).bThreadInterrupted = true;
		}
	}

	public void killAllThread() {
		// Video threads, OSD handlers and audio are all stopped; onPause and onDestroyView both
		// call this.
		stopVideoDecode();
		stopOSDHandlers();
		stopAudioThread();
	}

	private void setSurfaceClickListener(int channel) {
		int cameraIndex = getCameraIndex(channel);
		// Tiles without a camera get no touch handling.
		if (cameraIndex >= mCameraNumbers) {
			return;
		}

		final GestureDetector detector = new GestureDetector(context, new gestureListener(channel));
		getChannelClickView(channel).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Consuming every event, including the first down, lets the detector see the full
				// sequence it needs to recognise single and double taps.
				return true;
			}
		});
	}
	
	private void SaveSelectedSurfaceToPreferences(int idxCamera){
		// Without a stored "currentPage" nothing is saved.
		int currentPage = mPref.getInt("currentPage", -1);
		if(currentPage == -1)
			return;
		if(isAdded()){
			// Pages hold 2 or 4 cameras, so in landscape camera 6 is on page 1; the selection is
			// saved only when it is on the current page.
			int pageNum = idxCamera/(GeneralObject.isOrientationProtrait(context)?2:4);
			
			if (currentPage == pageNum) {
				SharedPreferences.Editor editor = mPref.edit();
				editor.putInt("idxCamera", idxCamera);
				editor.apply();
			}
		}
	}

	private class gestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Fixed when the listener is created from the channel and offset.
		 */
		private int idxCamera;

		private gestureListener(int channel) {
			idxCamera = getCameraIndex(channel);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Highlights the tapped tile before the selection is stored.
			selectAudioChannel(idxCamera);
			SaveSelectedSurfaceToPreferences(idxCamera);
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The selection is stored before switching, so the single-channel view can read
			// "idxCamera".
			SaveSelectedSurfaceToPreferences(idxCamera);
			goSingleChanFragment();
			return super.onDoubleTap(e);
		}

		private void goSingleChanFragment() {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentSlidePagerSingleChan fragmentSlidePagerSingleChan = new FragmentSlidePagerSingleChan();

			// The replace removes this fragment from the container, which pauses it and stops its
			// threads.
			fragmentManager.beginTransaction().replace(R.id.container, fragmentSlidePagerSingleChan).commit();
			Intent intent = new Intent(Define.BROADCAST_SWITCH_LIVE_VIEW_TO_1CH);
			intent.putExtra(Define.MESSAGE, true);
			context.sendBroadcast(intent);
		}
	}

	private class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
		private int index;

		private SurfaceTextureListener(int index) {
			this.index = index;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			if (!isVisible) {
				// Ignores textures that appear while the fragment is not visible, so no thread is
				// started in the background.
				return; // Do not execute this function when invisible to user
			}
			// The Surface must be stored first, because the thread creation below reads it through
			// getChannelSurface.
			setSurfaceToTextureView(index, surface);
			setSurfaceClickListener(index);

			int idxCamera = getCameraIndex(index);
			int selectedCameraIndex = mPref.getInt("idxCamera", 0);
			// The stored selection is highlighted once its tile's texture appears.
			if (selectedCameraIndex == idxCamera) {
				selectAudioChannel(idxCamera);
			}
			if (isOnScreenCamera(index, selectedCameraIndex)){
				// Starts this tile's stream only when the stored selection lies on this page.
				createVideoThread(index);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// The texture is released here, and returning false tells TextureView not to release
			// it again.
			surface.release();
			switch (index) {
			case 0:
				m_texttureSurfacech1 = null;
				break;
			case 1:
				m_texttureSurfacech2 = null;
				break;
			case 2:
				m_texttureSurfacech3 = null;
				break;
			case 3:
				m_texttureSurfacech4 = null;
				break;
			default:
				break;
			}

			// The Surface field is already nulled, so onResume and getChannelSurface treat this
			// tile as without a surface.
			return false;
		}

		private void setSurfaceToTextureView(int channel, SurfaceTexture surface) {
			switch (channel) {
			case 0:
				m_texttureSurfacech1 = new Surface(surface);
				break;
			case 1:
				m_texttureSurfacech2 = new Surface(surface);
				break;
			case 2:
				m_texttureSurfacech3 = new Surface(surface);
				break;
			case 3:
				m_texttureSurfacech4 = new Surface(surface);
				break;
			default:
				break;
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Refits only the first thread whose camera matches this tile.
			int cameraIndex = getCameraIndex(index);
			for (int i = 0; i < mVideoThreadList.size(); i++) {
				if (cameraIndex == mVideoThreadList.get(i).GetIdxCamera()) {
					checkAspectRatio(mVideoThreadList.get(i));
					break;
				}
			}
		}
	}
	
	
	
	private boolean isShowingOSDInfo(){
		// True when either the name or the frame-rate option is on.
		return isShowOSDCameraName() || isShowOSDFrameRate();
	}
	
	private boolean isShowOSDCameraName(){
		return UtilSettings.getInstance().getSettings(getActivity()).isOSDCameraName();
	}
	
	private boolean isShowOSDFrameRate(){
		return UtilSettings.getInstance().getSettings(getActivity()).isOSDFrameRate();
	}
	
	private void startOSDUpdateHandler(final RelativeLayout containerLayout ,final String cameraName , final DecodeThread videoThread){
		if(mOSDHandlerList == null){
			mOSDHandlerList = new ArrayList<Handler>();
		}
		RelativeLayout OSDLayout = getOSDLayout(containerLayout);
		// A refresh task runs only when FPS is shown and no session timeout has been flagged.
		if(!DecodeThread.bSIDTimeout && isShowOSDFrameRate()){
			mOSDHandlerList.add(startHandlerTask(OSDLayout , cameraName , videoThread));
		}
	}
	
	/**
	 * Refreshes the OSD camera name and frame rate every second.
	 * @param videoThread
	 * @return
	 */
    private Handler startHandlerTask(final RelativeLayout OSDLayout ,final String CameraName , final DecodeThread videoThread) {
		// The first refresh runs after one second, and each run posts itself again one second
		// later until stopOSDHandlers clears the handler.
		final Handler OSDHandler = new Handler();
		Runnable updateOSDRunnable = new Runnable() {
            @Override
            public void run() {
            	UpdateOSDFrameRate(OSDLayout, CameraName , videoThread);
            	OSDHandler.postDelayed(this, 1000L);
            }
        };
        OSDHandler.postDelayed(updateOSDRunnable, 1000L);
        return OSDHandler;
    }
    
    
    private void changeOSDToLandscapeMode(RelativeLayout OSDLayout){
    	ViewGroup.LayoutParams layoutParams = OSDLayout.getLayoutParams();
        // Converts 100x17 dp into pixels for this display before applying them.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    	int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
    	layoutParams.width = width;
    	layoutParams.height = height;
    	OSDLayout.setLayoutParams(layoutParams);
    	TextView textviewOSDCameraName = (TextView)OSDLayout.findViewById(R.id.osd_camera_name);
    	textviewOSDCameraName.setTextSize(TypedValue.COMPLEX_UNIT_SP , 10);
    	TextView textviewOSDFrameRate = (TextView)OSDLayout.findViewById(R.id.osd_fps);
    	textviewOSDFrameRate.setTextSize(TypedValue.COMPLEX_UNIT_SP , 10);
    }

    
	private void UpdateOSDFrameRate(RelativeLayout OSDLayout , String cameraName , DecodeThread videoThread){
		// Refreshes both the camera name and the FPS text on every tick.
		TextView textViewOSDCameraName = (TextView)OSDLayout.findViewById(R.id.osd_camera_name);
		TextView textViewOSDFPS = (TextView)OSDLayout.findViewById(R.id.osd_fps);
		setOSDCameraName(textViewOSDCameraName, cameraName);
		setOSDFrameRate(textViewOSDFPS, videoThread);
	}
	
	public void stopOSDHandlers() {
		// Removes every pending runnable, then drops the list; the next startOSDUpdateHandler
		// creates a new one.
		if(mOSDHandlerList != null){
			for (int i = 0; i < mOSDHandlerList.size(); i++) {
				(mOSDHandlerList.get(i)).removeCallbacksAndMessages(null);
			}
			mOSDHandlerList = null;
		}
    }
	
	private void RegisterListeners(){
		// Only P2P logins, matched by enum name ignoring case, watch the "port" preference.
		if(mLoginType.equalsIgnoreCase(BundleKey.loginType.P2P.name())){
      	  listener = new SharedPreferences.OnSharedPreferenceChangeListener(){
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
							String key) {
						if(key.equalsIgnoreCase("port"))
							updateNewP2PPort();
					}
      	      };

      	      mPref.registerOnSharedPreferenceChangeListener(listener);
		}
        
	}
	private void updateNewP2PPort(){
    	// Passes the new port to every live video thread and the audio thread.
    	String newPort = mPref.getString("port", "0");
    	for(int i =0;i<mVideoThreadList.size();i++){
    		if(mVideoThreadList.get(i)!=null){
    			mVideoThreadList.get(i).UpdatePort(newPort);
    		}
    	}
    	if(mAudioThread != null){
    		mAudioThread.UpdatePort(newPort);
    	}
    	System.out.println("update Port");
    	
	}
	private void UnRegisterListeners(){
		// Safe to call twice, because the listener is nulled after it is unregistered.
		if(listener != null){
			mPref.unregisterOnSharedPreferenceChangeListener(listener);
			listener = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		killAllThread();
		// Cleared after the threads stop, so later texture callbacks start nothing until onResume.
		isVisible = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs killAllThread again after onPause, so the view's threads and handlers stay stopped.
		killAllThread();
		// Undoes the registration made in onCreateView.
		UnRegisterListeners();
	}

}
