package com.ixvatro.efa;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: starts the journey-planner stand-in stubs/efa/EfaStubServer.java as the README
 * says and points the active server's setting at it, as the app's start sets up its config;
 * start() runs the other stand-ins of stubs/ the same way.
 */
public class EfaStub {
    private final Process process;

    public EfaStub() throws IOException, InterruptedException {
        int port = freePort();
        process = start("stubs/efa/EfaStubServer.java", port);

        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl =
                "http://127.0.0.1:" + port + "/";
        AppConfig.reload();
    }

    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts a stand-in of stubs/ (its source file, from the tree's root) on the port and waits until it listens. */
    public static Process start(String script, int port) throws IOException, InterruptedException {
        return start(script, port, script, String.valueOf(port));
    }

    /** Runs java with the arguments in the tree's root (where the script is) and waits until the port listens. */
    public static Process start(String script, int port, String... javaArgs) throws IOException, InterruptedException {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, script).exists()) root = root.getParentFile();
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(javaArgs));
        command.add(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        Process process = new ProcessBuilder(command)
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                if (i > 300) {
                    process.destroy();
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    public void stop() {
        process.destroy();
    }
}
