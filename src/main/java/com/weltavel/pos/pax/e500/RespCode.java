/*
 * Static lookup from integer codes to message text; initRespCodeTable must run first, or
 * getRespCodeMsg throws NullPointerException on the null table.
 */
package com.weltavel.pos.pax.e500;

import java.util.Hashtable;

public class RespCode {
    public static short SUCCESS = 0x00;
    public static Hashtable<Integer, String> respcodeArry;

    /**
     * Each call replaces the table with a fresh five-entry one.
     */
    public static void initRespCodeTable() {
        respcodeArry = new Hashtable<Integer, String>();
        respcodeArry.put(-1, "USB Connected UnSuccessful");
        respcodeArry.put(-2, "USB Disconnected UnSuccessful");

        respcodeArry.put(6, "06");
        respcodeArry.put(4, "04");
        respcodeArry.put(15, "15");
    }

    /**
     * Unknown codes give the empty string: 6 gives "06", 99 gives "".
     */
    public static String getRespCodeMsg(int respcode) {
        String respmsg = "";
        if (respcodeArry.get(respcode) != null)
            respmsg = respcodeArry.get(respcode);
        return respmsg;
    }
}
