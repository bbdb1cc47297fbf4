/*
 * Stand-in for the browser's Java Plug-in, a short applet host example:
 *   AppletViewer <applet class> <document base URL> <width> <height>
 * shows the applet in a window, calls init() and start(), then plays the page's script:
 * each line on standard input calls the applet's public method of that name with the rest of the line as String
 * arguments. Closing the window, or the end of the script, stops and destroys the applet and ends the program.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

public class AppletViewer {

    public static Applet open(String className, String documentBase, int width, int height) throws Exception {
        final Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        final URL base = new URL(documentBase);
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // Every parameter is null here, whereas the Java Plug-in returns the page's param
            // value.
            public String getParameter(String name) { return null; }
            // Null here, whereas the Java Plug-in supplies a context.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        Frame frame = new Frame(className);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(applet);
            }
        });
        frame.add(applet);
        frame.setSize(width, height);
        applet.init();
        frame.setVisible(true);
        applet.start();
        return applet;
    }

    static void close(Applet applet) {
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        Applet applet = open(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty())
                continue;
            Class<?>[] types = new Class<?>[words.length - 1];
            Arrays.fill(types, String.class);
            try {
                Object result = applet.getClass().getMethod(words[0], types).invoke(applet, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                System.out.println(words[0] + " returned " + result);
            }
            catch (ReflectiveOperationException e) {
                System.out.println(words[0] + " failed: " + e);
            }
        }
        close(applet);
    }
}
