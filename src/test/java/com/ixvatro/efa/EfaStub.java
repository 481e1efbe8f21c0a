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
 * says and points the active server's setting at it, as the app's start sets up its config.
 */
public class EfaStub {
    private final Process process;

    public EfaStub() throws IOException, InterruptedException {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/efa/EfaStubServer.java").exists()) root = root.getParentFile();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/efa/EfaStubServer.java", String.valueOf(port))
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (i > 300) throw notYet;
                Thread.sleep(100);
            }
        }

        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl =
                "http://127.0.0.1:" + port + "/";
        AppConfig.reload();
    }

    public void stop() {
        process.destroy();
    }
}
