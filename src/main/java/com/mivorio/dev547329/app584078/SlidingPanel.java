/*
 * A LinearLayout that takes its slide duration from the layout's slideDuration attribute and loads
 * a fade animation when it is built. A listener is kept that hides the panel when an animation
 * ends. The nested SavedState type carries the panel's visibility through a Parcel when view state
 * is saved and restored.
 */
package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * The visibility value is written after the parent's state and read back in the same order,
     * because a Parcel is read in the order it was written.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // This read has to come after super(in) has used up the parent's fields, or the wrong
            // int would be read.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android rebuilds SavedState through this field when view state is restored.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private int duration = 300;
    private boolean open = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once an animation that uses this listener finishes, the panel is gone and takes no
            // layout space.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);

        // 300 ms applies when the layout leaves slideDuration unset.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);

        // The duration has already been read, so the TypedArray can go back to the system here.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
