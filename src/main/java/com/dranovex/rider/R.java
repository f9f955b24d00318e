package com.dranovex.rider;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_primary = 0x7f050021;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f07005d;
    public static int ic_launcher_bg_img = 0x7f07005e;
    public static int ic_launcher_fg_img = 0x7f07005f;
    public static int ic_launcher_foreground = 0x7f070060;
    public static int ic_noti_order = 0x7f070061;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_RiderApp = 0x7f0e010a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
