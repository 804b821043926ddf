/*
 * Checks three custom views without a layout file by building their XML attributes with
 * Robolectric's AttributeSetBuilder. AspectRatioImageView is measured around a 200x100 drawable,
 * and that 2:1 aspect fixes every expected size; TintableImageView and SlidingPanel are checked
 * through private state read by reflection.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a 200x100 drawable in a view built from the given match flags and ratios, with 400x400 available. */
    private AspectRatioImageView measure(String match, String widthRatio, FrameLayout parent) {
        // matchDimension takes the flag names as text, as in XML, so "width|height" combines both.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
        if (widthRatio != null) {
            // The reference view is found by id, here the platform content id, and it is set only
            // when a ratio is given.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parent != null) {
            // The view is attached before measuring so that the reference lookup can walk up to
            // this parent.
            parent.addView(view);
        }
        // Both dimensions allow at most 400, yet the height case still measures 800 wide, so the
        // view does not clamp the dimension it derives.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesAspect() {
        AspectRatioImageView width = measure("width", null, null);
        // The width takes the available 400, so the height is 400 / 2 = 200.
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = measure("height", null, null);
        // The height takes 400, so the width is 400 * 2 = 800, past the at-most bound.
        assertEquals(800, height.getMeasuredWidth());

        AspectRatioImageView both = measure("width|height", null, null);
        // With both flags the drawable is fitted inside 400x400: a width of 400 limits it to 200
        // high.
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsReferenceView() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView view = measure("width|height", "0.5", reference);
        // A ratio of 0.5 on the 300-wide reference caps the width at 150, and the 2:1 aspect makes
        // it 75 high.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the search ends at the window and nothing limits the view.
        FrameLayout outside = new FrameLayout(activity);
        ((FrameLayout) activity.getWindow().getDecorView()).addView(outside);
        assertEquals(400, measure("width|height", "0.5", outside).getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintsByState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ShapeDrawable());
        view.setEnabled(true);
        PorterDuffColorFilter enabled = (PorterDuffColorFilter) view.getColorFilter();
        view.setEnabled(false);
        PorterDuffColorFilter disabled = (PorterDuffColorFilter) view.getColorFilter();
        // The filter colour follows the colour state list for the current enabled state, so
        // toggling enabled must change it.
        assertNotEquals(ReflectionHelpers.getField(enabled, "mColor"), ReflectionHelpers.getField(disabled, "mColor"));
        assertEquals(PorterDuff.Mode.SRC_IN, ReflectionHelpers.getField(disabled, "mMode"));
    }

    @Test
    public void slidingPanelReadsItsDurationWithDefault() {
        SlidingPanel set = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "120").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // 120 comes from the attribute; 300 is used when the attribute is absent.
        assertEquals(120, (int) ReflectionHelpers.getField(set, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));
    }
}
