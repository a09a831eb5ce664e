/*
 * Robolectric tests of library views under native graphics mode, so drawing produces real pixels.
 * The first test renders VerticalBar into a bitmap and samples pixels just above and below the
 * expected fill edge. The others put each CoordinatorLayout behaviour on a child inside a live
 * activity, show and dismiss a Snackbar, and check either the child's translation or the
 * listener's reported offset through the shared checkFollowsSnackbar. idle advances the main
 * looper so the animations can finish.
 */
package com.mellaren.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's controls as a caller's layout uses them: the attribute sets below stand for the caller's XML.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryControlsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void verticalBarFillsFromTheBottomInItsXmlColours() {
        // The color attributes are given as text and parsed into ARGB values.
        AttributeSet xml = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.verticalbar_primary_color, "#FF00C000")
                .addAttribute(R.attr.verticalbar_bkg_color, "#FF0000C0")
                .build();
        VerticalBar bar = new VerticalBar(activity, xml);
        // An exact 10 x 100 size makes one pixel row equal one percent. Progress 25 fills rows 75
        // to 99 from the bottom.
        bar.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 10, 100);

        bar.setProgress(25);
        Bitmap quarter = draw(bar);
        // Row 70 lies above the edge at row 75 and row 80 below it, so one shows the background
        // and the other the fill.
        assertEquals(0xFF0000C0, quarter.getPixel(5, 70));
        assertEquals(0xFF00C000, quarter.getPixel(5, 80));

        bar.setProgress(75);
        Bitmap threeQuarters = draw(bar);
        // At 75 the edge is at row 25: row 20 shows the background and row 30 the fill.
        assertEquals(0xFF0000C0, threeQuarters.getPixel(5, 20));
        assertEquals(0xFF00C000, threeQuarters.getPixel(5, 30));
    }

    @Test
    public void snackbarBehavioursMoveTheirChildUpAndBack() {
        // Each behaviour is named by its full class name in layout_behavior, as an XML layout
        // would name it.
        checkMovesWithSnackbar(new FrameLayout(activity), "com.mellaren.mylibrary.FLBehaviour");
        checkMovesWithSnackbar(new LinearLayout(activity), "com.mellaren.mylibrary.LLBehaviour");
        checkMovesWithSnackbar(new RelativeLayout(activity), "com.mellaren.mylibrary.RLBehaviour");
    }

    @Test
    public void listenerBehavioursReportTheSnackbarOffset() {
        // A one-element array lets the lambda write the value. Starting at 1 means the final check
        // for 0 fails if the listener is never called on dismiss.
        float[] offset = {1f};
        ProgressListener listener = progress -> offset[0] = progress;
        checkReportsSnackbar(new FrameLayout(activity), new FrameLayoutBehaviour(listener), offset);
        checkReportsSnackbar(new LinearLayout(activity), new LinearLayoutBehaviour(listener), offset);
        checkReportsSnackbar(new RelativeLayout(activity), new RelativeLayoutBehaviour(listener), offset);
    }

    /**
     * The behaviour is set on the layout params as an object, while checkMovesWithSnackbar creates
     * it from the attribute.
     */
    private void checkReportsSnackbar(ViewGroup child, CoordinatorLayout.Behavior<?> behaviour, float[] offset) {
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setBehavior(behaviour);
        coordinator.addView(child, params);
        // The class name serves only as the assertion message.
        checkFollowsSnackbar(coordinator, behaviour.getClass().getName(), () -> offset[0]);
    }

    private void checkMovesWithSnackbar(ViewGroup child, String behaviour) {
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        AttributeSet xml = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "match_parent")
                .addAttribute(R.attr.layout_behavior, behaviour)
                .build();
        // generateLayoutParams reads layout_behavior and instantiates the named behaviour class.
        coordinator.addView(child, coordinator.generateLayoutParams(xml));
        checkFollowsSnackbar(coordinator, behaviour, child::getTranslationY);
    }

    /** Shows and dismisses a Snackbar: the offset follows it up by its height and back to 0. */
    private void checkFollowsSnackbar(CoordinatorLayout coordinator, String behaviour, Supplier<Float> offset) {
        // Attaching the coordinator to the window lets it lay out and lets the Snackbar find it as
        // its parent.
        activity.setContentView(coordinator);
        idle();

        Snackbar snackbar = Snackbar.make(coordinator, "Saved", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        idle();
        int height = snackbar.getView().getHeight();
        assertTrue(height > 0);
        // The 0.5 tolerance absorbs float rounding in the translation.
        assertEquals(behaviour, -height, offset.get(), 0.5f);

        snackbar.dismiss();
        idle();
        assertEquals(behaviour, 0f, offset.get(), 0.5f);
    }

    /**
     * Draws at the laid-out size, so the view must be measured and laid out first. A width of 0
     * would make createBitmap throw.
     */
    private static Bitmap draw(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle() {
        // Twenty steps of 50 ms advance the main looper by one second in total, and posted work
        // runs between the steps.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
