package app.net.socket;

import app.network.GlobalState;

/**
 * Closes the connection when nothing has arrived for too long, which triggers a reconnect.
 */
public class ConnectionWatchdog extends Thread {

    public SocketThread connection;
    public boolean running = false;

    @Override
    public void run() {
        running = true;
        while (running) {
            if (connection != null && connection.isOpen()) {
                long now = System.currentTimeMillis();
                //Nếu quá thời gian chờ cộng thêm 15s không nhận được dữ liệu thì chủ động ngắt để kết nối lại
                if (now - connection.lastActivity > GlobalState.timeoutMs + 15000) {
                    connection.close();
                }
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
