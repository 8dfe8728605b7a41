package com.mivorio.dev137436.app246205;

public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    public static final class StyleableIds {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private StyleableIds() {
        }
    }
}
