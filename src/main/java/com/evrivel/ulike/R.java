package com.evrivel.ulike;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
    public static final class array {
        public static final int anti_shake=0x7f070000;
        public static final int flash_mode=0x7f070001;
        public static final int self_timer=0x7f070003;
        public static final int self_timer_lable=0x7f070002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f080001;
        public static final int black=0x7f080002;
        public static final int blue=0x7f080007;
        public static final int gray=0x7f080003;
        public static final int green=0x7f080005;
        public static final int lightgray=0x7f08000d;
        public static final int lightskyblue=0x7f08000c;
        public static final int neopink=0x7f08000b;
        public static final int pink=0x7f080009;
        public static final int purple=0x7f08000a;
        public static final int red=0x7f080004;
        public static final int transparent=0x7f080000;
        public static final int white=0x7f080008;
        public static final int yellow=0x7f080006;
    }
    public static final class drawable {
        public static final int camera_flip=0x7f020000;
        public static final int flash_auto=0x7f020001;
        public static final int flash_off=0x7f020002;
        public static final int flash_on=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int launcher=0x7f020005;
        public static final int message_box=0x7f020006;
        public static final int round_rect=0x7f020007;
        public static final int setting=0x7f020008;
        public static final int shutter=0x7f020009;
        public static final int timer_00=0x7f02000a;
        public static final int timer_01=0x7f02000b;
        public static final int timer_02=0x7f02000c;
        public static final int timer_03=0x7f02000d;
        public static final int timer_04=0x7f02000e;
        public static final int timer_05=0x7f02000f;
        public static final int timer_06=0x7f020010;
        public static final int timer_07=0x7f020011;
        public static final int timer_08=0x7f020012;
        public static final int timer_09=0x7f020013;
        public static final int timer_10=0x7f020014;
        public static final int ui_camera_flip=0x7f020015;
        public static final int ui_flash_auto=0x7f020016;
        public static final int ui_flash_off=0x7f020017;
        public static final int ui_flash_on=0x7f020018;
        public static final int ui_ok=0x7f020019;
        public static final int ui_retry=0x7f02001a;
        public static final int ui_setting=0x7f02001b;
        public static final int ui_shutter=0x7f02001c;
    }
    public static final class id {
        public static final int button1=0x7f0b001c;
        public static final int camera_image=0x7f0b000b;
        public static final int camera_surface=0x7f0b0003;
        public static final int cancel_button=0x7f0b000e;
        public static final int count_text=0x7f0b000f;
        public static final int editText1=0x7f0b001b;
        public static final int flash_button=0x7f0b0007;
        public static final int flash_mode_text=0x7f0b0014;
        public static final int flip_button=0x7f0b0008;
        public static final int imageView1=0x7f0b0000;
        public static final int menu_layout=0x7f0b0005;
        public static final int message_text=0x7f0b0010;
        public static final int ok_button=0x7f0b000d;
        public static final int overlay_layout=0x7f0b0004;
        public static final int progressBar1=0x7f0b0002;
        public static final int resolution_text=0x7f0b0016;
        public static final int selftimer_image=0x7f0b000a;
        public static final int server_url_text=0x7f0b0018;
        public static final int setting_button=0x7f0b0006;
        public static final int setting_item1=0x7f0b0011;
        public static final int setting_item2=0x7f0b0013;
        public static final int setting_item3=0x7f0b0015;
        public static final int setting_item4=0x7f0b0017;
        public static final int setting_item5=0x7f0b0019;
        public static final int shutter_button=0x7f0b0009;
        public static final int steady_photo_text=0x7f0b0012;
        public static final int submenu_layout=0x7f0b000c;
        public static final int timer_text=0x7f0b001a;
        public static final int webView1=0x7f0b0001;
    }
    public static final class layout {
        public static final int launcher=0x7f030000;
        public static final int main=0x7f030001;
        public static final int photo=0x7f030002;
        public static final int photo_tag=0x7f030003;
        public static final int setting=0x7f030004;
        public static final int setting_address=0x7f030005;
    }
    public static final class raw {
        public static final int camera_shutter=0x7f060000;
    }
    public static final class string {
        public static final int alert_label=0x7f090013;
        public static final int app_name=0x7f090000;
        public static final int camera_not_available=0x7f090001;
        public static final int cancel_button_label=0x7f09000e;
        public static final int close_button_label=0x7f09000f;
        public static final int count_label=0x7f090014;
        public static final int data_network_not_available=0x7f090002;
        public static final int data_uploading=0x7f09000c;
        public static final int done_button_label=0x7f090010;
        public static final int error_label=0x7f090015;
        public static final int flash_mode_auto=0x7f09001e;
        public static final int flash_mode_off=0x7f090020;
        public static final int flash_mode_on=0x7f09001f;
        public static final int mobile_network_not_available=0x7f090003;
        public static final int ndef_push_disabled=0x7f090007;
        public static final int nfc_disabled=0x7f090006;
        public static final int nfc_not_available=0x7f090005;
        public static final int ok_button_label=0x7f090011;
        public static final int ready_to_prepare=0x7f090008;
        public static final int ready_to_read=0x7f090009;
        public static final int reset_button_label=0x7f090012;
        public static final int setting_menu_title1=0x7f090019;
        public static final int setting_menu_title2=0x7f09001a;
        public static final int setting_menu_title3=0x7f09001b;
        public static final int setting_menu_title4=0x7f09001c;
        public static final int setting_menu_title5=0x7f09001d;
        public static final int setting_off=0x7f090018;
        public static final int setting_on=0x7f090017;
        public static final int setting_title=0x7f090016;
        public static final int tagging_failed=0x7f09000b;
        public static final int tagging_success=0x7f09000a;
        public static final int uploading_done=0x7f09000d;
        public static final int wifi_network_not_available=0x7f090004;
    }
    public static final class style {
        public static final int AppTheme=0x7f0a0000;
        public static final int FlatRadioButton=0x7f0a0001;
    }
    public static final class xml {
        public static final int nfc_tech_filter=0x7f050000;
    }
}
