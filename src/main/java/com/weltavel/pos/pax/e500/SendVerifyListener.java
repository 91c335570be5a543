/*
 * Callback pair: success carries a String result, failure an error message.
 */
package com.weltavel.pos.pax.e500;

public interface SendVerifyListener {
    void onSucc(String result);
    void onError(String errMsg);
}
