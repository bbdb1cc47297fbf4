/*
 * Fetches one status page and feeds it through Swing's HTML parser to a PlaylistParserCallback,
 * filling the caller's list during construction. The getters then return what the callback
 * captured, and main prints that from the command line.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.text.html.parser.ParserDelegator;

public class PlaylistStatusParser {

    PlaylistParserCallback callback;
    private static final int URL_TIMEOUT = 500;
	
    /**
     * Connects, reads and parses before returning, with 500 ms timeouts; any failure is thrown to
     * the caller.
     */
    public PlaylistStatusParser(String url,ArrayList<PlaylistClip> playlist) throws Exception
    {
        callback = new PlaylistParserCallback(playlist);
        URL statusURL = new URL(url);
        URLConnection con = statusURL.openConnection();
        con.setConnectTimeout(URL_TIMEOUT);
        con.setReadTimeout(URL_TIMEOUT);
        con.connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        // false tells the parser not to ignore a charset directive in the page.
        new ParserDelegator().parse(in,callback,false);
        in.close();
    }
	
    /**
     * Null when the page had no recognised status text.
     */
    public String getTime() { return callback.time; }
    public String getStatus() { return callback.status; }
	
    /**
     * 0 when the page had no element count cell.
     */
    public int getElementCount() { return callback.elementCount; }
	
    public static void main(String args[])
    {
        ArrayList<PlaylistClip> playlist = new ArrayList<PlaylistClip>();
        String time = "";
        String status = "";
        // The first argument, if given, replaces the built-in URL.
        String url = args.length > 0 ? args[0] : "http://192.168.10.35/cgi-bin/pls_play_top?PLS_NUM=1";
        try {
            PlaylistStatusParser	P = new PlaylistStatusParser(url,playlist);
            time = P.getTime();
            status = P.getStatus();
            System.out.println("Status: " + status + "  Time: " + time + "  Element count: " + P.getElementCount());
            for (PlaylistClip c : playlist)
                System.out.println(c.elementNumber + " | " + c.clipId + " | " + c.title + " | " + c.startTime + " | " + c.duration + (c.highlight ? " | highlighted" : ""));
        }
        catch (Exception e) { System.out.println("Error retrieving URL");}
		
		
    }
	
	
}
