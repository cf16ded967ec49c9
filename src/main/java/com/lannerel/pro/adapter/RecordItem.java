/*
 * Keeps one recording's number, text fields, thumbnail path and playlist file path; only the name
 * can change after creation, through setName.
 */
package com.lannerel.pro.adapter;

/** A recording in the Records folder, as its info.txt describes it. */
public class RecordItem {
    private final String no;
    /**
     * Not final, unlike the others, so a rename can update the item in place and the adapter shows
     * it on the next redraw.
     */
    private String name;
    private final String description;
    private final String date;
    private final String thumb;
    private final String playlistFile;

    public RecordItem(String no, String name, String description, String date, String thumb, String playlistFile) {
        this.no = no;
        this.name = name;
        this.description = description;
        this.date = date;
        this.thumb = thumb;
        this.playlistFile = playlistFile;
    }

    public String getNo() { return no; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public String getDate() { return date; }
    public String getThumb() { return thumb; }
    public String getPlaylistFile() { return playlistFile; }
}
