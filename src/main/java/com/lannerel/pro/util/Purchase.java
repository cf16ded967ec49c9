package com.lannerel.pro.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service describes it in its JSON. */
public class Purchase {
    private final String sku;

    public Purchase(String purchaseJson) throws JSONException {
        sku = new JSONObject(purchaseJson).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
