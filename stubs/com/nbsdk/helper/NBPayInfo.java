// Stand-in for the NBSDK channel SDK's order (the SDK cannot be had here; see README).
package com.nbsdk.helper;

public class NBPayInfo {
    public String cpOrderId;
    public String goodsId;
    public String goodsName;
    public String goodsDesc;
    public int orderAmount;
    public String cpExtra;

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }

    public void setGoodsId(String goodsId) { this.goodsId = goodsId; }

    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }

    public void setGoodsDesc(String goodsDesc) { this.goodsDesc = goodsDesc; }

    public void setOrderAmount(int orderAmount) { this.orderAmount = orderAmount; }

    public void setCpExtra(String cpExtra) { this.cpExtra = cpExtra; }
}
