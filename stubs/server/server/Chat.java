/*
 * The replacement server's chat and live chat: users, conversations, messages, queues and chat requests; part of {@link MilatroServer}, for the tests and the example
 * only.
 */
package server;

class Chat {
    final MilatroServer server;

    Chat(MilatroServer server) {
        this.server = server;
    }
}
