/*
 * Drives a USB-attached payment terminal using JSON messages framed by fixed STX, ETX and Message
 * ID fields, a zero-padded length and a one-byte XOR check value. One shared instance finds the
 * device by vendor and product id and connects through the shared CommUsbHost. It stores the
 * connection in iComm, which each send method tests before doing any work. Each send method builds
 * its frame on a new worker thread, exchanges it through one of the synchronized transport
 * helpers, and posts the listener callback through handler. A failed or unparsed exchange sends
 * the literal "{15}" to the terminal before onError, and a validated transaction reply is answered
 * with "{6}".
 */
package com.weltavel.pos.pax.e500;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pax.commonlib.comm.CommUsbHost;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection state lives in instance fields and a static host, so every caller of getInstance
 * shares one link to the terminal.
 */
public class TrnManager {

    private static final String TAG = "TrnManager";

    /**
     * Refers to the same object as host once set. The transport helpers use it without a null
     * check, so they are reached only behind the connected test in each public method.
     */
    private IComm iComm;
    private static TrnManager instance;
    private Context context;
    /**
     * Shared by every caller. The subclass built in getInstance overrides reset() to do nothing.
     */
    private static CommUsbHost host = null;
    /**
     * Set by isPaxDevice to the first matching device, or to null when none matches. disconnectUSB
     * also requires it to be non-null.
     */
    private UsbDevice paxDevice;
    /**
     * Replaced by each call that starts work. Earlier threads keep running without a reference,
     * and nothing joins them.
     */
    private Thread threadHandleDevice = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the instance.
     * Every posted Runnable therefore runs on that thread, including connect, disconnect and most
     * listener callbacks, and a thread without a Looper makes construction throw. handleMessage
     * does nothing because only post is used.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Turns on TrnLog debug output and loads the response-code table that every
     * RespCode.getRespCodeMsg call below reads from.
     */
    private TrnManager(Context context) {
        this.context = context;
        TrnLog.debug(true);
        RespCode.initRespCodeTable();
    }

    /**
     * Lazy creation without synchronization, so the context from the first call is the one kept
     * and later contexts are ignored. host is built in the same branch, so it is non-null once any
     * instance exists.
     */
    public static TrnManager getInstance(Context context) {
        if (instance == null) {
            instance = new TrnManager(context);
            host = new CommUsbHost(context) {
                @Override
                public synchronized void reset() {

                }
            };
        }
        return instance;
    }

    /**
     * Returns whatever host reports as attached peers. isPaxDevice iterates the result without a
     * null check.
     */
    private ArrayList<CommUsbHost.UsbDeviceInfo> getUSBDevices() {
        TrnLog.w(TAG, "search USB device");
        return host.getPeerDevice();
    }

    /**
     * Clears paxDevice first so a device from an earlier scan is not reused. It then logs each
     * device's descriptor fields and stops at the first one whose vendor and product ids equal the
     * fixed pair, so true means paxDevice now holds that device.
     */
    private boolean isPaxDevice() {
        ArrayList<CommUsbHost.UsbDeviceInfo> usbDeviceInfos = getUSBDevices();
        paxDevice = null;
        for (int i = 0; i < usbDeviceInfos.size(); i++) {
            CommUsbHost.UsbDeviceInfo deviceInfo = usbDeviceInfos.get(i);
            TrnLog.w("DeviceId:", deviceInfo.getDevice().getDeviceId() + "");
            TrnLog.w("DeviceName:", deviceInfo.getDevice().getDeviceName());
            TrnLog.w("VendorId:", deviceInfo.getDevice().getVendorId() + "");
            TrnLog.w("ProductId:", deviceInfo.getDevice().getProductId() + "");
            TrnLog.w("DeviceClass:", deviceInfo.getDevice().getDeviceClass() + "");
            TrnLog.w("DeviceSubclass:", deviceInfo.getDevice().getDeviceSubclass() + "");
            TrnLog.w("DeviceProtocol:", deviceInfo.getDevice().getDeviceProtocol() + "");
            // PAX terminal
            if ((deviceInfo.getDevice().getVendorId() == 0x1234) && (deviceInfo.getDevice().getProductId() == 0x0101)) {
                paxDevice = deviceInfo.getDevice();
                return true;
            }
        }
        return false;
    }

