package com.fenlania;

public final class R
{
	private R()
	{
		// not used
	}

	public static final class styleable {
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		public static final int[] AdsAttrs = { 2130968610, 2130968611, 2130968612 };
		public static final int[] LoadingImageView = { 2130968699, 2130968895, 2130968896 };
		public static final int[] SignInButton = { 2130968663, 2130968722, 2130968987 };

		private styleable() {}
	}

	public static final class style {
		public static final int Theme_IAPTheme = 2131820932;

		private style() {}
	}

	public static final class string
	{
		public static final int test = 2131755329;

		public static final int abdandon = 2131755051;

		public static final int abandon_message = 2131755010;

		public static final int abandon_alert_title = 2131755009;

		public static final int abandon_url_not_found = 2131755011;

		public static final int common_signin_button_text = 2131755127;

		public static final int close = 2131755085;

		public static final int common_google_play_services_unknown_issue = 2131755119;

		public static final int default_mesaage_offer_entry = 2131755131;

		public static final int reload = 2131755319;

		public static final int app_name = 2131755077;

		public static final int common_google_play_services_unsupported_text = 2131755120;

		public static final int fcm_fallback_notification_channel_label = 2131755139;

		public static final int common_google_play_services_update_button = 2131755121;

		public static final int common_open_on_phone = 2131755126;

		public static final int common_google_play_services_update_text = 2131755122;

		public static final int ok_caps = 2131755310;

		public static final int common_google_play_services_enable_title = 2131755113;

		public static final int common_signin_button_text_long = 2131755128;

		public static final int continue_text = 2131755129;

		public static final int common_google_play_services_wear_update_text = 2131755125;

		public static final int common_google_play_services_install_text = 2131755115;

		public static final int orientation_landscape = 2131755311;

		public static final int orientation_portrait = 2131755312;

		public static final int common_google_play_services_enable_text = 2131755112;

		public static final int common_google_play_services_install_title = 2131755116;

		public static final int common_google_play_services_enable_button = 2131755111;

		public static final int message_no_offer = 2131755297;

		public static final int common_google_play_services_notification_ticker = 2131755118;

		public static final int common_google_play_services_updating_text = 2131755124;

		public static final int common_google_play_services_update_title = 2131755123;

		public static final int actionbar_title = 2131755076;

		public static final int common_google_play_services_install_button = 2131755114;

		public static final int unknown = 2131755330;

		public static final int cancel = 2131755082;

		private string() {}
	}

	public static final class layout
	{
		public static final int progress_dialog = 2131493012;

		private layout() {}
	}

	public static final class integer
	{
		public static final int google_play_services_version = 2131361800;

		private integer() {}
	}

	public static final class id {
		public static final int adjust_height = 2131296283;
		public static final int adjust_width = 2131296284;
		public static final int auto = 2131296313;
		public static final int button = 2131296324;
		public static final int center = 2131296329;
		public static final int dark = 2131296366;
		public static final int date = 2131296367;
		public static final int icon_only = 2131296483;
		public static final int light = 2131296498;
		public static final int none = 2131296576;
		public static final int normal = 2131296577;
		public static final int progressBar = 2131296596;
		public static final int progress_bar = 2131296598;
		public static final int radio = 2131296606;
		public static final int standard = 2131296680;
		public static final int text = 2131296693;
		public static final int text2 = 2131296694;
		public static final int wide = 2131296745;
		public static final int wrap_content = 2131296747;

		private id() {}
	}

	public static final class drawable
	{
		public static final int common_full_open_on_phone = 2131230848;

		public static final int ic_reload_black_24dp = 2131230932;

		public static final int common_google_signin_btn_icon_dark = 2131230849;

		public static final int googleg_disabled_color_18 = 2131230873;

		public static final int common_google_signin_btn_text_light_normal_background = 2131230866;

		public static final int common_google_signin_btn_icon_dark_normal_background = 2131230852;

		public static final int common_google_signin_btn_text_light_focused = 2131230864;

		public static final int common_google_signin_btn_icon_dark_focused = 2131230850;

		public static final int common_google_signin_btn_text_light = 2131230863;

		public static final int common_google_signin_btn_text_dark_focused = 2131230859;

		public static final int common_google_signin_btn_text_dark_normal = 2131230860;

		public static final int common_google_signin_btn_text_dark = 2131230858;

		public static final int googleg_standard_color_18 = 2131230874;

		public static final int common_google_signin_btn_icon_light = 2131230854;

		public static final int common_google_signin_btn_text_dark_normal_background = 2131230861;

		public static final int common_google_signin_btn_icon_light_normal_background = 2131230857;

		public static final int common_google_signin_btn_icon_light_focused = 2131230855;

		public static final int common_google_signin_btn_icon_dark_normal = 2131230851;

		public static final int common_google_signin_btn_icon_disabled = 2131230853;

		public static final int common_google_signin_btn_text_disabled = 2131230862;

		public static final int common_google_signin_btn_text_light_normal = 2131230865;

		private drawable() {}
	}

	public static final class color
	{
		public static final int common_google_signin_btn_text_light_disabled = 2131099726;

		public static final int common_google_signin_btn_text_light_pressed = 2131099728;

		public static final int common_google_signin_btn_text_light_default = 2131099725;

		public static final int common_google_signin_btn_tint = 2131099729;

		public static final int common_google_signin_btn_text_dark_pressed = 2131099723;

		public static final int common_google_signin_btn_text_light = 2131099724;

		public static final int common_google_signin_btn_text_dark_default = 2131099720;

		public static final int common_google_signin_btn_text_dark_disabled = 2131099721;

		public static final int common_google_signin_btn_text_dark = 2131099719;

		public static final int common_google_signin_btn_text_dark_focused = 2131099722;

		public static final int common_google_signin_btn_text_light_focused = 2131099727;

		private color() {}
	}

	public static final class attr {
		public static final int adSize = 2130968610;
		public static final int adSizes = 2130968611;
		public static final int adUnitId = 2130968612;
		public static final int circleCrop = 2130968699;
		public static final int imageAspectRatio = 2130968895;
		public static final int imageAspectRatioAdjust = 2130968896;
		public static final int buttonSize = 2130968663;
		public static final int colorScheme = 2130968722;
		public static final int scopeUris = 2130968987;

		private attr() {}
	}

	public static final class anim
	{
		public static final int slide_up = 2130771996;

		private anim() {}
	}
}
