package com.android.objects;

/**
 * One entry of the server's "more_apps" list.
 */
public class MoreAppData {
    public String app_name;
    public String package_name;
    public String app_icon_url;
}
