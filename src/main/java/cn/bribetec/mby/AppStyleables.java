package cn.bribetec.mby;

/** Holds the styleable arrays that the custom controls read (attribute order is set in res/values/attrs.xml). */
public final class AppStyleables {
    public static final class styleable {
        public static final int[] item_view = R.styleable.item_view;
    }

    public static final class ItemViewStyleables {
        public static final int[] viewpager_indicator = R.styleable.viewpager_indicator;
    }

    public static final class Styleable {
        public static final int[] PieView = R.styleable.PieView;
        public static final int[] RoundAngleImageView = R.styleable.RoundAngleImageView;
    }
}
