/*
 * Handles the server's reply to a connect request on the client's executor, choosing a path from
 * the integer r. On r 0 it records the ICE servers, marks the client connected, stores its user
 * and flushes queued signaling. It then replays pending push register and unregister requests,
 * tells the connection listener, starts the watchdog on first connect and uploads stored call
 * trace stats. On r 15 it builds a new socket to the server named in the reply and hands it to the
 * client, send queue and watchdog before starting it. Any other r closes the connection without
 * reconnect and reports a coded error to the listener.
 */
package app.call.signaling;

import app.call.LabeledPair;
import app.network.GlobalState;
import app.network.PreferenceStore;
import app.network.RequestFactory;
import app.network.SocketAddressRegistry;
import app.storage.ChatDatabase;
import app.net.socket.ConnectionManager;
import app.net.socket.SendQueueThread;
import app.net.socket.SocketThread;
import app.net.socket.ConnectionWatchdog;
import app.net.socket.packet.Packet;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every step runs inside one task on client.getExecutor(), so handle() returns at once, and the
 * listener callbacks, database writes and network requests below happen on that executor.
 */
public class ConnectHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                MilatroConnectionListener connectionListener = client.getConnectionListener();
                // packageName and context keep these defaults only on the r 15 and error paths,
                // which return before the push and stats steps read them, so those steps always
                // see the values set on r 0.
                String packageName = "";
                Context context = null;
                String pushRegisterInfo = null;
                String pushUnregisterInfo = null;
                try {
                    packet.parsePayload();
                    // r selects one of three paths: 0 continues past this if-chain, while 15 and
                    // every other value return from run() inside their own branch.
                    int resp = packet.getInt("r");
                    if (resp == 0) {
                        JSONObject authJson = new JSONObject();
                        String userId = packet.getString("userId");
                        // projectId falls back to 0 when absent, while a missing userId or
                        // connectionId throws and sends the reply to the outer catch.
                        int projectId = packet.optInt("projectId", 0);
                        int connectionId = packet.getInt("connectionId");
                        authJson.put("userId", userId);
                        // authJson carries only the user and connection ids and is what
                        // client.onEvent receives once the client is marked connected.
                        authJson.put("connectionId", connectionId);

                        // The ICE server list is optional. Each entry must have urls; username and
                        // credential are empty when missing, as for a plain STUN server.
                        JSONArray iceServerConfigs = (JSONArray) packet.getJsonArray("ice_servers");
                        // When the list is absent, MilatroVideo.iceServers keeps whatever it held
                        // before; when present it is replaced as a whole, so an empty array leaves
                        // an empty list.
                        if (iceServerConfigs != null) {
                            LinkedList<LabeledPair> iceConfigList = new LinkedList<LabeledPair>();
                            for (int i = 0; i < iceServerConfigs.length(); i++) {
                                // A missing urls key throws JSONException here, before
                                // setConnected, so one bad entry fails the whole connect reply.
                                JSONObject iceConfigJson = iceServerConfigs.getJSONObject(i);
                                LabeledPair config = new LabeledPair(
                                        iceConfigJson.getString("urls"),
                                        iceConfigJson.optString("username"),
                                        iceConfigJson.optString("credential")

                                );
                                iceConfigList.add(config);
                            }
                            // store the ice config on MilatroVideo
                            MilatroVideo.iceServers = iceConfigList;
                        }

                        // The flag is set only once the required r 0 fields are read, so a
                        // malformed reply leaves the client unauthenticated.
                        client.setConnected(true);
                        client.setUserId(userId);
                        client.setProjectId(projectId);
                        client.onEvent(authJson);

                        // The connected user gets a local row the first time it is seen; an
                        // existing row is left as it is and not updated from this reply.
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        User connectedUser = db.getUser(userId);
                        if (connectedUser == null) {
                            connectedUser = new User(userId);
                            db.insertUser(connectedUser);
                        }

                        SendQueueThread signaling = client.getSignaling();
                        if (signaling != null) {
                            // This runs after the connected flag and user id are set above, so the
                            // queue flushes with that client state already in place.
                            signaling.flushPending();
                        }

                        context = client.getContext();
                        packageName = context.getPackageName();
                        // The pending push registration is stored per app, under push_register_
                        // followed by the package name.
                        String pushRegisterKey = "push_register_" + packageName;
                        pushRegisterInfo = PreferenceStore.getInstance(context).getString(pushRegisterKey);
                    } else if (resp == 15) {
                        // A missing change_to_server throws into the outer catch; an unparsable
                        // URI is only logged, and the branch still returns without touching the
                        // connection.
                        String changeToServer = packet.getString("change_to_server");
                        try {
                            URI changeToUri = new URI(changeToServer);
                            // The URI host is passed twice and the port comes from the URI; a URI
                            // without an explicit port gives getPort() -1.
                            SocketAddressRegistry.activeAddress = new SocketAddress
                                    (changeToUri.getHost(), changeToUri.getPort(), changeToUri.getHost());
                            client.setHostIndex(-1);
                            client.setRetryCount(0);
                            String wanIpv6 = "";
                            String wanIpv4 = "";
                            String lanIp = SocketAddressRegistry.activeAddress.getIp();
                            try {
                                // When several addresses of one family come back, the last one in
                                // the array wins for that family; a lookup failure is logged and
                                // leaves both strings empty.
                                InetAddress[] inetAddressList = InetAddress.getAllByName(lanIp);
                                if (inetAddressList != null) {
                                    for (InetAddress a : inetAddressList) {
                                        if (a != null) {
                                            if (a instanceof Inet4Address) {
                                                wanIpv4 = a.getHostAddress();
                                            } else if (a instanceof Inet6Address) {
                                                wanIpv6 = a.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean useIpv4 = false;
                            try {
                                // useIpv4 turns true if any non-loopback address on any local
                                // interface has a text form shorter than 17 characters; otherwise,
                                // or if listing interfaces fails, the IPv6 result is preferred.
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                if (interfaces != null) {
                                    while (interfaces.hasMoreElements()) {
                                        NetworkInterface networkInterface = interfaces.nextElement();
                                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                                        if (inetAddresses != null) {
                                            while (inetAddresses.hasMoreElements()) {
                                                InetAddress addr = inetAddresses.nextElement();
                                                String address = addr.getHostAddress();
                                                if (address != null && !addr.isLoopbackAddress() && address.length() < 17) {
                                                    useIpv4 = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String ip = "";
                            // Example: useIpv4 true with wanIpv4 empty matches neither branch, so
                            // ip falls back to lanIp, the redirect host string itself; the same
                            // happens with useIpv4 false and no IPv6 result.
                            if (useIpv4 && wanIpv4.length() > 0) {
                                ip = wanIpv4;
                            } else if (!useIpv4 && wanIpv6.length() > 0) {
                                ip = wanIpv6;
                            }
                            if (ip.length() == 0) {
                                ip = lanIp;
                            }
                            // The new socket reuses the current connection's listener and SSL
                            // setting, so client.getConnection() must be non-null on this path.
                            SocketThread newSocket = new SocketThread
                                    (client.getConnection().listener, ip, SocketAddressRegistry.activeAddress.getPort(),
                                            client.getConnection().useSsl,
                                            SocketAddressRegistry.activeAddress.getSslAcceptedIP());
                            // The new socket is handed to the client, the send queue and the
                            // watchdog before it starts, so none of them write to the old
                            // one.
                            client.setConnection(newSocket);
                            SendQueueThread signaling = client.getSignaling();
                            if (signaling != null) {
                                signaling.connection = newSocket;
                            }
                            ConnectionWatchdog watchdog = client.getWatchdog();
                            if (watchdog != null) {
                                watchdog.connection = newSocket;
                            }
                            try {
                                // A failure to start is only logged; the new socket is already
                                // installed everywhere, so the old one is not put back.
                                newSocket.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // Returning here skips the push, listener and stats steps below, which run
                        // only on r 0.
                        return;
                    } else {
                        // shouldReconnect is cleared before close(), so the connection manager
                        // already sees it false when the close happens.
                        SocketThread connection = client.getConnection();
                        if (connection != null) {
                            ConnectionManager listener = connection.listener;
                            if (listener != null) {
                                listener.shouldReconnect = false;
                            }
                            connection.close();
                        }
                        // Connecting is cleared before the listener is called, so the error
                        // callback runs with the client no longer marked as connecting.
                        client.setConnecting(false);
                        if (connectionListener != null) {
                            String argument = "Authentication failed.";
                            // Codes without a case, such as 9, 13, 14 or a negative value, fall to
                            // default with the generic message; the listener always gets resp as
                            // the error code.
                            switch (resp) {
                                case 1:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Access token is missing."));
                                    break;
                                case 2:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Access token can not be decoded."));
                                    break;
                                case 3:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Access token format is invalid."));
                                    break;
                                case 4:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "HS256 must be used to generate the access token."));
                                    break;
                                case 5:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "API key is not found."));
                                    break;
                                case 6:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Access token is expired or invalid."));
                                    // Code 6 is the only one that also asks the listener for a new
                                    // token, right after the error callback.
                                    connectionListener.onRequestNewToken(client);
                                    break;
                                case 7:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Access token payload is incorrect."));
                                    break;
                                case 8:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Project is not found."));
                                    break;
                                case 10:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Invalid signature."));
                                    break;
                                case 11:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Account expired."));
                                    break;
                                case 12:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, "Account deactivated."));
                                    break;
                                default:
                                    connectionListener.onConnectionError(client, new MilatroError(resp, argument));
                            }
                        }
                        return;
                    }

                    // handle push token
                    if (pushRegisterInfo != null) {
                        try {
                            JSONObject pushRegisterJson = new JSONObject(pushRegisterInfo);
                            // A stored value without status or token throws, which the inner catch
                            // logs, and the unregister step still runs.
                            String pushStatus = pushRegisterJson.getString("status");
                            if (pushStatus == null || !pushStatus.equals("registered")) {
                                final String token = pushRegisterJson.getString("token");
                                final int requestId;
                                // The increment and the read happen together under the lock, so
                                // this request gets the id it wrote, for example idBase 41 yields
                                // request id 42.
                                synchronized (GlobalState.sessionLock) {
                                    GlobalState.idBase += 1;
                                    requestId = GlobalState.idBase;
                                }
                                RequestFactory.registerPushToken(client, token, packageName, requestId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // push_unregister holds a JSON array; each entry needs token, user_id and
                    // project_id, and a bad entry ends the loop there, so earlier entries are sent
                    // and later ones are not.
                    pushUnregisterInfo = PreferenceStore.getInstance(context).getString("push_unregister");
                    if (pushUnregisterInfo != null) {
                        try {
                            JSONArray pushUnregisterArray = new JSONArray(pushUnregisterInfo);
                            for (int i = 0; i < pushUnregisterArray.length(); i++) {
                                JSONObject unregisterJson = pushUnregisterArray.getJSONObject(i);
                                final String token = unregisterJson.getString("token");
                                final String userId = unregisterJson.getString("user_id");
                                final int projectId = unregisterJson.getInt("project_id");
                                final int requestId;
                                synchronized (GlobalState.sessionLock) {
                                    GlobalState.idBase += 1;
                                    requestId = GlobalState.idBase;
                                }
                                RequestFactory.unregisterPushToken(client, token, packageName, userId, projectId, requestId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // When client.isActive() is false, this is the first connect: the flag is set,
                    // listeners receive false, and the watchdog is started if it is not
                    // already running. Otherwise listeners receive true.
                    if (!client.isActive()) {
                        client.setActive(true);
                        if (connectionListener != null) {
                            connectionListener.onConnectionConnected(client, false);
                        }
                        ConnectionWatchdog watchdog = client.getWatchdog();
                        // The running check skips start() when the watchdog is already going.
                        if (!watchdog.running) {
                            watchdog.start();
                        }
                    } else {
                        if (connectionListener != null) {
                            connectionListener.onConnectionConnected(client, true);
                        }
                    }

                    //send log to the server
                    String statsString = PreferenceStore.getInstance(context).getString("stats");
                    // Each stats entry is an object whose first key names the log type and maps to
                    // an array of records; only that first key is read.
                    if (statsString != null && statsString.length() > 0) {
                        // A malformed stored stats value throws into the outer catch, so the
                        // listener gets a -1 error after it was already told of the connection.
                        JSONArray statsArray = new JSONArray(statsString);
                        if (statsArray.length() > 0) {
                            for (int i = 0; i < statsArray.length(); i++) {
                                JSONObject statsJson = statsArray.getJSONObject(i);
                                String type = statsJson.keys().next();
                                JSONArray statsList = statsJson.getJSONArray(type);
                                if (statsList != null && statsList.length() > 0) {
                                    // Lists over 60 records go out in chunks. Trace for 130
                                    // records: sends after j 60 (indices 0 to 60, 61 records),
                                    // after j 120 (60 records) and after j 129 (9 records).
                                    if (statsList.length() > 60) {
                                        JSONArray subArray = new JSONArray();
                                        for (int j = 0; j < statsList.length(); j++) {
                                            subArray.put(statsList.getJSONObject(j));
                                            if ((j > 0 && j % 60 == 0) || j == statsList.length() - 1) {
                                                RequestFactory.sendCallTraceLog(context, client.getToken(), type, client.getDeviceId(), subArray);
                                                subArray = new JSONArray();
                                            }
                                        }
                                    } else {
                                        RequestFactory.sendCallTraceLog(context, client.getToken(), type, client.getDeviceId(), statsList);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is reported to the connection listener as an error. Steps
                    // after the failing one are skipped.
                    e.printStackTrace();
                    if (connectionListener != null) {
                        connectionListener.onConnectionError(client, new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
