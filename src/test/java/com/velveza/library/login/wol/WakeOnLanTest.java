package com.velveza.library.login.wol;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.Define;
import com.velveza.library.login.ServerListDB;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.login.ServerList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import nvr.NvrBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {

    /**
     * Robolectric's application, used for preferences and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private NvrBox box;
    /**
     * Loopback UDP socket that receives the magic packets.
     */
    private DatagramSocket lan;

    @After
    public void tearDown() {
        // Clears the redirects so they do not carry over to later tests.
        System.clearProperty(MagicPacket.PROPERTY_ADDRESS);
        System.clearProperty(MagicPacket.PROPERTY_PORT);
        if (lan != null) {
            lan.close();
        }
        if (box != null) {
            box.stop();
        }
    }

    /** Six 0xFF bytes, then the six bytes of mac sixteen times. */
    private static byte[] magic(String mac) {
        // 6 header bytes plus 16 copies of a 6-byte MAC make 102 bytes.
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xff);
        String[] hex = mac.split(":");
        for (int i = 6; i < packet.length; i++) {
            // Byte i from 6 on takes MAC byte (i - 6) % 6, so i = 6 takes the first byte and i =
            // 101 the sixth.
            packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
        }
        return packet;
    }

    /** Sends the magic packets to lan, the cloud calls to box, and taps the wake icon of the saved box, then OK. */
    private void tapWakeIcon() {
        // These two properties send the magic packets to lan instead of the network.
        System.setProperty(MagicPacket.PROPERTY_ADDRESS, "127.0.0.1");
        System.setProperty(MagicPacket.PROPERTY_PORT, String.valueOf(lan.getLocalPort()));
        // commit writes at once, so the address is stored before the activity is built.
        app.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).edit()
                .putString("wow_address", "127.0.0.1:" + box.getPort()).commit();
        ServerList list = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup().get();
        ListView rows = list.findViewById(R.id.lvFavorite);
        // Row 0 is the box saved by the sign-in.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.wol_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wakeIconSendsAMagicPacketPerMacAndWakesTheBoxOverTheCloud() throws Exception {
        box = StandInBox.start();
        lan = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        StandInBox.signIn(app, box, "admin", "admin123");
        tapWakeIcon();

        // A packet that never arrives fails the test after 10 s instead of hanging it.
        lan.setSoTimeout(10000);
        // The box's two MACs, in the order the packets are expected.
        for (String mac : new String[]{"02:A0:00:5A:0B:01", "02:A0:00:5A:0B:02"}) {
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            lan.receive(packet);
            assertArrayEquals(magic(mac), Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        // The box records the wake it received over the cloud.
        assertTrue(StandInBox.waitFor(box::isAwake));
    }

    @Test
    public void aStoredWakePasswordWithAmpersandEqualsAndPlusSignsIn() throws Exception {
        // The box's data is changed so that it expects the password with the special characters.
        box = StandInBox.start(data -> data.replace("wow_password=wake123", "wow_password=w&k=1+2"));
        lan = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        StandInBox.signIn(app, box, "admin", "admin123");
        ContentValues wow = new ContentValues();
        wow.put("_wow_username", "lab@example.invalid");
        wow.put("_wow_pwd", "w&k=1+2");
        SQLiteDatabase db = new ServerListDB(app).getWritableDatabase();
        // A null where clause updates every saved row with the wake account and password.
        db.update("SERVER_LIST_TABLE", wow, null, null);
        db.close();
        tapWakeIcon();

        assertTrue(StandInBox.waitFor(box::isAwake));
    }
}
