/*
 * Streams one recorded clip into a TextureView with LibVLC and offers one play/pause button.
 * onCreate reads the file and camera name from the extras and the session id from User.sid; the
 * player is only built once the texture's surface is available, and that step also starts playback
 * and posts the play log. Player events drive the button: it stays disabled until the first
 * Playing event and is disabled again on an error. onNewLayout resizes the view to the video's
 * shape, onPause pauses playback and drops the KeepReviveReceiver, and onDestroy releases the
 * player and LibVLC.
 */
package com.velveza.aisecure.playback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.aisecure.NVRDefine;
import com.velveza.aisecure.R;
import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays one recording, an event's clip, from PbMkvStream.cgi with play and pause. The extras are
 * the file (Define.PB_FILE_NAME) and "cameraName". Each play start is logged to
 * play-back-log.cgi.
 */
public class PlaybackPlayActivity extends AppCompatActivity implements IVLCVout.Callback {
    private LoginTool mLoginTool;
    /**
     * Read once in onCreate; both the stream URL and the play log use this copy.
     */
    private String mSID;
    private String mCameraName = "";
    /**
     * Both names stay "" without extras; the camera name is still URL-encoded and shown.
     */
    private String mFileName = "";
    private ImageView mPlayPause;
    private TextureView mTextureView;
    private FrameLayout mVideoSurfaceFrame;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    private BroadcastReceiver keepreviveReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_play);
        mSID = User.sid;
        mLoginTool = new LoginTool(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mFileName = bundle.getString(Define.PB_FILE_NAME, "");
            mCameraName = bundle.getString("cameraName", "");
        }
        InitUI();
    }

    private void InitUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_playback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView textCameraName = findViewById(R.id.camera_name);
        textCameraName.setText(mCameraName);

        mPlayPause = findViewById(R.id.play_pause);
        // Disabled until LibVLC reports Playing, so the click handler cannot run before
        // mMediaPlayer exists.
        mPlayPause.setEnabled(false);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows what the next tap will do: the pause icon while playing, the play
                // icon while paused.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                } else {
                    mMediaPlayer.play();
                    mPlayPause.setImageResource(R.drawable.timeline_btnpause);
                }
            }
        });

        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
        mTextureView = findViewById(R.id.surfaceView_pb);
        // The player is created from this listener rather than in onCreate, because the video
        // output needs an available surface to attach to.
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void CreatePlayer() {
        // An empty option list leaves LibVLC at its defaults.
        mLibVLC = new LibVLC(new ArrayList<String>());
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Playing:
                        mPlayPause.setEnabled(true);
                        mPlayPause.setImageResource(R.drawable.timeline_btnpause);
                        break;
                    // Play starts the clip again
                    case MediaPlayer.Event.EndReached:
                        mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        new AlertDialog.Builder(PlaybackPlayActivity.this)
                                .setTitle(R.string.INFORMATION)
                                .setMessage(R.string.MEDIAPLAYER_ERROR)
                                .setPositiveButton(R.string.OK, null)
                                .create().show();
                        mPlayPause.setEnabled(false);
                        mPlayPause.setImageResource(R.drawable.timeline_btnplay);
                        break;
                }
            }
        });
        // Registers this activity for onNewLayout and the other IVLCVout callbacks; ReleasePlayer
        // removes it again.
        mMediaPlayer.getVLCVout().addCallback(this);
    }

    private void ReleasePlayer() {
        if (mMediaPlayer != null) {
            // Stop and detach come before release, and each field is set to null afterwards, so a
            // second call does nothing.
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibVLC != null) {
            // LibVLC is released only after the player built on it.
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    private void PlayPlaybackVideo() {
        // The Media is made from the stream URL and parsed before the player gets it.
        Media m = new Media(mLibVLC, Uri.parse(CreateQueryUrl(mFileName)));
        m.parse();
        mMediaPlayer.setMedia(m);
        // setMedia leaves the player holding the media, so the local reference is released right
        // away.
        m.release();
        mMediaPlayer.play();
        // The log is posted once per player created, not on each tap of play after a pause.
        new TaskAddPlaybackRecordLog(mFileName).execute();
    }

    /**
     * Same stream URL as PlayBackTimeLineActivity: the camera name URL-encoded, the file as given.
     */
    private String CreateQueryUrl(String filename) {
        // Stays null only if UTF-8 encoding is unsupported.
        String url = null;
        try {
            // The camera name is form-encoded, e.g. "Front Door" becomes camera_title=Front+Door;
            // sid and file go in as they are.
            url = GeneralObject.buildURI(this, NVRDefine.PBMKVSTREAM,
                    String.format("sid=%s&camera_title=%s&file=%s&start_time=0", mSID, URLEncoder.encode(mCameraName, "utf-8"), filename));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * The player is created and the clip started the first time the surface is ready; the video
     * output is bound to the texture view on every call.
     */
    private class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mMediaPlayer == null) {
                CreatePlayer();
                PlayPlaybackVideo();
            }
            mMediaPlayer.getVLCVout().setVideoView(mTextureView);
            mMediaPlayer.getVLCVout().attachViews();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Only the views are detached; the player keeps its state, so a new surface is
            // attached to the same player later.
            if (mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    /**
     * Fits the texture view into the frame at the video's visible aspect ratio.
     */
    @Override
    public void onNewLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        int frameWidth = mVideoSurfaceFrame.getWidth();
        int frameHeight = mVideoSurfaceFrame.getHeight();
        // Returns while either size is still zero, which also keeps the divisions below from
        // dividing by zero.
        if (visibleWidth * visibleHeight == 0 || frameWidth * frameHeight == 0) {
            return;
        }
        double ar = (double) visibleWidth / visibleHeight;
        // A non-square sample aspect widens or narrows the ratio, e.g. visible 720x576 gives 1.25
        // and with sar 16:15 becomes 1.25 × 16 / 15 ≈ 1.333.
        if (sarNum != sarDen && sarDen != 0) {
            ar = ar * sarNum / sarDen;
        }
        ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
        // Frame narrower than the video: fill the width. E.g. ar 1280/720 ≈ 1.778 in a 1080x1920
        // frame: 1080/1920 = 0.5625 < 1.778, so width 1080 and height 1080/1.778 ≈ 607; otherwise
        // the height is filled.
        if ((double) frameWidth / frameHeight < ar) {
            lp.width = frameWidth;
            lp.height = (int) (frameWidth / ar);
        } else {
            lp.width = (int) (frameHeight * ar);
            lp.height = frameHeight;
        }
        // Setting the params again makes the view lay itself out with the new size.
        mTextureView.setLayoutParams(lp);
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout ivlcVout) {
    }

    private void RegisterKeepReviveReceiver() {
        if (keepreviveReceiver == null) {
            keepreviveReceiver = new KeepReviveReceiver();
            registerReceiver(keepreviveReceiver, new IntentFilter(NVRDefine.KEEPREVIVE));
        }
    }

    private void UnRegisterKeepReviveReceiver() {
        if (keepreviveReceiver != null) {
            unregisterReceiver(keepreviveReceiver);
            keepreviveReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored SIDTIMEOUT closes the screen; onDestroy then releases the player.
        if (getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE).contains(NVRDefine.SIDTIMEOUT)) {
            finish();
        }
        RegisterKeepReviveReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the icon in step; onResume does not restart playback, so the user taps
        // play to continue.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayPause.setImageResource(R.drawable.timeline_btnplay);
        }
        UnRegisterKeepReviveReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ReleasePlayer skips any field that is still null, so a screen that never got a surface
        // is handled too.
        ReleasePlayer();
    }

    /**
     * Reports a play start to the server's playback log, as the timeline does.
     */
    private class TaskAddPlaybackRecordLog extends AsyncTask<Void, Void, String> {
        /**
         * Filled on the main thread by the constructor and read on the background thread in
         * doInBackground.
         */
        private Map<String, String> valueMap;

        TaskAddPlaybackRecordLog(String filename) {
            try {
                valueMap = new HashMap<>();
                valueMap.put("sid", mSID);
                // If encoding fails, the map keeps only "sid" and the log call is still sent.
                valueMap.put("camera-name", URLEncoder.encode(mCameraName, "utf-8"));
                valueMap.put("filename", filename);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, as the blocking cgi_return_msg needs.
            return mLoginTool.cgi_return_msg(PlaybackPlayActivity.this, NVRDefine.ADD_PLAYBACK_LOG, valueMap);
        }
    }
}
