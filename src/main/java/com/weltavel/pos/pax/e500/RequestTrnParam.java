/*
 * Serializable holder for a transaction request's sixteen public String fields, so amounts, counts
 * and IDs stay text and are never parsed or range-checked here.
 */
package com.weltavel.pos.pax.e500;

import java.io.Serializable;

public class RequestTrnParam implements Serializable {
    public String RequestType;
    public String ProcessingCode;
    public String ServiceCode;
    public String SpentAmount;
    public String DiscountAmount;
    public String InvoiceCount;
    public String InvoiceNo;
    public String BillID;
    public String PaymentID;
    public String Tel;
    public String NationalID;
    public String Name;
    public String AccNO;
    public String ChargeID;
    public String Other;
    public String PrintDescription;

    /**
     * All sixteen parameters are Strings, so a swapped pair still compiles; arguments must follow
     * the field order above, and null or empty values are stored unchanged because nothing is
     * validated.
     */
    public RequestTrnParam(String requestType, String processingCode, String serviceCode, String spentAmount,
                    String discountAmount, String invoiceCount, String invoiceNo, String billID, String paymentID,
                    String tel, String nationalID, String name, String accNO, String chargeID, String other, String printDescription) {
        RequestType = requestType;
        ProcessingCode = processingCode;
        ServiceCode = serviceCode;
        SpentAmount = spentAmount;
        DiscountAmount = discountAmount;
        InvoiceCount = invoiceCount;
        InvoiceNo = invoiceNo;
        BillID = billID;
        PaymentID = paymentID;
        Tel = tel;
        NationalID = nationalID;
        Name = name;
        AccNO = accNO;
        ChargeID = chargeID;
        Other = other;
        PrintDescription = printDescription;
    }
}
