/*
 * Holds a changeable, process-wide retry limit that starts at 8.
 */
package app.network;

public class Defaults {
    public static int maxRetries = 8;
}
