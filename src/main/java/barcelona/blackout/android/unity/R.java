package barcelona.blackout.android.unity;

public final class R
{
	private R() {}

	public static final class bool
	{
		private bool() {}

		public static final int bannerAlwaysVisible = 2130903043;
		public static final int bannerOnFirstSession = 2130903044;
		public static final int interstitialOnFirstSession = 2130903045;
		public static final int prioritizeRewarded = 2130903046;
		public static final int rewardedOnFirstSession = 2130903047;
	}

	public static final class drawable
	{
		private drawable() {}

		public static final int bg_notification = 2131099747;
		public static final int ic_stat_small_icon = 2131099801;
		public static final int icon_notification = 2131099802;
	}

	public static final class id
	{
		private id() {}

		public static final int notif_background = 2131165339;
		public static final int notif_image = 2131165340;
		public static final int notif_message = 2131165341;
		public static final int notif_title = 2131165342;
	}

	public static final class integer
	{
		private integer() {}

		public static final int adDelayFirstSession = 2131230722;
		public static final int capping = 2131230724;
	}

	public static final class layout
	{
		private layout() {}
		public static final int blackout_notification = 2131361820;
	}

	public static final class string
	{
		private string() {}

		public static final int admobPrefix = 2131492892;
		public static final int adEndPoint = 2131492891;
		public static final int custom_app_name = 2131492939;
		public static final int defaultBannerId = 2131492940;
		public static final int defaultBannerNetwork = 2131492941;
		public static final int defaultInterstitialId = 2131492942;
		public static final int defaultInterstitialNetwork = 2131492943;
		public static final int defaultMopubId = 2131492944;
		public static final int defaultRewardedId = 2131492945;
		public static final int defaultRewardedNetwork = 2131492946;
		public static final int gameCode = 2131492950;
	}

	public static final class style
	{
		private style() {}

		public static final int NotificationText = 2131558581;
		public static final int NotificationTitle = 2131558582;
	}

	public static final class xml
	{
		private xml() {}
		public static final int network_security_config = 2131689472;
	}
}
