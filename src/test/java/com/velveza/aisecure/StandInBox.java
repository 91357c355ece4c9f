package com.velveza.aisecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.ui.login.ServerList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import nvr.NvrBox;

import static org.robolectric.Shadows.shadowOf;

/** Test fixture: the stand-in box (stubs/nvr) on 127.0.0.1, and a sign-in through the app's LoginTool. */
public final class StandInBox {

    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private StandInBox() {
    }

    /** Starts the stand-in box with its data file on a free port. */
    public static NvrBox start() throws IOException {
        NvrBox box = new NvrBox();
        box.start(new File("stubs/nvr/box.txt"), 0);
        return box;
    }

    /** Starts the stand-in box with its data file as changed by edit (e.g. lines added or removed). */
    public static NvrBox start(UnaryOperator<String> edit) throws IOException {
        File data = File.createTempFile("box", ".txt");
        data.deleteOnExit();
        Files.writeString(data.toPath(), edit.apply(Files.readString(new File("stubs/nvr/box.txt").toPath())));
        NvrBox box = new NvrBox();
        box.start(data, 0);
        return box;
    }

    /** A box entry as ServerInfo builds one for a sign-in by host (password as typed). */
    public static Server server(NvrBox box, String account, String password) {
        Server server = new Server();
        server.setAccount(account);
        server.setPassword(password);
        server.setName("127.0.0.1");
        server.setShow("127.0.0.1:" + box.getPort());
        server.setDescri("");
        server.setPort(String.valueOf(box.getPort()));
        server.setForceSSL("false");
        server.setServerName("");
        server.setLoginType(Server.LOGINTYPE.HOSTIP);
        server.setIpArray(new String[0]);
        server.setNotifySwitch("0");
        return server;
    }

    /**
     * Signs in as a tap on a saved box does (LoginTool.parallelLogin) and waits for the session and
     * the saved box row, which the sign-in writes last (User.sid comes first, before User.hostId).
     */
    public static void signIn(Context context, NvrBox box, String account, String password) {
        User.sid = null;
        LoginTool.mSignedInServer = null;
        LoginTool tool = new LoginTool(context);
        tool.parallelLogin(context, server(box, account, password), null, "nvr", "0");
        if (!waitFor(() -> User.sid != null && LoginTool.mSignedInServer != null
                && tool.readAccounts(User.hostId).stream().anyMatch(s -> account.equals(s.getAccount())))) {
            throw new AssertionError("no session from the stand-in box");
        }
    }

    /** Signs in as ServerList does for the app (target: its main screen) and returns the screen it opens. */
    public static Intent signIn(Context context, NvrBox box, String account, String password, Class<?> target) {
        User.sid = null;
        new LoginTool(context).parallelLogin(context, server(box, account, password), target, "nvr", "0");
        Intent[] opened = new Intent[1];
        if (!waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(target.getName()))) {
            throw new AssertionError("the sign-in to the stand-in box opened no screen");
        }
        return opened[0];
    }

    /** Forgets the singletons of these classes (their static "instance"), which outlive a test otherwise. */
    public static void reset(Class<?>... classes) {
        for (Class<?> c : classes) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the main screen a sign-in opened (NaviDrawerActivity, which starts on Live View), waits
     * until Live View has stored the camera list, and taps the given drawer item.
     */
    public static NaviDrawerActivity openDrawerItem(Intent main, int position) {
        NaviDrawerActivity navi = Robolectric.buildActivity(NaviDrawerActivity.class, main).setup().get();
        if (!waitFor(() -> navi.getSharedPreferences("AI_MUSICS_PREF", 0).contains("cameraList"))) {
            throw new AssertionError("Live View stored no camera list");
        }
        ListView drawer = navi.findViewById(R.id.navi_drawer_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return navi;
    }

    /**
     * Gives the device the Wi-Fi address 127.0.0.1 and announces the box there over mDNS as a box
     * does: service name, the box's port, and its HTTP/HTTPS settings in the TXT record. Close the
     * returned JmDNS after the test.
     */
    public static JmDNS announce(NvrBox box, String type, String name) throws IOException {
        InetAddress lan = InetAddress.getByName("127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(lan);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        JmDNS jmdns = JmDNS.create(lan, "box");
        String port = String.valueOf(box.getPort());
        jmdns.registerService(ServiceInfo.create(type, name, box.getPort(), 0, 0, Map.of("httpenabled", "Yes",
                "httpsenabled", "Yes", "httpport", port, "httpsport", "8001")));
        return jmdns;
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    /** Runs the main looper until the condition holds; false after millis. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        return waitFor(condition, millis, Duration.ofMillis(50));
    }

    /**
     * As waitFor(condition, millis), moving the main looper clock by step each round
     * (Duration.ZERO: only what is due runs, so the app's timers wait for outside events such as
     * mDNS answers).
     */
    public static boolean waitFor(BooleanSupplier condition, long millis, Duration step) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // an interrupt is no answer to the condition: wait out the time given
            }
        }
        return true;
    }

    /** Clears the session state a new process starts without. */
    public static void newProcess() {
        User.sid = null;
        User.account = null;
        User.hostId = null;
        WebServer.setIpUrl(null);
        WebServer.setCookie(null);
        LoginTool.mSignedInServer = null;
        LoginTool.mLoginSuccess = false;
        LoginTool.mCookieMap.clear();
        shown.clear();
    }

    /** Closes every activity shown so far, as the system does when a new task replaces them. */
    public static void clearTask() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (i == shown.size() - 1) {
                shown.get(i).pause().stop();
            }
            shown.get(i).destroy();
        }
        shown.clear();
    }

    /** Closes the shown activity on top, which has finished, and brings back the one under it. */
    public static void back() {
        shown.remove(shown.size() - 1).pause().stop().destroy();
        if (!shown.isEmpty()) {
            shown.get(shown.size() - 1).restart().resume();
        }
    }

    /** The broadcasts the app sent so far: a copy, as the app's background threads add to the list. */
    public static List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /** The class name of the activity the app started last (null for none); takes them all. */
    public static String started() {
        Intent intent = lastStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Intent lastStarted() {
        Intent intent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = i;
        }
        return intent;
    }

    /** The app's start as the launcher makes it, consent given: the launch page, then ServerList. */
    public static ServerList serverList() {
        clearTask();
        lastStarted();
        ActivityController<ServerList> controller = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup();
        shown.add(controller);
        return controller.get();
    }

    /**
     * Builds and shows the activity the app started last, which must be of the given class, over
     * the one shown before; one started as a new task closes those shown before.
     */
    public static <T extends Activity> T next(Class<T> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = lastStarted();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + (intent == null ? "nothing" : intent.getComponent().getClassName()));
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            clearTask();
        } else if (!shown.isEmpty()) {
            shown.get(shown.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    /** Taps the toolbar's menu item, as its OnMenuItemClickListener gets it. */
    public static void menu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** The row of list, bound as the list shows it, whose TextView textId shows text. */
    public static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the first shown view under root whose text is text. */
    public static void tap(View root, CharSequence text) {
        View view = find(root, text.toString());
        if (view == null) {
            throw new AssertionError("no view \"" + text + "\"");
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
