package com.zalratec.pip.trending;

/**
 * One carousel entry on the home screen: a drawable, its title, and the frame position it opens
 * in the camera screen.
 */
public class TrendingItem {
    private int icon;
    private String title;
    private int trendingPos;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTrendingPos() {
        return trendingPos;
    }

    public void setTrendingPos(int trendingPos) {
        this.trendingPos = trendingPos;
    }
}
