/*
 * Checks that a plain start of MainActivity under Robolectric builds the home screen, with 15 real
 * trending items, 3 category rows and the PIP tile, and that the cached base URL read back
 * afterwards equals the loopback address shown.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.utils.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(15, activity.trendingCarouselAdapter.getRealItemCount());
        RecyclerView categories = activity.findViewById(R.id.recyclerCategory);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.lin_pip));
        assertEquals("http://127.0.0.1:8089", CacheManager.getInstance().getString("baseUrl", ""));
    }
}
