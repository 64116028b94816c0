package com.zalratec.pip.activity;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps each authority's roots for the life of the process, but Robolectric gives
 * every test a new external storage folder: a test that shares a file through the provider forgets
 * the roots an earlier test left behind.
 */
final class FileProviderRoots {
    static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
