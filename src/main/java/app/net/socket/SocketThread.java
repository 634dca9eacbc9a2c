/*
 * Keeps one client TCP connection, optionally over TLS, on its own thread and turns it into a
 * stream of framed packets. The constructor only builds an unconnected socket, so start() must be
 * called. run() then connects, checks the TLS host name, tells the ConnectionManager it is
 * connected, and feeds received bytes through readBuffer to parseMessages until the stream ends or
 * fails. Whatever the outcome, run() ends by closing and calling listener.reconnect. send() runs
 * on the caller's thread and writes one header-plus-payload frame per Packet straight to the
 * output stream.
 */
package app.net.socket;

import app.net.socket.packet.Packet;
import app.network.RequestFactory;
import app.text.WebRtcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketThread extends Thread {

    public InetSocketAddress address;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect in run.
     */
    public int timeout = 15000;
    public ConnectionManager listener;
    /**
     * Collects bytes across reads so that a message split over several reads stays whole; it is
     * filled in put mode, flipped for parsing and compacted afterwards.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
    public long lastActivity = System.currentTimeMillis();
    public boolean useSsl = false;
    public String sslHostname;
    /**
     * Shared by every instance; the first instance that uses TLS creates it, together with
     * hostnameVerifier.
     */
    public static SSLSocketFactory sslFactory;
    public static HostnameVerifier hostnameVerifier;
    public boolean connected = false;
    /**
     * When true the factory comes from RequestFactory, otherwise the JDK default factory is used.
     */
    public static boolean customSsl = true;

    public SocketThread(ConnectionManager listener, String host, int port, boolean useSsl, String sslHostname) {
        super("io-thread");
        this.address = new InetSocketAddress(host, port);
        this.listener = listener;
        this.useSsl = useSsl;
        this.sslHostname = sslHostname;

        // Only the socket object is created here; the blocking connect happens later in run, on
        // this thread rather than the caller's.
        if (useSsl) {
            if (sslFactory == null) {
                if (!customSsl) {
                    sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                } else {
                    try {
                        sslFactory = RequestFactory.createTrustedSocketFactory();
                    } catch (NoSuchAlgorithmException ex) {
                        Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (KeyManagementException ex) {
                        Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Set only when the factory is first created, so every later TLS instance reuses
                // the same verifier.
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            try {
                socket = sslFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            socket = new Socket();
        }
    }

    @Override
    public void run() {
        boolean connectResult = false;
        try {
            // Blocks for up to timeout ms; a refused or timed-out connect goes to the IOException
            // handler and leaves connectResult false.
            socket.connect(address, timeout);
            if (useSsl) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.addHandshakeCompletedListener(new HandshakeListener(this));
                // The handshake is forced here so that the session and peer certificate exist for
                // the host name check below.
                sslSocket.startHandshake();
                String peerPrincipal = "PeerPrincipal" + sslSocket.getSession().getPeerPrincipal();
                // A name mismatch closes the socket and throws, which is handled like any other
                // connect failure: connected() is not called, then the socket is closed and
                // reconnect is requested.
                if (!hostnameVerifier.verify(sslHostname, sslSocket.getSession())) {
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + sslHostname + "; PeerPrincipal: "
                            + sslSocket.getSession().getPeerPrincipal());
                }
            }
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // connected is set only after both streams exist, and isOpen relies on that.
            connectResult = connected = true;
        } catch (IOException e1) {
            WebRtcUtils.newBuilder("+++++++Error 1: ").append(address.getHostName()).append(" :").append(address.getPort()).toString();
        } catch (IllegalArgumentException e2) {
            WebRtcUtils.newBuilder("+++++++Error 2: ").append(e2.getMessage()).toString();
        }

        if (connectResult && socket.isConnected()) {
            listener.connected();
            while (socket.isConnected()) {
                try {
                    int bytesRead;
                    byte[] b = new byte[4096];
                    // read blocks until data arrives; a return of 0 loops again, and -1 means the
                    // peer closed the stream.
                    if ((bytesRead = input.read(b)) > 0) {
                        readBuffer.put(b, 0, bytesRead);
                        // flip exposes all the bytes gathered so far to parseMessages, and compact
                        // then moves whatever was left unread to the front. For example, with 10
                        // bytes buffered and 6 consumed, 4 bytes remain at position 0 for the next
                        // read to append to.
                        readBuffer.flip();
                        listener.parseMessages(this, readBuffer);
                        readBuffer.compact();
                    } else if (bytesRead < 0) {
                        // end of stream
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Reached both after a disconnect and after a failed connect, so the manager is asked to
        // reconnect in both cases.
        close();
        listener.reconnect(this);
    }

    public boolean isOpen() {
        // True only between a successful connect in run and a later close of the socket.
        return socket != null && connected && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        // Closes the socket first and then each stream that was opened; an IOException is logged
        // and the next step still runs.
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public boolean send(Packet packet) {
        // A JSON packet whose length is still 0 is serialised to UTF-8 here. After that its length
        // is nonzero, so sending the same packet again reuses those bytes.
        if (packet.json != null && packet.length == 0) {
            try {
                packet.payload = packet.json.toString().getBytes("UTF-8");
                packet.length = packet.payload.length;
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }
        // The 8 header bytes are the two MAGIC bytes, a 4-byte payload length and a 2-byte service
        // code, in big-endian order; a 10-byte payload gives an 18-byte frame.
        int length = packet.length + 8;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(Packet.MAGIC);
        buffer.putInt(packet.length);
        buffer.putShort(packet.service);
        buffer.put(packet.payload);
        buffer.flip();

        byte[] data = buffer.array();
        int offset = 0;
        length = buffer.remaining();

        boolean success = false;
        // If the output is missing or the socket is not connected, nothing is written, false is
        // returned and onMessageSent is not called.
        if (output != null && socket.isConnected()) {
            try {
                output.write(data, offset, length);
                success = true;
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String msg = "Send: " + packet;
        if (success) {
            listener.onMessageSent(packet, this);
        }
        return success;
    }
}
