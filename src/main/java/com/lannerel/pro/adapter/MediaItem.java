/*
 * Holds one channel's sixteen text fields. They are given to the constructor in the list's order
 * and read back through getters by the adapter and its filters.
 */
package com.lannerel.pro.adapter;

/** One channel of list.txt, its fields in the list's order. */
public class MediaItem {
    /**
     * All fields are final; an item never changes after construction.
     */
    private final String no, name, categoryNos, categoryNames, description, logo, serverUrl, playerType,
            playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, lastUpdate;

    /**
     * The parameters are positional strings, so two swapped arguments still compile but file
     * values under the wrong fields.
     */
    public MediaItem(String no, String name, String categoryNos, String categoryNames, String description,
                     String logo, String serverUrl, String playerType, String playerControl, String openType,
                     String patternText, String staticText, String linkIndex, String headers, String userAgent,
                     String lastUpdate) {
        this.no = no;
        this.name = name;
        this.categoryNos = categoryNos;
        this.categoryNames = categoryNames;
        this.description = description;
        this.logo = logo;
        this.serverUrl = serverUrl;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Compared with the favourites list's entries, both for the row's star and in the favourites
     * filter.
     */
    public String getNo() { return no; }
    public String getName() { return name; }
    /**
     * A pipe-separated list of category numbers, split by the category filter.
     */
    public String getCategoryNos() { return categoryNos; }
    public String getDescription() { return description; }
    public String getLogo() { return logo; }
    public String getServerUrl() { return serverUrl; }
    public String getPlayerType() { return playerType; }
    public String getPlayerControl() { return playerControl; }
    public String getOpenType() { return openType; }
    public String getPatternText() { return patternText; }
    public String getStaticText() { return staticText; }
    public String getLinkIndex() { return linkIndex; }
    public String getHeaders() { return headers; }
    public String getUserAgent() { return userAgent; }
}
