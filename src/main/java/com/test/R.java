package com.test;

public final class R {
    public static final class string {
        public static int app_name = 0x7f07001b;
        public static int hello = 0x7f07001a;
    }

    public static final class layout {
        public static int main = 0x7f03005c;
    }

    public static final class id {
        public static int textview = 0x7f09013d;
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020164;
    }
}
