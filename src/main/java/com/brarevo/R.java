package com.brarevo;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050105;
    public static int splash_background = 0x7f0503a5;
    private color() {}
  }

  public static final class drawable {
    public static int assets_images_logo = 0x7f070077;
    public static int ic_launcher_background = 0x7f0700a7;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0700ec;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0700ed;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_angularluminance = 0x7f0700ee;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_arrowicon = 0x7f0700ef;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackgradient = 0x7f0700f0;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackradial = 0x7f0700f1;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_circularhue = 0x7f0700f2;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_grid = 0x7f0700f3;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_hue = 0x7f0700f4;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_transparenttexture = 0x7f0700f5;
    public static int rn_edit_text_material = 0x7f070104;
    public static int splash_background = 0x7f070106;
    public static int splash_screen = 0x7f070107;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090043;
    private integer() {}
  }

  public static final class layout {
    public static int launch_screen = 0x7f0b0034;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
    public static int splash_logo = 0x7f0d0003;
    private mipmap() {}
  }

  public static final class raw {
    public static int door_bell_1 = 0x7f0f0000;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001d;
    public static int screen_orientation = 0x7f1000ec;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f11000d;
    public static int SplashScreenTheme = 0x7f1101a0;
    private style() {}
  }
}
