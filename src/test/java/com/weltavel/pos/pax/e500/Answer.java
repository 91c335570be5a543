package com.weltavel.pos.pax.e500;

/**
 * One listener for every job: keeps the answer as "onSucc", "onSucc <result>" or
 * "onError <message>", and the transaction's reply.
 */
public class Answer implements ConnectListener, SendVerifyListener, SendItemMenuListener,
        SendRemoveAllItemMenuListener, SendRequestListener {
    public volatile String result;
    public ResponseTrnParam response;

    @Override
    public void onSucc() {
        result = "onSucc";
    }

    @Override
    public void onSucc(String result) {
        this.result = "onSucc " + result;
    }

    @Override
    public void onSucc(ResponseTrnParam respTrnParam) {
        response = respTrnParam;
        result = "onSucc";
    }

    @Override
    public void onError(String errMsg) {
        result = "onError " + errMsg;
    }
}
