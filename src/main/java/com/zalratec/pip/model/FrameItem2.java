package com.zalratec.pip.model;

import java.io.Serializable;

/**
 * A frame, mask or icon image: either a file path, or the path "offLine" together with a
 * drawable resource id bundled in the app.
 */
public class FrameItem2 implements Serializable {
    private static final String OFFLINE = "offLine";

    private static final long serialVersionUID = 1L;

    private final String path;
    private final int resourceId;

    public FrameItem2(String path) {
        this.path = path;
        this.resourceId = 0;
    }

    public FrameItem2(int resourceId) {
        this.path = OFFLINE;
        this.resourceId = resourceId;
    }

    public String getPath() {
        return path;
    }

    public int getResourceId() {
        return resourceId;
    }
}
