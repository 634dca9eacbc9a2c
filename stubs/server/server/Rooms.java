/*
 * The replacement server's video rooms: participants, tracks and their connections; part of {@link MilatroServer}, for the tests and the example
 * only.
 */
package server;

class Rooms {
    final MilatroServer server;

    Rooms(MilatroServer server) {
        this.server = server;
    }
}
