/*
 * Holds a signature, an out_trade_no and purchase_data as Gson-exposed strings. Each field has a
 * plain getter and setter with no checks. The class extends BaseEntity, so it carries whatever
 * fields that base class defines.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Play purchase waiting to be posted to the server.
 */
public class DPurchase extends BaseEntity {
    private static final long serialVersionUID = 8416044375319722851L;
    @Expose private String signature;
    @Expose @SerializedName("out_trade_no") private String outTradeNo;
    @Expose @SerializedName("purchase_data") private String purchaseData;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }
}
