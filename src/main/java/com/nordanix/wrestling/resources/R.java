package com.nordanix.wrestling.resources;

public final class R
{
	private R()
	{
		// not used
	}

	public static final class xml {

		public static final int network_security_config = 2131951617;

		private xml() {}
	}

	public static final class string
	{
		public static final int gcm_defaultSenderId = 2131755145;

		public static final int FACEBOOK_APPID = 2131755008;

		public static final int achievement_expert__unlock_male_superstars = 2131755073;

		public static final int achievement_expert__wins = 2131755075;

		public static final int achievement_advanced__raw_chapter = 2131755057;

		public static final int achievement_expert__open_chapters = 2131755068;

		public static final int achievement_expert__raw_chapters = 2131755069;

		public static final int achievement_advanced__specialist_superstars = 2131755059;

		public static final int achievement_advanced__smackdown_chapter = 2131755058;

		public static final int achievement_expert__tower_event = 2131755071;

		public static final int achievement_advanced__cunning_superstars = 2131755053;

		public static final int achievement_beginner__unlocks = 2131755065;

		public static final int achievement_beginner__win_women_matches = 2131755066;

		public static final int achievement_advanced__charismatic_superstars = 2131755052;

		public static final int achievement_advanced__high_flyer_superstars = 2131755054;

		public static final int achievement_advanced__powerhouse_superstars = 2131755056;

		public static final int achievement_advanced__win_women_matches = 2131755061;

		public static final int achievement_advanced__wins = 2131755062;

		public static final int achievement_expert__smackdown_chapters = 2131755070;

		public static final int achievement_beginner__wins = 2131755067;

		public static final int achievement_advanced__unlocks = 2131755060;

		public static final int achievement_beginner__stories = 2131755064;

		public static final int achievement_advanced__level_up = 2131755055;

		public static final int achievement_beginner__level_up = 2131755063;

		public static final int achievement_expert__unlock_female_superstars = 2131755072;

		public static final int achievement_expert__unlocks = 2131755074;

		private string() {}
	}

	public static final class mipmap
	{
		public 	static final int appicon = 2131623938;
		public 	static final int appicon_bg = 2131623939;
		public 	static final int appicon_fg = 2131623940;
		
		private mipmap() {}
	}
	
	public static final class drawable
	{
		public static final int notif_icon = 2131230987;

		private drawable()
		{
			// not used
		}
	}
}
