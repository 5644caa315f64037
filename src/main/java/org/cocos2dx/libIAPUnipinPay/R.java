package org.cocos2dx.libIAPUnipinPay;

public final class R {
    private R() {}

    public static final class string {
        public static final int action_settings = 2131558427;
        public static final int app_name = 2131558428;
        public static final int hello_world = 2131558512;

        private string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class menu {
        public static final int menu_main = 2131427328;

        private menu() {
        }
    }

    public static final class layout {
        public static final int uinipin_layout = 2131361907;

        private layout() {
        }
    }

    public static final class id {
        public static final int frmUniPin = 2131165382;
        public static final int textView = 2131165496;

        private id() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034190;
        public static final int activity_vertical_margin = 2131034191;

        private dimen() {
        }
    }
}
