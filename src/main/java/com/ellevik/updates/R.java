package com.ellevik.updates;

/** Resource identifiers of the library. */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int cel3_update_paths = 0x7f0c0000;
    }
}
