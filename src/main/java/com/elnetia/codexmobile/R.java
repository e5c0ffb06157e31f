package com.elnetia.codexmobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int pocket_background = 2131035034;

    public static int pocket_icon_background = 2131035035;

    public static int pocket_ink = 2131035036;

    public static int pocket_muted = 2131035037;

    public static int pocket_on_primary = 2131035038;

    public static int pocket_outline = 2131035039;

    public static int pocket_primary = 2131035040;

    public static int pocket_surface = 2131035041;

    public static int pocket_surface_variant = 2131035042;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add = 2131165318;

    public static int ic_appearance = 2131165319;

    public static int ic_back = 2131165321;

    public static int ic_chat = 2131165328;

    public static int ic_check = 2131165329;

    public static int ic_chevron = 2131165330;

    public static int ic_close = 2131165333;

    public static int ic_computer = 2131165334;

    public static int ic_copy = 2131165335;

    public static int ic_download = 2131165336;

    public static int ic_edit = 2131165337;

    public static int ic_expand = 2131165338;

    public static int ic_folder = 2131165341;

    public static int ic_font = 2131165342;

    public static int ic_heart = 2131165343;

    public static int ic_history = 2131165344;

    public static int ic_info = 2131165345;

    public static int ic_launcher = 2131165347;

    public static int ic_logout = 2131165348;

    public static int ic_menu = 2131165352;

    public static int ic_mic = 2131165353;

    public static int ic_more = 2131165354;

    public static int ic_network = 2131165360;

    public static int ic_pocket_foreground = 2131165361;

    public static int ic_pocket_monochrome = 2131165362;

    public static int ic_privacy = 2131165363;

    public static int ic_refresh = 2131165364;

    public static int ic_send = 2131165366;

    public static int ic_settings = 2131165367;

    public static int ic_trash = 2131165368;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class raw {
    private raw() {}

    public static int computer_ca = 2131689472;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820555;

    public static int Pocket_BottomSheet = 2131820878;

    public static int Pocket_BottomSheet_Style = 2131820879;

    public static int Pocket_Dialog = 2131820880;

    public static int Pocket_Shape_Dialog = 2131820881;

    public static int Pocket_Shape_Sheet = 2131820882;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131951620;
  }
}
