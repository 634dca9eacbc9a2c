package app.net.socket;

import app.network.GlobalState;
import app.network.RequestFactory;
import app.network.SocketAddressRegistry;
import app.call.signaling.CommandHandler;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This manages the connection with the signaling server
 *
 */
public class ConnectionManager {

    public MilatroClient client;
    public boolean shouldReconnect = true;
    public int initialRetryDelay = 500;
    public int maxRetryDelay = 5000;
    public int retryDelay = initialRetryDelay;

    public ConnectionManager(MilatroClient milatroClient) {
        this.client = milatroClient;
    }

    /**
     * Receive a packet from the server and process it. This parses out the
     * command and dispatches the CommandHandler registered for it.
     *
     * @param packet The packet to process
     */
    public void dispatch(Packet packet, SocketThread connection) {
        // The null check runs under the shared listener lock; lastActivity is updated outside it.
        synchronized (GlobalState.listenerLock) {
            if (connection == null) {
                return;
            }
        }

        // Something came in from the server. It's clearly still alive so reset the last time
        // we've received data from the server.
        connection.lastActivity = System.currentTimeMillis();

        String debugMsg = "Milatro ";
        debugMsg += packet;

        // Handlers are looked up by the packet's service code.
        CommandHandler processor = CommandHandler.handlers.get(packet.service);
        if (processor != null) {
            try {
                processor.handle(client, packet);
            } catch (Exception e) {
                // Catch any exception thrown by the processor instead of letting it
                // go up to the network stack
                e.printStackTrace();
                debugMsg = "Error in processor: " + processor;
            }
        } else {
            debugMsg = "Could not found processor for: " + packet;
        }
    }

    /**
     * Called when a message is about to be sent to the server.
     *
     * @param message The packet which is about to be sent to the server
     * @param connection The SocketThread instance on which the packet to be
     * sent
     */
    public void onMessageSent(Packet message, SocketThread connection) {
    }

    /**
     * Called when the socket is open: resets the backoff and authenticates.
     */
    public void connected() {
        retryDelay = initialRetryDelay;
        RequestFactory.authenticate(client);
    }

    /**
     * Called when a client connection with the server has been
     * lost. Attempt a reconnection
     *
     * @param connection The SocketThread instance on which the error has
     * occurred
     */
    public void reconnect(SocketThread connection) {
        // The whole reconnect, including the backoff sleep, holds the lock, so dispatch waits
        // meanwhile.
        synchronized (GlobalState.listenerLock) {
            if (connection == null) {
                return;
            }

            client.setConnected(false);
            MilatroConnectionListener listener = client.getConnectionListener();
            if (listener != null) {
                listener.onConnectionDisconnected(client, shouldReconnect);
            }

            if (shouldReconnect) {
                String debugMsg = "Trying reconnect after " + retryDelay + " ms";
                try {
                    // The sleep uses the old delay; with the defaults the waits are 500, 1000,
                    // 2000, 4000, then 5000 ms from then on.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Implement backoff for reconnects
                retryDelay *= 2;
                if (retryDelay > maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                }

                int hostIndex = client.getHostIndex();
                // After repeated failures the next host in the list is tried, wrapping to 0 past
                // the last one; -1 means the active address.
                if (client.getRetryCount() >= 2) {
                    if (hostIndex == -1 || hostIndex > (SocketAddressRegistry.socketAddresses.size() - 2)) {
                        hostIndex = 0;
                    } else {
                        hostIndex++;
                    }

                    client.setHostIndex(hostIndex);
                    // Reset to -1 so the increment at the end of this attempt brings it back to 0.
                    client.setRetryCount(-1);
                }
                SocketAddress socketAddress;
                if (hostIndex == -1) {
                    socketAddress = SocketAddressRegistry.activeAddress;
                } else {
                    socketAddress = SocketAddressRegistry.socketAddresses.get(hostIndex);
                }

                String ip = socketAddress.getIp();
                int port = socketAddress.getPort();
                String sslAcceptedIP = socketAddress.getSslAcceptedIP();

                String ipv4 = "";
                String ipv6 = "";

                // Resolve the host into its last IPv4 and IPv6 addresses
                try {
                    // When several addresses resolve, the last IPv4 and last IPv6 one win; on
                    // failure the host string is used as is.
                    InetAddress[] addrs = InetAddress.getAllByName(ip);
                    if (addrs != null) {
                        for (InetAddress addr : addrs) {
                            if (addr != null) {
                                if (addr instanceof Inet4Address) {
                                    ipv4 = addr.getHostAddress();
                                } else if (addr instanceof Inet6Address) {
                                    ipv6 = addr.getHostAddress();

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean isIpv6Only = true;

                // A non-loopback address short enough to be IPv4 means the device has IPv4
                try {
                    Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
                            Enumeration addresses = networkInterface.getInetAddresses();
                            if (addresses == null) {
                                continue;
                            }
                            while (addresses.hasMoreElements()) {
                                InetAddress inetAddress = (InetAddress) addresses.nextElement();
                                String address = inetAddress.getHostAddress();
                                // Addresses under 17 characters are taken as IPv4 text, since IPv6
                                // text is usually longer.
                                if (address != null && !inetAddress.isLoopbackAddress() && address.length() < 17) {
                                    isIpv6Only = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On an IPv6-only device the resolved IPv6 address is used; otherwise IPv4. Each
                // falls back to the host name when empty.
                if (isIpv6Only) {
                    if (ipv6.length() > 0) {
                        ip = ipv6;
                    }
                } else {
                    if (ipv4.length() > 0) {
                        ip = ipv4;
                    }
                }

                // The new socket keeps the old connection's SSL setting.
                SocketThread con = new SocketThread(this, ip, port, connection.useSsl, sslAcceptedIP);
                client.setConnection(con);
                SendQueueThread signaling = client.getSignaling();
                if (signaling != null) {
                    // The send queue and watchdog are pointed at the new connection before it
                    // starts, so neither keeps using the closed one.
                    signaling.connection = con;
                }
                ConnectionWatchdog watchdog = client.getWatchdog();
                if (watchdog != null) {
                    watchdog.connection = con;
                }

                try {
                    con.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                int retryCount = client.getRetryCount() + 1;
                client.setRetryCount(retryCount);
            }
        }
    }

    /**
     * Parse over the wire messages from the server and dispatch
     * to processors
     *
     * @param connection The connection on which the message was received
     * @param buffer The buffer containing messages from the server.
     */
    public void parseMessages(SocketThread connection, ByteBuffer buffer) {
        // Frames are 2 header bytes, a 4-byte payload length, a 2-byte service code, then the
        // payload.
        while (buffer.remaining() > 0) {
            // Fewer than 8 bytes cannot hold a header; the remainder is left in the buffer.
            if (buffer.remaining() < 8) {
                break;
            }

            // Mark the current position so that we can reset to it
            buffer.mark();

            byte[] headers = new byte[2];
            buffer.get(headers);

            int payloadLength = buffer.getInt();
            short service = buffer.getShort();

            // Create the packet and set the payload on it
            Packet packet = new Packet(service);
            if (payloadLength > 0) {
                if (buffer.remaining() < (payloadLength)) {
                    // An incomplete payload rewinds to the frame start so it is parsed again once
                    // more data arrives.
                    buffer.reset();
                    return;
                }

                byte[] payload = new byte[payloadLength];
                if (payloadLength > 0) {
                    buffer.get(payload);
                }
                packet.setPayload(payload);
            }
            dispatch(packet, connection);
        }
    }
}
