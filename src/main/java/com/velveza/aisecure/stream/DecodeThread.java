/*
 * Streams one camera's video or audio over HTTP or HTTPS and plays it. run connects to the URL in
 * a loop, picks a codec from the response content type, and feeds the body to one of several
 * decode paths. Video goes to the Surface through MediaCodec when the device supports the frame
 * size, through native ffmpeg functions otherwise, or, for MJPEG, by drawing each JPEG onto a
 * locked canvas. A null Surface selects audio, which is decoded or passed through and written to
 * an AudioTrack. Apart from MJPEG, the body is a series of packets, each a 40-byte header with
 * little-endian fields followed by its payload; after each connection the decoder and track are
 * released and the loop reconnects until interrupt or the shared static bSIDTimeout stops it.
 */
package com.velveza.aisecure.stream;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

/**
 *
 * This class reads frames from the server and decodes them with MediaCodec or ffmpeg.
 * Then we display the decoded data on surface.
 *
 */
public class DecodeThread extends Thread{
    /**
     * Target for decoded video; when null, run treats the stream as audio and switches on
     * mAudioFormat instead.
     */
    private Surface mSurface;
    /**
     * Created per connection in run or InitAudioAndGetHeaderParams and released by
     * StopDecoderAndAudioTrack, which nulls it so the next connection starts fresh.
     */
    private MediaCodec mDecoder;
    /**
     * Sink for every audio path; created in InitAudioTrack, then released and nulled after each
     * connection.
     */
    private AudioTrack mAudioTrack;

    /**
     * Read at the top of every reconnect, so a change made by UpdatePort takes effect on the next
     * connection.
     */
    private String mUrl;
    /**
     * Chosen by SetAudioFormat and must be set before an audio thread starts, because run switches
     * on it and a null value throws, ending that pass through the generic catch.
     */
    private AudioType mAudioFormat;

    /**
     * Static, so setting it stops the loops of every DecodeThread instance, not just one.
     */
    public static boolean bSIDTimeout;

    /**
     * Kept as a field so interrupt can disconnect it from another thread.
     */
    private HttpURLConnection httpURLConnection;
    /**
     * Size of the header that precedes every payload except in MJPEG streams; bytes 8 to 11 of it
     * hold the payload length.
     */
    private final int ANT_HEADER_SIZE = 40;

    /**
     * Destination rectangle for MJPEG frames, set by SetSurfaceSize; the defaults draw at 640 by
     * 480 from the top-left corner.
     */
    private int m_nSurfaceWidth = 640;
    private int m_nSurfaceHeight = 480;
    private int m_nPaddingLeft = 0;
    private int m_nPaddingTop = 0;

    /**
     * Set by interrupt and polled by every read loop.
     */
    public boolean bThreadInterrupted = false;

    /**
     * Counts rendered frames on all video paths; GetFrameRate returns and clears it.
     */
    private float mFrameRate = 0;                                 //影像幀數
    private TouchEnableListener touchEnableListener;

    /**
     * Optional loading overlay hidden on the UI thread when the first frame renders; activity must
     * be non-null whenever this is.
     */
    private RelativeLayout mProgressBarLayout;
    private Activity activity;

    /**
     * Camera index supplied by the caller and only returned by GetIdxCamera.
     */
    private int idxCamera;

    /**
     * Upper bound on a single read: ReadRawData returns null for any size at or above it, which
     * every loop treats as end of data.
     */
    private double AvailableMemory;
    /**
     * Expected frame size, used to configure MediaCodec and to test whether its decoder supports
     * that size; stays 0 with the shorter constructors.
     */
    private int videowidth;
    private int videoheight;

    /**
     * Loads the ffmpeg libraries and then the JNI library that implements the native methods at
     * the end of the class; runs once when the class is first used.
     */
    static
    {
        System.loadLibrary("avutil-55");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("swscale-4");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("AiSecureJNI");
    }

    /**
     * Minimal constructor: no progress overlay, activity or video size, so idxCamera and both
     * dimensions stay 0.
     */
    public DecodeThread(Surface sur, String url,int AvailableMemory)
    {
        super();
        mSurface = sur;
        mUrl = url;
        this.AvailableMemory=AvailableMemory;
    }

