// Stand-in for Crashlytics Answers' purchase event: b() is the item name, a(String) the item id,
// a(boolean) the success; it keeps them and sends nothing.
package com.crashlytics.android.a;

public class v {
    String itemName;
    String itemId;
    boolean success;

    public v b(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public v a(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public v a(boolean success) {
        this.success = success;
        return this;
    }
}
