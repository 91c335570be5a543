/*
 * Stand-in for PAX's USB library (com.pax.commonlib), which no registry serves: written from
 * TrnManager's calls alone, with only the members it calls.
 */
package com.pax.commonlib.comm;

import java.io.IOException;

/**
 * A link to a terminal. Failures throw.
 */
public interface IComm {
    enum ConnectStatus {
        CONNECTED,
        DISCONNECTED
    }

    void connect() throws IOException;

    void disconnect() throws IOException;

    ConnectStatus getConnectStatus();

    /**
     * How long recv waits, in milliseconds.
     */
    void setTransTimeout(int timeout);

    void send(byte[] data) throws IOException;

    /**
     * Waits up to the trans timeout for the first byte, then gives up to len bytes of what came,
     * possibly none.
     */
    byte[] recv(int len) throws IOException;

    /**
     * Gives at once what has come, possibly none.
     */
    byte[] recvNonBlocking() throws IOException;
}