    /**
     * Adds the camera index and the progress overlay, with the activity used to hide it on the UI
     * thread.
     */
    public DecodeThread(Surface sur, String url, int idxCamera, RelativeLayout progressBarLayout, Activity activity, int AvailableMemory) {
        super();
        mSurface = sur;
        mUrl = url;
        this.idxCamera = idxCamera;
        this.mProgressBarLayout = progressBarLayout;
        this.activity = activity;
        this.AvailableMemory=AvailableMemory;
    }
    /**
     * Full constructor; vwith and vheight become the MediaCodec format size and are also passed to
     * the ffmpeg SetParams.
     */
    public DecodeThread(Surface sur, String url, int idxCamera, RelativeLayout progressBarLayout, Activity activity, int AvailableMemory,int vwith,int vheight) {
        super();
        mSurface = sur;
        mUrl = url;
        this.idxCamera = idxCamera;
        this.mProgressBarLayout = progressBarLayout;
        this.activity = activity;
        this.AvailableMemory=AvailableMemory;
        this.videowidth = vwith;
        this.videoheight = vheight;
    }

    public int GetIdxCamera() {
        return idxCamera;
    }

    public void UpdatePort(String newPort) {
        mUrl = mUrl.replaceFirst(":\\d+", ":" + newPort);
    }

