package com.solrator.toolkit.roaming;

import java.io.IOException;
import java.net.Socket;

/**
 * The roaming message connection of the update, deregister and version requests (over TLS, or plain for
 * the version), with the version answers of the Roaming Server.
 */
public class RoamingConnection2 extends RoamingConnection {

    /** A Roaming Server of version 5.0 answers a version request with these bytes. */
    public static final byte[] VERSION_50 = { 5, 0 };
    /** A Roaming Server of version 5.1 answers a version request with these bytes. */
    public static final byte[] VERSION_51 = { 5, 1 };

    /**
     * Framing and encryption are inherited unchanged; this class only adds the version answers.
     */
    public RoamingConnection2(Socket socket) throws IOException {
        super(socket);
    }
}
