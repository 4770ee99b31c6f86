/*
 * Supplies the fixed version string that main prints at startup.
 */
package bk2010;

public final class Version {
    public static String get() {
        return "0.8 alpha 8";
    }

    private Version() {}
}
