package com.solrator.toolkit.roaming;

import java.io.IOException;

/**
 * A connection to the Roaming Server that carries roaming messages: an operation (1 login, 2 deregister,
 * 3 server version, 4 update, 5 update the files of another user), a message type within it and a body.
 */
public interface RoamingTransport {

    /**
     * Sends one message. The operation is one of the codes listed above, and messageType is read
     * within that operation.
     */
    void send(int operation, int messageType, byte[] body) throws IOException, RoamingException;

    /** Reads the next message. */
    RoamingMessage receive() throws IOException, RoamingException;

    /** Reads the next message, which must be of the given operation and message type. */
    RoamingMessage receive(int operation, int messageType) throws IOException, RoamingException;

    /**
     * Declares no checked exception, so a failure while closing is not reported to the caller.
     */
    void close();

    /** The header of a roaming message. */
    public static class Header {
        private final int operation;
        private final int messageType;
        private final int identifierType;
        private final boolean encrypted;

        public Header(int operation, int messageType, int identifierType, boolean encrypted) {
            this.operation = operation;
            this.messageType = messageType;
            this.identifierType = identifierType;
            this.encrypted = encrypted;
        }

        public int getOperation() {
            return operation;
        }

        public int getMessageType() {
            return messageType;
        }
    }

    /** The (decrypted) body of a roaming message. */
    public static class Content {
        private final byte[] value;

        public Content(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /** A roaming message: header and body. */
    public static class RoamingMessage {
        private final Header header;
        private final Content content;

        /**
         * The body is wrapped as given, not copied. getBody and getContent().getValue() return
         * this same array.
         */
        public RoamingMessage(Header header, byte[] body) {
            this.header = header;
            this.content = new Content(body);
        }

        public Header getHeader() {
            return header;
        }

        public Content getContent() {
            return content;
        }

        public byte[] getBody() {
            return content.getValue();
        }
    }
}
