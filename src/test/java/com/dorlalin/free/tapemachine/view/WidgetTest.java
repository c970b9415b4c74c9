/*
 * Builds ExponentButton, PanelHost, PanelHost.PanelSwitch and Parameter directly on the
 * Robolectric application context, with no layout or activity. It checks enabled-state handling,
 * default styles, border attributes and a range set in code. The border test counts drawLine calls
 * through a Canvas subclass instead of rendering anything.
 */
package com.dorlalin.free.tapemachine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dorlalin.free.tapemachine.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views on their own, built in code or from attributes alone. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The application context carries no activity theme, so any default style has to come from the
     * views themselves.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void badgeShowsAgainWhenTheButtonIsEnabledAgain() {
        // A null AttributeSet means no layout attributes and no style at all.
        ExponentButton button = new ExponentButton(context, null);
        button.setBadgeEnabled(true);
        button.setEnabled(false);
        // badgeView is read directly, since the test shares the view's package.
        assertFalse(button.badgeView.isEnabled());
        button.setEnabled(true);
        assertTrue(button.badgeView.isEnabled());
    }

    /** Without a style in the layout, the button and the panel host take their own default style. */
    @Test public void defaultStylesApply() {
        ExponentButton button = new ExponentButton(context, null);
        // The expected padding is 4 dp converted to pixels and rounded. At density 1.5, for
        // example, it would be 6.
        assertEquals(Math.round(4 * context.getResources().getDisplayMetrics().density), button.getPaddingLeft());
        PanelHost host = new PanelHost(context, null);
        // hide() is expected to start an animation; getAnimation() stays null unless one was set.
        host.hide();
        assertNotNull(host.getAnimation());
    }

    @Test public void opaqueBordersDraw() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.borderColor, "#ff0000ff").addAttribute(R.attr.borders, "top").build();
        List<Integer> lines = new ArrayList<>();
        // Only drawLine is overridden and it records the paint colour; every other draw call
        // behaves as a plain Canvas.
        Canvas canvas = new Canvas() {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(paint.getColor());
            }
        };
        new PanelHost(context, attrs).onDraw(canvas);
        new PanelHost.PanelSwitch(context, attrs).onDraw(canvas);
        // One top line per view, each with the colour exactly as given.
        assertEquals(Arrays.asList(0xff0000ff, 0xff0000ff), lines);
    }

    @Test public void parameterBuiltInCodeTakesARangeAndValue() {
        Parameter p = new Parameter(context);
        p.setRange(0, 10, 1);
        // 4 lies inside the 0..10 range, so getValue is expected to return it unchanged.
        p.setValueNoNotify(4);
        assertEquals(4f, p.getValue(), 0f);
    }
}
