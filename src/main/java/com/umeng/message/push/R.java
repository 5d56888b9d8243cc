package com.umeng.message.push;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}

    public static final int umeng_floataction_layout = 2131493029;

    public static final int upush_bar_image_notification = 2131493032;

    public static final int upush_notification_banner = 2131493033;
  }

  public static final class id {
    private id() {}

    public static final int notification_bar_image = 2131296604;

    public static final int u_push_notification_banner_image = 2131296827;

    public static final int u_push_notification_content = 2131296828;

    public static final int u_push_notification_icon = 2131296829;

    public static final int u_push_notification_title = 2131296830;

    public static final int u_push_notification_top = 2131296831;

    public static final int umeng_ad_close = 2131296832;

    public static final int umeng_ad_floataction_layout = 2131296833;

    public static final int umeng_ad_img = 2131296834;

    public static final int umeng_ad_mark = 2131296835;
  }

  public static final class drawable {
    private drawable() {}

    public static final int umeng_union_close = 2131231000;

    public static final int umeng_union_close2 = 2131231001;

    public static final int umeng_union_floating_admark = 2131231002;

    public static final int umeng_union_floating_close = 2131231003;

    public static final int umeng_union_mark = 2131231004;

    public static final int umeng_union_mark2 = 2131231005;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 2131755040;
  }
}
