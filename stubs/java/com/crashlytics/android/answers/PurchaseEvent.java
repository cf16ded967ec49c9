// Stand-in for Crashlytics Answers' purchase event: it keeps the item name, the item id and the
// success, and sends nothing.
package com.crashlytics.android.answers;

public class PurchaseEvent {
    String itemName;
    String itemId;
    boolean success;

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
