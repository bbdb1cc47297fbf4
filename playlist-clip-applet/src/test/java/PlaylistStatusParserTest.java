/*
 * Tests PlaylistStatusParser by writing a sample playlist page to a temp file and passing its
 * file: URL in. The parser fills the list the caller gives it and reports status, time and element
 * count. main prints the same data one line per clip, and prints an error line for a URL it can't
 * read. ROWS is shared with the applet test as the playing channel's table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class PlaylistStatusParserTest {

    /**
     * Row 1 has an image after its number. Row 2 has only a number and a clip id, plus the #4CF095
     * bgcolor. The count cell reads "7 <img>".
     */
    static final String ROWS = "<table><tr><td class=\"live_element_num\">1 <img src=\"on.gif\"></td><td class=\"live_clip_id\">C100</td>"
            + "<td class=\"live_clip_title\">News</td><td class=\"live_start_time\">00:00:00:00</td><td class=\"live_duration\">00:00:10:00</td></tr>"
            + "<tr bgcolor=\"#4CF095\"><td class=\"live_element_num\">2</td><td class=\"live_clip_id\">C200</td></tr>"
            + "<tr><td class=\"live_element_num\">Total</td></tr><tr><td class=\"live_element_num\">&nbsp;</td></tr>"
            + "<tr><td class=\"pls_element_count\">7 <img src=\"on.gif\"></td></tr></table>";

    /**
     * Here the status text sits in the second font element, after a "Playlist" one, while the
     * applet test's page has it in the only font element.
     */
    static String page(String statusText) throws Exception {
        File f = File.createTempFile("pls", ".html");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "<html><body><font size=\"4\" face=\"Arial\" color=\"blue\">Playlist</font><font size=\"2\" face=\"Arial\" color=\"red\">" + statusText + "</font>" + ROWS + "</body></html>");
        return f.toURI().toString();
    }

    @Test
    public void readsClipsHighlightAndCount() throws Exception {
        ArrayList<PlaylistClip> playlist = new ArrayList<PlaylistClip>();
        PlaylistStatusParser p = new PlaylistStatusParser(page("SingleStatus2: PLAYING SingleTime2: 00:01:02:03"), playlist);
        assertEquals(2, playlist.size());   // the "Total" and blank rows add no clip
        PlaylistClip c = playlist.get(0);
        assertEquals(1, c.elementNumber);
        assertEquals("C100", c.clipId);
        assertEquals("News", c.title);
        assertEquals("00:00:00:00", c.startTime);
        assertEquals("00:00:10:00", c.duration);
        assertFalse(c.highlight);
        assertTrue(playlist.get(1).highlight);
        assertEquals("C200", playlist.get(1).clipId);
        // 7 comes from the pls_element_count cell, not from the two clips in the list.
        assertEquals(7, p.getElementCount());
        assertEquals("PLAYING", p.getStatus());
        assertEquals("00:01:02:03", p.getTime());
    }

    @Test
    public void readsStatusAndTimeInTheShortForm() throws Exception {
        // "NOT CUED" keeps its inner space, and the time stops before the trailing "Single".
        PlaylistStatusParser p = new PlaylistStatusParser(page("Status: NOT CUED Time: 00:00:05:00 Single"), new ArrayList<PlaylistClip>());
        assertEquals("NOT CUED", p.getStatus());
        assertEquals("00:00:05:00", p.getTime());
    }

    @Test
    public void mainPrintsAPageAndReportsOneItCantGet() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            PlaylistStatusParser.main(new String[] {page("SingleStatus2: CUED SingleTime2: 00:00:01:00")});
            PlaylistStatusParser.main(new String[] {"file:/no/such/page.html"});
        }
        finally {
            // Restoring the console in finally keeps later output visible even when main throws.
            System.setOut(console);
        }
        // \R matches any line break, so the split also works where println ends lines with \r\n.
        String[] lines = out.toString().split("\\R");
        assertEquals("Status: CUED  Time: 00:00:01:00  Element count: 7", lines[0]);
        assertEquals("1 | C100 | News | 00:00:00:00 | 00:00:10:00", lines[1]);
        // Clip 2 has no title, start or duration, so those fields print empty between the
        // separators, and "highlighted" is added at the end.
        assertEquals("2 | C200 |  |  |  | highlighted", lines[2]);
        // The missing file gives an error line from main and not an exception, since the
        // assertions are still reached.
        assertEquals("Error retrieving URL", lines[3]);
    }
}
