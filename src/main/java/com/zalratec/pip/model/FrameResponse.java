package com.zalratec.pip.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's frame list: the icon URL of every online frame.
 */
public class FrameResponse {
    private List<String> iconUrls = new ArrayList<>();

    public List<String> getIconUrls() {
        return iconUrls;
    }

    public void setIconUrls(List<String> iconUrls) {
        this.iconUrls = iconUrls;
    }
}
