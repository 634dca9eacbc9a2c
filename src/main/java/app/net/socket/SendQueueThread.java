/*
 * Sends outgoing packets through one consumer thread: send enqueues, and run takes packets in FIFO
 * order and writes them to the current SocketThread. While the client is not connected, packets
 * are parked in pendingQueue, except authentication packets, which go out as soon as the socket is
 * open. flushPending moves parked packets back in their original order. If it is called while
 * still disconnected, run simply parks them again. ConnectionManager.reconnect swaps in the new
 * connection.
 */
package app.net.socket;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

public class SendQueueThread extends Thread {

    public MilatroClient client;
    public SocketThread connection;
    public final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    /**
     * Holds packets that could not be sent yet; only flushPending moves them back to sendQueue.
     */
    public final LinkedBlockingQueue pendingQueue = new LinkedBlockingQueue();
    public boolean running = false;

    public SendQueueThread(MilatroClient client) {
        this.client = client;
    }

    public void send(Packet packet) {
        try {
            sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void flushPending() {
        while (!pendingQueue.isEmpty()) {
            try {
                Object object = pendingQueue.take();
                sendQueue.put(object);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // A second call to run on an already running instance returns at once instead of starting
        // another consumer loop.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                // Blocks until a packet arrives, so the loop uses no CPU while idle.
                final Object object = sendQueue.take();
                if (connection != null && client.isConnected()) {
                    connection.send((Packet) object);
                } else if (((Packet) object).service == MessageType.AUTHEN.code) {
                    // Authentication may go out before the client counts as connected
                    if (connection != null && connection.isOpen()) {
                        connection.send((Packet) object);
                    } else {
                        // An authentication packet with no open socket waits with the rest until
                        // the next flushPending.
                        pendingQueue.put(object);
                    }
                } else {
                    pendingQueue.put(object);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
