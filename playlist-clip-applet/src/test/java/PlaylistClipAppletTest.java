import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PlaylistClipAppletTest {

    /**
     * Synchronized because the server's handler thread adds URIs while the test thread reads them.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static PlaylistClipApplet applet;

    // the playout server on port 80 of this machine: channel 4 is empty, the others play two clips
    @BeforeClass
    public static void openThePage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // The "/cgi-bin/" prefix catches every path under it, top and bottom, with or without
        // ".cgi".
        server.createContext("/cgi-bin/", ex -> {
            String uri = ex.getRequestURI().toString();
            requests.add(uri);
            boolean cued = !uri.contains("PLS_NUM=4");
            byte[] page = ("<html><body><font size=\"3\" face=\"Arial\" color=\"black\">"
                    + (cued ? "SingleStatus2: PLAYING SingleTime2: 00:00:12:05</font>" + PlaylistStatusParserTest.ROWS
                            : "SingleStatus2: NOT CUED SingleTime2: 00:00:00:00</font>") + "</body></html>").getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        applet = (PlaylistClipApplet) AppletViewer.open("PlaylistClipApplet", "http://localhost/", 500, 400);
    }

    @AfterClass
    public static void destroyEndsThePolling() throws Exception {
        // Waits 1 s so a poll already in progress can finish. No request may then arrive in the
        // next 2.5 s, which shows no poller remains active.
        applet.stop();
        applet.destroy();
        Thread.sleep(1000);
        int polls = requests.size();
        Thread.sleep(2500);
        assertEquals(polls, requests.size());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        Field f = PlaylistClipApplet.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(applet);
    }

    /**
     * Runs c on the Swing event thread and waits for it. The result is passed back through a list,
     * and a checked exception comes back wrapped by invokeAndWait.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        List<T> result = new ArrayList<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(c.call());
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s.
     */
    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 50 && !onEdt(c); i++)
            Thread.sleep(100);
        assertTrue(what, onEdt(c));
    }

    static void click(String button) throws Exception {
        JButton b = field(button);
        // invokeAndWait makes sure the button's listeners have run before click returns.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @Test
    public void pollShowsStatusTimeAndPlaylist() throws Exception {
        JLabel status = field("jLabel2"), time = field("jLabel3"), header = field("channelNumberHeader");
        JTable table = field("jTable1");
        waitFor("time shown", () -> time.getText().equals("00:00:12:05") && table.getRowCount() == 2);
        // One poll of channel 1 is expected to request pls_play_top.cgi, pls_play_bottom.cgi and
        // pls_play_top without ".cgi".
        assertTrue(requests.contains("/cgi-bin/pls_play_top.cgi?PLS_NUM=1&ITEMS=10"));
        assertTrue(requests.contains("/cgi-bin/pls_play_bottom.cgi?PLS_NUM=1"));
        assertTrue(requests.contains("/cgi-bin/pls_play_top?PLS_NUM=1&ITEMS=10"));
        assertEquals("Channel 1", header.getText());
        assertEquals("PLAYING", status.getText());
        assertEquals(new Color(0, 102, 0), status.getForeground());
        assertEquals("Clip ID", table.getColumnName(1));
        assertEquals("News", table.getValueAt(0, 2));
        assertEquals("C200", table.getValueAt(1, 1));
        // prepareRenderer gives the colours the table would paint, and row 1's (76, 240, 149) is
        // the #4CF095 bgcolor of its row in ROWS.
        Color[] rows = onEdt(() -> new Color[] {table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground(),
                table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0).getBackground()});
        assertEquals(Color.WHITE, rows[0]);
        assertEquals(new Color(76, 240, 149), rows[1]);
    }

    @Test
    public void arrowsStepTheChannelAndCommandsFollowIt() throws Exception {
        JLabel status = field("jLabel2"), header = field("channelNumberHeader");
        // From Channel 1, left wraps to Channel 4, and right from Channel 4 wraps back to Channel
        // 1.
        click("leftButton");
        assertEquals("Channel 4", header.getText());
        waitFor("channel 4 polled", () -> status.getText().equals("NOT CUED") && status.getForeground().equals(Color.RED));
        assertTrue(requests.contains("/cgi-bin/pls_play_top?PLS_NUM=4&ITEMS=10"));

        // Each button must send its CMD to pls_play_bottom without ".cgi", for the channel now
        // selected (4).
        String[][] commands = { {"playButton", "Play_Single"}, {"stopButton", "Stop_Single"}, {"rwdButton", "Rwd_Single"}, {"fwdButton", "Fwd_Single"} };
        for (String[] c : commands) {
            click(c[0]);
            waitFor(c[1] + " sent", () -> requests.contains("/cgi-bin/pls_play_bottom?PLS_NUM=4&CMD=" + c[1]));
        }

        click("rightButton");
        assertEquals("Channel 1", header.getText());
        click("rightButton");
        assertEquals("Channel 2", header.getText());
        click("leftButton");
        assertEquals("Channel 1", header.getText());
    }
}
