/*
 * Builds the query string that Start appends to both web view URLs. It holds the app name, default
 * locale language and app version, then Android version and Build fields. Each value is
 * URL-encoded and joined with &, and a fixed disp_ver=2 comes last. The result has no leading ?,
 * so callers add it.
 */
package com.selvoro.baum.ImageFaker;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;

public class UserInfos
{
    static public StringBuilder UserParams(Context context)
    {
        StringBuilder paramUrlTemp = new StringBuilder();

        // Only spaces are removed from the name here, while Start also lowercases it and strips
        // other characters. URLEncoder.encode without a charset uses the platform default
        // encoding.
        paramUrlTemp.append("app_name=" + URLEncoder.encode(context.getString(R.string.app_name).replace(" ", "")));
        paramUrlTemp.append("&app_la=" + URLEncoder.encode(Locale.getDefault().getLanguage()));  		
        paramUrlTemp.append("&app_ver=" + URLEncoder.encode(context.getString(R.string.app_version)));

        paramUrlTemp.append("&vers_incr=" + URLEncoder.encode(Build.VERSION.INCREMENTAL));
        paramUrlTemp.append("&vers_rel=" + URLEncoder.encode(Build.VERSION.RELEASE));
        paramUrlTemp.append("&vers_sdk=" + URLEncoder.encode(Build.VERSION.SDK));

        paramUrlTemp.append("&build_board=" + URLEncoder.encode(Build.BOARD));
        paramUrlTemp.append("&build_brand=" + URLEncoder.encode(Build.BRAND));
        paramUrlTemp.append("&build_dev=" + URLEncoder.encode(Build.DEVICE));
        paramUrlTemp.append("&build_display=" + URLEncoder.encode(Build.DISPLAY));
        paramUrlTemp.append("&build_fingerprint=" + URLEncoder.encode(Build.FINGERPRINT));
        paramUrlTemp.append("&build_host=" + URLEncoder.encode(Build.HOST));
        paramUrlTemp.append("&build_id=" + URLEncoder.encode(Build.ID));
        paramUrlTemp.append("&build_model=" + URLEncoder.encode(Build.MODEL));
        paramUrlTemp.append("&build_product=" + URLEncoder.encode(Build.PRODUCT));
        paramUrlTemp.append("&build_tags=" + URLEncoder.encode(Build.TAGS));
        // Build.TIME is a long, so it is turned into a string before encoding.
        paramUrlTemp.append("&build_time=" + URLEncoder.encode(String.valueOf(Build.TIME)));
        paramUrlTemp.append("&build_type=" + URLEncoder.encode(Build.TYPE));
        paramUrlTemp.append("&build_user=" + URLEncoder.encode(Build.USER));
        
        // This fixed value is appended without encoding, and callers may add further &-joined
        // parameters after it.
        paramUrlTemp.append("&disp_ver=2");
        
        return paramUrlTemp;
    }
}
