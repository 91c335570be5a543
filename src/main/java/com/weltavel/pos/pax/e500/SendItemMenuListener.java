/*
 * Callback pair: success carries a String result, failure an error message.
 */
package com.weltavel.pos.pax.e500;

public interface SendItemMenuListener {
    void onSucc(String itemTrnParam);
    void onError(String errMsg);
}
