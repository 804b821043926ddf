/*
 * An ImageView that colours its drawable with a colour filter. The colour comes from a
 * ColorStateList that is matched against the view's current drawable state. The list is read from
 * the tintColors attribute when the view is built, applied again when the drawable state changes,
 * and can be replaced with setTint. A null list leaves the image without a tint.
 */
package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    private void applyTint() {
        if (tintList == null)
            return;

        // A transparent colour is used when the list has no entry for the current state.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0x00000000), tintMode);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A null context skips attribute loading, so the view starts with no tint.
        if (context == null)
            return;

        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            final int id = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
            // A resource id goes through AppCompatResources so that colour state lists still
            // resolve on older platforms. A plain colour value is read directly.
            tintList = (id != 0) ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, id) : a.getColorStateList(R.styleable.TintableImageView_tintColors);
            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException ignored) {

        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same colour in every state, so only stateful lists
        // need to be applied again.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // Unlike applyTint, a null tint here also clears any filter that was set before, and later
        // state changes then leave the image unfiltered.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }
}
