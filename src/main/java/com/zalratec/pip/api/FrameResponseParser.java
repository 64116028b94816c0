package com.zalratec.pip.api;

import com.zalratec.pip.model.FrameResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FrameResponseParser {

    /**
     * Reads the "icons" array of URLs; a missing array gives an empty list, and entries that are
     * not strings are skipped.
     */
    public static FrameResponse parse(JSONObject json) {
        List<String> iconUrls = new ArrayList<>();
        JSONArray icons = json != null ? json.optJSONArray("icons") : null;
        if (icons != null) {
            for (int i = 0; i < icons.length(); i++) {
                Object icon = icons.opt(i);
                if (icon instanceof String) {
                    iconUrls.add((String) icon);
                }
            }
        }
        FrameResponse response = new FrameResponse();
        response.setIconUrls(iconUrls);
        return response;
    }
}
