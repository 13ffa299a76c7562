package sg.solvator.tracker;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903219;
        public static final int fontProviderAuthority = 2130903221;
        public static final int fontProviderCerts = 2130903222;
        public static final int fontProviderFetchStrategy = 2130903223;
        public static final int fontProviderFetchTimeout = 2130903224;
        public static final int fontProviderPackage = 2130903225;
        public static final int fontProviderQuery = 2130903226;
        public static final int fontStyle = 2130903228;
        public static final int fontWeight = 2130903230;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034206;
        public static final int notification_icon_bg_color = 2131034207;
        public static final int ripple_material_light = 2131034220;
        public static final int secondary_text_default_material_light = 2131034222;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099728;
        public static final int compat_button_inset_vertical_material = 2131099729;
        public static final int compat_button_padding_horizontal_material = 2131099730;
        public static final int compat_button_padding_vertical_material = 2131099731;
        public static final int compat_control_corner_material = 2131099732;
        public static final int notification_action_icon_size = 2131099785;
        public static final int notification_action_text_size = 2131099786;
        public static final int notification_big_circle_margin = 2131099787;
        public static final int notification_content_margin_start = 2131099788;
        public static final int notification_large_icon_height = 2131099789;
        public static final int notification_large_icon_width = 2131099790;
        public static final int notification_main_column_padding_top = 2131099791;
        public static final int notification_media_narrow_margin = 2131099792;
        public static final int notification_right_icon_size = 2131099793;
        public static final int notification_right_side_padding_top = 2131099794;
        public static final int notification_small_icon_background_padding = 2131099795;
        public static final int notification_small_icon_size_as_large = 2131099796;
        public static final int notification_subtext_size = 2131099797;
        public static final int notification_top_pad = 2131099798;
        public static final int notification_top_pad_large_text = 2131099799;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165402;
        public static final int notification_bg = 2131165403;
        public static final int notification_bg_low = 2131165404;
        public static final int notification_bg_low_normal = 2131165405;
        public static final int notification_bg_low_pressed = 2131165406;
        public static final int notification_bg_normal = 2131165407;
        public static final int notification_bg_normal_pressed = 2131165408;
        public static final int notification_icon_background = 2131165409;
        public static final int notification_template_icon_bg = 2131165410;
        public static final int notification_template_icon_low_bg = 2131165411;
        public static final int notification_tile_bg = 2131165412;
        public static final int notify_panel_notification_icon_bg = 2131165413;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296308;
        public static final int action_divider = 2131296310;
        public static final int action_image = 2131296311;
        public static final int action_text = 2131296317;
        public static final int actions = 2131296318;
        public static final int async = 2131296327;
        public static final int blocking = 2131296333;
        public static final int chronometer = 2131296357;
        public static final int forever = 2131296441;
        public static final int icon = 2131296453;
        public static final int icon_group = 2131296455;
        public static final int info = 2131296460;
        public static final int italic = 2131296462;
        public static final int line1 = 2131296470;
        public static final int line3 = 2131296471;
        public static final int normal = 2131296483;
        public static final int notification_background = 2131296484;
        public static final int notification_main_column = 2131296485;
        public static final int notification_main_column_container = 2131296486;
        public static final int right_icon = 2131296504;
        public static final int right_side = 2131296505;
        public static final int text = 2131296569;
        public static final int text2 = 2131296570;
        public static final int time = 2131296576;
        public static final int title = 2131296577;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361801;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492915;
        public static final int notification_action_tombstone = 2131492916;
        public static final int notification_template_custom_big = 2131492923;
        public static final int notification_template_icon_group = 2131492924;
        public static final int notification_template_part_chronometer = 2131492928;
        public static final int notification_template_part_time = 2131492929;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;
        public static final int status_bar_notification_info_overflow = 2131820740;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886394;
        public static final int TextAppearance_Compat_Notification_Info = 2131886395;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886397;
        public static final int TextAppearance_Compat_Notification_Time = 2131886400;
        public static final int TextAppearance_Compat_Notification_Title = 2131886402;
        public static final int Widget_Compat_NotificationActionContainer = 2131886520;
        public static final int Widget_Compat_NotificationActionText = 2131886521;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamily = new int[]{2130903221, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903219, 2130903228, 2130903229, 2130903230, 2130903538};

        private styleable() {
        }
    }
}
