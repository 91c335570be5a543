/*
 * Groups five nested enums so callers reach them as Enum.CardType, Enum.KeyType and so on.
 */
package com.weltavel.pos.pax.e500;

/**
 * Within this package the simple name Enum resolves to this class, so java.lang.Enum needs its
 * full name here.
 */
public class Enum {
    public enum CardType {
        MAGNETIC_CARD,
        IC_CARD,
        MAGNETIC_IC_CARD,
        CLSS_MAG_IC_CARD,
        CLSS_CARD
    }
    public enum StartPBOCResultOption {
        APPROVED,
        DENIAL,
        FALLBACK,
        ONLINE
    }

    public enum KeyType {
        TDK,
        TPK,
        TAK
    }

    public enum CommType {
        USB,
        BT,
        COM
    }

    public enum CmdType {
        DO_PAYMENT
    }
}
