package com.milatro.common;

/**
 * A signaling server address: the ip or host name, its port, and the name its TLS certificate must
 * carry.
 */
public class SocketAddress {
    /**
     * The address the socket connects to.
     */
    private final String ip;
    private final int port;
    /**
     * Kept apart from ip because the name the certificate must carry can differ from the address
     * connected to.
     */
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
