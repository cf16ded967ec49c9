package com.lannerel.pro.adapter;

/** A saved server; the row shows its URL, which ChangeServer reads back from it. */
public class ServerItem {
    private final String url;

    public ServerItem(String name, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
