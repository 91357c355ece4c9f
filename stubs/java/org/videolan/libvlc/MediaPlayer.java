// Stand-in for org.videolan.libvlc.MediaPlayer of libVLC for Android 2.x (served by no registry in
// the form the app calls; the native player cannot run here). A player is not rebuilt: play()
// opens the media's URL with an HTTP GET on a background thread and reads the stream without
// decoding it; it reports Playing when the server answers with media and EncounteredError when it
// does not (no answer, an HTTP error, or a JSON or text reply), and then keeps the play time by
// the clock, reporting PositionChanged as it goes. The length comes from the response header X-Content-Duration (seconds) when the
// server sends one; at that length it reports EndReached. Events are dispatched on the main Looper.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    private static final String TAG = "MediaPlayer";
    private static final int TIMEOUT_MS = 10000;
    private static final long TICK_MS = 250;

    /** A player event; type is one of the constants below (libVLC's event codes). */
    public static class Event {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private EventListener listener;
    private Media media;
    private State state = State.IDLE;
    private boolean released;
    /** Counts openings, so the answer of a stream that was stopped meanwhile is dropped. */
    private int generation;
    private HttpURLConnection connection;
    private long length = -1;
    private long baseTime;
    private long playingSince;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Sets the media to play; whatever was playing stops. */
    public void setMedia(Media media) {
        stop();
        this.media = media;
        length = -1;
    }

    /** Resumes a paused player, or opens the media from its start (or from the time set). */
    public void play() {
        if (released || media == null) {
            return;
        }
        if (state == State.PAUSED) {
            state = State.PLAYING;
            playingSince = SystemClock.uptimeMillis();
            dispatch(Event.Playing);
            handler.postDelayed(tick, TICK_MS);
            return;
        }
        if (state == State.OPENING || state == State.PLAYING) {
            return;
        }
        if (state == State.ENDED) {
            baseTime = 0;
        }
        state = State.OPENING;
        open(media.getUri(), ++generation);
    }

    public void pause() {
        if (state != State.PLAYING) {
            return;
        }
        baseTime = getTime();
        state = State.PAUSED;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        generation++;
        handler.removeCallbacks(tick);
        closeConnection();
        state = State.IDLE;
        baseTime = 0;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /** The play time in ms. */
    public long getTime() {
        if (state != State.PLAYING) {
            return baseTime;
        }
        long time = baseTime + SystemClock.uptimeMillis() - playingSince;
        return length > 0 ? Math.min(time, length) : time;
    }

    /** Seeks to a time in ms; before the stream is open it sets where playback starts. */
    public void setTime(long time) {
        if (released || media == null) {
            return;
        }
        time = Math.max(0, time);
        baseTime = length > 0 ? Math.min(time, length) : time;
        playingSince = SystemClock.uptimeMillis();
    }

    public void release() {
        if (released) {
            return;
        }
        stop();
        vout.detachViews();
        handler.removeCallbacksAndMessages(null);
        listener = null;
        media = null;
        released = true;
    }

    private void closeConnection() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            c.disconnect();
        }
    }

    private void open(final Uri uri, final int openGeneration) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                long duration = -1;
                boolean ok = false;
                try {
                    c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    c.setConnectTimeout(TIMEOUT_MS);
                    c.setReadTimeout(TIMEOUT_MS);
                    int code = c.getResponseCode();
                    String type = c.getContentType();
                    ok = code >= 200 && code < 300
                            && (type == null || !(type.startsWith("application/json") || type.startsWith("text/")));
                    String header = c.getHeaderField("X-Content-Duration");
                    if (ok && header != null) {
                        duration = (long) (Double.parseDouble(header.trim()) * 1000);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "cannot open " + uri + ": " + e);
                }
                final boolean opened = ok;
                final long openedLength = duration;
                final HttpURLConnection openedConnection = c;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(openGeneration, opened, openedLength, openedConnection);
                    }
                });
                if (opened) {
                    drain(c);
                } else if (c != null) {
                    c.disconnect();
                }
            }
        }, "libvlc-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads the stream as a player buffers it, until it ends or the player closes it. */
    private static void drain(HttpURLConnection c) {
        byte[] buffer = new byte[16384];
        try (InputStream in = c.getInputStream()) {
            while (in.read(buffer) != -1) {
                // the picture is not decoded
            }
        } catch (IOException e) {
            // closed by stop(), or the connection broke
        }
    }

    private void onOpened(int openGeneration, boolean opened, long openedLength, HttpURLConnection c) {
        if (openGeneration != generation || released) {
            if (c != null) {
                c.disconnect();
            }
            return;
        }
        if (!opened) {
            state = State.IDLE;
            dispatch(Event.EncounteredError);
            return;
        }
        connection = c;
        length = openedLength;
        if (length > 0) {
            baseTime = Math.min(baseTime, length);
        }
        state = State.PLAYING;
        playingSince = SystemClock.uptimeMillis();
        vout.onPlaying();
        dispatch(Event.Playing);
        handler.postDelayed(tick, TICK_MS);
    }

    private void onTick() {
        if (state != State.PLAYING) {
            return;
        }
        if (length > 0 && getTime() >= length) {
            baseTime = length;
            state = State.ENDED;
            closeConnection();
            dispatch(Event.EndReached);
            return;
        }
        dispatch(Event.PositionChanged);
        handler.postDelayed(tick, TICK_MS);
    }

    private void dispatch(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null && !released) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }
}
