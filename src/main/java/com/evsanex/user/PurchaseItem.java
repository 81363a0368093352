package com.evsanex.user;

/** A consumable price tier of the store (R.array.sku_items): its sku and whole USD price. */
public class PurchaseItem {
    private final String skuId;
    private final int usdPrice;

    public PurchaseItem(String skuId, int usdPrice) {
        this.skuId = skuId;
        this.usdPrice = usdPrice;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getUsdPrice() {
        return usdPrice;
    }
}
