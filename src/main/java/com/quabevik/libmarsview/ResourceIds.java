package com.quabevik.libmarsview;

/** The module's resource ids that its helpers use by name. */
public final class ResourceIds {
    public static final class StringIds {
        public static final int permission_context = R.string.permission_context;
        public static final int cancel = R.string.cancel;
        public static final int permission_settings = R.string.permission_settings;
    }
}
