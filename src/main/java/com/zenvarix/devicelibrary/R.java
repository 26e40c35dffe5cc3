package com.zenvarix.devicelibrary;

final public class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f07005c;
    }

    public static final class string {
        public static final int app_name = 0x7f0d0019;
    }

    public static final class raw {
        public static final int diagnostic_catalog = 0x7f0c0000;
    }
}
