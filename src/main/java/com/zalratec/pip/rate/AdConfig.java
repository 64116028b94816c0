/*
 * Immutable ad display settings, put together through a Builder that from(Context) returns. build
 * copies every builder field into final fields, so changing the builder afterwards leaves a config
 * that is already built unchanged.
 */
package com.zalratec.pip.rate;

import android.content.Context;

/**
 * Settings for the app's ad presentation, made with {@link #from(Context)} and the Builder.
 */
public class AdConfig {
    /**
     * Holds the application context when one is available, so a config kept for a long time does
     * not hold on to the Activity that made it.
     */
    private final Context context;
    private final int mode;
    private final int columns;
    private final int padding;
    private final boolean closeable;
    private final boolean banner;
    private final AdListener listener;

    private AdConfig(Builder builder) {
        this.context = builder.context;
        this.mode = builder.mode;
        this.columns = builder.columns;
        this.padding = builder.padding;
        this.closeable = builder.closeable;
        this.banner = builder.banner;
        this.listener = builder.listener;
    }

    public static Builder from(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private int mode;
        /**
         * Defaults unless a setter is called: one column and closeable; mode and padding are 0,
         * banner is false and listener is null.
         */
        private int columns = 1;
        private int padding;
        private boolean closeable = true;
        private boolean banner;
        private AdListener listener;

        private Builder(Context context) {
            // Falls back to the given context when getApplicationContext returns null, so the
            // stored context is never null when a non-null context is passed in.
            Context appContext = context.getApplicationContext();
            this.context = appContext != null ? appContext : context;
        }

        /**
         * Each setter stores its value and returns this, so calls can be chained and end with
         * build().
         */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setColumns(int columns) {
            this.columns = columns;
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder setCloseable(boolean closeable) {
            this.closeable = closeable;
            return this;
        }

        public Builder setBanner(boolean banner) {
            this.banner = banner;
            return this;
        }

        public Builder setListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Every call makes a new AdConfig from the builder's current values, so one builder can
         * produce several configs.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
