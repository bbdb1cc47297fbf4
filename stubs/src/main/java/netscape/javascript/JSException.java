/*
 * Stand-in for the Java Plug-in's JavaScript bridge: the exception its calls throw.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
}