    /**
     * Reads exactly size bytes, looping because read can return fewer than requested. Returns null
     * when size reaches AvailableMemory, when the stream ends early, or on IOException; size 0
     * yields an empty array.
     */
    private byte[] ReadRawData(InputStream is, int size) {
        if(size>=AvailableMemory)
            return null;
        byte[] rawData = new byte[size];
        try {
            int readIdx = 0;

            while(readIdx < size) {
                int remain_size = size - readIdx;
                int read_size = is.read(rawData, readIdx, remain_size);
                // A negative count means the stream ended before the payload was complete, so the
                // partial buffer is discarded.
                if (read_size < 0)
                    return null;
                readIdx += read_size;
            }

            return rawData;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the flag polled by the read loops and disconnects on a separate short-lived thread, so
     * this call returns without waiting for the disconnect. super.interrupt also wakes the pacing
     * sleep in DecodeStream.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        bThreadInterrupted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(httpURLConnection!=null){
                        httpURLConnection.disconnect();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each pass opens one connection and decodes until the stream ends, fails or is stopped, then
     * releases codec and track; the loop reconnects right away unless interrupted or timed out.
     */
    @Override
    public void run()
    {
        while(!bThreadInterrupted && !bSIDTimeout) {
            try {
                URL url = new URL(mUrl);

                // The scheme is the text before the first colon; only "https" gets the HTTPS
                // connection type.
                String protocol = mUrl.substring(0, mUrl.indexOf(":"));
                if (protocol.equals("https")) {
                    httpURLConnection = (HttpsURLConnection) url.openConnection();
                } else {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                }

                // A 5 second read timeout makes a stalled stream throw, which ends this pass and
                // leads to a reconnect.
                httpURLConnection.setReadTimeout(5 * 1000);
                httpURLConnection.connect();

                // A non-200 response skips decoding; the loop still calls StopDecoderAndAudioTrack
                // and tries again.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    CodecType codecType;
                    // The codec comes from the suffix of the content type, and anything unmatched
                    // falls back to MJPEG. Audio mode is chosen by a null surface, so for audio
                    // this value only steers DecodeStream.
                    if (httpURLConnection.getContentType().endsWith("h264")) {
                        codecType = CodecType.H264;
                    } else if (httpURLConnection.getContentType().endsWith("h265")) {
                        codecType = CodecType.H265;
                    } else if (httpURLConnection.getContentType().endsWith("mp4v")) {
                        codecType = CodecType.MPEG4;
                    } else if (httpURLConnection.getContentType().endsWith("audio")) {
                        codecType = CodecType.AUDIO;
                    } else {
                        codecType = CodecType.MJPEG;
                    }

                    InputStream inputStream = httpURLConnection.getInputStream();

                    // With a null surface this thread plays audio, and the content-type codec is
                    // only passed along to DecodeStream.
                    if(mSurface != null) // Video
                    {
                        switch (codecType) {
                            // Same pattern for each MediaCodec type: create the decoder, check
                            // whether it supports videowidth by videoheight, then either render to
                            // the surface or hand the stream to ffmpeg with type 1 for MPEG-4, 2
                            // for H.264 or 3 for H.265. In the fallback the decoder is created but
                            // never started, and StopDecoderAndAudioTrack still releases it.
                            case MPEG4: {
                                mDecoder = MediaCodec.createDecoderByType("video/mp4v-es");
                                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/mp4v-es", videowidth, videoheight);
                                MediaCodecInfo info = mDecoder.getCodecInfo();
                                MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType("video/mp4v-es");
                                MediaCodecInfo.VideoCapabilities vdcap = cap.getVideoCapabilities();
                                boolean supported = vdcap.isSizeSupported(videowidth, videoheight);
                                if (supported) {
                                    mDecoder.configure(mediaFormat, mSurface, null, 0);
                                    mDecoder.start();
                                    DecodeStream(inputStream, codecType);
                                } else {
                                    DecodeVideoStreamByFFMpeg(inputStream, 1);
                                }
                            }
                            break;

                            case H264: {
                                mDecoder = MediaCodec.createDecoderByType("video/avc");
                                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", videowidth, videoheight);
                                MediaCodecInfo info = mDecoder.getCodecInfo();
                                MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType("video/avc");
                                MediaCodecInfo.VideoCapabilities vdcap = cap.getVideoCapabilities();
                                boolean supported = vdcap.isSizeSupported(videowidth, videoheight);
                                if (supported) {
                                    mDecoder.configure(mediaFormat, mSurface, null, 0);
                                    mDecoder.start();
                                    DecodeStream(inputStream, codecType);
                                } else {
                                    DecodeVideoStreamByFFMpeg(inputStream, 2);
                                }
                            }
                            break;

                            case H265:
                                mDecoder = MediaCodec.createDecoderByType("video/hevc");
                                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/hevc", videowidth, videoheight);
                                MediaCodecInfo info = mDecoder.getCodecInfo();
                                MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType("video/hevc");
                                MediaCodecInfo.VideoCapabilities vdcap = cap.getVideoCapabilities();
                                boolean supported = vdcap.isSizeSupported(videowidth, videoheight);
                                if (supported) {
                                    mDecoder.configure(mediaFormat, mSurface, null, 0);
                                    mDecoder.start();
                                    DecodeStream(inputStream, codecType);
                                } else {
                                    DecodeVideoStreamByFFMpeg(inputStream, 3);
                                }
                                break;

                            // MJPEG: the body is read one byte at a time into a header line. At
                            // each CRLF, a "Content-Length" line gives the size of the JPEG that
                            // follows, and every other line is dropped.
                            default: {
                                String requestHeader = "";
                                while (!bThreadInterrupted && !bSIDTimeout) {
                                    int streamByte = inputStream.read();
                                    if (streamByte < 0)
                                        break;

                                    requestHeader += (char) streamByte;

                                    if (requestHeader.endsWith("\r\n")) {
                                        if (requestHeader.startsWith("Content-Length:")) {
                                            // Splitting on space, colon, CR and LF turns
                                            // "Content-Length: 12345\r\n" into "Content-Length"
                                            // and "12345", so the second token is the size.
                                            StringTokenizer st = new StringTokenizer(requestHeader, " :\r\n");
                                            st.nextToken();
                                            int raw_size = Integer.parseInt(st.nextToken());
                                            // Skips the blank line between the part headers and
                                            // the JPEG bytes.
                                            inputStream.read(new byte[2], 0, 2); // 0x0D 0x0A
                                            byte[] raw = ReadRawData(inputStream, raw_size);
                                            // A null read, like an invalid surface below, leaves
                                            // the while loop and ends this connection.
                                            if (raw == null)
                                                break;
                                            try {
                                                if (!mSurface.isValid())
                                                    break;

                                                // A null dirty rect locks the whole surface;
                                                // unlockCanvasAndPost in finally posts the canvas
                                                // even if decoding or drawing throws.
                                                Canvas canvas = mSurface.lockCanvas(null);
                                                try {
                                                    if (raw.length != 0) {
                                                        // The JPEG is scaled into the SetSurfaceSize
                                                        // rectangle: with the defaults that is
                                                        // (0,0)-(640,480), and with padding 10,20 and size
                                                        // 320 by 240 it is (10,20)-(330,260).
                                                        canvas.drawBitmap(BitmapFactory.decodeByteArray(raw, 0, raw.length, null), null, new Rect(m_nPaddingLeft, m_nPaddingTop, m_nPaddingLeft + m_nSurfaceWidth, m_nPaddingTop + m_nSurfaceHeight), new Paint());
                                                    }
                                                } finally {
                                                    mSurface.unlockCanvasAndPost(canvas);
                                                }

                                                // Only frames that still see the overlay visible
                                                // post to the UI thread; once it is hidden, later
                                                // frames skip the post.
                                                if (mProgressBarLayout != null && mProgressBarLayout.getVisibility() == View.VISIBLE) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mProgressBarLayout.setVisibility(View.INVISIBLE);
                                                            // 允許其他介面操作
                                                            if (touchEnableListener != null) {
                                                                touchEnableListener.TouchEnable();
                                                            }

                                                        }
                                                    });
                                                }

                                                mFrameRate++;


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Each header line is parsed on its own
                                        requestHeader = "";
                                    }
                                }
                            }
                        }
                    }
                    else // Audio
                    {
                        // Each case reads the first packet as setup data, then decodes: G726
                        // through ffmpeg, and G711m, G711a and AAC through MediaCodec in
                        // DecodeStream. The default case, which covers PCM, writes payloads
                        // straight to the AudioTrack, and DISABLE reads nothing. The integer is
                        // the coder_type that picks the native and MediaCodec decoders.
                        switch (mAudioFormat) {
                            case G726:
                                if(InitAudioAndGetHeaderParams(inputStream, 2))
                                    DecodeAudioStreamByFFmpeg(inputStream);
                                break;
                            case G711m:
                                if(InitAudioAndGetHeaderParams(inputStream, 1))
                                    DecodeStream(inputStream, codecType);
                                break;
                            case G711a:
                                if(InitAudioAndGetHeaderParams(inputStream, 4))
                                    DecodeStream(inputStream, codecType);
                                break;
                            case AAC:
                                if(InitAudioAndGetHeaderParams(inputStream, 3))
                                    DecodeStream(inputStream, codecType);
                                break;
                            case DISABLE:
                                break;
                            default:
                                if(InitAudioAndGetHeaderParams(inputStream, 0)) {
                                    while (true) {
                                        if (bThreadInterrupted || bSIDTimeout)
                                            break; // Interrupted by user

                                        byte[] audioHeader = ReadRawData(inputStream, ANT_HEADER_SIZE);
                                        if (audioHeader == null)
                                            break; // No data

                                        // Payload length from bytes 8 to 11 of the header,
                                        // little-endian.
                                        int audioLength = GetIntFrom4Byte(audioHeader, 8);

                                        byte[] raw = ReadRawData(inputStream, audioLength);
                                        if (raw == null)
                                            break; // No data

                                        if (raw == null && raw.length <= 0)
                                            continue; // Data error

                                        mAudioTrack.write(raw, 0, raw.length); // will block until all the bytes have been written to the audio sink.
                                    }
                                }
                        }
                    }

                    // Reached only when the decode path returns normally; an exception skips it
                    // and goes to the catch blocks.
                    inputStream.close();
                }
            }catch(IOException | IllegalArgumentException e )
            {

            }
            catch (Exception e) {
                // IOException and IllegalArgumentException, which includes a NumberFormatException
                // from a bad Content-Length, are ignored without output, while anything else is
                // printed. Either way the pass ends and cleanup follows.
                e.printStackTrace();
            }

            // Runs after every pass, successful or not, so a codec or track from a failed pass is
            // never reused.
            StopDecoderAndAudioTrack();
        }
    }

