package com.melraria.doit;

public final class R {
    private R() {}

    public static final class color {
        public static int alarm = 0x7f020000;
        public static int ink = 0x7f020005;
        public static int main_bg = 0x7f020006;
        public static int paper = 0x7f02000a;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int ic_stat_steps = 0x7f040009;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class plurals {
        public static int day_streak = 0x7f090000;
        private plurals() {}
    }

    public static final class raw {
        public static int alarm = 0x7f0a0000;
        private raw() {}
    }

    public static final class string {
        public static int admin_explanation = 0x7f0b0000;
        public static int alarm_off = 0x7f0b0001;
        public static int alarm_on = 0x7f0b0002;
        public static int allow_steps = 0x7f0b0003;
        public static int app_name = 0x7f0b0007;
        public static int demo_body = 0x7f0b0013;
        public static int demo_label = 0x7f0b0014;
        public static int demo_skip = 0x7f0b0015;
        public static int demo_start = 0x7f0b0016;
        public static int demo_title = 0x7f0b0017;
        public static int error_exact = 0x7f0b0019;
        public static int error_generic = 0x7f0b001a;
        public static int finish_setup = 0x7f0b001b;
        public static int next_month = 0x7f0b0061;
        public static int no_sensor_line = 0x7f0b0062;
        public static int notif_channel_desc = 0x7f0b0064;
        public static int notif_channel_name = 0x7f0b0065;
        public static int notif_text = 0x7f0b0066;
        public static int notif_title = 0x7f0b0067;
        public static int of_goal = 0x7f0b0068;
        public static int overlay_count = 0x7f0b0069;
        public static int prev_month = 0x7f0b006a;
        public static int ringing_banner_body = 0x7f0b006d;
        public static int ringing_banner_title = 0x7f0b006e;
        public static int setup_activity = 0x7f0b0070;
        public static int setup_activity_why = 0x7f0b0071;
        public static int setup_alarms = 0x7f0b0072;
        public static int setup_alarms_why = 0x7f0b0073;
        public static int setup_allow = 0x7f0b0074;
        public static int setup_autostart = 0x7f0b0075;
        public static int setup_autostart_why = 0x7f0b0076;
        public static int setup_background_popup = 0x7f0b0077;
        public static int setup_background_popup_why = 0x7f0b0078;
        public static int setup_battery = 0x7f0b0079;
        public static int setup_battery_why = 0x7f0b007a;
        public static int setup_done = 0x7f0b007b;
        public static int setup_fullscreen = 0x7f0b007c;
        public static int setup_fullscreen_why = 0x7f0b007d;
        public static int setup_manual_hint = 0x7f0b007e;
        public static int setup_miui_lock_screen = 0x7f0b007f;
        public static int setup_miui_lock_screen_why = 0x7f0b0080;
        public static int setup_notifications = 0x7f0b0081;
        public static int setup_notifications_why = 0x7f0b0082;
        public static int setup_overlay = 0x7f0b0083;
        public static int setup_overlay_why = 0x7f0b0084;
        public static int setup_step = 0x7f0b0085;
        public static int steps_off_line = 0x7f0b008b;
        public static int steps_progress = 0x7f0b008c;
        public static int stop_no_sensor = 0x7f0b008d;
        public static int streak_summary = 0x7f0b008e;
        public static int tab_alarm = 0x7f0b0091;
        public static int tab_streak = 0x7f0b0092;
        public static int update = 0x7f0b0096;
        public static int update_allow_installs = 0x7f0b0097;
        public static int update_channel = 0x7f0b0098;
        public static int update_downloading = 0x7f0b0099;
        public static int update_failed = 0x7f0b009a;
        public static int update_mismatch = 0x7f0b009b;
        public static int update_notif_title = 0x7f0b009c;
        public static int update_notif_wait = 0x7f0b009d;
        public static int update_title = 0x7f0b009e;
        public static int update_version = 0x7f0b009f;
        public static int walk = 0x7f0b00a0;
        public static int walk_pause = 0x7f0b00a1;
        private string() {}
    }

    public static final class style {
        public static int Theme_DoIt = 0x7f0c000e;
        public static int Theme_DoIt_Main = 0x7f0c000f;
        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f0e0000;
        private xml() {}
    }
}
