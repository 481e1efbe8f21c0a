// Stand-in for the NTP servers the shop's trusted clock (de.rendavia.networktime) asks: a small
// SNTP server (RFC 4330, server mode) that answers each request with this machine's clock.
// Run: java stubs/ntp/SntpStubServer.java [port]   (port 0 picks a free one; the port is printed)
// The app reaches it through the setting networktime_ntp_servers ("localhost:<port>").

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpStubServer {

    private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12300;
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println(socket.getLocalPort());
            System.out.flush();
            byte[] buffer = new byte[48];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long receiveTime = System.currentTimeMillis();
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue; // only client-mode requests are answered
                }
                byte[] answer = new byte[48];
                int version = (buffer[0] >> 3) & 0x7;
                answer[0] = (byte) ((version << 3) | 4); // no leap warning, server mode
                answer[1] = 1; // stratum 1: a primary reference
                answer[2] = buffer[2];
                answer[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, answer, 12, 4);
                writeTimestamp(answer, 16, receiveTime);
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
                writeTimestamp(answer, 32, receiveTime);
                writeTimestamp(answer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
