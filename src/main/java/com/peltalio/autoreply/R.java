package com.peltalio.autoreply;

public final class R {
    private R() {}

    public static final class color {
        public static int bad = 0x7f050021;

        public static int gold = 0x7f05005e;

        public static int good = 0x7f05005f;

        public static int line = 0x7f050062;

        public static int muted = 0x7f0502f1;

        public static int navy = 0x7f0502f2;

        public static int navy2 = 0x7f0502f3;

        public static int surface = 0x7f050304;

        public static int surface2 = 0x7f050305;

        public static int text = 0x7f05030c;

        public static int warn = 0x7f05030f;

        private color() {}
    }

    public static final class drawable {
        public static int card_bg = 0x7f070081;

        public static int ic_fg = 0x7f070090;

        public static int input_bg = 0x7f07009b;

        public static int logo_bg = 0x7f07009c;

        private drawable() {}
    }

    /** IDs for views referenced from code. */
    public static final class id {
        public static int accentRule = 0x7f08000f;

        public static int accessBtn = 0x7f080010;

        public static int accessText = 0x7f080011;

        public static int appName = 0x7f08004d;

        public static int banner = 0x7f080055;

        public static int batteryBtn = 0x7f080058;

        public static int connectBtn = 0x7f080072;

        public static int daysLeft = 0x7f08007f;

        public static int editBtn = 0x7f08009c;

        public static int enabledSwitch = 0x7f0800a1;

        public static int groupsSwitch = 0x7f0800c1;

        public static int header = 0x7f0800c2;

        public static int logo = 0x7f0800e1;

        public static int mainContent = 0x7f0800e3;

        public static int period = 0x7f080149;

        public static int resetLink = 0x7f080154;

        public static int root = 0x7f08015a;

        public static int rulesList = 0x7f08015d;

        public static int rulesTitle = 0x7f08015e;

        public static int schoolName = 0x7f080163;

        public static int setupCard = 0x7f080177;

        public static int statusText = 0x7f080194;

        public static int supportText = 0x7f080199;

        public static int syncBtn = 0x7f08019a;

        public static int syncText = 0x7f08019b;

        public static int tokenInput = 0x7f0801bf;

        public static int urlInput = 0x7f0801d2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        public static int auto_reply_on = 0x7f0f001e;

        public static int battery = 0x7f0f001f;

        public static int change_account = 0x7f0f002d;

        public static int connect = 0x7f0f0032;

        public static int controls = 0x7f0f0033;

        public static int days_left = 0x7f0f0034;

        public static int edit_rules = 0x7f0f0035;

        public static int grant_access = 0x7f0f003b;

        public static int not_connected = 0x7f0f00a3;

        public static int reply_groups = 0x7f0f00a9;

        public static int rules = 0x7f0f00aa;

        public static int setup_title = 0x7f0f00af;

        public static int sync_now = 0x7f0f00b3;

        public static int token_label = 0x7f0f00b4;

        public static int url_label = 0x7f0f00b5;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        public static int Banner = 0x7f10000c;

        public static int Body = 0x7f100121;

        public static int Card = 0x7f100122;

        public static int CardTitle = 0x7f100123;

        public static int GhostButton = 0x7f100127;

        public static int GoldButton = 0x7f100128;

        public static int Input = 0x7f100129;

        public static int Label = 0x7f10012a;

        public static int Muted = 0x7f10013f;

        public static int Title = 0x7f1002f0;

        private style() {}
    }
}
