/*
 * The replacement server's one-to-one and room-based calls; part of {@link MilatroServer}, for the tests and the example
 * only.
 */
package server;

class Calls {
    final MilatroServer server;

    Calls(MilatroServer server) {
        this.server = server;
    }
}
