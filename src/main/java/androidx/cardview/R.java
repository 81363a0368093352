package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {
        /**
         * card background color.
         */
        public static final int cardBackgroundColor = 0x7f040055;
        /**
         * Corner radius for the card.
         */
        public static final int cardCornerRadius = 0x7f040056;
        /**
         * Default Card Elevation.
         */
        public static final int cardElevation = 0x7f040057;
        /**
         * Default Card MaxElevation.
         */
        public static final int cardMaxElevation = 0x7f040058;
        /**
         * Prevent API 20- from adding corner radius padding around view
         */
        public static final int cardPreventCornerOverlap = 0x7f040059;
        /**
         * Add padding to CardView on v20 and before to prevent intersections between the Card content and rounded corners.
         */
        public static final int cardUseCompatPadding = 0x7f04005a;
        /**
         * Sets padding between the Card's edges and the children of CardView.
         */
        public static final int contentPadding = 0x7f04008d;
        /**
         * Sets padding between the Card's bottom edge and the children of CardView.
         */
        public static final int contentPaddingBottom = 0x7f04008e;
        /**
         * Sets padding between the Card's left edge and the children of CardView.
         */
        public static final int contentPaddingLeft = 0x7f04008f;
        /**
         * Sets padding between the Card's right edge and the children of CardView.
         */
        public static final int contentPaddingRight = 0x7f040090;
        /**
         * Sets padding between the Card's top edge and the children of CardView.
         */
        public static final int contentPaddingTop = 0x7f040091;
        /**
         * Default Style for CardView.
         */
        public static final int cardViewStyle = 0x7f04005b;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f060043;
        public static final int cardview_light_background = 0x7f060044;
        public static final int cardview_shadow_end_color = 0x7f060045;
        public static final int cardview_shadow_start_color = 0x7f060046;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f070083;
        public static final int cardview_default_elevation = 0x7f070084;
        public static final int cardview_default_radius = 0x7f070085;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 0x7f11000b;
        public static final int CardView = 0x7f1100a3;
        public static final int CardView_Dark = 0x7f1100a4;
        public static final int CardView_Light = 0x7f1100a5;

        private style() {
        }
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a CardView.
         * <p/>
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CardView_android_minWidth androidx.cardview:android_minWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_android_minHeight androidx.cardview:android_minHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td></td></tr>
         * </table>
         *
         * @see #CardView_android_minWidth
         * @see #CardView_android_minHeight
         * @see #CardView_cardBackgroundColor
         * @see #CardView_cardCornerRadius
         * @see #CardView_cardElevation
         * @see #CardView_cardMaxElevation
         * @see #CardView_cardPreventCornerOverlap
         * @see #CardView_cardUseCompatPadding
         * @see #CardView_contentPadding
         * @see #CardView_contentPaddingBottom
         * @see #CardView_contentPaddingLeft
         * @see #CardView_contentPaddingRight
         * @see #CardView_contentPaddingTop
         */
        public static final int[] CardView = {
                0x0101013f, 0x01010140, 0x7f040055, 0x7f040056,
                0x7f040057, 0x7f040058, 0x7f040059, 0x7f04005a,
                0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f040090,
                0x7f040091,
        };
        /**
         * Index of android minHeight in {@link #CardView}
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * Index of card background color in {@link #CardView}
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * Index of card corner radius in {@link #CardView}
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * Index of card elevation in {@link #CardView}
         */
        public static final int CardView_cardElevation = 4;
        /**
         * Index of card max elevation in {@link #CardView}
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * Index of card prevent corner overlap in {@link #CardView}
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * Index of card use compat padding in {@link #CardView}
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * Index of content padding in {@link #CardView}.
         * Sets padding on all four sides
         */
        public static final int CardView_contentPadding = 8;
        /**
         * Index of content padding bottom in {@link #CardView}.
         * Allows for more fine control over padding
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * Index of content padding left in {@link #CardView}.
         * Allows for more fine control over padding
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * Index of content padding right in {@link #CardView}.
         * Allows for more fine control over padding
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * Index of content padding top in {@link #CardView}.
         * Allows for more fine control over padding
         */
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
