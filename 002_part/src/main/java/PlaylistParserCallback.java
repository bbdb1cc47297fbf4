import java.util.ArrayList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Attribute;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;

public class PlaylistParserCallback extends ParserCallback {
       
    private short state = NO_ENTRY;
    private static final short NO_ENTRY = 0, ELEMENT_NUMBER_ENTRY = 1, CLIP_ID_ENTRY = 2, TITLE_ENTRY = 3, START_TIME_ENTRY = 4, DURATION_ENTRY = 5, ELEMENT_COUNT_ENTRY = 6;
    
    private final static String ELEMENT_NUMBER_CLASS = "live_element_num";
    private final static String CLIP_ID_CLASS = "live_clip_id";
    private final static String TITLE_CLASS = "live_clip_title";
    private final static String START_TIME_CLASS = "live_start_time";
    private final static String DURATION_CLASS = "live_duration";
    private final static String ELEMENT_COUNT_CLASS = "pls_element_count";
    
    public ArrayList<PlaylistClip> playlist;
    
    private boolean inValidBlock, inHighlight, inTimeStatus;
    
    public String time, status;
    public int elementCount;
    
    public PlaylistParserCallback(ArrayList<PlaylistClip> p) {
        playlist = p;
        inValidBlock = false;
        inHighlight = false;
    }

    @Override
    public void handleStartTag(Tag tag, MutableAttributeSet attrSet, int pos) {
        if (tag == Tag.TD && (String) attrSet.getAttribute(Attribute.CLASS) != null) {
            String s = (String) attrSet.getAttribute(Attribute.CLASS);
            if (s.equals(ELEMENT_NUMBER_CLASS)) {
                state = ELEMENT_NUMBER_ENTRY;
            } 
            else if (s.equals(CLIP_ID_CLASS)) {
                state = CLIP_ID_ENTRY;
            } 
            else if (s.equals(TITLE_CLASS)) {
                state = TITLE_ENTRY;
            } 
            else if (s.equals(START_TIME_CLASS)) {
                state = START_TIME_ENTRY;
            } 
            else if (s.equals(DURATION_CLASS)) {
                state = DURATION_ENTRY;
            } 
            else if (s.equals(ELEMENT_COUNT_CLASS)) {
                state = ELEMENT_COUNT_ENTRY;
            } 
            else {
                state = NO_ENTRY;
            }
        } 
        else if (tag == Tag.TR && (String) attrSet.getAttribute(Attribute.BGCOLOR) != null) {
            inHighlight = true;
        }
        else if(tag == Tag.FONT && (String) attrSet.getAttribute(Attribute.SIZE) != null && (String) attrSet.getAttribute(Attribute.FACE) != null && (String) attrSet.getAttribute(Attribute.COLOR) != null) {
            inTimeStatus = true;
        }
    }
    
    @Override
    public void handleEndTag(Tag t, int pos) {
        if (t == Tag.TD) {
            state = NO_ENTRY;
        }
        if (t == Tag.TR) {
            inHighlight = false;
        }
        if(t == Tag.FONT) {
            inTimeStatus = false;
        }
    }
    
    @Override
    public void handleText(char[] data, int pos) {
        
        String s = new String(data);
        
        if(inTimeStatus) {
            
            status = s.substring(s.indexOf("Status:") + 7, s.indexOf("Time:"));
            status = status.trim();
            
            // Cut the status at the first character outside '0'..'z' that is not a space
            for(int i = 0; i < status.length(); i++) {
                if((status.charAt(i) < '0' || status.charAt(i) > 'z') && status.charAt(i) != ' ') {
                    status = status.substring(0, i);
                }
            }
            
            time = s.substring(s.indexOf("Time:") + 5, s.indexOf("Single"));
            time = time.trim();
        }
        else {
            
            switch (state) {
                case ELEMENT_NUMBER_ENTRY:
                    if (s.trim().length() != 0 && s.toLowerCase().equals(s.toUpperCase())) {
                        PlaylistClip c = new PlaylistClip();
                        c.elementNumber = Integer.parseInt(s);
                        if(inHighlight) {
                            c.highlight = true;
                        }
                        playlist.add(c);
                        inValidBlock = true;
                    } 
                    else {
                        inValidBlock = false;
                    }
                    break;

                case CLIP_ID_ENTRY:
                    if (!playlist.isEmpty()) {
                        (playlist.get(playlist.size() - 1)).clipId = new String(data);
                    }
                    break;
                    
                case TITLE_ENTRY:
                    if (!playlist.isEmpty()) {
                        (playlist.get(playlist.size() - 1)).title = new String(data);
                    }
                    break;
                    
                case START_TIME_ENTRY:
                    if (!playlist.isEmpty()) {
                        (playlist.get(playlist.size() - 1)).startTime = new String(data);
                    }
                    break;
                    
                case DURATION_ENTRY:
                    if (!playlist.isEmpty()) {
                        (playlist.get(playlist.size() - 1)).duration = new String(data);
                    }
                    break;
                    
                case ELEMENT_COUNT_ENTRY:
                    elementCount = Integer.parseInt(s);
                    break;
                    
                default:
                    break;
            }
        }
    }
}
