package com.lannerel.pro.adapter;

/** A category of the media list; the last two fields of the list format are not shown. */
public class CategoryItem {
    private final String no;
    private final String name;

    public CategoryItem(String no, String name, String description, String logo) {
        this.no = no;
        this.name = name;
    }

    public String getNo() {
        return no;
    }

    public String getName() {
        return name;
    }
}
