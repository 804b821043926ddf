package com.mivorio.dev547329.app584078;

/**
 * Styleable array of AspectRatioImageView, in the index order its code reads: match flags,
 * height ratio, reference view id, width ratio (ascending attribute ids, as obtainStyledAttributes needs).
 */
final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = {
                R.attr.matchDimension, R.attr.heightRatio, R.attr.referenceView, R.attr.widthRatio };
    }
}
