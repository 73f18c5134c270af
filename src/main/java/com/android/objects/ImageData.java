package com.android.objects;

/**
 * One design of the server's list: id is its 1-based position, name its file name without
 * extension.
 */
public class ImageData {
    public String id;
    public String name;
}
