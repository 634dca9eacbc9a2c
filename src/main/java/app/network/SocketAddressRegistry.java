/*
 * A static list of socket addresses plus a separately held active address, both shared
 * process-wide.
 */
package app.network;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

public class SocketAddressRegistry {
    public static ArrayList<SocketAddress> socketAddresses = new ArrayList<>();
    public static SocketAddress activeAddress;
}