    /**
     * Feeds packets to the started mDecoder and drains one output buffer per packet: video is
     * rendered to the surface and audio is copied to the AudioTrack. The output array is refreshed
     * when the codec reports a change. Returns when stopped, on a failed read, or at end of
     * stream.
     */
    private void DecodeStream(InputStream is, CodecType codecType)
    {
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();

        // Baseline for pacing output against each buffer's presentation time.
        long startTime = System.currentTimeMillis();
        // Last header sequence number, kept to detect gaps; bFindIFrame blocks queueing until a
        // key frame arrives.
        int frameSequence = 0;
        boolean bFindIFrame = false;

        while(true) {
            if (bThreadInterrupted || bSIDTimeout)
                break; // Interrupted by user

            byte[] frameHeader = ReadRawData(is, ANT_HEADER_SIZE);
            if (frameHeader == null)
                break; // No data

            int frameLength = GetIntFrom4Byte(frameHeader, 8);

            // Audio packets need no key-frame search and are queued as they arrive.
            if (codecType == CodecType.AUDIO || mSurface == null) {
                byte[] audioRaw = ReadRawData(is, frameLength);
                if (audioRaw == null)
                    return;


                // Waits up to 10 ms for a free input buffer; if none frees up, the packet is
                // dropped rather than retried.
                int inputBufIdx = mDecoder.dequeueInputBuffer(10 * 1000);
                if (inputBufIdx >= 0) // previous codec dequeueInputBuffer should release buff by using queueInputBuffer
                {
                    ByteBuffer inputBuf = inputBuffers[inputBufIdx];
                    inputBuf.clear();
                    inputBuf.put(audioRaw);
                    if (frameLength < 0)
                    {
                        mDecoder.queueInputBuffer(inputBufIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }
                    mDecoder.queueInputBuffer(inputBufIdx, 0, frameLength, 0, 0);
                }
            }
            else // video format
            {
                // Bytes 12 to 15 hold a sequence number. If it follows the previous one, decoding
                // continues; after a gap such as 5, 6, 8 the count restarts at 8 and frames are
                // skipped until FindFirstIFrame finds a key frame, since later frames may refer to
                // the lost one.
                int ant_sequence = GetIntFrom4Byte(frameHeader, 12);
                if(frameSequence == ant_sequence-1) {
                    frameSequence++;
                }
                else {
                    frameSequence = ant_sequence;
                    bFindIFrame =false;
                }

                // Bytes 36 to 39 give the position in the payload where FindFirstIFrame looks for
                // a start code.
                int offset = GetIntFrom4Byte(frameHeader, 36);
                byte[] frame = ReadRawData(is, frameLength);
                if(frame == null)
                    return;

                if(!bFindIFrame) {
                    bFindIFrame = FindFirstIFrame(frame, offset, codecType);
                }

                if(bFindIFrame) {
                    // As with audio, a 10 ms wait that yields no buffer drops this frame.
                    int inIndex = mDecoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inIndex];
                        inputBuffer.clear();
                        inputBuffer.put(frame);

                        if (frameLength < 0) {
                            mDecoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return;
                        } else {
                            mDecoder.queueInputBuffer(inIndex, 0, frameLength, 0, 0);
                        }
                    }
                }

            }

            // One output dequeue per packet, waiting up to 10 ms; when nothing is ready it returns
            // INFO_TRY_AGAIN_LATER.
            MediaCodec.BufferInfo decoder_info = new MediaCodec.BufferInfo();
            int outIndex = mDecoder.dequeueOutputBuffer(decoder_info, 10000);

            switch (outIndex) {
                // After this signal the old array's buffers are no longer valid, so later indices
                // must map into the new array.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = mDecoder.getOutputBuffers();
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // no output available yet
                    break;

                default:
                    ByteBuffer buffer = outputBuffers[outIndex];

                    // Holds the buffer until wall time since the method started reaches its
                    // presentation time; e.g. a buffer at 500000 us with 300 ms elapsed sleeps
                    // about 200 ms in 10 ms steps. An interrupt ends the wait early.
                    while (decoder_info.presentationTimeUs / 1000 > System.currentTimeMillis() - startTime) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    if (codecType == CodecType.AUDIO || mSurface == null) {

                        // Copies decoder_info.size bytes of PCM and writes them, blocking until
                        // the track accepts them; the buffer is then released back to the codec.
                        byte[] outData = new byte[decoder_info.size];
                        buffer.get(outData);
                        buffer.clear();
                        if (outData.length > 0) {
                            mAudioTrack.write(outData, 0, outData.length);
                        }

                        mDecoder.releaseOutputBuffer(outIndex, false);
                    } else {
                        if (mSurface.isValid()) {
                            if (!bThreadInterrupted) {
                                // Passing true renders the buffer to the configured surface; after
                                // interrupt the buffer is released without rendering.
                                mDecoder.releaseOutputBuffer(outIndex, true);
                            } else {
                                mDecoder.releaseOutputBuffer(outIndex,false);
                            }

                            if (mProgressBarLayout != null && mProgressBarLayout.getVisibility() == View.VISIBLE) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBarLayout.setVisibility(View.INVISIBLE);
                                        // 允許其他介面操作
                                        if (touchEnableListener != null) {
                                            touchEnableListener.TouchEnable();
                                        }

                                    }
                                });
                            }

