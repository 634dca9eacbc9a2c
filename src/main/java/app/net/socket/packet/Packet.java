/*
 * Holds one message of the socket protocol: a service code plus a payload that is either raw bytes
 * or a JSON object. Outgoing packets are usually filled with put and serialised by the sender.
 * Incoming ones get raw bytes through setPayload and are decoded with parsePayload before the
 * typed getters are used. Those getters read only the JSON object and ignore the raw bytes.
 */
package app.net.socket.packet;

import app.text.WebRtcUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Packet {

    /**
     * Frame marker that SocketThread.send writes first, encoded with the platform default charset.
     */
    public static final byte[] MAGIC = "ST".getBytes();
    /**
     * Payload byte count; SocketThread.send serialises json only while this is 0.
     */
    public int length = 0;
    public short service = 0;
    public byte[] payload = new byte[0];
    public JSONObject json = null;

    public Packet() {
    }

    public Packet(short service) {
        this.service = service;
    }

    public Packet(MessageType messageType) {
        this.service = messageType.code;
    }

    public void setPayload(byte[] data) {
        this.payload = data;
        this.length = payload.length;
    }

    /**
     * Creates the JSON object on first use; on a JSONException the error is printed and the value
     * is dropped.
     */
    public void put(String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String data = json == null ? new String(payload) : json.toString();
        // The service short is widened to int to look up its MessageType name; codes without an
        // entry print as a number marked unknown.
        if (MessageType.byCode.get((int) service) != null) {
            return WebRtcUtils.newBuilder("Service=")
                    .append(MessageType.byCode.get((int) service))
                    .append(" | DATA=").append(data).toString();
        } else {
            return WebRtcUtils.newBuilder("Service=").append(service)
                    .append(" (UNKNOW_PACKET) | DATA=").append(data).toString();
        }
    }

    public Object get(String key) {
        Object res = null;
        try {
            // Returns null both when there is no JSON and when the key is missing, because the
            // JSONException is swallowed.
            res = json != null ? json.get(key) : null;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public Object getJsonArray(String key) {
        if (json != null) {
            return json.optJSONArray(key);
        }
        return null;
    }

    /**
     * This getter and the ones like it return null, 0 or false when no JSON is set, but throw
     * JSONException when the JSON lacks the key or holds the wrong type.
     */
    public Integer getInt(String key) throws JSONException {
        return json != null ? json.getInt(key) : null;
    }

    public long getLong(String key) throws JSONException {
        return json != null ? json.getLong(key) : 0;
    }

    public String getString(String key) throws JSONException {
        return json != null ? json.getString(key) : null;
    }

    public void parsePayload() {
        // An empty payload leaves json untouched, and invalid JSON is printed and also leaves json
        // as it was. The default-charset fallback runs only if UTF-8 were unsupported.
        if (length > 0) {
            try {
                json = new JSONObject(new String(payload, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                try {
                    json = new JSONObject(new String(payload));
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                }
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        return json != null ? json.getBoolean(key) : false;
    }

    public String optString(String key, String fallback) {
        return json != null ? json.optString(key, fallback) : null;
    }

    public Integer optInt(String key, Integer fallback) {
        return json != null ? json.optInt(key, fallback) : null;
    }
}
