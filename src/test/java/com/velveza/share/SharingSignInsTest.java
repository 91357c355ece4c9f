/*
 * Tests the login-sharing content provider from two sides. First, sign-ins through StandInBox
 * write rows into this app's provider, a delete broadcast from ServerList removes one of them, and
 * plain resolver calls then update, delete and insert rows. Second, a provider registered under
 * the AiData package's authority, running on its own database, supplies a server that ServerList
 * then shows and LoginTool reads back. Both tests build rows with row() and read them back with
 * rows(), so passwords are always Des3-encoded on the way in and decoded on the way out.
 */
package com.velveza.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library_velveza_ui.R;
import com.velveza.provider.InfoContentProvider;
import com.velveza.ui.login.DefineLogin;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharingSignInsTest {
    /**
     * This app's own sharing URI, used for every resolver call in the first test.
     */
    private static final Uri OWN = Uri.parse("content://com.velveza.aisecure.info.provider/login");

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final LoginTool loginTool = new LoginTool(app);

    @Test
    public void signInsAndDeletesOfServerListReachTheProvider() throws Exception {
        // This row, with account "old", is added before any sign-in, and the exact-list assertion
        // below requires that it no longer appears once both boxes have signed in.
        resolver.insert(OWN, row("203.0.113.9", "old", "x"));
        NvrBox office = StandInBox.start();
        // The second box's data has its MAC rewritten, so it reports a hostId of 02A0005A0C01
        // instead of the office box's 02A0005A0B01.
        NvrBox home = StandInBox.start(data -> data.replace("mac=02:A0:00:5A:0B:01", "mac=02:A0:00:5A:0C:01"));
        try {
            StandInBox.signIn(app, office, "admin", "admin123", NaviDrawerActivity.class);
            StandInBox.signIn(app, home, "guest", "guest123", NaviDrawerActivity.class);
            // Rows are sorted by account. The hostId is the box's MAC with the colons removed, for
            // example 02:A0:00:5A:0B:01 becomes 02A0005A0B01.
            assertTrue(StandInBox.waitFor(() -> rows(OWN, "account").equals(
                    List.of("admin 02A0005A0B01 admin123", "guest 02A0005A0C01 guest123"))));
            assertEquals(2, ServerLoginDataHelper.getInstance().getServerListSize(app));

            StandInBox.serverList();
            // The delete broadcast below acts on the server set here, which is the admin account
            // read back by the office box's hostId.
            ParamHolder.selServer = loginTool.readAccounts("02A0005A0B01").get(0);
            app.sendBroadcast(new Intent(DefineLogin.ACTION_SERVER_LIST).putExtra("action", DefineLogin.ACTION_DELETE));
            // Only the guest row is left, so the broadcast deleted exactly the selected server.
            assertTrue(StandInBox.waitFor(() -> rows(OWN, "account").equals(List.of("guest 02A0005A0C01 guest123"))));
        } finally {
            office.stop();
            home.stop();
        }

        // With both boxes stopped, the remaining steps go straight to the provider: rename the
        // guest row, delete it by account and the new name, and then insert a fresh row.
        ContentValues rename = new ContentValues();
        rename.put("serverName", "Lab NVR");
        assertEquals(1, resolver.update(OWN, rename, "hostId = ?", new String[]{"02A0005A0C01"}));
        assertEquals(1, resolver.delete(OWN, "account = ? AND serverName = ?", new String[]{"guest", "Lab NVR"}));
        // Insert returns the table URI itself, not a URI with a row id appended.
        assertEquals(OWN, resolver.insert(OWN, row("127.0.0.1", "keeper", "keeper123")));
        // row() always gives the hostId 02a000aabb09 in lower case, and that value is stored as
        // given.
        assertEquals(List.of("keeper 02a000aabb09 keeper123"), rows(OWN, "account"));
    }

    @Test
    public void serverListTakesTheBoxesASiblingAppShares() throws Exception {
        // The authority is the AiData package name followed by ".info.provider", which is the
        // sibling app's copy of the same provider.
        Uri sibling = Uri.parse("content://" + Define.PACKAGE_NAME_AIDATA + ".info.provider/login");
        ShadowContentResolver.registerProviderInternal(sibling.getAuthority(), siblingProvider());
        resolver.insert(sibling, row("127.0.0.1", "keeper", "keeper123"));

        // ServerList is expected to read the sibling's rows as it starts, because none were
        // written to this app's own provider in this test.
        ServerList serverList = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup().get();
        ListView listView = serverList.findViewById(R.id.lvFavorite);
        TextView name = listView.getAdapter().getView(0, null, listView).findViewById(R.id.item_name);
        assertEquals("NVR-Lab", name.getText().toString());
        // The hostId lookup uses the lower-case id from row(). The password is still encoded here
        // and is decoded only in the assertion.
        Server keeper = loginTool.readAccounts("02a000aabb09").get(0);
        assertEquals("keeper", keeper.getAccount());
        assertEquals("keeper123", loginTool.DECODE_PW(keeper.getPassword()));
        assertEquals("8080", keeper.getPort());
        assertEquals(Server.LOGINTYPE.HOSTIP, keeper.getLoginType());
    }

    /** A row as a sibling app's exporter shares it (password Des3-encoded). */
    private ContentValues row(String host, String account, String password) {
        // Every row shares the same hostId, serverName, port and MAC, so only host, account and
        // password differ between calls.
        ContentValues values = new ContentValues();
        values.put("host", host);
        values.put("account", account);
        values.put("password", loginTool.ENCODE_PW(password));
        values.put("port", "8080");
        values.put("isUseHttps", false);
        values.put("hostId", "02a000aabb09");
        values.put("serverName", "NVR-Lab");
        values.put("ipArray", host);
        values.put("macArray", "02:A0:00:AA:BB:09");
        return values;
    }

    /** The sharing provider as the AiData app runs it: its own package name and its own database. */
    private InfoContentProvider siblingProvider() {
        // The package name decides which authority the provider answers as. The database path gets
        // an "aidata-" prefix, for example "aidata-" followed by the database name, so the sibling
        // never shares this app's database file.
        Context aidata = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return Define.PACKAGE_NAME_AIDATA;
            }

            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath("aidata-" + name);
            }
        };
        InfoContentProvider provider = new InfoContentProvider();
        // attachInfo runs the provider's onCreate against the wrapped context, so the provider is
        // ready before it is registered and queried.
        provider.attachInfo(aidata, new ProviderInfo());
        return provider;
    }

    /**
     * The order argument becomes the query's sort order. Each row becomes "account hostId
     * decoded-password", for example "guest 02A0005A0C01 guest123".
     */
    private List<String> rows(Uri uri, String order) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, order)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("account")) + " " + c.getString(c.getColumnIndex("hostId"))
                        + " " + loginTool.DECODE_PW(c.getString(c.getColumnIndex("password"))));
            }
        }
        return rows;
    }
}
