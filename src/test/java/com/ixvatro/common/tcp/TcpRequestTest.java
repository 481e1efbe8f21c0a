/*
 * Sends five bytes to a one-shot server thread that echoes them after "pos" and a zero byte, then
 * sends a request to a port with nothing listening. run is called on the test thread and the lists
 * are checked right after, so the test relies on the listener having been called before run
 * returns.
 */
package com.ixvatro.common.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.EfaStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The TCP client: the request's bytes reach the server and its zero-terminated answer comes back
 * without the terminator; a server that is not there aborts the request.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpRequestTest {
    /**
     * Both lists are filled by the listener that request() gives each request.
     */
    private final List<String> answers = new ArrayList<>();
    private final List<TcpRequest> aborted = new ArrayList<>();

    private TcpRequest request(int port, String data) {
        TcpRequest request = new TcpRequest("127.0.0.1", port, data.getBytes(StandardCharsets.UTF_8));
        request.setListener(new ITcpListener() {
            @Override
            public void onTcpResponseReceived(TcpRequest request, byte[] response) {
                answers.add(new String(response, StandardCharsets.UTF_8));
            }

            @Override
            public void onTcpAborted(TcpRequest request) {
                aborted.add(request);
            }
        });
        return request;
    }

    @Test
    public void answerComesBackWithoutItsTerminatorAndAMissingServerAborts() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread serving = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    // Reads up to five bytes, the length of U14:1 in UTF-8, and n guards against
                    // fewer bytes arriving.
                    byte[] asked = new byte[5];
                    int n = in.read(asked);
                    OutputStream out = client.getOutputStream();
                    // The answer ends in a zero byte, which must not appear in what the listener
                    // receives.
                    out.write(("pos " + new String(asked, 0, n, StandardCharsets.UTF_8) + "\0").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            serving.start();

            request(server.getLocalPort(), "U14:1").run();
            // Waits at most five seconds for the server thread before the try block closes the
            // socket.
            serving.join(5000);
        }
        assertEquals("[pos U14:1]", answers.toString());

        // A free port with no server behind it, so the connection fails and the request aborts
        // without adding an answer.
        TcpRequest lost = request(EfaStub.freePort(), "U14:1");
        lost.run();
        assertTrue(aborted.contains(lost));
        assertEquals(1, answers.size());
    }
}
