/*
 * Stand-in for the Java Plug-in's JavaScript bridge, which can't be had here: the window that getWindow
 * returns stands for the page, and each call of a page function is printed on standard output.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) throws JSException {
        return new JSObject();
    }

    public Object call(String methodName, Object... args) throws JSException {
        System.out.println("page: " + methodName + (args == null ? "" : " " + Arrays.toString(args)));
        return null;
    }
}
