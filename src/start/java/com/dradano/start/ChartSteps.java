// Part of the start command: the `view` step. Creates a view through its view manager as React
// Native's UI manager does, sets its props, lays it out, saves a PNG of it and taps a bar.
package com.dradano.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dradano.MainActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

public class ChartSteps {
    /**
     * Tag given to the next created view and then incremented, so views made during one run get
     * distinct ids starting at 2; the counter is static and never reset.
     */
    private static int nextTag = 2;

    /** {"view": name, "props": {...}, "width": px, "height": px, "png": file, "tap": bar index} */
    static void run(Js js, Map<String, Object> step, PrintStream out) throws IOException {
        // A step without props uses an empty map, so the view manager still gets an update with no
        // properties.
        Map<String, Object> props = Js.map(step.getOrDefault("props", Map.of()));
        // Sizes are read as Number and cut to int, so 720.5 becomes 720; missing sizes default to
        // 720 by 480 pixels.
        View view = create(js, (String) step.get("view"), props,
                ((Number) step.getOrDefault("width", 720.0)).intValue(), ((Number) step.getOrDefault("height", 480.0)).intValue());
        out.println("view " + step.get("view") + " #" + view.getId() + " shows " + Views.describe(view));
        // The PNG is saved before any tap, so it shows the view as first laid out.
        if (step.containsKey("png")) {
            File file = new File((String) step.get("png"));
            save(view, file);
            out.println("png: " + file);
        }
        if (step.containsKey("tap")) {
            int index = ((Number) step.get("tap")).intValue();
            out.println("tap bar " + index);
            tap(view, index);
        }
    }

    /** The view, made by the host's view manager of that name. */
    public static View create(Js js, String name, Map<String, Object> props, int width, int height) {
        ReactApplicationContext context = js.host().getCurrentReactContext();
        ViewManager manager = js.host().getViewManagers().get(name);
        // The manager is looked up by the step's view name; an unknown name stops the step before
        // any activity is launched.
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + name);
        }
        // The themed context below is built on js.activity, so the app's main activity is launched
        // first when none is held.
        if (js.activity == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.dradano", MainActivity.class.getName());
            js.launch(intent);
        }
        // Create with a fresh tag, then apply all props as one map: the same two calls, in the
        // same order, that the UI manager makes.
        View view = manager.createView(nextTag++, new ThemedReactContext(context, js.activity.get()));
        manager.updateProperties(view, (ReadableMap) Arguments.fromJava(props));
        // Exact specs force the requested size whatever the view would choose, and layout puts it
        // at the origin, so getWidth and getHeight equal width and height when draw runs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Js.idle(0);
        return view;
    }

    /** The view drawn on white. */
    public static Bitmap draw(View view) {
        // The bitmap takes the laid-out size, so the view must be laid out with a nonzero size
        // first; Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling white first makes transparent parts of the view white in the PNG instead of
        // transparent.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    static void save(View view, File file) throws IOException {
        // A bare file name has no parent folder, so a folder is created only for paths that name
        // one.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** A finger's tap (down, up) on bar `index` of the view's bar chart, halfway up the chart. */
    public static void tap(View view, int index) {
        // The view is drawn once, and the bitmap dropped, before the chart's transformer is read.
        draw(view);
        // The view must hold a BarChart, possibly as the view itself; find gives null when there
        // is none.
        BarChart chart = find(view, BarChart.class);
        // The bar index is the x value to convert; the y value 0 is converted too, but only
        // point[0] is used.
        float[] point = {index, 0f};
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(point);
        // The transformer gives pixels inside the chart, so the chart's offset in its parent is
        // added; when the chart is the root view both offsets are 0.
        float x = chart.getLeft() + point[0];
        float y = chart.getTop() + chart.getViewPortHandler().getContentRect().centerY();
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, and the up comes 80 ms later at the same point, so the
        // pair reads as a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        Js.idle(0);
    }

    /**
     * Depth-first search in child order that checks a view before its children and returns the
     * first match, or null when nothing in the tree matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
