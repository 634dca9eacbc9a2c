/*
 * Small static helpers used for SDP assembly and messages: string joins built through
 * StringBuilder, a rotated sum, paired packet puts and constraint appends.
 */
package app.text;

import java.util.List;

import app.net.socket.packet.Packet;

import org.webrtc.MediaConstraints;

public class WebRtcUtils {

    /**
     * The sum wraps on int overflow before rotating; for example, 1, 2 and 3 with shift 1 give 6,
     * rotated to 12.
     */
    public static int rotateSum(int first, int second, int third, int shift) {
        return Integer.rotateLeft(first + second + third, shift);
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String appendBoth(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static void putIntAndValue(int number, Packet packet, String numberKey, String valueKey, Object value) {
        packet.put(numberKey, number);
        packet.put(valueKey, value);
    }

    public static void addConstraint(String key, String value, List list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
