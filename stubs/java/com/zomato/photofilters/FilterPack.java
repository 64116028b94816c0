// Stand-in for the photofilters library (com.zomato.photofilters): the ready-made filter list.
package com.zomato.photofilters;

import android.content.Context;
import android.graphics.Point;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubFilter;

import java.util.ArrayList;
import java.util.List;

public final class FilterPack {
    private FilterPack() {
    }

    /**
     * This stub ignores context and builds its own fourteen named filters from brightness,
     * contrast, saturation, overlay and tone-curve steps, while the library's pack has a different
     * set of named filters.
     */
    public static List<Filter> getFilterPack(Context context) {
        List<Filter> filters = new ArrayList<>();
        filters.add(filter("Bright", new BrightnessSubFilter(35), new ContrastSubFilter(1.1f)));
        filters.add(filter("Vivid", new SaturationSubfilter(1.6f), new ContrastSubFilter(1.2f)));
        filters.add(filter("Warm", new ColorOverlaySubFilter(30, 1f, 0.5f, -0.4f), new SaturationSubfilter(1.1f)));
        filters.add(filter("Cool", new ColorOverlaySubFilter(30, -0.4f, 0.1f, 1f), new BrightnessSubFilter(5)));
        filters.add(filter("Mono", new SaturationSubfilter(0f)));
        filters.add(filter("Noir", new SaturationSubfilter(0f), new ContrastSubFilter(1.6f), new BrightnessSubFilter(-20)));
        filters.add(filter("Sepia", new SaturationSubfilter(0f), new ColorOverlaySubFilter(40, 1f, 0.6f, 0.15f)));
        filters.add(filter("Faded", new ContrastSubFilter(0.7f), new SaturationSubfilter(0.6f), new BrightnessSubFilter(20)));
        filters.add(filter("Rose", new ColorOverlaySubFilter(35, 1f, 0.1f, 0.5f), new ContrastSubFilter(1.05f)));
        filters.add(filter("Ocean", new ToneCurveSubFilter(null,
                points(0, 0, 128, 100, 255, 220), points(0, 10, 128, 140, 255, 255), points(0, 40, 128, 170, 255, 255))));
        filters.add(filter("Forest", new ToneCurveSubFilter(null,
                points(0, 0, 128, 110, 255, 235), points(0, 20, 128, 150, 255, 255), points(0, 0, 128, 115, 255, 230))));
        filters.add(filter("Dusk", new ToneCurveSubFilter(points(0, 0, 64, 48, 192, 210, 255, 255),
                points(0, 30, 255, 255), null, points(0, 0, 255, 200)), new SaturationSubfilter(1.2f)));
        filters.add(filter("Matte", new ToneCurveSubFilter(points(0, 40, 128, 128, 255, 225), null, null, null),
                new SaturationSubfilter(0.85f)));
        filters.add(filter("Punch", new ContrastSubFilter(1.4f), new SaturationSubfilter(1.3f), new BrightnessSubFilter(-10)));
        return filters;
    }

    private static Filter filter(String name, SubFilter... subFilters) {
        Filter filter = new Filter(name);
        for (SubFilter subFilter : subFilters) {
            filter.addSubFilter(subFilter);
        }
        return filter;
    }

    /** Control points from pairs: x0, y0, x1, y1, ... */
    private static Point[] points(int... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }
}
