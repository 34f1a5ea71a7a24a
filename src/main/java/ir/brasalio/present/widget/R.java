package ir.brasalio.present.widget;

/** Resource ids of the widget module's drawables and xml files. */
public final class R {
    /** Private — never used. */
    private R() {}

    /** Widget drawable ids. */
    public static final class drawable {
        /** Private — never used. */
        private drawable() {}
        public static int w_face = 2131099746;
        public static int w_mic = 2131099747;
        public static int w_mic_bg = 2131099749;
        public static int w_mic_accent = 2131099748;
        public static int w_card_bg = 2131099744;
        public static int w_today_bg = 2131099750;
        public static int w_white_circle = 2131099752;
        public static int w_voice_bg = 2131099751;
        public static int w_dashed_bg = 2131099745;
    }

    /** Widget xml ids. */
    public static final class xml {
        /** Private — never used. */
        private xml() {}
        public static int present_widget_panel = 2131820550;
        public static int present_widget_today = 2131820551;
        public static int present_widget_agenda = 2131820547;
        public static int present_widget_mic = 2131820549;
        public static int present_widget_calendar = 2131820548;
    }
}
