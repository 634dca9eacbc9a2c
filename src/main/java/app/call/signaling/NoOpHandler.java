/*
 * Accepts a packet and does nothing, so commands routed here are ignored.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;

public class NoOpHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {

    }
}
