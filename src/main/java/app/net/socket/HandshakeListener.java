/*
 * Takes a SocketThread and a handshake-completed event but acts on neither; the constructor keeps
 * no reference.
 */
package app.net.socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class HandshakeListener implements HandshakeCompletedListener {

    public HandshakeListener(SocketThread socketThread) {
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent hce) {
    }
}
