/*
 * Fixed build switches, each returning Boolean false; LogUtils checks isLogConsole before echoing
 * to standard output.
 */
package eldeno.noorex.utils;

public class FlavorUtils {

    public static Boolean isDevBuild() {
        return false;
    }

    public static Boolean isLogConsole() {
        return false;
    }

    public static Boolean isFakeLocationAvailable() {
        return false;
    }

    public static Boolean isLocalOnlyTaximeter() {
        return false;
    }
}
