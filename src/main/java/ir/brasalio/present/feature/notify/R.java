package ir.brasalio.present.feature.notify;

/** Resource ids of the notification feature. */
public final class R {
    /** Private — never used. */
    private R() {}

    /** Notification drawable ids. */
    public static final class drawable {
        /** Private — never used. */
        private drawable() {}
        public static int notify_pill = 2131099743;
        public static int notify_btn = 2131099740;
        public static int notify_btn_mic = 2131099741;
        public static int ic_notify_face = 2131099722;
        public static int ic_nt_task = 2131099727;
        public static int ic_nt_note = 2131099726;
        public static int ic_nt_cal = 2131099723;
        public static int ic_nt_chat = 2131099724;
        public static int ic_nt_mic = 2131099725;
    }

    /** Notification layout ids. */
    public static final class layout {
        /** Private — never used. */
        private layout() {}
        public static int notify_always_on = 2131427928;
        public static int notify_always_on_expanded = 2131427929;
    }

    /** Notification view ids. */
    public static final class id {
        /** Private — never used. */
        private id() {}
        public static int nt_talk = 2131230891;
        public static int nt_tasks = 2131230892;
        public static int nt_note = 2131230890;
        public static int nt_cal = 2131230888;
        public static int nt_chat = 2131230889;
    }

    /** Notification color ids. */
    public static final class color {
        /** Private — never used. */
        private color() {}
        public static int present_accent = 2130968633;
        public static int present_btn = 2130968634;
        public static int present_pill = 2130968636;
        public static int present_edge = 2130968635;
    }
}
