/*
 * Int resource identifiers grouped by kind in nested classes for drawables, layouts and view ids,
 * so code can refer to a background image, a screen layout or a view by name instead of by a bare
 * number. The values are compile-time constants, so code that uses them gets them inlined. Nothing
 * in this class looks them up or checks them at run time.
 */
package com.tw.beldelio.resource;

public final class Resource {

    public static final class drawable {
        public static final int statupbg = 0x7f060082;
        public static final int statupbg_pad = 0x7f060083;
    }

    public static final class layout {
        public static final int activity_upgrade = 0x7f09001e;
        public static final int activity_welcome = 0x7f09001f;
        public static final int item_smallvideo = 0x7f090021;
    }

    public static final class id {
        public static final int button_cancel = 0x7f070023;
        public static final int button_sure = 0x7f070024;
        public static final int button_takephoto = 0x7f070025;
        public static final int exit_system = 0x7f07003b;
        public static final int imageview_bg = 0x7f07004b;
        public static final int layout_loading = 0x7f07004f;
        public static final int login_webview = 0x7f070057;
        public static final int textview_message = 0x7f070092;
        public static final int textview_trophycount = 0x7f070093;
        public static final int textview_videoname = 0x7f070094;
        public static final int tip_textview = 0x7f070096;
        public static final int view_awardtrophy = 0x7f07009b;
        public static final int volume_add = 0x7f07009d;
        public static final int volume_reduce = 0x7f07009e;
        public static final int webrtcview = 0x7f0700a0;
        public static final int webrtcview_parent = 0x7f0700a1;
    }

}
