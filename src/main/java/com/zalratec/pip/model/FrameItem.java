package com.zalratec.pip.model;

/**
 * One online frame: its icon, mask and frame image URLs, and whether all three are saved on the
 * device. An item whose icon URL is empty stands for an ad row.
 */
public class FrameItem {
    private String iconUrl;
    private String maskUrl;
    private String frameUrl;
    private boolean downloaded;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    public String getFrameUrl() {
        return frameUrl;
    }

    public void setFrameUrl(String frameUrl) {
        this.frameUrl = frameUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
