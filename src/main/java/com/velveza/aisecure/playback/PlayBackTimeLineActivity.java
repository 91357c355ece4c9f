/*
 * Streams a camera's recorded video files through LibVLC into a TextureView and keeps a scrollable
 * timeline in step with the playback time. Recordings are TVideoFile start and end spans in data,
 * which is built from three day-slot lists (Yesterday, Today, Tomorrow): background tasks fill the
 * slots from the record-list request and shift them whenever the timeline moves three days away
 * from index_date. index_calendar is the shared cursor. The timeline's scroll callbacks move it,
 * player position events advance it, and the search tasks binary-search data for the file under it
 * before PlayPlaybackVideo streams that file and seeks to the offset. Nothing plays until the
 * TextureView's surface exists while the activity is visible, because the surface listener creates
 * the player and starts the first search. Pinch, drag and double tap zoom the video through a
 * matrix applied to the same view.
 */
package com.velveza.aisecure.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayBackTimeLineActivity extends AppCompatActivity implements IVLCVout.Callback {
    /**
     * Shown, not cancelable, at the end of InitUI and again by each record-list task that finds it
     * hidden; the search and record-list tasks dismiss it in their onPostExecute.
     */
    private ProgressDialog mLoading;
    private Context context;
    private TextView textCameraName;
    private TextView mDateTime;
    private RelativeLayout TopBar;
    private LinearLayout FadeText;
    private TextView FadeDate;
    private TextView FadeTime;
    private ImageView mPlayPrev;
    private ImageView mPlayPause;
    private ImageView mPlayNext;
    private ImageView mScaleChange;
    private TextureView mTextureView;
    private View mBlackCover;
    private Toolbar mToolbar;
    /**
     * Full decoded frame size from onNewLayout. Both stay zero until the first layout, and
     * updateVideoSurfaces returns early while their product is zero.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Player time in ms already added to index_calendar. PositionChanged adds only the difference
     * from this value, so with a baseline of 150000 a new time of 151000 moves the cursor by 1000
     * ms.
     */
    private int VideoPosition;
    private LoginTool mLoginTool;
    /**
     * Camera title from the "cameraName" extra. The record-list request sends it unencoded as id,
     * while the stream URL and the play log send it URL-encoded.
     */
    private String mCameraName = "";
    private Date mStartDate;
    /**
     * Parses the start extra at minute precision, so the cursor always starts on a whole minute;
     * the other three formats only display.
     */
    private SimpleDateFormat mSDFormat;
    private SimpleDateFormat mSDFormatDisplay;
    private SimpleDateFormat mSDFormatDateDisplay;
    private SimpleDateFormat mSDFormatTimeDisplay;
    /**
     * Set when the date and time overlay has been faded in, so a Playing event fades it out once
     * and not on every event.
     */
    private boolean FadeTextVisible = false;
    /**
     * Starts true so the black cover hides the surface until the first Playing event. Each scroll
     * end sets it back to true before the new search.
     */
    private boolean mBlackCoverVisible = true;
    /**
     * Playback cursor. The timeline view is handed this same object through setCalendar, and
     * onValueChange reads it back after each scroll step.
     */
    private Calendar index_calendar;
    /**
     * Day (dayNumber) that the buffered days are centred on.
     */
    private int index_date;
    /**
     * Receives data through setTimeData after each list load, and the cursor through setCalendar.
     */
    private ScrollTimelineView scrollTimelineView;
    /**
     * Session id read once in onCreate; every stream URL, record-list request and play log sends
     * it.
     */
    private String mSID;
    /**
     * True while the timeline panel is shown in landscape. A single tap flips it, TimeFadePanel
     * clears it, and onWindowFocusChanged uses it to restore the panel state.
     */
    private boolean bShowPanel = true;
    /**
     * Yesterday's files, then Today's, then Tomorrow's. The binary searches assume this list is in
     * time order: earlier days are prepended and later days appended. Every structural change
     * holds its monitor.
     */
    private List<TVideoFile> data = new ArrayList<TVideoFile>();
    /**
     * Index into data of the selected file, or -1 when there is none. Both search tasks reset it
     * to -1 before searching, and a backward list load moves it up by the number of files
     * prepended.
     */
    private int PlayingVideoIndex = -1;
    /**
     * Tracks which of the two scale icons mScaleChange shows.
     */
    private boolean bScale1x = true;
    /**
     * Used to post and remove TimeFadePanel and nothing else.
     */
    private final Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private LibVLC mLibVLC;
    /**
     * Player time saved in onPause and restored by the next surface-available callback when
     * playback resumes.
     */
    private int mPlayProgress = 0;
    /**
     * Sample aspect ratio denominator and numerator from onNewLayout; when they are equal,
     * updateVideoSurfaces treats pixels as square.
     */
    private int mVideoSarDen;
    private int mVideoSarNum;
    /**
     * Visible part of the frame from onNewLayout. updateVideoSurfaces divides by these, so they
     * must be non-zero once mVideoWidth and mVideoHeight are.
     */
    private int mVideoVisibleWidth;
    private int mVideoVisibleHeight;
    private FrameLayout mVideoSurfaceFrame;
    /**
     * The three day slots. UpdateDayBufferAsyncTask swaps the list objects these fields refer to,
     * so a reference held across a shift can point at the wrong slot.
     */
    private List<TVideoFile> Yesterday = new ArrayList<TVideoFile>();
    private List<TVideoFile> Today = new ArrayList<TVideoFile>();
    private List<TVideoFile> Tomorrow = new ArrayList<TVideoFile>();
    /**
     * True when onPause ran while a player existed; the next surface-available callback then
     * resumes that player instead of creating a new one.
     */
    private boolean bPaused = false;
    /**
     * Set only when onPause paused a playing player, so a resume restarts playback only if it was
     * running before.
     */
    private boolean bWantResumePlay = false;
    /**
     * Each search, buffer and list task is added here so onDestroy can cancel the unfinished ones.
     * It is cleared only in onDestroy, and the play-log tasks are not added.
     */
    private ArrayList<AsyncTask> asyncTaskArrayList = new ArrayList<>();

    //TouchListener
    private OnTouchListener touchListener;

    //video fit mode
    private final int SURFACE_BEST_FIT = 0;
    private final int SURFACE_FIT_HORIZONTAL = 1;
    private final int SURFACE_FIT_VERTICAL = 2;
    private final int SURFACE_FILL = 3;
    private final int SURFACE_16_9 = 4;
    private final int SURFACE_4_3 = 5;
    private final int SURFACE_ORIGINAL = 6;
    /**
     * The fit mode in use; updateVideoSurfaces always does a best fit.
     */
    private final int CURRENT_SIZE = SURFACE_BEST_FIT;

    /**
     * Fade-in and fade-out lengths in ms for the date and time overlay.
     */
    private final int FADEIN_DURA = 500;
    private final int FADEOUT_DURA = 2500;
    /**
     * One animation instance for each direction, reused by every fade of FadeText.
     */
    private final AlphaAnimation FadeIn = new AlphaAnimation(0.0f, 1.0f);
    private final AlphaAnimation FadeOut = new AlphaAnimation(1.0f, 0.0f);
    private SharedPreferences mPref;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Set in onResume and cleared in onPause; the surface listener ignores a surface that arrives
     * while this is false.
     */
    private boolean isVisible = false;
    private BroadcastReceiver keepreviveReceiver;
    /**
     * The last "no playback here" toast, kept so that a new one or the start of a scroll can
     * cancel it.
     */
    private Toast toast;
    /**
     * Delay in ms before TimeFadePanel hides the panel in landscape after playback starts.
     */
    private final int AutoFadePanelTime = 3000;

    /**
     * Reads the camera and start time from the extras, loads today's files, builds the views and
     * starts the neighbouring-day requests. The player itself is created later, when the video
     * surface becomes available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The same preferences file is watched for "port" changes by RegisterListeners and checked
        // for "SidTimeout" in onResume.
        mPref = getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID = User.sid;
        mLoginTool = new LoginTool(this);
        // Built before InitUI because InitUI attaches it to the TextureView, and its detectors
        // need context to be set already.
        touchListener = new OnTouchListener();

        String mFilenameDateTime = "";
        Bundle bdBunlde = getIntent().getExtras();
        if (bdBunlde != null) {
            mCameraName = bdBunlde.getString("cameraName");
            mFilenameDateTime = bdBunlde.getString(Define.PB_START_DATE);
        }
        // Today's files come from NaviDrawerActivity.largeDataForPlayback and are loaded before
        // the views exist.
        PreparePlaybackStrip(NaviDrawerActivity.largeDataForPlayback, Today);
        setContentView(R.layout.activity_timeline_playback_play);
        InitUI();
        textCameraName.setText(mCameraName);

        mSDFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        mSDFormatDisplay = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        mSDFormatDateDisplay = new SimpleDateFormat("yyyy/MM/dd");
        mSDFormatTimeDisplay = new SimpleDateFormat("HH:mm:ss");
        // Without a parsable start time there is no cursor, so the activity finishes and returns
        // before any field that depends on mStartDate is used.
        try {
           Date d = mSDFormat.parse(mFilenameDateTime);
            mStartDate = d;
            mDateTime.setText(mSDFormatDisplay.format(d));
        } catch (ParseException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // The cursor starts at the requested minute, and index_date records its day as the centre
        // of the three-day buffer.
        index_calendar = Calendar.getInstance();
        index_calendar.setTime(mStartDate);
        index_date = dayNumber(index_calendar);
        // data starts as Today alone; InitDays then requests the days on both sides and merges
        // them in.
        data.addAll(Today);
        scrollTimelineView.setTimeData(data);
        scrollTimelineView.setCalendar(index_calendar);
        InitDays();
        RegisterListeners();
    }

    /**
     * Finds the views and wires the arrows, play and pause, scale toggle, video surface, layout
     * listener and timeline callbacks. It also shows the loading dialog that the first search or
     * list task dismisses.
     */
    private void InitUI() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setTitle(R.string.menu_playback);
        // The toolbar is hidden in landscape so the video can take the full screen;
        // onConfigurationChanged repeats this on rotation.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mToolbar.setVisibility(View.VISIBLE);
        }
        mLoading = new ProgressDialog(this);
        mLoading.setMessage(getString(R.string.LOADING));
        mLoading.setCancelable(false);
        mLoading.show();
        textCameraName = findViewById(R.id.camera_name);
        mDateTime = findViewById(R.id.date_time);
        FadeText = findViewById(R.id.fadeText);
        FadeDate = findViewById(R.id.TextDate);
        FadeTime = findViewById(R.id.TextTime);
        mPlayPrev = findViewById(R.id.play_prev);
        // Both arrows are disabled until a Playing event or a "no previous or next" dialog
        // re-enables them, which keeps a second press from starting a parallel step. With a
        // selected file it steps by index; otherwise it searches data for the nearest earlier
        // file.
        mPlayPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayPrev.setEnabled(false);
                mPlayNext.setEnabled(false);
                if(PlayingVideoIndex != -1) {
                    ContinuePlayNextOrPrev(PlayingVideoIndex, false);
                } else {
                    SearchNearestPlaybackAsyncTask task = new SearchNearestPlaybackAsyncTask(false);
                    asyncTaskArrayList.add(task);
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });
        mPlayNext = findViewById(R.id.play_next);
        // Same as the previous arrow in the other direction: it steps one file on, or searches for
        // the nearest later file when none is selected.
        mPlayNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayPrev.setEnabled(false);
                mPlayNext.setEnabled(false);
                if(PlayingVideoIndex != -1) {
                    ContinuePlayNextOrPrev(PlayingVideoIndex, true);
                } else {
                    SearchNearestPlaybackAsyncTask task = new SearchNearestPlaybackAsyncTask(true);
                    asyncTaskArrayList.add(task);
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });
        mPlayPause = findViewById(R.id.play_pause);
        mPlayPause.setEnabled(false);
        // Starts disabled and is enabled only by a Playing event, so a player exists by the time
        // it can be pressed.
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                } else {
                    mMediaPlayer.play();
                    mPlayPause.setImageResource(R.drawable.timeline_btnpause);
                }
            }
        });
        mScaleChange = findViewById(R.id.scale_change);
        // Switches the timeline's scale unit and hands the cursor back to the view after the
        // change.
        mScaleChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollTimelineView.setScaleUnit();
                scrollTimelineView.setCalendar(index_calendar);
                if (bScale1x) {
                    mScaleChange.setImageResource(R.drawable.timeline_btnscale2x);
                    bScale1x = !bScale1x;
                } else  {
                    mScaleChange.setImageResource(R.drawable.timeline_btnscale1x);
                    bScale1x = !bScale1x;
                }
            }
        });
        mTextureView = findViewById(R.id.surfaceView_pb);
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListener());
        mTextureView.setOnTouchListener(touchListener);
        mBlackCover = findViewById(R.id.blackcover);
        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
        // Refits the video only when the frame's bounds actually change, not on every layout pass.
        View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoSurfaces();
                }
            }
        };
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
        scrollTimelineView = findViewById(R.id.timeline);
        // Scrolling the timeline pauses playback and moves the cursor. When the scroll ends, the
        // file under the cursor is searched for and played.
        scrollTimelineView.setValueChangeListener(new ScrollTimelineView.OnValueChangeListener() {
            @Override
            public void onValueChangeStart() {
                // Shows the date and time overlay, cancels any pending toast and any scheduled
                // panel hide, so the panel stays visible while dragging.
                FadeText.startAnimation(FadeIn);
                FadeIn.setDuration(FADEIN_DURA);
                FadeIn.setFillAfter(true);
                FadeTextVisible = true;
                if(toast != null) {
                    toast.cancel();
                    toast = null;
                }
                scrollTimelineView.setScrolling(true);
                mHandler.removeCallbacks(TimeFadePanel);
            }

            @Override
            public void onValueChange() {
                // Each scroll step pauses the player and disables play and pause until the next
                // Playing event, so the picture does not run ahead of the cursor.
                if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                mPlayPause.setEnabled(false);
                mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                FadeDate.setText(mSDFormatDateDisplay.format(index_calendar.getTime()));
                FadeTime.setText(mSDFormatTimeDisplay.format(index_calendar.getTime()));
                UpdateDayBufferAsyncTask task = null;
                // A shift triggers only when the day equals index_date - 3 or index_date + 3
                // exactly. index_date then moves to the new day, so the next shift needs
                // another three days of travel.
                if (dayNumber(index_calendar) == index_date - 3) {
                    task = new UpdateDayBufferAsyncTask(false);
                } else if (dayNumber(index_calendar) == index_date + 3) {
                    task = new UpdateDayBufferAsyncTask(true);
                }
                if (task != null) {
                    asyncTaskArrayList.add(task);
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                    // For example, with index_date at day 100, scrolling back to day 97 starts a
                    // backward shift and sets index_date to 97; the next backward shift then needs
                    // day 94.
                    index_date = dayNumber(index_calendar);
                }

                mDateTime.setText(mSDFormatDisplay.format(index_calendar.getTime()));
            }

            @Override
            public void onValueChangeEnd() {
                // The black cover goes back over the surface before the search, and stays until
                // the new file's Playing event clears it.
                FadeText.startAnimation(FadeOut);
                FadeOut.setDuration(FADEOUT_DURA);
                FadeOut.setFillAfter(true);
                FadeTextVisible = false;
                mBlackCover.setAlpha(1.0f);
                mBlackCoverVisible = true;
                SearchPlaybackVideoAsyncTask task = new SearchPlaybackVideoAsyncTask();
                asyncTaskArrayList.add(task);
                task.executeOnExecutor(Executors.newCachedThreadPool());
                scrollTimelineView.setScrolling(false);
            }
        });
        TopBar = findViewById(R.id.topbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In landscape, focus gain re-applies the dark timeline, translucent top bar, immersive flags,
     * button weights and bar height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollTimelineView.setBackgroundColor(getResources().getColor(R.color.maintimelinebglandscape));
            TopBar.setAlpha(0.75f);
            scrollTimelineView.SetStripeColor(false);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Keeps the panel hidden if the user hid it before focus was lost.
            HideControlPanel(!bShowPanel);
            RelativeLayout mButtonBarLeft = findViewById(R.id.buttonbarleft);
            LinearLayout.LayoutParams leftParams
                    = (LinearLayout.LayoutParams) mButtonBarLeft.getLayoutParams();
            leftParams.weight = 0.28f;
            mButtonBarLeft.setLayoutParams(leftParams);
            RelativeLayout mButtonBarRight = findViewById(R.id.buttonbarright);
            LinearLayout.LayoutParams rightParams
                    = (LinearLayout.LayoutParams) mButtonBarRight.getLayoutParams();
            rightParams.weight = 0.28f;
            mButtonBarRight.setLayoutParams(rightParams);
            LinearLayout mButtonBar = findViewById(R.id.buttonbar);
            ViewGroup.LayoutParams mBtnbarParams = mButtonBar.getLayoutParams();
            // Bar height is 60 dp in landscape; onConfigurationChanged uses 64 dp for portrait.
            mBtnbarParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, this.getResources().getDisplayMetrics());
        }
    }

    /**
     * Rotation resizes the video from the last known frame size, shows the panel, resets any zoom
     * and switches the styling between the landscape and portrait variants.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setSize(mVideoWidth, mVideoHeight);
        HideControlPanel(false);

        // The zoom matrix was built for the old view size, so it is reset rather than carried
        // across the rotation.
        touchListener.resetZoom();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollTimelineView.setBackgroundColor(getResources().getColor(R.color.maintimelinebglandscape));
            TopBar.setAlpha(0.75f);
            scrollTimelineView.SetStripeColor(false);
            if (mToolbar != null) {
                mToolbar.setVisibility(View.GONE);
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            RelativeLayout mButtonBarLeft = findViewById(R.id.buttonbarleft);
            LinearLayout.LayoutParams leftParams
                    = (LinearLayout.LayoutParams) mButtonBarLeft.getLayoutParams();
            leftParams.weight = 0.28f;
            mButtonBarLeft.setLayoutParams(leftParams);
            RelativeLayout mButtonBarRight = findViewById(R.id.buttonbarright);
            LinearLayout.LayoutParams rightParams
                    = (LinearLayout.LayoutParams) mButtonBarRight.getLayoutParams();
            rightParams.weight = 0.28f;
            mButtonBarRight.setLayoutParams(rightParams);
            LinearLayout mButtonBar = findViewById(R.id.buttonbar);
            ViewGroup.LayoutParams mBtnbarParams = mButtonBar.getLayoutParams();
            mBtnbarParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, this.getResources().getDisplayMetrics());
            // The auto-hide is scheduled only when the panel is shown and video is playing,
            // matching what PlayPlaybackVideo does after a landscape start.
            if(bShowPanel && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mHandler.postDelayed(TimeFadePanel, AutoFadePanelTime);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            scrollTimelineView.setBackgroundColor(getResources().getColor(R.color.maintimelinebg));
            TopBar.setAlpha(1.0f);
            scrollTimelineView.SetStripeColor(true);
            if (mToolbar != null) {
                mToolbar.setVisibility(View.VISIBLE);
            }
            getWindow().getDecorView().setSystemUiVisibility(0);
            RelativeLayout mButtonBarLeft = findViewById(R.id.buttonbarleft);
            LinearLayout.LayoutParams leftParams
                    = (LinearLayout.LayoutParams) mButtonBarLeft.getLayoutParams();
            leftParams.weight = 0.15f;
            mButtonBarLeft.setLayoutParams(leftParams);
            RelativeLayout mButtonBarRight = findViewById(R.id.buttonbarright);
            LinearLayout.LayoutParams rightParams
                    = (LinearLayout.LayoutParams) mButtonBarRight.getLayoutParams();
            rightParams.weight = 0.15f;
            mButtonBarRight.setLayoutParams(rightParams);
            // Portrait always shows the panel, so a pending auto-hide from landscape is cancelled.
            mHandler.removeCallbacks(TimeFadePanel);
            LinearLayout mButtonBar = findViewById(R.id.buttonbar);
            ViewGroup.LayoutParams mBtnbarParams = mButtonBar.getLayoutParams();
            mBtnbarParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    64, this.getResources().getDisplayMetrics());
        }
    }

    /**
     * Hides the timeline panel and records that state in bShowPanel.
     */
    private final Runnable TimeFadePanel = new Runnable() {
        @Override
        public void run() {
            HideControlPanel(true);
            bShowPanel = false;
        }
    };

    /**
     * Only the timeline container changes visibility; the top bar and buttons are left as they
     * are.
     */
    private void HideControlPanel(boolean hide) {
        LinearLayout timeline = findViewById(R.id.playback_display_timeline);
        if(hide) {
            timeline.setVisibility(View.GONE);
        } else {
            timeline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Days since 1970-01-01 in the calendar's time zone, so day differences hold across month
     * ends.
     */
    private static int dayNumber(Calendar calendar) {
        // For example, 00:30 on 1970-01-02 at UTC+1 is 84600000 ms since the epoch. Adding the
        // 3600000 ms zone offset gives 88200000 ms, which is day 1, whereas the raw millisecond
        // count alone would give day 0.
        return (int) TimeUnit.MILLISECONDS.toDays(calendar.getTimeInMillis()
                + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
    }

    /**
     * Returns the yyyyMMdd dates of the day before and the day after the given calendar, plus "1"
     * or "-1" for the direction. For a calendar on day D it returns D-1, D+1 and the flag. It
     * returns null when D-1, at the calendar's time of day, is still after the current instant.
     */
    private ArrayList<String> PrepareReqDateRange(Calendar prevOrNextDate, Boolean isDecideNext) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String datefrom = "";
        String datethru = "";
        ArrayList<String> RequestDateRange = new ArrayList<>();

        Calendar datefrom_calendar = Calendar.getInstance();
        datefrom_calendar.setTime(prevOrNextDate.getTime());
        datefrom_calendar.add(Calendar.DAY_OF_MONTH, -1);
        if(Calendar.getInstance().before(datefrom_calendar)){
            return null;
        } else {
            datefrom = dateFormat.format(datefrom_calendar.getTime());
            RequestDateRange.add(datefrom);
            datefrom_calendar.add(Calendar.DAY_OF_MONTH, 2);
            datethru = dateFormat.format(datefrom_calendar.getTime());
            RequestDateRange.add(datethru);
            RequestDateRange.add(isDecideNext ? "1" : "-1");
            return RequestDateRange;
        }
    }

    /**
     * A fresh surface listener is installed on restart. When the surface becomes available,
     * bPaused decides whether the existing player resumes or a new one is created.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListener());
    }

    /**
     * Watches the preferences file for a port change while the activity lives; onDestroy
     * unregisters it.
     */
    private void RegisterListeners() {
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // When the stored port changes, the stream URL for the current file is rebuilt and the
            // media swapped. The playback time is read before the swap. With no file or no player
            // yet, the next play builds its URL with the new port anyway.
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equalsIgnoreCase("port") && PlayingVideoIndex != -1 && mMediaPlayer != null) {
                    int time = (int) mMediaPlayer.getTime();
                    String url = CreateQueryUrl(data.get(PlayingVideoIndex).FilePath);
                    final Media m = new Media(mLibVLC, Uri.parse(url));
                    m.parse();
                    mMediaPlayer.setMedia(m);
                    // The local Media reference is released as soon as the player has it, the same
                    // order PlayPlaybackVideo uses.
                    m.release();
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.play();
                        mMediaPlayer.setTime(time);
                        addPlaybackRecordLog(data.get(PlayingVideoIndex).FilePath);
                    }
                    System.out.println("update Port");
                }
            }
        };
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The null check lets this run more than once without unregistering twice.
     */
    private void UnRegisterListeners() {
        if(listener != null) {
            mPref.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
    }

    /**
     * Any earlier player is released first, so at most one LibVLC instance and one player exist.
     * The listener below drives the buttons, the overlay and the cursor from player events.
     */
    private void CreatePlayer() {
        ReleasePlayer();
        final ArrayList<String> args = new ArrayList<>();
        mLibVLC = new LibVLC(args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    // With no file selected, the player is paused at once.
                    case MediaPlayer.Event.Playing:
                        if (PlayingVideoIndex == -1) {
                            mMediaPlayer.pause();
                            break;
                        }
                        // Playback has started, so play and pause, the surface and both arrows
                        // become usable again, and the scroll overlay fades out.
                        mPlayPause.setEnabled(true);
                        mPlayPause.setImageResource(R.drawable.timeline_btnpause);
                        if (mBlackCoverVisible) {
                            mBlackCover.setAlpha(0f);
                            mBlackCoverVisible = false;
                        }
                        if (FadeTextVisible) {
                            FadeText.startAnimation(FadeOut);
                            FadeOut.setDuration(FADEOUT_DURA);
                            FadeOut.setFillAfter(true);
                            FadeTextVisible = false;
                        }
                        if (!mPlayNext.isEnabled() || !mPlayPrev.isEnabled()) {
                            mPlayPrev.setEnabled(true);
                            mPlayNext.setEnabled(true);
                        }
                        // Seeks into the file by the distance from its start to the timeline
                        // position. For example, a file starting at 10:00:00 with the timeline at
                        // 10:02:30 seeks to 150000 ms. VideoPosition is the baseline that the
                        // position events measure from. data is held, as the day-buffer tasks
                        // hold it while they move files and the index.
                        VideoPosition = 0;
                        synchronized (data) {
                            if (index_calendar.after(data.get(PlayingVideoIndex).startTime)) {
                                long time = index_calendar.getTimeInMillis() - data.get(PlayingVideoIndex).startTime.getTimeInMillis();
                                mMediaPlayer.setTime(time);
                                VideoPosition = (int) time;
                            }
                        }
                        break;
                    case MediaPlayer.Event.PositionChanged:
                        // Moves the cursor by the time played since the last event and hands it to
                        // the timeline, which keeps the date display and the timeline following
                        // playback.
                        int playbackTime = (int) mMediaPlayer.getTime();
                        index_calendar.add(Calendar.MILLISECOND, playbackTime - VideoPosition);
                        VideoPosition = playbackTime;
                        mDateTime.setText(mSDFormatDisplay.format(index_calendar.getTime()));
                        scrollTimelineView.setCalendar(index_calendar);
                        break;
                    case MediaPlayer.Event.EndReached:
                        // At the last file in data, the overlay shows the end text and play and
                        // pause is disabled. Otherwise the next file is played, which can first
                        // shift the day buffer.
                        if (PlayingVideoIndex == data.size() - 1) {
                            FadeDate.setText(R.string.AUTOPLAY_END);
                            FadeTime.setText("");
                            FadeText.startAnimation(FadeIn);
                            FadeIn.setDuration(FADEIN_DURA);
                            FadeIn.setFillAfter(true);
                            FadeTextVisible = true;
                            mPlayPause.setEnabled(false);
                            mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                        } else {
                            ContinuePlayNextOrPrev(PlayingVideoIndex, true);
                        }
                        break;
                    // A playback error shows an information dialog and leaves play and pause
                    // disabled until a later Playing event.
                    case MediaPlayer.Event.EncounteredError:
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlayBackTimeLineActivity.this);
                        builder.setTitle(R.string.INFORMATION);
                        builder.setMessage(R.string.MEDIAPLAYER_ERROR);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                        mPlayPause.setEnabled(false);
                        mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                        break;
                }
            }
        });
        // Registers this activity for onNewLayout, which reports the frame sizes that
        // updateVideoSurfaces uses.
        mMediaPlayer.getVLCVout().addCallback(this);
    }

    /**
     * Stops and detaches the player, removes this callback, then releases the player before its
     * LibVLC instance. Both fields become null so later checks see no player.
     */
    private void ReleasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    /**
     * Requests the Tomorrow slot for D+2 through D+4, the range around the cursor plus three days,
     * and the Yesterday slot for D-4 through D-2, around the cursor minus three days. A range that
     * lies in the future gives a null range, and that task loads nothing.
     */
    private void InitDays() {
        Calendar Tomorrow_Calendar = Calendar.getInstance();
        Tomorrow_Calendar.setTime(index_calendar.getTime());
        Tomorrow_Calendar.add(Calendar.DAY_OF_MONTH, 3);
        RequestPlaybackListAsyncTask task = new RequestPlaybackListAsyncTask(PrepareReqDateRange(Tomorrow_Calendar, true), true);
        asyncTaskArrayList.add(task);
        task.executeOnExecutor(Executors.newCachedThreadPool());
        Tomorrow_Calendar.add(Calendar.DAY_OF_MONTH, -6);
        RequestPlaybackListAsyncTask task2 = new RequestPlaybackListAsyncTask(PrepareReqDateRange(Tomorrow_Calendar, false), false);
        asyncTaskArrayList.add(task2);
        task2.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Plays data[PlayingVideoIndex] from its beginning, leaving the seek to the Playing event, and
     * logs the play on the server. In landscape with the panel shown, the panel hides after
     * AutoFadePanelTime ms. Before the surface made the player, nothing starts: the surface's own
     * search plays the file under index_calendar.
     */
    private void PlayPlaybackVideo() {
        // Without a player, the surface callback's own search starts the file later.
        if (mMediaPlayer == null) {
            return;
        }
        // The URL always asks for the file from time 0; the seek into the file happens in the
        // Playing event.
        String url = CreateQueryUrl(data.get(PlayingVideoIndex).FilePath);
        Media m = new Media(mLibVLC, Uri.parse(url));
        m.parse();
        mMediaPlayer.setMedia(m);
        m.release();
        mMediaPlayer.play();
        addPlaybackRecordLog(data.get(PlayingVideoIndex).FilePath);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && bShowPanel) {
            mHandler.postDelayed(TimeFadePanel, AutoFadePanelTime);
        }
    }

    /**
     * Clears the container and fills it from the "PlaybackList" array, keeping only paths that end
     * in "mkv". In the first digits-dash-digits-dash-digits run of the path, group 1 is a
     * yyyyMMdd-HHmmss start and group 2 the length in seconds. A path without such a run is
     * skipped. It returns false only for malformed JSON.
     */
    private boolean PreparePlaybackStrip(String mJsonString, List<TVideoFile> container) {
        try {
            container.clear();
            JSONObject jsObj = new JSONObject(mJsonString);
            JSONArray videoArray = jsObj.getJSONArray("PlaybackList");
            for (int i = 0; i < videoArray.length(); i++) {
                JSONObject jObj = videoArray.getJSONObject(i);
                String filePath = jObj.getString("FilePath");
                if(filePath.endsWith("mkv")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Pattern pattern = Pattern.compile("([0-9]+-{1}[0-9]+)-{1}([0-9]+)");
                    Matcher matcher = pattern.matcher(filePath);
                    Date startTime = null;
                    int duration = -1;
                    if (matcher.find()) {
                        try {
                            startTime = dateFormat.parse(matcher.group(1));
                            duration = Integer.parseInt(matcher.group(2));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        addTimeBlock(startTime, duration, container, filePath);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a span from the start time to start plus duration seconds; for example, a duration of
     * 600 gives a ten-minute span.
     */
    private void addTimeBlock(Date startTime, int duration, List<TVideoFile> container, String filePath) {
        TVideoFile tfile = new TVideoFile();
        Calendar stime = Calendar.getInstance();
        stime.setTime(startTime);
        tfile.startTime = stime;
        Calendar etime = Calendar.getInstance();
        etime.setTime(startTime);
        etime.add(Calendar.SECOND, duration);
        tfile.endTime = etime;
        tfile.FilePath = filePath;
        container.add(tfile);
    }

    /**
     * Steps one file forward or back from index. At either end of data it shows the no-more
     * dialog, re-enables the arrows and returns false. Otherwise the timeline jumps to the new
     * file's start. When that reaches or passes index_date plus or minus three days, the buffer is
     * shifted by one slot instead of playing directly.
     */
    private Boolean ContinuePlayNextOrPrev(int index, boolean MoveNext) {
        // The end test uses PlayingVideoIndex; every caller passes that same value as index.
        if ((MoveNext && PlayingVideoIndex == data.size() - 1) || (!MoveNext && PlayingVideoIndex == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.INFORMATION);
            builder.setMessage(R.string.NOPREVORNEXT);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
            if (!mPlayNext.isEnabled() || !mPlayPrev.isEnabled()) {
                mPlayPrev.setEnabled(true);
                mPlayNext.setEnabled(true);
            }
            return false;
        } else {
            if (MoveNext) {
                PlayingVideoIndex = index + 1;
            } else {
                PlayingVideoIndex = index - 1;
            }
            // The cursor jumps to the new file's start. For example, with the cursor at 10:05:00
            // and the next file starting at 10:20:00, timeDiff is 900000 ms.
            int timeDiff = (int) (data.get(PlayingVideoIndex).startTime.getTimeInMillis() - index_calendar.getTimeInMillis());
            index_calendar.add(Calendar.MILLISECOND, timeDiff); //next.startTime - current.timestamp

            // Here index_date moves by exactly three days, so a five-day jump forward from D
            // leaves it at D+3. The new day range is loaded, then the nearest search plays the
            // file.
            if (dayNumber(index_calendar) <= index_date - 3) {
                UpdateDayBufferAsyncTask update_task = new UpdateDayBufferAsyncTask(false);
                asyncTaskArrayList.add(update_task);
                update_task.executeOnExecutor(Executors.newCachedThreadPool());
                index_date -= 3;
            } else if (dayNumber(index_calendar) >= index_date + 3) {
                UpdateDayBufferAsyncTask update_task = new UpdateDayBufferAsyncTask(true);
                asyncTaskArrayList.add(update_task);
                update_task.executeOnExecutor(Executors.newCachedThreadPool());
                index_date += 3;
            } else {
                PlayPlaybackVideo();
            }
            return true;
        }
    }

    /**
     * The camera title is URL-encoded, while the file path goes into the query as it is. UTF-8 is
     * a charset every Java platform must support, so in practice the catch does not run and the
     * URL is not null.
     */
    private String CreateQueryUrl(String filename) {
        String url = null;
        try {
            url = WebServer.getIpUrl() +
                    "/apps/nvr/common/PbMkvStream.cgi?" +
                    String.format("sid=%s&camera_title=%s&file=%s&start_time=0", mSID, URLEncoder.encode(mCameraName, "utf-8"), filename);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    // Fit the video surface into the window, keeping the video aspect ratio
    private void updateVideoSurfaces() {
        // Refits the surface and its frame to the decor view using the visible size and sample
        // aspect ratio. It does nothing until onNewLayout has reported a non-zero frame size.
        if (mVideoWidth * mVideoHeight == 0) {
            return;
        }

        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // Gives the video output the window size before the layout sizes are computed.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        double dw = sw, dh = sh;
        final boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The decor view can report sizes from the old orientation, so width and height are
        // swapped when they disagree with the current orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0) {
            return;
        }

        // compute the aspect ratio
        double ar;
        // For example, a visible 720x576 frame with SAR 16:15 gives vw = 768 and ar = 768 / 576 =
        // 1.333.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            double vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // On a 1920x1080 display dar is 1.778, which is more than ar = 1.333, so the height stays
        // 1080 and the width becomes 1080 * 1.333 = 1440.
        if (dar < ar)
            dh = dw / ar;
        else
            dw = dh * ar;

        // set display size
        ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
        // The texture is enlarged by the full-to-visible ratio, so hidden margins of the frame
        // fall outside the frame view below; with no hidden margins the factor is 1.
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mTextureView.setLayoutParams(lp);
        mBlackCover.setLayoutParams(lp);
        FadeText.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mTextureView.invalidate();
    }

    /**
     * Sizes the texture, black cover and overlay to fit the screen at the video's aspect ratio.
     * onConfigurationChanged calls it with the last reported frame size. A size whose product is
     * at most 1 is stored but not applied.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mVideoWidth * mVideoHeight <= 1) {
            return;
        }
        if (mTextureView == null) {
            return;
        }

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }
        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // For example, 1280x720 video on a 1080x1920 portrait screen gives videoAR 1.778 and
        // screenAR 0.5625, so w stays 1080 and h becomes 1080 / 1.778 = 607.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        mTextureView.getSurfaceTexture().setDefaultBufferSize(mVideoWidth, mVideoHeight);
        // set display size
        ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mTextureView.setLayoutParams(lp);
        mTextureView.invalidate();

        mBlackCover.setLayoutParams(lp);
        mBlackCover.invalidate();
        FadeText.setLayoutParams(lp);
        FadeText.invalidate();
    }

    /**
     * Registered in onResume and removed in onPause; the null check keeps it from being registered
     * twice.
     */
    private void RegisterKeepReviveReceiver() {
        if (keepreviveReceiver == null) {
            keepreviveReceiver = new KeepReviveReceiver();
            IntentFilter intentFilter = new IntentFilter("KeepRevive");
            registerReceiver(keepreviveReceiver, intentFilter);
        }
    }

    private void UnRegisterKeepReviveReceiver() {
        if (keepreviveReceiver != null) {
            unregisterReceiver(keepreviveReceiver);
            keepreviveReceiver = null;
        }
    }

    /**
     * Finds the file nearest the cursor in one direction; jumpToTomorrow true means later and
     * false means earlier.
     */
    private class SearchNearestPlaybackAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
        boolean jumpToTomorrow;

        public SearchNearestPlaybackAsyncTask(boolean jumpToTomorrow) {
            this.jumpToTomorrow = jumpToTomorrow;
        }

        /**
         * Binary search over data, which has to be sorted by start time without overlaps. mid ends
         * on the entry that contains index_calendar, or else on the last entry probed. It stays -1
         * only when data is empty. The target is then picked from mid and its two neighbours: for
         * next, an entry starting at or after the current time; for previous, one that started at
         * or before it, so the file a step moved the time to is found again after a reload.
         */
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // For example, with A at 10:00 to 10:10 and B at 10:20 to 10:30 and the cursor at
            // 10:15, the loop ends with mid on B. Going forward picks B because the cursor is not
            // after B's start; going back checks mid - 1 and picks A because the cursor is after
            // A's start.
            PlayingVideoIndex = -1;
            int Left = 0;
            int Right = data.size() - 1;
            int mid = -1; //nearest one index.
            while (Left <= Right) {
                mid = (Right + Left) / 2;
                if (index_calendar.after(data.get(mid).endTime)) {
                    Left = mid + 1;
                } else if (index_calendar.before(data.get(mid).startTime)) {
                    Right = mid - 1;
                } else {
                    break;
                }
            }

            if(mid != -1) {
                if(jumpToTomorrow) {
                    if(!index_calendar.after(data.get(mid).startTime)) { //Left side
                        PlayingVideoIndex = mid;
                    } else {
                        if(mid-1 >= 0 && index_calendar.before(data.get(mid-1).startTime))
                            PlayingVideoIndex = mid-1;
                        else if(mid+1 < data.size() && index_calendar.before(data.get(mid+1).startTime))
                            PlayingVideoIndex = mid+1;
                    }
                } else { //jumpToYesterday
                    if(!index_calendar.before(data.get(mid).startTime)) { //Right side
                        PlayingVideoIndex = mid;
                    } else {
                        if(mid-1 >= 0 && index_calendar.after(data.get(mid-1).startTime))
                            PlayingVideoIndex = mid-1;
                        else if(mid+1 < data.size() && index_calendar.after(data.get(mid+1).startTime))
                            PlayingVideoIndex = mid+1;
                    }
                }

            }

            // False means no file lies in that direction among the neighbours checked, and
            // onPostExecute then shows the no-more dialog.
            return PlayingVideoIndex == -1 ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                // Moves the timeline to the chosen file's start. If that lands three or more days
                // from index_date, the day buffer is shifted and playback is not started here. The
                // buffer update leads to another list request and a new nearest search.
                int timeDiff = (int) (data.get(PlayingVideoIndex).startTime.getTimeInMillis() - index_calendar.getTimeInMillis());
                index_calendar.add(Calendar.MILLISECOND, timeDiff);
                if (dayNumber(index_calendar) <= index_date - 3 ||
                        dayNumber(index_calendar) >= index_date + 3) {
                    UpdateDayBufferAsyncTask update_task = new UpdateDayBufferAsyncTask(jumpToTomorrow);
                    asyncTaskArrayList.add(update_task);
                    update_task.executeOnExecutor(Executors.newCachedThreadPool());
                    // index_date moves three days in the search direction, the same step
                    // ContinuePlayNextOrPrev uses.
                    index_date += jumpToTomorrow ? 3 : -3;
                } else {
                    PlayPlaybackVideo();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayBackTimeLineActivity.this);
                builder.setTitle(R.string.INFORMATION);
                builder.setMessage(R.string.NOPREVORNEXT);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.create().show();

                // No file was found, so the arrows disabled by the click are enabled here, as no
                // Playing event will come.
                mPlayPrev.setEnabled(true);
                mPlayNext.setEnabled(true);
            }
        }
    }

    /**
     * Finds the file whose span contains the cursor, both ends included, and plays it; if none
     * does, it shows the "no playback here" toast.
     */
    private class SearchPlaybackVideoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            PlayingVideoIndex = -1;
            int Left = 0;
            int Right = data.size() - 1;
            while (Left <= Right) {
                int mid = (Right + Left) / 2;
                if (index_calendar.before(data.get(mid).endTime) && index_calendar.after(data.get(mid).startTime)
                        || index_calendar.equals(data.get(mid).startTime) || index_calendar.equals(data.get(mid).endTime)) {
                    PlayingVideoIndex = mid;
                    return true;
                } else {
                    // The cursor is outside this span, so exactly one of these tests holds and the
                    // search narrows to one side. A cursor in a gap between files ends the loop
                    // and returns false.
                    if (index_calendar.after(data.get(mid).endTime))
                        Left = mid + 1;
                    if (index_calendar.before(data.get(mid).startTime))
                        Right = mid - 1;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A true result plays data[PlayingVideoIndex] from its start; the Playing event then
            // seeks to the cursor.
            if(result && !isCancelled()) {
                PlayPlaybackVideo();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(PlayBackTimeLineActivity.this, R.string.NO_PLAYBACKHERE, Toast.LENGTH_SHORT);
                toast.show();
            }

            // This is where the loading dialog shown by InitUI is dismissed after the first
            // search.
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
            }
        }
    }

    /**
     * Moves the three-day buffer one slot forward or back and then requests the day range for the
     * freed slot.
     */
    private class UpdateDayBufferAsyncTask extends AsyncTask<Boolean, Void, Void> {
        private boolean jumpToTomorrow;

        public UpdateDayBufferAsyncTask(boolean jumpToTomorrow) {
            this.jumpToTomorrow = jumpToTomorrow;
        }

        /**
         * Shifts the three-day window by one slot. Moving forward drops the oldest day's files
         * from data, then Yesterday refers to the old Today list, Today to the old Tomorrow list
         * and Tomorrow to a new empty list. Moving back does the mirror image. The request started
         * in onPostExecute then loads the new far day range into the freed slot. Every change to
         * data and the slots holds data, as the ruler does while it draws.
         */
        @Override
        protected Void doInBackground(Boolean... params) {
            synchronized (data) {
                if (jumpToTomorrow) {
                    data.removeAll(Yesterday);
                    Yesterday.clear();
                    Yesterday = Today;
                    Today = Tomorrow;
                    Tomorrow = new ArrayList<TVideoFile>();
                } else {
                    data.removeAll(Tomorrow);
                    Tomorrow.clear();
                    Tomorrow = Today;
                    Today = Yesterday;
                    Yesterday = new ArrayList<TVideoFile>();
                }
            }
            return null;
        }

        /**
         * The new range is centred three days past index_date, the new centre day, in the
         * direction of travel, and PrepareReqDateRange widens it by one day on each side. For
         * example, a centre of day D+3 requests D+2 through D+4.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Calendar jump_calendar = Calendar.getInstance();
            jump_calendar.setTime(index_calendar.getTime());
            jump_calendar.add(Calendar.DAY_OF_MONTH,
                    index_date - dayNumber(jump_calendar) + (jumpToTomorrow?3:-3));
            // When the new range lies in the future, PrepareReqDateRange returns null; the list
            // task then fetches nothing but still refreshes the timeline.
            RequestPlaybackListAsyncTask task = new RequestPlaybackListAsyncTask(PrepareReqDateRange(jump_calendar, jumpToTomorrow), jumpToTomorrow);
            asyncTaskArrayList.add(task);
            task.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Fetches the record list for one day range and merges it into the Tomorrow or Yesterday slot
     * and into data.
     */
    private class RequestPlaybackListAsyncTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        private ArrayList<String> requestDateRange;
        private boolean jumpToTomorrow;

        public RequestPlaybackListAsyncTask(ArrayList<String> mRequestDateRange, boolean jumpToTomorrow) {
            this.requestDateRange = mRequestDateRange;
            this.jumpToTomorrow = jumpToTomorrow;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog on the main thread before the request runs.
            super.onPreExecute();
            //Show loading dialog
            if (!mLoading.isShowing())
                mLoading.show();
        }

        /**
         * Requests the record list for the two dates in requestDateRange and merges it into
         * Tomorrow or Yesterday and into data. It returns false when there is no range, no reply
         * or malformed JSON. A true result, or no range (a span after today), goes on in
         * onPostExecute; the loading dialog is dismissed whatever the result.
         */
        @SafeVarargs
        @Override
        protected final Boolean doInBackground(ArrayList<String>... arr_strings) {
            String cgi_return = null;
            if (requestDateRange != null) {
                // The request sends the session, the camera title as id, the "aisecure" flag and
                // the first and last dates of the range.
                Map<String, String> valueMap = new HashMap<>();
                valueMap.put("sid", mSID);
                valueMap.put("id", mCameraName);
                valueMap.put("aisecure", "1");

                valueMap.put("datefrom", requestDateRange.get(0));
                valueMap.put("datethru", requestDateRange.get(1));
                cgi_return = mLoginTool.cgi_return_msg_UseHttpGet(PlayBackTimeLineActivity.this, "/apps/nvr/common/recordlist.cgi", valueMap);

                if (cgi_return != null && !cgi_return.isEmpty()) {
                    try {
                        JSONObject tmpObj = new JSONObject(cgi_return);
                        // A reply object that has a "success" key is not merged, yet it still
                        // returns true, so the timeline is refreshed with the unchanged data.
                        if (!tmpObj.has("success")) {
                            synchronized (data) {
                                if (jumpToTomorrow) {
                                    PreparePlaybackStrip(cgi_return, Tomorrow);
                                    // Later files are appended and earlier files are prepended,
                                    // which keeps data in time order for the binary searches.
                                    data.addAll(Tomorrow);
                                } else {
                                    PreparePlaybackStrip(cgi_return, Yesterday);
                                    data.addAll(0, Yesterday);
                                    // Prepending shifts every index, so the selected file keeps
                                    // its entry; for example, index 4 becomes 10 when six files
                                    // are prepended.
                                    if (PlayingVideoIndex != -1)
                                        PlayingVideoIndex += Yesterday.size();
                                }
                            }
                        } //End of if(!tmpObj.has("success"))
                        return true;
                    } catch (JSONException e) {
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The nearest search runs only when a file was selected, so a load finished after a
            // plain scroll with nothing playing does not start playback.
            if (result || requestDateRange == null) {
                if (PlayingVideoIndex != -1) {
                    SearchNearestPlaybackAsyncTask nearest_task = new SearchNearestPlaybackAsyncTask(jumpToTomorrow);
                    asyncTaskArrayList.add(nearest_task);
                    nearest_task.executeOnExecutor(Executors.newCachedThreadPool());
                }
                scrollTimelineView.setTimeData(data);
            }
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
            }
        }
    }

    // Creates the player and starts or resumes playback once the video surface is ready
    private class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
        /**
         * Resumes or creates the player when the surface appears, then attaches the player's
         * output to this TextureView.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (!isVisible) {
                return;
            }
            // After a pause the existing player continues; it replays and seeks to mPlayProgress
            // only when onPause found it playing.
            if (bPaused) {
                if (PlayingVideoIndex != -1 && bWantResumePlay) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.play();
                        mPlayPause.setImageResource(R.drawable.timeline_btnpause);
                        mMediaPlayer.setTime(mPlayProgress);
                    }
                    bWantResumePlay = false;
                }
                bPaused = false;
            } else {
                // First surface, or the first after a pause with no player: a new player is
                // created and the file under the cursor is searched for.
                CreatePlayer();
                SearchPlaybackVideoAsyncTask task = new SearchPlaybackVideoAsyncTask();
                asyncTaskArrayList.add(task);
                task.executeOnExecutor(Executors.newCachedThreadPool());
            }
            if(mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().setVideoView(mTextureView);
                mMediaPlayer.getVLCVout().attachViews();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    // Pinch-zoom, drag and double-tap handling for the video view
    private class OnTouchListener implements View.OnTouchListener {
        // These matrices will be used to scale points of the image
        private Matrix matrix = new Matrix();
        /**
         * Scratch array that receives the matrix values, read for the current translation.
         */
        private float[] m = new float[9];
        /**
         * Zoom is kept between 1x and 4x.
         */
        private float minScale = 1f;
        private float maxScale = 4f;
        /**
         * How far the scaled content reaches past the view's right and bottom edges; panning keeps
         * the translation between minus these values and 0.
         */
        private float right, bottom;
        // The 3 states (events) which the user is trying to perform
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        /**
         * NONE, DRAG or ZOOM; set by touch actions and by the start of a scale gesture.
         */
        private int mode = NONE;
        /**
         * Current zoom factor, starting at 1.
         */
        private float saveScale = 1f;
        private GestureDetector mGestureDetector;
        private ScaleGestureDetector mScaleDetector;
        private PointF last = new PointF();
        private PointF start = new PointF();

        private OnTouchListener() {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mGestureDetector = new GestureDetector(context, new GestureListener());
        }

        /**
         * Both detectors see each event before the drag handling, and the matrix is applied to the
         * view after every event, so zoom and pan changes made by the detectors show at once.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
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
                case MotionEvent.ACTION_MOVE:
                    // A one-finger drag pans only while zoomed in; at 1x the view does not move.
                    if (mode == ZOOM || (mode == DRAG && saveScale > minScale)) {
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;

                        // For example, a 1000-pixel-wide view at 2x has right = 1000, so x is held
                        // between -1000 and 0 and no empty space shows at either edge.
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -bottom)
                            deltaY = -(y + bottom);
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -right)
                            deltaX = -(x + right);
                        matrix.postTranslate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                // A second finger switches to zoom and moves the reference point to this event.
                case MotionEvent.ACTION_POINTER_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;
            }
            mTextureView.setTransform(matrix);
            mTextureView.invalidate();
            return true;
        }

        /**
         * Clears any zoom and pan; onConfigurationChanged calls it because the old matrix fits the
         * old view size.
         */
        public void resetZoom() {
            matrix.reset();
            matrix.postScale(1, 1);
            saveScale = 1;
            move = 0;
            //Fit to original ratio
            mTextureView.setTransform(matrix);
            mTextureView.invalidate();
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so saveScale stays in range. For example, saveScale 3.5
                // with factor 1.2 would give 4.2, so saveScale becomes 4 and the applied factor 4
                // / 3.5 = 1.143.
                float mScaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                int origWidth = mTextureView.getWidth();
                int origHeight = mTextureView.getHeight();
                saveScale *= mScaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    mScaleFactor = minScale / origScale;
                }

                // Edge limits for panning at the new zoom; at 1x both are 0, which locks the
                // translation.
                right = origWidth * saveScale - origWidth * (1);
                bottom = origHeight * saveScale - origHeight * (1);
                if (origWidth < 0 && origHeight < 0) {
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
                    // Scales about the pinch focus. When shrinking with a positive view width,
                    // only the vertical offset is pulled back between -bottom and 0.
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    if (mScaleFactor < 1) {
                        matrix.getValues(m);
                        float x = m[Matrix.MTRANS_X];
                        float y = m[Matrix.MTRANS_Y];
                        if (mScaleFactor < 1) {
                            if (origWidth > 0) {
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

        /**
         * Counts move events during a double tap; under 10 counts as a tap, not a drag.
         */
        private int move = 0;

        private class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // In landscape a single tap shows or hides the timeline panel; in portrait it does
                // nothing.
                if(PlayBackTimeLineActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    HideControlPanel(bShowPanel);
                    bShowPanel = !bShowPanel;
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // A double tap at 1x zooms to 2x around the tap, and at any other zoom
                        // returns to 1x. For example, zooming to 2x sets right to the view width,
                        // which allows panning across one extra view width.
                        if (move < 10 && saveScale != minScale) {
                            matrix.reset();
                            matrix.postScale(1, 1); // set to original ratio
                            saveScale = 1;
                        } else if (move < 10 && saveScale == minScale) {
                            matrix.reset();
                            matrix.postScale(2, 2, e.getX(), e.getY());
                            saveScale = 2;
                            right = getOuter().mTextureView.getWidth() * saveScale - mTextureView.getWidth();
                            bottom = getOuter().mTextureView.getHeight() * saveScale - mTextureView.getHeight();
                        }
                        move = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        move++;
                        break;
                }
                return super.onDoubleTapEvent(e);
            }

        }

        /**
         * Gives the inner gesture listener access to the activity's fields.
         */
        final PlayBackTimeLineActivity getOuter() {
            return PlayBackTimeLineActivity.this;
        }
    }

    /**
     * A "SidTimeout" entry in the preferences closes the activity; the receiver and visibility
     * flag are still set here, since finish takes effect later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE).contains("SidTimeout"))
            finish();
        RegisterKeepReviveReceiver();
        // Lets the surface listener act on a surface that arrives from now on.
        isVisible = true;
    }

    /**
     * Records the playback position and whether it was playing, so onSurfaceTextureAvailable can
     * resume at the same spot. Before the surface made the player there is nothing to record.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Without a player there is nothing to resume, so the next surface creates a new player.
        bPaused = mMediaPlayer != null;
        if (mLibVLC != null) {
            if (PlayingVideoIndex != -1) {
                mPlayProgress = (int) mMediaPlayer.getTime();
            }
        }
        // Playback is paused and marked for resumption only if it was running.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayPause.setImageResource(R.drawable.timeline_btnplay);
            bWantResumePlay = true;
        }
        UnRegisterKeepReviveReceiver();
        isVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(PlayingVideoIndex != -1) {
            // Hands the cursor back to the timeline when a file was selected.
            scrollTimelineView.setCalendar(index_calendar);
        }
    }

    /**
     * Cancels every task that has not finished so none of them acts on the closed activity, then
     * releases the player and stops watching the preferences.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(int i = 0 ; i<asyncTaskArrayList.size() ; i++) {
            if(asyncTaskArrayList.get(i).getStatus() != AsyncTask.Status.FINISHED) {
                asyncTaskArrayList.get(i).cancel(true);
            }
        }
        asyncTaskArrayList.clear();
        ReleasePlayer();
        UnRegisterListeners();
    }

    //callback from mMediaPlayer.getVLCVout().addCallback(this)
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) { }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) { }

    /**
     * Stores the frame, visible and sample aspect sizes reported by the video output and refits
     * the surface.
     */
    @Override
    public void onNewLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    /**
     * Logs each file that starts playing on the server; the reply is not used, and these tasks are
     * not tracked for cancellation.
     */
    private void addPlaybackRecordLog(String filename) {
        new TaskAddPlaybackRecordLog(filename).execute();
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout ivlcVout) {
    }

    /**
     * Builds the request when constructed, on the calling thread, and sends it in the background.
     */
    public class TaskAddPlaybackRecordLog extends AsyncTask<Object, Void, String> {

        Map<String, String> valueMap;

        public TaskAddPlaybackRecordLog(String filename) {
            try {
                valueMap = new HashMap<>();
                valueMap.put("sid", mSID);
                valueMap.put("camera-name", URLEncoder.encode(mCameraName, "utf-8"));
                valueMap.put("filename", filename);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            if (valueMap == null)
                return null;
            // A null valueMap sends nothing; otherwise the session, the encoded camera title and
            // the file path are sent.
            return mLoginTool.cgi_return_msg(PlayBackTimeLineActivity.this, "/apps/nvr/common/play-back-log.cgi", valueMap);
        }
    }
}
