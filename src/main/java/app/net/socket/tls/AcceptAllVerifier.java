package app.net.socket.tls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String s, SSLSession ssls) {
        return true;
    }
}
