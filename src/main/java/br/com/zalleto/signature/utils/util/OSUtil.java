/*
 * Detects Windows by checking that the os.name property starts with windows, ignoring case.
 */
package br.com.zalleto.signature.utils.util;

public final class OSUtil {

    private OSUtil() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
