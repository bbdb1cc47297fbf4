/*
 * Stand-in for the playout server, a device that is not rebuilt here. It serves, on port 80 of 127.0.0.1, the two
 * pages that PlaylistClipApplet calls, for four channels read from a playlist file of lines
 * "channel|clip id|title|duration" (duration HH:MM:SS:FF, 25 frames a second), and logs each request:
 *   /cgi-bin/pls_play_top?PLS_NUM=n&ITEMS=k       status, position and the first k clips of channel n
 *   /cgi-bin/pls_play_bottom?PLS_NUM=n&CMD=...    Play_Single, Stop_Single, Fwd_Single, Rwd_Single
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayoutServer implements HttpHandler {

    static final int FPS = 25;

    static class Channel {
        List<String[]> clips = new ArrayList<String[]>();   // clip id, title, duration
        List<Long> starts = new ArrayList<Long>();          // start frame of each clip
        long end;                                           // frames of the whole playlist
        String status = "NOT CUED";
        long base;                                          // position when last cued, played or stopped
        long since;                                         // and the time of that, in ms

        long position() {
            return base + (status.equals("PLAYING") ? (System.currentTimeMillis() - since) * FPS / 1000 : 0);
        }

        int current() {
            int i = 0;
            long p = position();
            while (i + 1 < clips.size() && starts.get(i + 1) <= p)
                i++;
            return i;
        }

        void cue(long frame) {
            base = frame;
            since = System.currentTimeMillis();
        }
    }

    final Channel[] channels = {new Channel(), new Channel(), new Channel(), new Channel()};

    static long frames(String timecode) {
        String[] p = timecode.trim().split(":");
        return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * FPS + Long.parseLong(p[3]);
    }

    static String timecode(long frames) {
        return String.format("%02d:%02d:%02d:%02d", frames / FPS / 3600, frames / FPS / 60 % 60, frames / FPS % 60, frames % FPS);
    }

    String page(Channel ch, int items) {
        StringBuilder page = new StringBuilder("<html><body><font size=\"3\" face=\"Arial\" color=\"black\">SingleStatus2: "
                + ch.status + " SingleTime2: " + timecode(ch.position()) + "</font>\n<table>\n");
        int current = ch.current();
        for (int i = 0; i < Math.min(items, ch.clips.size()); i++) {
            String[] c = ch.clips.get(i);
            page.append("<tr" + (i == current ? " bgcolor=\"#4CF095\"" : "") + "><td class=\"live_element_num\">" + (i + 1)
                    + "</td><td class=\"live_clip_id\">" + c[0] + "</td><td class=\"live_clip_title\">" + c[1]
                    + "</td><td class=\"live_start_time\">" + timecode(ch.starts.get(i)) + "</td><td class=\"live_duration\">" + c[2] + "</td></tr>\n");
        }
        return page.append("<tr><td class=\"pls_element_count\">" + ch.clips.size() + "</td></tr>\n</table></body></html>\n").toString();
    }

    String command(Channel ch, String cmd) {
        if (ch.clips.isEmpty())
            return "NOT CUED\n";
        if (cmd.equals("Play_Single") || cmd.equals("Stop_Single")) {
            ch.cue(ch.position());
            ch.status = cmd.equals("Play_Single") ? "PLAYING" : "STOPPED";
        }
        else if (cmd.equals("Fwd_Single"))
            ch.cue(ch.starts.get(Math.min(ch.current() + 1, ch.clips.size() - 1)));
        else if (cmd.equals("Rwd_Single"))
            ch.cue(ch.starts.get(Math.max(ch.current() - 1, 0)));
        return ch.status + "\n";
    }

    public void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Map<String, String> q = new HashMap<String, String>();
        for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? p[1] : "");
        }
        Channel ch = channels[Integer.parseInt(q.get("PLS_NUM")) - 1];
        String body = ex.getRequestURI().getPath().startsWith("/cgi-bin/pls_play_top")
                ? page(ch, q.containsKey("ITEMS") ? Integer.parseInt(q.get("ITEMS")) : 10)
                : command(ch, String.valueOf(q.get("CMD")));
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        PlayoutServer server = new PlayoutServer();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] f = line.split("\\|");
            if (f.length < 4)
                continue;
            Channel ch = server.channels[Integer.parseInt(f[0].trim()) - 1];
            ch.clips.add(new String[] {f[1].trim(), f[2].trim(), f[3].trim()});
            ch.starts.add(ch.end);
            ch.end += frames(f[3]);
            ch.status = "CUED";
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/cgi-bin/pls_play_top", server);      // also pls_play_top.cgi
        http.createContext("/cgi-bin/pls_play_bottom", server);
        http.start();
        System.out.println("Playout server stand-in on http://127.0.0.1:80/");
    }
}
