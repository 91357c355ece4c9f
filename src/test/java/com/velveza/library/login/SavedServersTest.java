/*
 * Checks LoginTool's saved-server SQLite table: how passwords are stored and decoded, one row per
 * box in readTable against one per account in readAllServerTable, every saved field reading back,
 * and a version 2 database gaining the later columns. The counts asserted assume the table is
 * empty when each test starts.
 */
package com.velveza.library.login;

import android.database.sqlite.SQLiteDatabase;

import com.velveza.ui.login.ServerListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {

    /**
     * Each test builds its LoginTool on Robolectric's application for that test.
     */
    private final LoginTool loginTool = new LoginTool(RuntimeEnvironment.getApplication());

    @Test
    public void passwordsAreStoredEncodedAndPlainTextDecodesToItself() {
        // DECODE_PW returns plain text unchanged, including a string shaped like padded Base64.
        assertEquals("admin123", loginTool.DECODE_PW("admin123"));
        assertEquals("abcdefghijk=", loginTool.DECODE_PW("abcdefghijk="));
        // Whatever password the helper saves, the stored value must differ from admin123 yet
        // decode back to it.
        ServerListTest.save(loginTool, "Office NVR", "", "02a000aabb01", "admin");
        String stored = loginTool.readTable().get(0).getPassword();
        assertNotEquals("admin123", stored);
        assertEquals("admin123", loginTool.DECODE_PW(stored));
    }

    @Test
    public void oneRowPerBoxButEveryAccountOnRequest() {
        ServerListTest.save(loginTool, "Office NVR", "", "02a000aabb01", "admin");
        ServerListTest.save(loginTool, "Office NVR", "", "02a000aabb01", "guest");
        ServerListTest.save(loginTool, "Home NVR", "", "02a000aabb02", "admin");
        assertEquals(2, loginTool.readTable().size());
        assertEquals(3, loginTool.readAllServerTable().size());
        // The MAC is looked up in upper case while it was saved in lower case, and both accounts
        // still come back.
        assertEquals(2, loginTool.readAccounts("02A000AABB01").size());

        // Deleting with an account removes only that account's row; deleting with the MAC alone
        // removes every row of that box.
        loginTool.deleteServer("02a000aabb01", "guest");
        assertEquals("admin", loginTool.readAccounts("02a000aabb01").get(0).getAccount());
        assertEquals(2, loginTool.readAllServerTable().size());
        // After this only the other box, Home NVR, remains.
        loginTool.deleteServer("02a000aabb01");
        assertEquals(0, loginTool.readAccounts("02a000aabb01").size());
        assertEquals("Home NVR", loginTool.readTable().get(0).getServerName());
    }

    @Test
    public void savedFieldsReadBack() {
        // A CLOUD login with two MACs and two IPs; the arrays are passed as arrays and must read
        // back in the same order.
        loginTool.saveServerListDB("mybox", "admin", "admin123", "CLOUD", "mybox", "Office NVR", "Front",
                "203.0.113.5", "1", new String[]{"02:A0:00:AA:BB:01", "02:A0:00:AA:BB:02"},
                new String[]{"192.168.1.10", "10.0.0.2"}, "02a000aabb01", "mybox", "", "1", "8080", "true");
        Server cloud = loginTool.readTable().get(0);
        assertEquals(Server.LOGINTYPE.CLOUD, cloud.getLoginType());
        assertArrayEquals(new String[]{"02:A0:00:AA:BB:01", "02:A0:00:AA:BB:02"}, cloud.getMacArray());
        assertArrayEquals(new String[]{"192.168.1.10", "10.0.0.2"}, cloud.getIpArray());
        assertEquals("1", cloud.getNotifySwitch());
        assertEquals("8080", cloud.getPort());
        assertEquals("true", cloud.getForceSSL());

        ItemNasConfig config = new ItemNasConfig();
        config.setConfig_model("NV-5104");
        config.setConfig_version("3.2.1.R100");
        // Same MAC and account as before, now as HOSTIP with empty arrays, a NAS config and a
        // passport.
        loginTool.saveServerListDB("127.0.0.1", "admin", "admin123", "HOSTIP", "127.0.0.1", "Office NVR", "Front",
                "", "0", new String[0], new String[0], "02a000aabb01", "", "", "2", "80", "false", config, "pp");
        Server host = loginTool.readAccounts("02a000aabb01").get(0);
        // One row in total shows the second save replaced the first rather than adding to it.
        assertEquals(1, loginTool.readAllServerTable().size());
        assertEquals(Server.LOGINTYPE.HOSTIP, host.getLoginType());
        assertEquals(0, host.getIpArray().length);
        assertEquals("NV-5104", host.getModel());
        assertEquals("3.2.1.R100", host.getVersion());
        assertEquals("pp", host.getPassport());
    }

    @Test
    public void aListOfVersion2GainsEveryLaterColumn() {
        // Builds the database file by hand with the version 2 table, which has no column for
        // model, version or passport, so LoginTool must open and upgrade it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("SERVER_LIST.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SERVER_LIST_TABLE ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,_name VARCHAR,"
                + "_account VARCHAR,_password VARCHAR,_macAddr VARCHAR,_show VARCHAR,_serverName VARCHAR,_descri VARCHAR,"
                + "_wanIp VARCHAR,_mac VARCHAR,_cloudId VARCHAR,_ddns VARCHAR,_loginType VARCHAR,_notifySwitch VARCHAR,"
                + "_macArray VARCHAR,_ipArray VARCHAR,_lastModifyStamp VARCHAR,_port VARCHAR,_forceSSL VARCHAR,"
                + "UNIQUE(_macAddr,_account) ON CONFLICT REPLACE);");
        // An old guest row that must survive the upgrade.
        old.execSQL("INSERT INTO SERVER_LIST_TABLE (_macAddr, _account, _serverName) VALUES ('02a000aabb01', 'guest', 'Office NVR')");
        old.setVersion(2);
        old.close();

        // The first read through LoginTool opens the version 2 file and still finds the old row.
        assertEquals("Office NVR", loginTool.readAccounts("02a000aabb01").get(0).getServerName());
        loginTool.saveServerListDB("127.0.0.1", "admin", "admin123", "HOSTIP", "127.0.0.1", "Office NVR", "Front",
                "", "0", new String[0], new String[0], "02a000aabb01", "", "", "2", "80", "false", new ItemNasConfig(), "pp");
        // Saving with a passport only reads it back if the upgrade added its column; two accounts
        // show the old row was kept beside the new one.
        assertEquals("pp", loginTool.readAccounts("02a000aabb01").get(0).getPassport());
        assertEquals(2, loginTool.readAccounts("02a000aabb01").size());
    }
}
