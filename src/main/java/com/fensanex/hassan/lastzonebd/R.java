package com.fensanex.hassan.lastzonebd;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int tbb_accent = 2131035066;

    public static int tbb_black = 2131035067;

    public static int tbb_primary = 2131035068;

    public static int ic_launcher_background = 2131034218;
  }

  public static final class drawable {
    private drawable() {}

    public static int tbb_logo_small = 2131165443;

    public static int ic_stat_tbb = 2131165366;

    public static int splash_transparent = 2131165441;

    public static int ic_launcher_fg = 2131165353;

    public static int tbb_logo = 2131165442;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tbb_Splash = 2131821252;

    public static int AppTheme = 2131820555;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755038;

    public static int firebase_database_url = 2131755080;

    public static int gcm_defaultSenderId = 2131755081;

    public static int google_api_key = 2131755082;

    public static int google_app_id = 2131755083;

    public static int google_crash_reporting_api_key = 2131755084;

    public static int google_storage_bucket = 2131755085;

    public static int project_id = 2131755201;
  }
}
