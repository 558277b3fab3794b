package com.mivorio.dev230101.app279713;

/**
 * Attribute sets of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
final class Styleables {
    private Styleables() {}

    static final class AspectRatioStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {}
    }
}
