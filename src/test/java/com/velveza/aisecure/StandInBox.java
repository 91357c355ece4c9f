package com.velveza.aisecure;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import nvr.NvrBox;

import static org.robolectric.Shadows.shadowOf;

/** Test fixture: the stand-in box (stubs/nvr) on 127.0.0.1, and a sign-in through the app's LoginTool. */
public final class StandInBox {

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

    /** Signs in as a tap on a saved box does (LoginTool.parallelLogin) and waits for the session. */
    public static void signIn(Context context, NvrBox box, String account, String password) {
        User.sid = null;
        new LoginTool(context).parallelLogin(context, server(box, account, password), null, "nvr", "0");
        if (!waitFor(() -> User.sid != null && WebServer.getIpUrl() != null)) {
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

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