    //Connect to USB
    public void connectToUSB(ConnectListener listener) {
        // The worker thread only posts to handler, so the scan, the connect and the listener call
        // all run on the handler's thread and occupy it while connect works. Finding no device, or
        // an exception from connect, reports the message for code -1.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Check Is Paxdevice or Not
                        if (isPaxDevice() && paxDevice != null)
                        {
                            try {
                                // The device must be given to host before connect. iComm is then
                                // pointed at host, which is what lets connectStatus and the send
                                // methods proceed.
                                host.setPaxSpecialUsbDevice(paxDevice);
                                iComm = host;
                                TrnLog.w(TAG, "Try to Connect to USB device");
                                iComm.connect();
                                if (iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED) {
                                    TrnLog.w(TAG, "Connected to USB device");
                                    listener.onSucc();
                                }
                            } catch (Exception ex) {
                                listener.onError(RespCode.getRespCodeMsg(-1));
                                TrnLog.e(TAG, "Cannot Connect to USB device!");
                            }
                        } else {
                            listener.onError(RespCode.getRespCodeMsg(-1));
                            TrnLog.e(TAG, "Cannot Connect to USB device!");

                        }
                    }
                });
            }
        });
        threadHandleDevice.start();
    }

    /**
     * iComm is assigned only after connectToUSB finds a matching device. Before that, this gives
     * false and every send method reports an error.
     */
    public boolean connectStatus() {
        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED)
            return true;
        else
            return false;
    }

    //Disconnect to USB
    public void disconnectUSB(ConnectListener listener) {
        // As in connectToUSB, the work runs on the handler's thread. The code -2 message is
        // reported when nothing is connected or disconnect throws. onSucc is called only if the
        // status afterwards reads DISCONNECTED. iComm stays set, so connectStatus then returns
        // false through the status check rather than the null check.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Check Is Connect to USB with Connect Status
                        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED &&
                                paxDevice != null) {
                            try {
                                iComm.disconnect();
                                if (iComm.getConnectStatus() == IComm.ConnectStatus.DISCONNECTED) {
                                    TrnLog.w(TAG, "disconnect USB device");
                                    listener.onSucc();
                                }
                            } catch (Exception ex) {
                                listener.onError(RespCode.getRespCodeMsg(-2));
                                TrnLog.e(TAG, "Cannot disconnect USB device!");
                            }
                        } else {
                            listener.onError(RespCode.getRespCodeMsg(-2));
                            TrnLog.e(TAG, "Cannot disconnect USB device!");

                        }
                    }
                });
            }
        });
        threadHandleDevice.start();
    }

    /**
     * Sends the Message ID "88" frame and succeeds only when the reply text equals the code 6
     * message. When not connected, only the code 15 error is posted and nothing is sent.
     */
    public void sendVerify(SendVerifyListener listener) {
        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED) {

            threadHandleDevice = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject verifyJson = new JSONObject();
                    try {
                        verifyJson.put("STX", "02");
                        verifyJson.put("Message Len", "0000");
                        verifyJson.put("Message ID", "88");
                        verifyJson.put("ETX", "03");
                        // The length is measured with the four-character placeholder in place and
                        // without the outer braces, so the padded value swapped in keeps the text
                        // the same length while the count has at most four digits. For example, an
                        // inner length of 62 becomes "0062".
                        String myJson = verifyJson.toString();
                        String msgLen = myJson.substring(1, myJson.length() - 1).length() + "";
                        // These branches pad to width four, and a count of 10000 or more keeps all
                        // its digits.
                        if (msgLen.length() >= 4) {
                            verifyJson.put("Message Len", msgLen);
                        } else if (msgLen.length() == 3) {
                            verifyJson.put("Message Len", "0" + msgLen);
                        } else if (msgLen.length() == 2) {
                            verifyJson.put("Message Len", "00" + msgLen);
                        } else if (msgLen.length() == 1) {
                            verifyJson.put("Message Len", "000" + msgLen);
                        } else {
                            verifyJson.put("Message Len", msgLen);
                        }

                        myJson = verifyJson.toString();
                        // The LRC covers the inner text including the final length, but it is
                        // computed before the LRC key itself is added. The receiver must therefore
                        // exclude that key when recomputing, as sendRequest does for replies.
                        String LRC = getLRC((myJson.substring(1, myJson.length() - 1)).getBytes(), (myJson.substring(1, myJson.length() - 1)).getBytes().length);
                        verifyJson.put("LRC", LRC);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // toString now includes the LRC field, so the bytes sent are the
                    // length-counted text plus braces and that field.
                    String sendData = verifyJson.toString();
                    // The second argument is a count of recvNonBlocking calls, not milliseconds.
                    byte[] recvData = dataSendAndRecvNonBlock(sendData, 5000);
                    // bcd2Str turns the reply bytes into text, which is then compared whole
                    // against the code 6 message.
                    String apduRecv = Convert.bcd2Str(recvData);
                    TrnLog.w(TAG, "Recv data string: " + apduRecv);
                    if (apduRecv != null && apduRecv.equals(RespCode.getRespCodeMsg(6))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucc(RespCode.getRespCodeMsg(6));
                            }
                        });

                    } else {
                        // Any other reply, including none, sends "{15}" to the terminal before
                        // onError with the code 15 message, and both run on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dataSend("{15}");
                                    listener.onError(RespCode.getRespCodeMsg(15));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                    }
                }
            });
            threadHandleDevice.start();
        } else {
            // Not connected: only the callback is posted, and nothing reaches the terminal.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onError(RespCode.getRespCodeMsg(15));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            TrnLog.e(TAG, "not connected");
        }
    }

    /**
     * Builds the Message ID "89" frame from the request fields the same way sendVerify does: a
     * placeholder length, then the padded inner length, then an LRC over the inner text.
     * JSONObject.put removes a key whose value is null, so null request fields neither appear nor
     * count toward the length. A JSONException is printed and the partly built object is still
     * returned.
     */
    private String generateRequestJson(RequestTrnParam trnParam) {
        JSONObject object = new JSONObject();
        try {
            object.put("STX", "02");
            object.put("Message Len", "0000");
            object.put("Message ID", "89");
            object.put("Request Type", trnParam.RequestType);
            object.put("Processing Code", trnParam.ProcessingCode);
            object.put("Service Code", trnParam.ServiceCode);
            object.put("Spent Amount", trnParam.SpentAmount);
            object.put("Discount Amount", trnParam.DiscountAmount);
            object.put("Invoice Count", trnParam.InvoiceCount);
            object.put("Invoice No", trnParam.InvoiceNo);
            object.put("Bill ID", trnParam.BillID);
            object.put("Payment ID", trnParam.PaymentID);
            object.put("Tel", trnParam.Tel);
            object.put("National ID", trnParam.NationalID);
            object.put("Name", trnParam.Name);
            object.put("Acc NO", trnParam.AccNO);
            object.put("Charge ID", trnParam.ChargeID);
            object.put("Other", trnParam.Other);
            object.put("Print Description", trnParam.PrintDescription);
            object.put("ETX", "03");

            String myJson = object.toString();
            String msgLen = myJson.substring(1, myJson.length() - 1).length() + "";
            if (msgLen.length() >= 4) {
                object.put("Message Len", msgLen);
            } else if (msgLen.length() == 3) {
                object.put("Message Len", "0" + msgLen);
            } else if (msgLen.length() == 2) {
                object.put("Message Len", "00" + msgLen);
            } else if (msgLen.length() == 1) {
                object.put("Message Len", "000" + msgLen);
            } else {
                object.put("Message Len", msgLen);
            }
            myJson = object.toString();
            String LRC = getLRC((myJson.substring(1, myJson.length() - 1)).getBytes(), (myJson.substring(1, myJson.length() - 1)).getBytes().length);
            object.put("LRC", LRC);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return object.toString();
    }

    /**
     * XORs the first len bytes, so len 0 gives 0. For example, the bytes of "AB", 0x41 and 0x42,
     * give 0x03. The single byte becomes the one char of the same code, so values from 0x80 up
     * give U+0080 to U+00FF.
     */
    private String getLRC(byte[] data, int len) {
        byte lrc = 0;
        byte[] lrctoStr = new byte[1];
        // Bytes past len are ignored, and a len larger than data.length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; i++) {
            lrc ^= data[i];
        }
        lrctoStr[0] = lrc;
        return new String(lrctoStr, 0, lrctoStr.length, StandardCharsets.ISO_8859_1);
    }


    /**
     * Sends the transaction request and waits up to 90000 polls. It then splits the hex reply into
     * the JSON body and the signature hex, and validates and parses the body on the handler's
     * thread.
     */
    public void sendRequest(RequestTrnParam requestTrnParam, SendRequestListener listener) {
        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED) {
            threadHandleDevice = new Thread(new Runnable() {
                @Override
                public void run() {
                    String sendData = generateRequestJson(requestTrnParam);
                    TrnLog.w(TAG, "send data string: " + sendData);
                    byte[] recvData = dataSendAndRecvNonBlock(sendData, 90000);
                    String apduRecv = Convert.bcd2Str(recvData);
                    // Both values stay null when their marker is missing, because indexOf gives
                    // -1, substring then throws, and the catch only logs. A null apduRecv fails
                    // the same way through the same catches.
                    String pureJson = null;
                    String SignData = null;
                    // The hex marker is the start of the "Sign":" field; everything before it is the JSON body
                    try {
                        pureJson = apduRecv.substring(0, apduRecv.indexOf("225369676E223A22"));
                        Log.e("pureJson", pureJson.length() / 2 + " bytes");
                    } catch (Exception ex) {
                        Log.e("error111", "*************************");
                    }
                    try {
                        // Adding 16 skips the marker's 16 hex digits, and the signature ends at
                        // the first "222A" in the whole reply. If that end comes before the start,
                        // substring throws and SignData stays null.
                        SignData = apduRecv.substring(apduRecv.indexOf("225369676E223A22") + 16, apduRecv.indexOf("222A"));
                        Log.e("SignData", SignData.length() / 2 + " bytes");
                    } catch (Exception ex) {
                        Log.e("error2222", "*************************");
                    }
                    // Copies into effectively final locals so the posted Runnable can capture
                    // them.
                    String finalPureJson = pureJson;
                    String finalSignData = SignData;
                    Log.e("apduRecv", apduRecv == null ? "null" : apduRecv.length() / 2 + " bytes");
                    // The reply is compared whole against the code 15 message. A null or matching
                    // reply skips parsing and goes to the "{15}" path.
                    if (apduRecv != null && !apduRecv.equals(RespCode.getRespCodeMsg(15))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String responseStr = "";
                                try {
                                    // Each pair of hex digits becomes one byte, and the bytes are
                                    // decoded as UTF-8. For example, "7B22" gives {". An odd digit
                                    // count or a null pureJson throws here and leaves responseStr
                                    // empty. That empty string then fails to parse and takes the
                                    // "{15}" path.
                                    byte[] bytes = new byte[finalPureJson.length() / 2];
                                    for (int i = 0; i < finalPureJson.length(); i += 2) {
                                        String str = finalPureJson.substring(i, i + 2);
                                        bytes[i / 2] = (byte) Integer.parseInt(str, 16);
                                    }
                                    Log.e("error########", "*************************");
                                    responseStr = new String(bytes, StandardCharsets.UTF_8);
                                    Log.e("responseStr", responseStr.length() + " chars");
                                } catch (Exception ex) {
                                    Log.e("error3", "***********************");
                                }

                                ResponseTrnParam responseTrnParam = null;
                                JSONObject jRes = null;
                                try {
                                    Log.e("error##", "*************************");
                                    jRes = new JSONObject(responseStr);
                                    Log.e("error####", "*************************");
                                    String response = jRes.toString();
                                    // The recomputed LRC covers everything between the opening
                                    // brace and the last ",\"LRC", so the LRC key must come last
                                    // in jRes's serialization. Without that key, lastIndexOf gives
                                    // -1, substring throws, and the RuntimeException catch reports
                                    // code 15.
                                    int i = response.lastIndexOf(",\"LRC");
                                    String LRC = getLRC((response.substring(1, i)).getBytes(), (response.substring(1, i)).getBytes().length);
                                    // A non-numeric Message Len throws NumberFormatException,
                                    // which the RuntimeException catch below also turns into
                                    // "{15}".
                                    int msglen = Integer.parseInt(jRes.getString("Message Len"));
                                    // All five checks must pass: the fixed STX, Message ID "90",
                                    // the fixed ETX, a Message Len equal to the length of the
                                    // whole re-serialized object, and a matching LRC. Any mismatch
                                    // sends "{15}" and reports code 15.
                                    if (jRes.getString("STX").equals("02") && jRes.getString("Message ID").equals("90") && jRes.getString("ETX").equals("03") && msglen == jRes.toString().length() && jRes.getString("LRC").equals(LRC)) {
                                        // The acknowledgement goes out before the fields are read.
                                        // A reply that then fails on a missing key has already
                                        // received "{6}" and is followed by "{15}".
                                        dataSend("{6}");
                                        try {
                                            Log.e("error#", "*************************");
                                            // Every key read here must be present, since getString
                                            // throws JSONException for a missing key. The slot
                                            // after "Other" takes the signature, still in hex.
                                            responseTrnParam = new ResponseTrnParam(
                                                    jRes.getString("STX"),
                                                    jRes.getString("Message Len"),
                                                    jRes.getString("Message ID"),
                                                    jRes.getString("Processing Code"),
                                                    jRes.getString("Term No"),
                                                    jRes.getString("Merchant No"),
                                                    jRes.getString("Spent Amount"),
                                                    jRes.getString("RRN"),
                                                    jRes.getString("Trace No"),
                                                    jRes.getString("Response Code"),
                                                    jRes.getString("Card No"),
                                                    jRes.getString("Card Name"),
                                                    jRes.getString("Date"),
                                                    jRes.getString("Time"),
                                                    jRes.getString("Response Desc"),
                                                    jRes.getString("Used Discount"),
                                                    jRes.getString("Used Wage"),
                                                    jRes.getString("Used Loyality"),
                                                    jRes.getString("Discount Amount"),
                                                    jRes.getString("Tip Amount"),
                                                    jRes.getString("Charge ID"),
                                            jRes.getString("Charge Serial"),
                                                    jRes.getString("Other"),
                                                    finalSignData,
                                                    jRes.getString("Comment"),
                                                    jRes.getString("ETX"),
                                                    jRes.getString("LRC")
                                            );
                                            Log.e("error#1", "*************************");
                                            listener.onSucc(responseTrnParam);

                                        } catch (Exception e) {
                                            TrnLog.e(TAG, "error RespCode");
                                            dataSend("{15}");
                                            listener.onError(RespCode.getRespCodeMsg(15));
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            TrnLog.e(TAG, "error RespCode");
                                            dataSend("{15}");
                                            listener.onError(RespCode.getRespCodeMsg(15));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (JSONException | RuntimeException e) {
                                    try {
                                        TrnLog.e(TAG, "error RespCode");
                                        dataSend("{15}");
                                        listener.onError(RespCode.getRespCodeMsg(15));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    e.printStackTrace();
                                }


                            }
                        });

                    } else {
                        // Reached when the reply is null or equals the code 15 message.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TrnLog.e(TAG, "no data");
                                try {
                                    dataSend("{15}");
                                    listener.onError(RespCode.getRespCodeMsg(15));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                    }


                }

            });
            threadHandleDevice.start();
        } else {
            // Not connected: only the error callback is posted, and nothing is sent.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrnLog.e(TAG, "error RespCode");
                        listener.onError(RespCode.getRespCodeMsg(15));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            TrnLog.e(TAG, "error RespCode");
        }
    }

    /**
     * Sends the bodiless Message ID "92" frame and treats a reply equal to the code 6 message as
     * success. It uses the blocking dataSendAndRecv with a timeout of 2000 instead of polling.
     */
    public void sendRemoveAllItemMenu(SendRemoveAllItemMenuListener listener) {
        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED) {
            threadHandleDevice = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject ItemMenu = new JSONObject();
                    try {
                        ItemMenu.put("STX", "02");
                        ItemMenu.put("Message Len", "0000");
                        ItemMenu.put("Message ID", "92");
                        ItemMenu.put("ETX", "03");
                        String myJson = ItemMenu.toString();
                        String msgLen = myJson.substring(1, myJson.length() - 1).length() + "";
                        if (msgLen.length() >= 4) {
                            ItemMenu.put("Message Len", msgLen);
                        } else if (msgLen.length() == 3) {
                            ItemMenu.put("Message Len", "0" + msgLen);
                        } else if (msgLen.length() == 2) {
                            ItemMenu.put("Message Len", "00" + msgLen);
                        } else if (msgLen.length() == 1) {
                            ItemMenu.put("Message Len", "000" + msgLen);
                        } else {
                            ItemMenu.put("Message Len", msgLen);
                        }

                        myJson = ItemMenu.toString();
                        String LRC = getLRC((myJson.substring(1, myJson.length() - 1)).getBytes(), (myJson.substring(1, myJson.length() - 1)).getBytes().length);
                        ItemMenu.put("LRC", LRC);
                        TrnLog.i("ItemMenu", ItemMenu.toString());

                    } catch (JSONException e) {
                        // This onError runs directly on the worker thread rather than through
                        // handler. Execution then continues to the send below.
                        try {
                            listener.onError(RespCode.getRespCodeMsg(15));
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                        e.printStackTrace();
                    }

                    String sendData = ItemMenu.toString();
                    TrnLog.i(TAG, "send data string: " + sendData);
                    byte[] recvData = dataSendAndRecv(sendData, 2000);
                    String apduRecv = Convert.bcd2Str(recvData);
                    TrnLog.i(TAG, "Recv data string: " + apduRecv);
                    if (apduRecv != null && apduRecv.equals(RespCode.getRespCodeMsg(6))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucc(RespCode.getRespCodeMsg(6));
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dataSend("{15}");
                                    listener.onError(RespCode.getRespCodeMsg(15));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            threadHandleDevice.start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onError(RespCode.getRespCodeMsg(15));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            TrnLog.e(TAG, "not connected");
        }
    }

    /**
     * Sends one menu item as a Message ID "91" frame carrying ID, the Farsi and English titles and
     * Count, framed like the others. Only a reply equal to the code 6 message counts as success,
     * and null item fields drop out of the frame.
     */
    public void sendItemMenu(ItemMenuTrnParam itemMenuTrnParam, SendItemMenuListener listener) {
        if (iComm != null && iComm.getConnectStatus() == IComm.ConnectStatus.CONNECTED) {

            threadHandleDevice = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject ItemMenu = new JSONObject();
                    try {
                        ItemMenu.put("STX", "02");
                        ItemMenu.put("Message Len", "0000");
                        ItemMenu.put("Message ID", "91");
                        ItemMenu.put("ID", itemMenuTrnParam.ID);
                        ItemMenu.put("Title Farsi", itemMenuTrnParam.TitleFarsi);
                        ItemMenu.put("Title English", itemMenuTrnParam.TitleEnglish);
                        ItemMenu.put("Count", itemMenuTrnParam.Count);
                        ItemMenu.put("ETX", "03");
                        String myJson = ItemMenu.toString();
                        String msgLen = myJson.substring(1, myJson.length() - 1).length() + "";
                        if (msgLen.length() >= 4) {
                            ItemMenu.put("Message Len", msgLen);
                        } else if (msgLen.length() == 3) {
                            ItemMenu.put("Message Len", "0" + msgLen);
                        } else if (msgLen.length() == 2) {
                            ItemMenu.put("Message Len", "00" + msgLen);
                        } else if (msgLen.length() == 1) {
                            ItemMenu.put("Message Len", "000" + msgLen);
                        } else {
                            ItemMenu.put("Message Len", msgLen);
                        }

                        myJson = ItemMenu.toString();
                        String LRC = getLRC((myJson.substring(1, myJson.length() - 1)).getBytes(), (myJson.substring(1, myJson.length() - 1)).getBytes().length);
                        ItemMenu.put("LRC", LRC);
                        TrnLog.i("ItemMenu", ItemMenu.toString());

                    } catch (JSONException e) {
                        // The frame is sent even after this exception.
                        e.printStackTrace();
                    }

                    String sendData = ItemMenu.toString();
                    TrnLog.i(TAG, "send data string: " + sendData);
                    byte[] recvData = dataSendAndRecv(sendData, 2000);
                    String apduRecv = Convert.bcd2Str(recvData);
                    TrnLog.i(TAG, "Recv data string: " + apduRecv);
                    if (apduRecv != null && apduRecv.equals(RespCode.getRespCodeMsg(6))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucc(RespCode.getRespCodeMsg(6));
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dataSend("{15}");
                                    listener.onError(RespCode.getRespCodeMsg(15));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            threadHandleDevice.start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onError(RespCode.getRespCodeMsg(15));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            TrnLog.e(TAG, "not connected");
        }
    }


    /**
     * Synchronized on the instance, so exchanges from different worker threads and the "{6}" and
     * "{15}" sends on the handler's thread never interleave on the link. The transfer timeout is 0
     * for the send and takes the caller's value only for the receive. Any exception becomes null,
     * which callers treat as failure.
     */
    private synchronized byte[] dataSendAndRecv(String dataSend, int timeout) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] sendData = dataSend.getBytes();
        byte[] recvData;

        try {
            iComm.setTransTimeout(0);
            iComm.send(sendData);

            iComm.setTransTimeout(timeout);
            // The value 2 is passed to recv exactly as written.
            recvData = iComm.recv(2);
            if (recvData != null && recvData.length > 0)
                TrnLog.w(TAG, "recvbcd2Str--->" + Convert.bcd2Str(recvData));
            return recvData;
        } catch (Exception e) {
            TrnLog.e(TAG, "send && receive error");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the same lock and sends the same way as dataSendAndRecv, then calls recvNonBlocking in
     * a loop with no sleep. Here timeout is the maximum number of calls, so 5000 allows at most
     * 5000 polls, and the elapsed time depends on how long each call takes. It returns the first
     * non-empty array, or the last result, null or empty, when every poll comes back empty.
     */
    private synchronized byte[] dataSendAndRecvNonBlock(String dataSend, int timeout) {
        byte[] sendData = dataSend.getBytes();
        byte[] recvData = null;

        int i = timeout;
        try {
            iComm.setTransTimeout(0);
            iComm.send(sendData);

            // Poll up to "timeout" times for a non-empty response
            for (; i > 0; i--) {
                recvData = iComm.recvNonBlocking();
                if (recvData != null && recvData.length > 0) {
                    TrnLog.w(TAG, "recvbcd2Str--->" + recvData.length + " bytes");
                    return recvData;
                }
            }
            return recvData;
        } catch (Exception e) {
            TrnLog.e(TAG, "send && receive error");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends without reading a reply and is used for the "{6}" and "{15}" tokens. Failures are only
     * logged, so callers go on to their listener call either way. It shares the instance lock with
     * the exchange helpers.
     */
    private synchronized void dataSend(String dataSend) {
        byte[] sendData = dataSend.getBytes();
        try {
            iComm.setTransTimeout(0);
            iComm.send(sendData);
        } catch (Exception e) {
            TrnLog.e(TAG, "send  error");
            e.printStackTrace();

        }

    }


}
