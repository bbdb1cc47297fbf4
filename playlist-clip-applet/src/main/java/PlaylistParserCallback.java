/*
 * Turns one status page, as streamed by the Swing HTML parser, into playlist rows and playback
 * status. Start tags set the state from a table cell's class attribute, flag rows whose TR has a
 * bgcolor, and mark FONT tags carrying size, face and color as status text; the matching end tags
 * clear these. handleText then either cuts status and time out of status text or stores the cell
 * text. An element number cell appends a new clip to the caller's list, and later cells fill in
 * that last clip. Results stay in public fields for PlaylistStatusParser to return.
 */
import java.util.ArrayList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class PlaylistParserCallback extends HTMLEditorKit.ParserCallback
{

    /**
     * Kind of table cell currently open, or NO_ENTRY outside recognised cells; it decides where
     * handleText puts its text.
     */
    private short state;
    private static final short NO_ENTRY = 0;
    private static final short ELEMENT_NUMBER_ENTRY = 1;
    private static final short CLIP_ID_ENTRY = 2;
    private static final short TITLE_ENTRY = 3;
    private static final short START_TIME_ENTRY = 4;
    private static final short DURATION_ENTRY = 5;
    private static final short ELEMENT_COUNT_ENTRY = 6;
    /**
     * Compared exactly, case included, with a TD's class attribute.
     */
    private static final String ELEMENT_NUMBER_CLASS = "live_element_num";
    private static final String CLIP_ID_CLASS = "live_clip_id";
    private static final String TITLE_CLASS = "live_clip_title";
    private static final String START_TIME_CLASS = "live_start_time";
    private static final String DURATION_CLASS = "live_duration";
    private static final String ELEMENT_COUNT_CLASS = "pls_element_count";
	
    /**
     * The caller's list, appended to in document order.
     */
    public ArrayList<PlaylistClip> playlist;
    private boolean inValidBlock;
    /**
     * True between a TR carrying any bgcolor value and the next TR end tag; clips created in that
     * span are flagged.
     */
    private boolean inHighlight;
    /**
     * True inside a FONT tag with size, face and color attributes, where status and time text is
     * expected.
     */
    private boolean inTimeStatus;

    public String time;
    public String status;
    public int elementCount;

    public PlaylistParserCallback(ArrayList<PlaylistClip> p)
    {
        state = NO_ENTRY;
        playlist = p;

        inValidBlock = false;
        inHighlight = false;
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {

        // A TD with an unrecognised class sets NO_ENTRY; a TD without a class leaves the state as
        // it was.
        if (tag == HTML.Tag.TD && attrSet.getAttribute(HTML.Attribute.CLASS) != null) {

            String s = (String)attrSet.getAttribute(HTML.Attribute.CLASS);
            if (s.equals(ELEMENT_NUMBER_CLASS))
                state = ELEMENT_NUMBER_ENTRY;
            else if (s.equals(CLIP_ID_CLASS))
                state = CLIP_ID_ENTRY;
            else if (s.equals(TITLE_CLASS))
                state = TITLE_ENTRY;
            else if (s.equals(START_TIME_CLASS))
                state = START_TIME_ENTRY;
            else if (s.equals(DURATION_CLASS))
                state = DURATION_ENTRY;
            else if (s.equals(ELEMENT_COUNT_CLASS))
                state = ELEMENT_COUNT_ENTRY;
            else
                state = NO_ENTRY;
        }
        else if (tag == HTML.Tag.TR && attrSet.getAttribute(HTML.Attribute.BGCOLOR) != null) {

            inHighlight = true;
        }
        else if (tag == HTML.Tag.FONT && attrSet.getAttribute(HTML.Attribute.SIZE) != null
                && attrSet.getAttribute(HTML.Attribute.FACE) != null
                && attrSet.getAttribute(HTML.Attribute.COLOR) != null) {

            inTimeStatus = true;

        }

    }

    @Override
    public void handleEndTag(HTML.Tag t, int pos) {

        // Closing a cell ends it, so text between cells is not stored into the previous field.
        if (t == HTML.Tag.TD)
            state = NO_ENTRY;

        if (t == HTML.Tag.TR)
            inHighlight = false;

        if (t == HTML.Tag.FONT)
            inTimeStatus = false;


    }

    @Override
    public void handleText(char[] data, int pos) {

        String s = new String(data);

        if (inTimeStatus) {

            // First format: the status lies between SingleStatus2: and SingleTime2:, and the time
            // runs to the end; 14 and 12 are the label lengths. For example, "SingleStatus2:
            // Playing SingleTime2: 00:00:05:00" gives "Playing" and "00:00:05:00" after trimming.
            if (s.indexOf("SingleStatus2:") >= 0 && s.indexOf("SingleTime2:") > s.indexOf("SingleStatus2:")) {
                status = s.substring(s.indexOf("SingleStatus2:") + 14, s.indexOf("SingleTime2:"));
                time = s.substring(s.indexOf("SingleTime2:") + 12, s.length());
            }
            else if (s.indexOf("Status:") >= 0 && s.indexOf("Time:") > s.indexOf("Status:") && s.indexOf("Single") > s.indexOf("Time:")) {
                status = s.substring(s.indexOf("Status:") + 7, s.indexOf("Time:"));
                time = s.substring(s.indexOf("Time:") + 5, s.indexOf("Single"));
            }
            else
                return;     //no status and time in this text
            status = status.trim();
            // Cuts the status at the first character outside '0'..'z' other than a space or slash;
            // the substring shortens the string, which ends the loop. Trimming ran first, so
            // "Playing (1)" becomes "Playing " with its space kept.
            for (int i = 0; i < status.length(); i++) {
                if ((status.charAt(i) < '0' || status.charAt(i) > 'z') && status.charAt(i) != ' ' && status.charAt(i) != '/') {
                    status = status.substring(0,i);
                }
            }

            time = time.trim();

        }
        else {


            switch (state)
            {
                case ELEMENT_NUMBER_ENTRY:


                    // Only a cell holding digits after trimming starts a clip; empty or other text
                    // creates none.
                    if (!s.trim().matches("[0-9]+")) { //if text entry is empty or is not a number
                      
                        inValidBlock = false;
                        break;

                    }

                    PlaylistClip c = new PlaylistClip();
                    c.elementNumber = Integer.parseInt(s.trim());
                    // Rows inside a bgcolor TR are flagged for the applet's highlight.
                    if (inHighlight)
                        c.highlight = true;
                    playlist.add(c);
                    inValidBlock = true;
                    break;

                case CLIP_ID_ENTRY:
                    // Each later cell writes its untrimmed text into the most recently added clip;
                    // cells seen before any clip are dropped.
                    if (!playlist.isEmpty())
                    (playlist.get(playlist.size() - 1)).clipId = new String(data);
                    break;

                case TITLE_ENTRY:
                    if (!playlist.isEmpty())
                    (playlist.get(playlist.size() - 1)).title = new String(data);
                    break;

                case START_TIME_ENTRY:
                    if (!playlist.isEmpty())
                    (playlist.get(playlist.size() - 1)).startTime = new String(data);
                    break;

                case DURATION_ENTRY:
                    if (!playlist.isEmpty())
                    (playlist.get(playlist.size() - 1)).duration = new String(data);
                    break;

                case ELEMENT_COUNT_ENTRY:
                    // parseInt throws NumberFormatException if the cell text is not a whole
                    // number.
                    elementCount = Integer.parseInt(s.trim());
                    break;

            }
        
        }
    }
	
}
