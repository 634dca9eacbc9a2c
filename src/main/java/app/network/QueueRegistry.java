/*
 * A shared static concurrent map from a string key to a queue of packets.
 */
package app.network;

import app.net.socket.packet.Packet;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class QueueRegistry {
    public static ConcurrentHashMap<String, Queue<Packet>> queuesByKey = new ConcurrentHashMap<>();
}
