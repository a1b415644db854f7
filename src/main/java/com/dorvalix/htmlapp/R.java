package com.dorvalix.htmlapp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int default_video_poster=2130837504;
        public static final int splashimage=2130837505;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=2131099648;
        public static final int activity_vertical_margin=2131099649;
    }
    public static final class mipmap {
        public static final int ic_launcher=2130903040;
    }
    public static final class string {
        public static final int action_settings=2131230720;
        public static final int hello_world=2131230721;
        public static final int loading_video=2131230722;
        public static final int title_activity_document_list=2131230723;
        public static final int title_activity_options=2131230724;
        public static final int title_webapp_view=2131230725;

    }
    public static final class style {
        public static final int AppTheme=2131034112;
    }
    public static final class color {
        public static final int black=2131165184;
    	
        public static final int geolocation_permissions_prompt_background=2131165185;
    	
        public static final int password_edit=2131165186;
    	
        public static final int password_text=2131165187;
    	
        public static final int ssl_text_label=2131165188;
    	
        public static final int ssl_text_value=2131165189;
    	
        public static final int username_edit=2131165190;
    	
        public static final int username_text=2131165191;
        public static final int white=2131165192;


    }    
    public static final class id {
        public static final int ScrollView01=2131361793;
        public static final int TableLayout01=2131361794;
        public static final int action_settings=2131361814;
        public static final int btnActivate=2131361802;
        public static final int btnActivateLater=2131361795;
        public static final int btnActivateNow=2131361796;
        public static final int btnCancel=2131361807;
        public static final int btnEnterActivation=2131361803;
        public static final int btnLicense=2131361798;
        public static final int btnRelease=2131361804;
        public static final int btnReset=2131361806;
        public static final int btnRestore=2131361805;
        public static final int btnStart=2131361799;
        public static final int error_console=2131361810;
        public static final int fullscreen_custom_content=2131361809;
        public static final int labelMessage=2131361792;
        public static final int labelRN=2131361801;
        public static final int labelSN=2131361800;
        public static final int main_content=2131361811;
        public static final int progress_indicator=2131361812;
        public static final int splashImage=2131361797;
        public static final int txt_activationcode=2131361808;
        public static final int video_view=2131361813;
    }
    public static final class layout {
        public static final int activity_activation=2130968576;
        public static final int activity_document_list=2130968577;
        public static final int activity_main=2130968578;
        public static final int activity_options=2130968579;
        public static final int activity_trial_activation_code=2130968580;
        public static final int custom_screen=2130968581;
        public static final int epubview=2130968582;
        public static final int video_loading_progress=2130968583;
        public static final int video_main=2130968584;
    }
    public static final class menu{
        public static final int menu_document_list=2131296256;
        public static final int menu_main=2131296257;
    }    
}
