package com.android.objects;

import java.util.List;

/**
 * The server's design list page: statuscode 1 on success, total_count the number of designs as a
 * string, imageData this page's designs.
 */
public class Category {
    public int statuscode;
    public String total_count;
    public List<ImageData> imageData;
}
