package com.syneno.tattoodesigns.api;

import android.content.Context;
import android.net.Uri;

import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;
import com.syneno.tattoodesigns.core.AppUtils;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * Urls and parameters of the content server. Its base url is the preference "server_url", by
 * default the string resource server_url (this machine).
 */
public class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * Always ends with '/'.
     */
    private static String getBaseUrl(Context context) {
        String base = AppUtils.getString(context, "server_url", context.getString(R.string.server_url));
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * The paged design list; its answer is a Category.
     */
    public static String getImagesUrl(Context context) {
        return getBaseUrl(context) + "designs";
    }

    public static String getListUrl(Context context) {
        return getImagesUrl(context);
    }

    /**
     * start = offset of the first design, limit = designs per page.
     */
    public static RequestParams buildPageParams(Context context, String offset, String limit) {
        RequestParams params = new RequestParams();
        params.put("start", offset);
        params.put("limit", limit);
        return params;
    }

    public static RequestParams buildListParams(Context context, String offset, String limit) {
        return buildPageParams(context, offset, limit);
    }

    /**
     * The design scaled to fit size pixels.
     */
    public static String getImageUrl(Context context, ImageData data, int size) {
        return getDownloadUrl(context, data) + "?size=" + size;
    }

    /**
     * The design at full size.
     */
    public static String getDownloadUrl(Context context, ImageData data) {
        return getBaseUrl(context) + "designs/" + Uri.encode(data.name);
    }

    /**
     * The settings the home screen fetches (meta_data and more_apps).
     */
    public static String getSettingsUrl(Context context) {
        return getBaseUrl(context) + "settings";
    }
}
