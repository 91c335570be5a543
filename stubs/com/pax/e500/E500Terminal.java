/*
 * Stand-in for the PAX E500 terminal, a device that can't be had here: one per USB device name,
 * behind CommUsbHost. It answers the frames that TrnManager sends with values computed from them:
 * ACK 0x06 or NAK 0x15 to Message IDs 88, 91 and 92, a Message ID 90 reply and its signature to 89,
 * nothing to {6} and {15}. The example and the tests look at what it holds.
 */
package com.pax.e500;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class E500Terminal {
    private static final byte[] ACK = {0x06};
    private static final byte[] NAK = {0x15};
    private static final String[] ITEM_KEYS = {"ID", "Title Farsi", "Title English", "Count"};
    private static final Map<String, E500Terminal> TERMINALS = new HashMap<>();

    private final List<JSONObject> menu = new ArrayList<>();
    private String lastAnswer;
    private int trace;

    /**
     * The terminal behind the USB device of that name, made when first asked for.
     */
    public static synchronized E500Terminal get(String deviceName) {
        return TERMINALS.computeIfAbsent(deviceName, name -> new E500Terminal());
    }

    /**
     * The items that 91 frames added since the last 92, each with ID, both titles and Count.
     */
    public synchronized List<JSONObject> getMenu() {
        return new ArrayList<>(menu);
    }

    /**
     * The last {6} or {15} that the app sent, or null.
     */
    public synchronized String getLastAnswer() {
        return lastAnswer;
    }

    /**
     * Takes one frame from the app and gives the bytes that the terminal answers. A frame that
     * does not parse, or whose STX, ETX, Message Len or LRC breaks TrnManager's sending rules,
     * gets a NAK.
     */
    public synchronized byte[] receive(byte[] data) {
        String frame = new String(data, StandardCharsets.UTF_8);
        if (frame.equals("{6}") || frame.equals("{15}")) {
            lastAnswer = frame;
            return new byte[0];
        }
        try {
            JSONObject request = new JSONObject(frame);
            Object lrc = request.remove("LRC");
            String text = request.toString();
            String body = text.substring(1, text.length() - 1);
            if (!"02".equals(request.opt("STX")) || !"03".equals(request.opt("ETX"))
                    || !String.format(Locale.ROOT, "%04d", body.length()).equals(request.opt("Message Len"))
                    || !lrc(body).equals(lrc))
                return NAK;
            switch (request.optString("Message ID")) {
                case "88":
                    return ACK;
                case "91":
                    menu.add(new JSONObject(request, ITEM_KEYS));
                    return ACK;
                case "92":
                    menu.clear();
                    return ACK;
                case "89":
                    return reply(request);
                default:
                    return NAK;
            }
        } catch (JSONException e) {
            return NAK;
        }
    }

    /**
     * The Message ID 90 reply to a request, followed at once by "Sign":"<signature>"*.
     */
    private byte[] reply(JSONObject request) throws JSONException {
        trace++;
        Date now = new Date();
        JSONObject reply = new JSONObject();
        reply.put("STX", "02");
        reply.put("Message Len", "0000");
        reply.put("Message ID", "90");
        reply.put("Processing Code", request.optString("Processing Code"));
        reply.put("Term No", "00010001");
        reply.put("Merchant No", "000000000100001");
        reply.put("Spent Amount", request.optString("Spent Amount"));
        reply.put("RRN", String.format(Locale.ROOT, "%012d", trace));
        reply.put("Trace No", String.format(Locale.ROOT, "%06d", trace));
        reply.put("Response Code", "00");
        reply.put("Card No", "603799******0001");
        reply.put("Card Name", "TEST CARD");
        reply.put("Date", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now));
        reply.put("Time", new SimpleDateFormat("HHmmss", Locale.ROOT).format(now));
        reply.put("Response Desc", "Approved");
        reply.put("Used Discount", "0");
        reply.put("Used Wage", "0");
        reply.put("Used Loyality", "0");
        reply.put("Discount Amount", request.optString("Discount Amount"));
        reply.put("Tip Amount", "0");
        reply.put("Charge ID", request.optString("Charge ID"));
        reply.put("Charge Serial", "");
        reply.put("Other", request.optString("Other"));
        reply.put("Comment", "");
        reply.put("ETX", "03");
        String json = withLenAndLrc(reply);
        String sign = Integer.toHexString(json.hashCode()).toUpperCase(Locale.ROOT);
        return (json + "\"Sign\":\"" + sign + "\"*").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sets Message Len to the length of the whole serialized object, LRC included, and LRC, last,
     * to the XOR of the text between the braces before it. The LRC's escaped width changes that
     * length and the length's digits change the LRC, so each width that can come out is tried, at
     * four digits and then at five, whose extra '0' moves the LRC out of the escaped range.
     */
    private static String withLenAndLrc(JSONObject reply) throws JSONException {
        for (String digits : new String[]{"%04d", "%05d"}) {
            for (int lrcWidth : new int[]{1, 2, 6}) {
                reply.remove("LRC");
                reply.put("Message Len", String.format(Locale.ROOT, digits, 0));
                int len = reply.toString().length() + ",\"LRC\":\"\"".length() + lrcWidth;
                reply.put("Message Len", String.format(Locale.ROOT, digits, len));
                String text = reply.toString();
                reply.put("LRC", lrc(text.substring(1, text.length() - 1)));
                String json = reply.toString();
                if (json.length() == len)
                    return json;
            }
        }
        throw new JSONException("no Message Len fits");
    }

    /**
     * The XOR of the text's UTF-8 bytes as the one char of that code, as TrnManager makes it.
     */
    private static String lrc(String text) {
        byte lrc = 0;
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            lrc ^= b;
        return new String(new byte[]{lrc}, StandardCharsets.ISO_8859_1);
    }
}
