/*
 * Tests the TCP applet by opening it through AppletViewer and pointing it at a loopback
 * ServerSocket that plays the device, so the test reads what the applet sends and writes what the
 * device would answer. Page calls reach the test as "page: ..." lines on standard output, and
 * captureOutput tees that output into the shared buffer that waitFor searches. The buffer is never
 * cleared, so text printed by one test still matches in a later one. The three tests cover
 * forwarding and shutdown, heartbeat timing with redial of a silent link, and main's argument
 * checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

public class java_tcpip_connectionTest {

    /**
     * Collects every line printed by any test in this class for the whole run.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final byte[] HEARTBEAT = "#CMD=HEARTBEAT@".getBytes();

    @BeforeClass
    public static void captureOutput() {
        // Keeps the real console so the captured output is still shown as well as buffered.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            // Each written byte range goes to the buffer first and then to the console.
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts, so a page call that never comes
     * fails with its text instead of hanging.
     */
    static void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !out.toString().contains(text); i++)
            Thread.sleep(100);
        assertTrue("page saw " + text, out.toString().contains(text));
    }

    // the page opens the applet and points it at a device listening on the given server socket
    static java_tcpip_connection connect(ServerSocket device) throws Exception {
        // The shown AppletViewer.open calls init() and start() before returning, so the applet is
        // already running here.
        java_tcpip_connection applet = (java_tcpip_connection) AppletViewer.open("java_tcpip_connection", "http://localhost/", 200, 100);
        applet.set_ipAddr_port("127.0.0.1", "" + device.getLocalPort());
        return applet;
    }

    /**
     * readFully blocks until exactly n bytes arrive, so a message split across TCP segments still
     * compares whole.
     */
    static byte[] read(DataInputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    // start() returns, as the browser calls it on the applet's lifecycle thread
    @Test(timeout = 60000)
    public void forwardsBothWaysAndEndsOnThePagesCalls() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the device local.
        ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        java_tcpip_connection applet = connect(device);
        // Blocks until the applet dials the port given in connect.
        Socket link = device.accept();
        waitFor("page: applet_is_alive");
        for (int i = 0; i < 50 && !applet.is_connected(); i++)
            Thread.sleep(100);
        assertTrue(applet.is_connected());

        applet.send_message("#CMD=STATUS@");
        DataInputStream in = new DataInputStream(link.getInputStream());
        // 12 is the length of "#CMD=STATUS@", so exactly that message is read and no more.
        assertArrayEquals("#CMD=STATUS@".getBytes(), read(in, 12));

        link.getOutputStream().write("STATUS=OK".getBytes());
        // The device's bytes must come back as a socket_receive page call, and the brackets come
        // from Arrays.toString in the printing stub.
        waitFor("page: socket_receive [STATUS=OK]");

        // Heartbeats are turned off first, otherwise a heartbeat could arrive and the read below
        // would return '#' instead of -1.
        applet.heartbeat_off();
        applet.terminate_connection();
        // With 7 s the read ends in SocketTimeoutException if the applet never closes the link.
        link.setSoTimeout(7000);
        assertEquals(-1, in.read());
        for (int i = 0; i < 10 && applet.is_connected(); i++) // the applet closes the link, then clears the flag
            Thread.sleep(100);
        assertFalse(applet.is_connected());

        applet.terminate_applet();
        waitFor("Terminating dnf_tcpip_applet");
    }

    @Test(timeout = 60000)
    public void heartbeatsAndSilentLinkRedial() throws Exception {
        ServerSocket device1 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket device2 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        java_tcpip_connection applet1 = connect(device1);
        java_tcpip_connection applet2 = connect(device2);
        applet2.lossOfComm_off();
        Socket link1 = device1.accept();
        // 20 s covers the 15 s of silence before the applet drops the link, plus slack.
        link1.setSoTimeout(20000);
        DataInputStream in1 = new DataInputStream(link1.getInputStream());
        Socket link2 = device2.accept();
        DataInputStream in2 = new DataInputStream(link2.getInputStream());

        // 15 is the length of "#CMD=HEARTBEAT@".
        assertArrayEquals(HEARTBEAT, read(in1, 15));
        long first = System.nanoTime();
        assertArrayEquals(HEARTBEAT, read(in2, 15));
        applet2.heartbeat_off();
        assertArrayEquals(HEARTBEAT, read(in1, 15));
        long gap = (System.nanoTime() - first) / 1000000;
        // The time between applet1's first and second heartbeat must fall between 4001 and 6999
        // ms.
        assertTrue("heartbeat gap " + gap + " ms", gap > 4000 && gap < 7000);

        // the device never answers: after 15 s the applet drops the link and dials again
        assertEquals(-1, in1.read());
        // accept throws SocketTimeoutException if the redial does not come within 5 s.
        device1.setSoTimeout(5000);
        device1.accept();

        // with lossOfComm off the silent link stays, and with heartbeat off nothing more is sent
        link2.setSoTimeout(500);
        // The read must time out after 500 ms, which shows that neither bytes nor a close reached
        // link2.
        assertThrows(SocketTimeoutException.class, () -> in2.read());

        applet1.terminate_applet();
        applet2.terminate_applet();
        link2.setSoTimeout(7000);
        assertEquals(-1, in2.read());
    }

    @Test
    public void mainChecksArgumentsThenConnectsWithoutAPage() throws Exception {
        String[][] wrong = { {"127.0.0.1"}, {"", "5000"}, {"127.0.0.1", ""}, {"0.0.0.0", "5000"}, {"127.0.0.1", "0"} };
        for (String[] args : wrong)
            assertThrows(IllegalArgumentException.class, () -> java_tcpip_connection.main(args));

        ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        device.setSoTimeout(5000);
        // main runs on its own daemon thread because it may not return, and a daemon thread does
        // not keep the JVM alive. Any exception it throws is dropped, since only the dial is
        // checked.
        Thread run = new Thread(() -> {
            try {
                java_tcpip_connection.main(new String[] {"127.0.0.1", "" + device.getLocalPort()});
            }
            catch (Exception e) {
            }
        });
        run.setDaemon(true);
        run.start();
        // Fails with SocketTimeoutException after 5 s if main never dials.
        device.accept();
    }
}
