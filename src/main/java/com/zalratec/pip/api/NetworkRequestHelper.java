package com.zalratec.pip.api;

import android.app.Activity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.ConnectionUtils;

public class NetworkRequestHelper {

    private static final String FRAMES_PATH = "/PIPOnline/frames.json";

    /**
     * Requests the online frame list from the cached base URL. Offline, the errorText string is
     * shown and no request is sent, so handler is never called.
     */
    public static void fetchFrames(int errorText, Activity activity, JsonHttpResponseHandler handler) {
        if (!ConnectionUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show();
            return;
        }
        String baseUrl = CacheManager.getInstance().getString("baseUrl", "");
        new AsyncHttpClient().get(baseUrl + FRAMES_PATH, handler);
    }
}
