package app.bramp.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_download=0x7f040007;
    public static int ic_launcher=0x7f040008;
    public static int ic_w_next=0x7f040009;
    public static int ic_w_pause=0x7f04000a;
    public static int ic_w_play=0x7f04000b;
    public static int ic_w_prev=0x7f04000c;
    public static int widget_bg=0x7f040066;
    private drawable() {}
  }

  public static final class id {
    public static int widget_artist=0x7f050074;
    public static int widget_cover=0x7f050075;
    public static int widget_next=0x7f050076;
    public static int widget_play=0x7f050077;
    public static int widget_prev=0x7f050078;
    public static int widget_root=0x7f050079;
    public static int widget_title=0x7f05007a;
    private id() {}
  }

  public static final class layout {
    public static int widget=0x7f07001a;
    private layout() {}
  }

  public static final class string {
    public static int download_channel=0x7f08000f;
    public static int widget_description=0x7f08008b;
    private string() {}
  }

  public static final class style {
    public static int Theme_Bramp=0x7f09000e;
    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc=0x7f0b0000;
    public static int network_security_config=0x7f0b0001;
    public static int widget_info=0x7f0b0002;
    private xml() {}
  }
}
