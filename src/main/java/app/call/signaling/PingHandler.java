/*
 * Answers each PING from the server by sending a new PING packet, skipped when the client has no
 * signaling connection.
 */
package app.call.signaling;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;

public class PingHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        Packet pingPacket = new Packet(MessageType.PING);
        if (client.getSignaling() != null) {
            client.getSignaling().send(pingPacket);
        }
    }
}
