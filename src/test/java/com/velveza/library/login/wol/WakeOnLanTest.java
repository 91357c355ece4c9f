package com.velveza.library.login.wol;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.Define;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.login.ServerList;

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

    /** Six 0xFF bytes, then the six bytes of mac sixteen times. */
    private static byte[] magic(String mac) {
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xff);
        String[] hex = mac.split(":");
        for (int i = 6; i < packet.length; i++) {
            packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
        }
        return packet;
    }

    @Test
    public void wakeIconSendsAMagicPacketPerMacAndWakesTheBoxOverTheCloud() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NvrBox box = StandInBox.start();
        DatagramSocket lan = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            System.setProperty(MagicPacket.PROPERTY_ADDRESS, "127.0.0.1");
            System.setProperty(MagicPacket.PROPERTY_PORT, String.valueOf(lan.getLocalPort()));
            app.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).edit()
                    .putString("wow_address", "127.0.0.1:" + box.getPort()).commit();
            StandInBox.signIn(app, box, "admin", "admin123");

            ServerList list = Robolectric.buildActivity(ServerList.class,
                    LaunchPageActivityTest.launchToServerList()).setup().get();
            ListView rows = list.findViewById(R.id.lvFavorite);
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.wol_icon).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            lan.setSoTimeout(10000);
            for (String mac : new String[]{"02:A0:00:5A:0B:01", "02:A0:00:5A:0B:02"}) {
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                lan.receive(packet);
                assertArrayEquals(magic(mac), Arrays.copyOf(packet.getData(), packet.getLength()));
            }
            assertTrue(StandInBox.waitFor(box::isAwake));
        } finally {
            System.clearProperty(MagicPacket.PROPERTY_ADDRESS);
            System.clearProperty(MagicPacket.PROPERTY_PORT);
            lan.close();
            box.stop();
        }
    }
}
