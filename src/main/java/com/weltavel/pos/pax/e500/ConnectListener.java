/*
 * Callback pair reporting a connection's success, or failure with a message.
 */
package com.weltavel.pos.pax.e500;

public interface ConnectListener {
    void onSucc();
    void onError(String errMsg);
}
