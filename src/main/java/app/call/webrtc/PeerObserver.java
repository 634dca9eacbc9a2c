/*
 * Empty interface with no methods, usable only as a type.
 */
package app.call.webrtc;

public interface PeerObserver {
}
