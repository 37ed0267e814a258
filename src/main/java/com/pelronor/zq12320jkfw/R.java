package com.pelronor.zq12320jkfw;

public final class R {
    public static final class anim {
        public static final int loading_no_anim=0x7f040000;
        public static final int unzoom_in=0x7f040001;
        public static final int unzoom_out=0x7f040002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070001;
        public static final int chat_item_bg=0x7f07000b;
        public static final int departure=0x7f070004;
        public static final int devide_line=0x7f070003;
        public static final int gold=0x7f070007;
        public static final int gray=0x7f070008;
        public static final int gray_font=0x7f07000c;
        public static final int left_drawer_item_bg_normal=0x7f070012;
        public static final int left_drawer_item_bg_pressed=0x7f070013;
        public static final int left_drawer_item_line=0x7f070014;
        public static final int left_drawer_item_text_normal=0x7f07000f;
        public static final int left_drawer_item_text_pressed=0x7f070010;
        public static final int left_drawer_item_text_tip=0x7f070011;
        public static final int left_drawer_night_mode_text=0x7f070017;
        public static final int left_drawer_no_login_tip_text=0x7f07000d;
        public static final int left_drawer_offline_hint=0x7f070016;
        public static final int left_drawer_offline_line=0x7f070015;
        public static final int left_drawer_user_name=0x7f07000e;
        public static final int list_item_bg_normal=0x7f070018;
        public static final int list_item_bg_pressed=0x7f070019;
        public static final int red=0x7f070009;
        public static final int select_holit=0x7f070006;
        public static final int setting_item_text=0x7f07001a;
        public static final int slidemenu_bg=0x7f07000a;
        public static final int top_bg_color=0x7f070002;
        public static final int transparent=0x7f070005;
        public static final int white=0x7f070000;
    }
    public static final class dimen {
        public static final int mm_up_arrow_margin=0x7f080000;
    }
    public static final class drawable {
        public static final int cancel=0x7f020000;
        public static final int dialog_loading_bg=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon_title_bar_back=0x7f020003;
        public static final int mimetypes_96=0x7f020004;
        public static final int mo_bmap_icon_gcoding=0x7f020005;
        public static final int mo_bmap_popupmap=0x7f020006;
        public static final int mo_chatbox_send=0x7f020007;
        public static final int mo_chatbox_sendlight=0x7f020008;
        public static final int mo_fnscanner_album=0x7f020009;
        public static final int mo_fnscanner_arrow=0x7f02000a;
        public static final int mo_fnscanner_back_img=0x7f02000b;
        public static final int mo_fnscanner_bg=0x7f02000c;
        public static final int mo_fnscanner_heaer_bg=0x7f02000d;
        public static final int mo_fnscanner_light=0x7f02000e;
        public static final int mo_fnscanner_light_light=0x7f02000f;
        public static final int mo_inputfield_round_edit=0x7f020010;
        public static final int mo_uichatbox_face_btn=0x7f020011;
        public static final int mo_uichatbox_keyboard_btn=0x7f020012;
        public static final int places_orange_96=0x7f020013;
        public static final int plat_titlebar_add=0x7f020014;
        public static final int plat_titlebar_back=0x7f020015;
        public static final int plat_titlebar_more=0x7f020016;
        public static final int recorder=0x7f020017;
        public static final int splash=0x7f020018;
        public static final int uz_pull_down_refresh_arrow=0x7f020019;
        public static final int v1=0x7f02001a;
        public static final int v2=0x7f02001b;
        public static final int v3=0x7f02001c;
        public static final int v4=0x7f02001d;
        public static final int v5=0x7f02001e;
        public static final int v6=0x7f02001f;
        public static final int v7=0x7f020020;
        public static final int voice_to_short=0x7f020021;
    }
    public static final class id {
        public static final int back=0x7f090008;
        public static final int emoticons_grid=0x7f090018;
        public static final int expand_grid=0x7f090017;
        public static final int file_image=0x7f09000e;
        public static final int file_name=0x7f09000f;
        public static final int fn_auto_focus=0x7f090000;
        public static final int fn_decode=0x7f090001;
        public static final int fn_decode_failed=0x7f090002;
        public static final int fn_decode_succeeded=0x7f090003;
        public static final int fn_launch_product_query=0x7f090004;
        public static final int fn_quit=0x7f090005;
        public static final int fn_restart_preview=0x7f090006;
        public static final int fn_return_scan_result=0x7f090007;
        public static final int image_a=0x7f09000b;
        public static final int image_b=0x7f09000c;
        public static final int item=0x7f090019;
        public static final int item_icon=0x7f090015;
        public static final int item_text=0x7f090016;
        public static final int listViewFiles=0x7f09000a;
        public static final int loadProgress=0x7f09001b;
        public static final int mo_fnscanner_back=0x7f090012;
        public static final int mo_fnscanner_light=0x7f090014;
        public static final int mo_fnscanner_photo=0x7f090013;
        public static final int mo_fnscanner_preview_view=0x7f090010;
        public static final int mo_fnscanner_viewfinder_view=0x7f090011;
        public static final int photoBrowserPager=0x7f09001c;
        public static final int photoView=0x7f09001a;
        public static final int title=0x7f090009;
        public static final int tv_dialogcontent=0x7f09000d;
    }
    public static final class layout {
        public static final int activity_file_browser=0x7f030000;
        public static final int dialog_recorder=0x7f030001;
        public static final int file_item=0x7f030002;
        public static final int mo_fnscanner_main=0x7f030003;
        public static final int mo_uichatbox_expand_girdview_item=0x7f030004;
        public static final int mo_uichatbox_expand_grid=0x7f030005;
        public static final int mo_uichatbox_grid=0x7f030006;
        public static final int mo_uichatbox_gridview_item=0x7f030007;
        public static final int photo_browser_item=0x7f030008;
        public static final int photo_browser_main=0x7f030009;
    }
    public static final class raw {
        public static final int keep=0x7f060000;
        public static final int locations=0x7f060001;
        public static final int module=0x7f060002;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int back=0x7f0a0001;
        public static final int cancel=0x7f0a0003;
        public static final int complete=0x7f0a0005;
        public static final int confirm=0x7f0a0002;
        public static final int exit=0x7f0a0006;
        public static final int prompt=0x7f0a0004;
        public static final int running_face_detection=0x7f0a0007;
        public static final int saving_image=0x7f0a0008;
        public static final int str_audiorecbtn_want_cancel=0x7f0a0009;
        public static final int str_audiorecdlg_label_too_short=0x7f0a000b;
        public static final int str_recoder_want_cancel=0x7f0a000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0000;
        public static final int AppTheme=0x7f0b0001;
        public static final int CusSplash=0x7f0b0002;
        public static final int Dialog=0x7f0b0003;
        public static final int JpushMyDialogStyle=0x7f0b0005;
        public static final int Theme_AudioDialog=0x7f0b0004;
    }
    public static final class xml {
        public static final int file_paths=0x7f050000;
    }
}
