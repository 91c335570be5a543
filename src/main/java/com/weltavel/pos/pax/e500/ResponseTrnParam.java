/*
 * Serializable holder for a transaction response, keeping twenty-seven public String fields
 * exactly as passed to the constructor. Nothing here parses, validates or converts a value, so
 * amounts, codes, dates and nulls reach callers as the same text they were built from. The fields
 * after ResponseDesc form a second group handled the same way.
 */
package com.weltavel.pos.pax.e500;

import java.io.Serializable;

public class ResponseTrnParam implements Serializable {
    public String STX;
    public String MessageLen;
    public String MessageID;
    public String ProcessingCode;
    public String TermNo;
    public String MerchantNo;
    public String SpentAmount;
    public String RRN;
    public String TraceNo;
    public String ResponseCode;
    public String CardNo;
    public String CardName;
    public String Date;
    public String Time;
    public String ResponseDesc;

    public String UsedDiscount;
    public String UsedWage;
    public String UsedLoyality;
    public String DiscountAmount;
    public String TipAmount;
    public String ChargeID;
    public String ChargeSerial;
    public String Other;
    public String CustomerSign;
    public String CustomerComment;
    public String ETX;
    public String LRC;

    /**
     * Twenty-seven positional String parameters mean a swapped pair still compiles, so argument
     * order must match the field declarations above.
     */
    public ResponseTrnParam(String STX, String messageLen, String messageID, String processingCode, String termNo,
                            String merchantNo, String spentAmount, String RRN, String traceNo, String responseCode,
                            String cardNo, String cardName, String date, String time, String responseDesc,
                            String usedDiscount, String usedWage, String usedLoyality, String discountAmount,
                            String tipAmount, String chargeID, String chargeSerial, String other,
                            String CustomerSign, String CustomerComment, String ETX, String LRC) {
        // this. is needed wherever a parameter has the field's exact name, as STX, RRN,
        // CustomerSign, CustomerComment, ETX and LRC do; without it the parameter would be
        // assigned to itself and the field left null.
        this.STX = STX;
        MessageLen = messageLen;
        MessageID = messageID;
        ProcessingCode = processingCode;
        TermNo = termNo;
        MerchantNo = merchantNo;
        SpentAmount = spentAmount;
        this.RRN = RRN;
        TraceNo = traceNo;
        ResponseCode = responseCode;
        CardNo = cardNo;
        CardName = cardName;
        Date = date;
        Time = time;
        ResponseDesc = responseDesc;
        UsedDiscount = usedDiscount;
        UsedWage = usedWage;
        UsedLoyality = usedLoyality;
        DiscountAmount = discountAmount;
        TipAmount = tipAmount;
        ChargeID = chargeID;
        ChargeSerial = chargeSerial;
        Other = other;
        this.CustomerSign = CustomerSign;
        this.CustomerComment = CustomerComment;
        this.ETX = ETX;
        this.LRC = LRC;
    }
}
