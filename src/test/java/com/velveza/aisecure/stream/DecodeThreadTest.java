package com.velveza.aisecure.stream;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.sun.net.httpserver.HttpServer;
import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertTrue;

/** DecodeThread on the stand-in box's streams, and on streams that go wrong. */
@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {
    private static final int MEMORY = 64 << 20;
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger heard = new AtomicInteger();
    private final AtomicInteger loudest = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.remaining() > 1) {
            loudest.accumulateAndGet(pcm.getShort(), Math::max);
        }
        heard.addAndGet(data.length);
    };
    private HttpServer server;
    private NvrBox box;
    private DecodeThread thread;

    @Before
    public void setUp() {
        DecodeThread.bSIDTimeout = false;
    }

    @After
    public void tearDown() {
        if (thread != null) {
            thread.interrupt();
        }
        if (server != null) {
            server.stop(0);
        }
        if (box != null) {
            box.stop();
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * A camera's G.711 u-law sound goes through the Android decoder of that format to AudioTrack as
     * 16-bit PCM (Robolectric has no G.711 decoder, so the test gives it one, as a device has).
     */
    @Test
    public void playsMuLawSoundThroughItsDecoder() throws Exception {
        ShadowMediaCodec.addDecoder("audio/g711-mlaw", new ShadowMediaCodec.CodecConfig(800, 1600, (in, out) -> {
            while (in.hasRemaining()) {
                int u = ~in.get() & 0xFF;
                int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
                out.putShort((short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84));
            }
        }));
        ShadowAudioTrack.addAudioDataListener(listener);
        Application app = RuntimeEnvironment.getApplication();
        box = StandInBox.start();
        StandInBox.signIn(app, box, "admin", "admin123");
        thread = new DecodeThread(null, WebServer.getIpUrl() + "/apps/nvr/common/streamout.cgi?sid=" + User.sid
                + "&cid=2&type=audio", MEMORY);
        thread.SetAudioFormat(2);
        thread.start();
        assertTrue(waitFor(() -> heard.get() >= 3200));
        assertTrue(loudest.get() > 7000 && loudest.get() < 9000);
    }

    /** GetIntFrom4Byte: a record of 8 MiB or more (third length byte 0x80) is read whole. */
    @Test
    public void readsARecordOf8MiB() throws Exception {
        int size = 0x800000;
        ByteBuffer body = ByteBuffer.allocate(40 + 4 + 40 + size).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(8, 4).putShort(30, (short) 1).putShort(32, (short) 8000).position(44);
        body.putInt(44 + 8, size);
        ShadowAudioTrack.addAudioDataListener(listener);
        thread = new DecodeThread(null, serve("application/x-nvr-audio", body.array()), MEMORY);
        thread.SetAudioFormat(1);
        thread.start();
        assertTrue(waitFor(() -> heard.get() >= size));
    }

    /** ReadRawData: a stream that ends inside a frame ends the connection, and the thread connects again. */
    @Test
    public void reconnectsWhenTheStreamEndsInsideAFrame() throws Exception {
        thread = new DecodeThread(surface(), serve("multipart/x-mixed-replace; boundary=nvrframe", part(new byte[100], 10)), MEMORY);
        thread.start();
        assertTrue(waitFor(() -> requests.get() >= 3));
    }

    /** An empty frame and one that does not decode leave the surface free for the frames after them. */
    @Test
    public void framesAfterAnEmptyOrBrokenOneAreShown() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(part(new byte[0], 0));
        body.write(part(new byte[10], 10));
        for (int i = 0; i < 3; i++) {
            body.write(part(jpeg.toByteArray(), jpeg.size()));
        }
        thread = new DecodeThread(surface(), serve("multipart/x-mixed-replace; boundary=nvrframe", body.toByteArray()), MEMORY);
        thread.start();
        int[] frames = new int[1];
        assertTrue(waitFor(() -> (frames[0] += (int) thread.GetFrameRate()) >= 4));
    }

    private static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    /** One MJPEG part as the box frames it: Content-Length last, then the first length bytes of the frame. */
    private static byte[] part(byte[] frame, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--nvrframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(frame, 0, length);
        if (length == frame.length) {
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        return out.toByteArray();
    }

    /** Serves the body, with its length, to every request on 127.0.0.1; returns the stream's URL. */
    private String serve(String type, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try {
                exchange.getResponseBody().write(body);
            } catch (IOException e) {
                // the thread left the stream
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
