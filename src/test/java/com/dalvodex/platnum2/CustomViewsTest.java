/*
 * Inflates real layouts under a themed context, measures them 480 px wide with unconstrained
 * height and lays them out, then checks sizes, drawn pixel colours and a field read by reflection.
 * Native graphics mode is needed so that drawing into a Bitmap produces real pixels for the tint
 * checks.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The custom views, inflated from the layouts that use them, take their attributes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * The app theme is applied so theme attributes used by the layouts resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out after measuring gives each view a non-zero size, which centrePixel needs to
        // create its bitmap.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    @Test
    public void launcherIconTakesItsHeightFromItsWidthByTheDrawableRatio() {
        ImageView icon = inflate(R.layout.launcher_row).findViewById(R.id.icon);
        // 64dp wide; the square 48dp placeholder makes it 64dp high, not the drawable's 48dp
        assertEquals(64, icon.getMeasuredWidth());
        assertEquals(64, icon.getMeasuredHeight());
    }

    @Test
    public void rowStateIconIsTintedPerState() {
        ImageView icon = inflate(R.layout.audio_list_row_audio559698).findViewById(R.id.state_icon);
        // Three distinct tints for plain, selected and activated; activated is set while selected
        // is still true, so activated takes precedence.
        assertEquals(0xFFBDBDBD, centrePixel(icon));
        icon.setSelected(true);
        assertEquals(0xFFEF6C00, centrePixel(icon));
        icon.setActivated(true);
        assertEquals(0xFF2E7D32, centrePixel(icon));
    }

    @Test
    public void musicControlsPanelTakesItsDuration() {
        SlidingPanel panel = (SlidingPanel) inflate(R.layout.music_controls);
        assertEquals(R.id.music_controls, panel.getId());
        // duration is a private field read by name, so renaming it breaks this test; 250 is the
        // value expected from the layout.
        assertEquals(250, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    /**
     * Draws the laid-out view into an ARGB bitmap of its own size and reads the pixel at the
     * integer centre, e.g. (32, 32) for a 64 by 64 icon.
     */
    private static int centrePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
