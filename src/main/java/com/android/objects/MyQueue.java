package com.android.objects;

/**
 * A design waiting to be downloaded and what to do once it is saved. share_type: 0 = download,
 * 1 = set as wallpaper, 2 = share.
 */
public class MyQueue {
    public ImageData photo;
    public int share_type;
}
