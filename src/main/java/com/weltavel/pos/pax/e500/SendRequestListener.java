/*
 * Callback pair: success carries a ResponseTrnParam, failure an error message.
 */
package com.weltavel.pos.pax.e500;

public interface SendRequestListener {
    void onSucc(ResponseTrnParam respTrnParam);
    void onError(String errMsg);
}
