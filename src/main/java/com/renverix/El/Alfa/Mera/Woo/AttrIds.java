package com.renverix.El.Alfa.Mera.Woo;

/**
 * The attribute arrays that the app's views read, as aapt generates them from res/values/attrs.xml.
 */
final class AttrIds {

    static final class Styleable {
        /** 0 fit, 1 heightRatio, 2 referenceView, 3 widthRatio: aapt orders them by name. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }

}
