package com.dorvalix.swadrt;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070000;
        public static final int geolocation_permissions_prompt_background=0x7f070001;
        public static final int password_edit=0x7f070002;
        public static final int password_text=0x7f070003;
        public static final int ssl_text_label=0x7f070004;
        public static final int ssl_text_value=0x7f070005;
        public static final int username_edit=0x7f070006;
        public static final int username_text=0x7f070007;
        public static final int white=0x7f070008;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int default_video_poster=0x7f020000;
        public static final int splashimage=0x7f020001;
    }
    public static final class id {
        public static final int action_settings=0x7f0a000c;
        public static final int btnEpub=0x7f0a0002;
        public static final int btnHTML=0x7f0a0004;
        public static final int btnLicense=0x7f0a0001;
        public static final int btnPDF=0x7f0a0005;
        public static final int btnPDFList=0x7f0a0006;
        public static final int btnVideo=0x7f0a0003;
        public static final int error_console=0x7f0a0008;
        public static final int fullscreen_custom_content=0x7f0a0007;
        public static final int main_content=0x7f0a0009;
        public static final int progress_indicator=0x7f0a000a;
        public static final int splashImage=0x7f0a0000;
        public static final int video_view=0x7f0a000b;
    }
    public static final class layout {
        public static final int activity_document_list=0x7f040000;
        public static final int activity_main=0x7f040001;
        public static final int custom_screen=0x7f040002;
        public static final int epubview=0x7f040003;
        public static final int video_loading_progress=0x7f040004;
        public static final int video_main=0x7f040005;
    }
    public static final class menu {
        public static final int menu_document_list=0x7f090000;
        public static final int menu_main=0x7f090001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int action_settings=0x7f080000;
        public static final int app_name=0x7f080001;
        public static final int hello_world=0x7f080002;
        public static final int loading_video=0x7f080003;
        public static final int title_activity_document_list=0x7f080004;
        public static final int title_webapp_view=0x7f080005;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