                            mFrameRate++;
                        } else {
                            // Leaves only the switch; the end-of-stream check below still runs and
                            // the loop goes on.
                            break;
                        }
                    }
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((decoder_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }
    }

    /**
     * Native fallback: the first payload is setup data passed to SetParams with the video size,
     * then DecodeFrameAndRender decodes each later payload and draws it to the surface, returning
     * 0 when a frame was shown. UninitVideoDecoder runs whether or not setup succeeded.
     */
    private void DecodeVideoStreamByFFMpeg(InputStream is,int decoderType)
    {
        byte[] videoHeader = ReadRawData(is, ANT_HEADER_SIZE);
        int videoLength = GetIntFrom4Byte(videoHeader, 8);
        byte[] raw = ReadRawData(is, videoLength); //與映像解碼器相關的額外數據

        // Both native calls must return 0; any other value skips the loop and goes straight to
        // teardown.
        if (InitVideoDecoder(decoderType) == 0
                && SetParams(decoderType, raw, videoLength, mSurface,videowidth,videoheight) == 0) {
            while(true) {
                if (bThreadInterrupted || bSIDTimeout)
                    break;

                // Parse ant header
                videoHeader = ReadRawData(is, ANT_HEADER_SIZE);
                if (videoHeader == null)
                    break; // No data
                videoLength = GetIntFrom4Byte(videoHeader, 8);

                // Read ant raw data
                raw = ReadRawData(is, videoLength);
                if (raw == null)
                    break; // No data

                if(DecodeFrameAndRender(decoderType, raw, videoLength, mSurface) == 0)
                {
                    mFrameRate++;

                    if (null != mProgressBarLayout && mProgressBarLayout.getVisibility() == View.VISIBLE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBarLayout.setVisibility(View.INVISIBLE);
                                // 允許其他介面操作
                                if (touchEnableListener != null) {
                                    touchEnableListener.TouchEnable();
                                }
                            }
                        });
                    }
                }
            }
        }
        UninitVideoDecoder();
    }

    /**
     * Decodes G726 payloads natively into one reused 10000-byte PCM buffer; DecodeAudio returns
     * how many bytes it filled, and only a positive count is written to the track.
     */
    private void DecodeAudioStreamByFFmpeg(InputStream is)
    {
        byte[] pDecoded = new byte[10000]; // decoded PCM output

        while(true)
        {
            if (bThreadInterrupted || bSIDTimeout)
                break;

            // Parse ant header
            byte[] audioHeader = ReadRawData(is, ANT_HEADER_SIZE);
            if (audioHeader == null)
                break; // No data
            int audioLength = GetIntFrom4Byte(audioHeader, 8);

            // Read ant raw data
            byte[] raw = ReadRawData(is, audioLength);
            if (raw == null)
                break; // No data

            int decodeLength = DecodeAudio(raw, raw.length, pDecoded);
            if(decodeLength > 0) {
                mAudioTrack.write(pDecoded, 0, decodeLength);
            }
        }
    }

    /**
     * Reads stream parameters from the first header, little-endian: payload length at 8, channel
     * count at 30, sample rate at 32 and bit rate at 34. Creates and starts the AudioTrack and the
     * native decoder for every type but a MediaCodec only for types 1, 3 and 4, then consumes the
     * first payload. Returns false on a failed read or an AAC rate not in the table; run releases
     * anything already created.
     */
    private boolean InitAudioAndGetHeaderParams(InputStream is, int coder_type)
    {
        byte[] audioHeader = ReadRawData(is, ANT_HEADER_SIZE);
        if(audioHeader == null)
            return false;

        int audioLength = GetIntFrom4Byte(audioHeader, 8);
        int audioChannelCount = GetIntFrom2Byte(audioHeader, 30);
        int audioSampleRate = GetIntFrom2Byte(audioHeader, 32);

        int audioBitRate = GetIntFrom2Byte(audioHeader, 34);

        InitAudioTrack(audioChannelCount, audioSampleRate);

        // UnsatisfiedLinkError is caught and printed so setup continues on to the MediaCodec part.
        try {
            InitAudioDecoder(coder_type, audioBitRate, audioChannelCount, audioSampleRate);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        MediaFormat audio_mediaFormat;
        byte[] raw;
        try {
            if( coder_type == 3) // Aac
            {
                mDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
                audio_mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRate, audioChannelCount);

                // Finds the sample rate's index in the table, e.g. 44100 gives 4 and 16000 gives
                // 8; a rate that is not listed makes setup fail.
                int sampleRateIndex = -1;
                int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
                for (int i = 0; i < 12; i++)
                {
                    if (sampleRates[i] == audioSampleRate)
                    {
                        sampleRateIndex = i;
                    }
                }
                if (sampleRateIndex == -1)
                    return false;

                // Builds the two-byte csd-0 for the AAC decoder: the top three bits of the 4-bit
                // sample-rate index go into the low bits of the first byte, its lowest bit into
                // the top bit of the second, and the channel count shifted left by 3 sits below
                // it. For 44100 Hz stereo (index 4) that gives 0x12 0x10.
                ByteBuffer bb = ByteBuffer.allocate(2);
                byte buf_ch_idx = (byte)(audioChannelCount << 3);
                byte buf_sp_idx = (byte)(sampleRateIndex << 7);
                byte buf_total = (byte)(0x10 | (sampleRateIndex >> 1));

                bb.put(buf_total);
                bb.position(1);
                buf_total = (byte)((byte)(buf_sp_idx & 0x80) | (buf_ch_idx));
                bb.put(buf_total);
                // flip sets the limit to 2 and the position to 0, so the format reads both bytes.
                bb.flip();
                audio_mediaFormat.setByteBuffer("csd-0", bb);

                mDecoder.configure(audio_mediaFormat, null, null, 0);
                mDecoder.start();
             }
            else if ( coder_type == 1) // g711m
            {
                mDecoder = MediaCodec.createDecoderByType("audio/g711-mlaw");
                audio_mediaFormat = MediaFormat.createAudioFormat("audio/g711-mlaw", audioSampleRate, audioChannelCount);
                mDecoder.configure(audio_mediaFormat, null, null, 0);
                mDecoder.start();
            }
            else if ( coder_type == 4) // G711a
            {
                mDecoder = MediaCodec.createDecoderByType("audio/g711-alaw");
                audio_mediaFormat = MediaFormat.createAudioFormat("audio/g711-alaw", audioSampleRate, audioChannelCount);
                mDecoder.configure(audio_mediaFormat, null, null, 0);
                mDecoder.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The first payload is read and discarded; a failed read means the stream ended before
        // setup finished.
        raw = ReadRawData(is, audioLength); // get header/extra data
        if(raw == null)
            return false;

        return true;
    }

    /**
     * Checks whether the payload at offset begins a key frame. For MPEG-4 that is a 00 00 01 B6
     * start code whose next byte has its top two bits clear (an intra VOP), and for H.264 a 00 00
     * 00 01 start code followed by NAL type 5 (an IDR slice). H.265 always counts as found, so its
     * frames queue at once; other types never match.
     */
    private boolean FindFirstIFrame(byte[] data, int offset, CodecType type)
    {
        if(type == CodecType.MPEG4)
        {
            if(data[offset] == 0x00 && data[offset+1] == 0x00 && data[offset+2] == 0x01 && (data[offset+3] & 0xFF) == 0xB6 && (data[offset+4] & 0xC0) == 0x00)
                return true;
        }
        else if(type == CodecType.H264)
        {
            if(data[offset] == 0x00 && data[offset+1] == 0x00 && data[offset+2] == 0x00 && (data[offset+3] & 0xFF) == 0x01 && (data[offset+4] & 0x1F) == 0x05)
                return true;
        }
        else if(type == CodecType.H265)
        {
            return true;
        }

        return false;
    }

    /**
     * Releases the audio side first, then the codec, nulling each field so a second call does
     * nothing and the next pass creates new ones. The native audio decoder is released only when a
     * track exists, since InitAudioAndGetHeaderParams creates both together.
     */
    private void StopDecoderAndAudioTrack()
    {
        if (mAudioTrack != null)
        {
            try {
                UninitAudioDecoder();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            mAudioTrack.stop();

            mAudioTrack.release();
            mAudioTrack = null;
        }

        if (mDecoder != null)
        {
            // stop throws when the codec was created but never started, as in the ffmpeg fallback,
            // so it is caught and release is still reached.
            try {
                mDecoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDecoder.release();
            mDecoder = null;
        }
    }

    /**
     * Maps audioId to a format: 1 PCM, 2 G711m, 3 G711a, 4 G726, 8 AAC; any other id, such as 5,
     * gives DISABLE, so run reads nothing.
     */
    public void SetAudioFormat(int audioId)
    {
        switch(audioId)
        {
            case 1:
                mAudioFormat = AudioType.PCM;
                break;
            case 2:
                mAudioFormat = AudioType.G711m;
                break;
            case 3:
                mAudioFormat = AudioType.G711a;
                break;
            case 4:
                mAudioFormat = AudioType.G726;
                break;
            case 8:
                mAudioFormat = AudioType.AAC;
                break;
            default:
                mAudioFormat = AudioType.DISABLE;
                break;
        }
    }

    /**
     * Affects only the MJPEG path, which draws each frame into the rectangle starting at (left,
     * top) with this width and height.
     */
    public void SetSurfaceSize(int m_nSurfaceWidth, int m_nSurfaceHeight, int m_nPaddingLeft, int m_nPaddingTop)
    {
        this.m_nSurfaceWidth = m_nSurfaceWidth;
        this.m_nSurfaceHeight = m_nSurfaceHeight;
        this.m_nPaddingLeft = m_nPaddingLeft;
        this.m_nPaddingTop = m_nPaddingTop;
    }

    /**
     * Returns the frames rendered since the previous call and resets the count, so calling it once
     * per second gives frames per second.
     */
    public float GetFrameRate()
    {
        float fTemp = mFrameRate;
        mFrameRate = 0;
        return fTemp;
    }

    /**
     * Mono for one channel and stereo for any other count. The buffer is four times the minimum
     * for 16-bit PCM, and playback starts at once, so streamed writes play as they arrive.
     */
    private void InitAudioTrack(int channel, int sample)
    {
        int channelConfig;
        switch(channel)
        {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            default :
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sample,channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 4;

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    /**
     * Little-endian 32-bit: bytes 10 27 00 00 (hex) give 0x2710 = 10000.
     */
    private int GetIntFrom4Byte(byte[] data, int offset)
    {
        int iTemp = 0;
        iTemp |= (data[offset] & 0xFF);
        iTemp |= ((data[offset + 1] & 0xFF) << 8);
        iTemp |= ((data[offset + 2] & 0xFF) << 16);
        iTemp |= ((data[offset + 3] & 0xFF) << 24);
        return iTemp;
    }

    /**
     * Little-endian 16-bit: bytes 40 1F (hex) give 0x1F40 = 8000.
     */
    private int GetIntFrom2Byte(byte[] data, int offset)
    {
        int iTemp = 0;
        iTemp |= (data[offset] & 0xFF);
        iTemp |= ((data[offset + 1] & 0xFF) << 8);
        return iTemp;
    }

    public void setTouchEnableListener(TouchEnableListener touchEnableListener) {
        this.touchEnableListener = touchEnableListener;
    }

    /**
     * Called on the UI thread when the first frame hides the progress overlay.
     */
    public interface TouchEnableListener {
        void TouchEnable();
    }

    /**
     * Chosen in run from the content-type suffix; AUDIO only routes DecodeStream to its audio
     * branch.
     */
    private enum CodecType
    {
        H265,
        H264,
        MPEG4,
        MJPEG,
        AUDIO
    }

    /**
     * Set by SetAudioFormat; PCM falls to run's default branch, which writes payloads without
     * decoding.
     */
    private enum AudioType
    {
        DISABLE,
        PCM,
        G711a,
        G711m,
        G726,
        AAC
    }

    // ffmpeg native c++ function
    public native int InitVideoDecoder(int type);
    /**
     * These native calls take type 1, 2 or 3 for MPEG-4, H.264 or H.265, as passed from run, and
     * callers treat a result of 0 as success.
     */
    public native int SetParams(int type, byte[] raw, int length, Surface surface,int vwith,int vheight);
    public native int DecodeFrameAndRender(int type, byte[] raw, int length, Surface surface);
    /**
     * InitAudioDecoder takes the coder_type chosen in run; DecodeAudio fills decoded and returns
     * its byte count.
     */
    public native void InitAudioDecoder(int type, int bps, int channel, int sample);
    public native int DecodeAudio(byte[] raw, int length, byte[] decoded);
    public native int UninitVideoDecoder();
    public native void UninitAudioDecoder();
}
