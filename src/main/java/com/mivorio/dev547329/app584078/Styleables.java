package com.mivorio.dev547329.app584078;

/**
 * Styleable arrays of SlidingPanel and TintableImageView, in the index order their code reads.
 */
final class Styleables {
    static final class AspectRatioStyleable {
        static final int[] SlidingPanel = { R.attr.slideDuration };
        static final int[] TintableImageView = { R.attr.tintColors };
    }
}
