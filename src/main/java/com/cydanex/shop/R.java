package com.cydanex.shop;

/**
 * Resource index (generated).
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130771968;
  }

  public static final class id {
    private id() {}

    public static int offline = 2130837504;

    public static int retry = 2130837505;

    public static int root = 2130837506;

    public static int web = 2130837507;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2130903040;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130968576;

    public static int ic_launcher_foreground = 2130968577;

    public static int ic_launcher_round = 2130968578;
  }

  public static final class raw {
    private raw() {}

    public static int alert_info = 2131034112;

    public static int alert_money = 2131034113;

    public static int alert_slow = 2131034114;

    public static int alert_table = 2131034115;

    public static int alert_urgent = 2131034116;

    public static int order_alarm = 2131034117;

    public static int order_new = 2131034118;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131099648;

    public static int ch_alarm = 2131099649;

    public static int ch_alarm_desc = 2131099650;

    public static int ch_alerts = 2131099651;

    public static int ch_alerts_desc = 2131099652;

    public static int ch_listen = 2131099653;

    public static int ch_listen_desc = 2131099654;

    public static int ch_orders = 2131099655;

    public static int ch_orders_desc = 2131099656;

    public static int dl_failed = 2131099657;

    public static int dl_started = 2131099658;

    public static int n_closed = 2131099659;

    public static int n_connecting = 2131099660;

    public static int n_listening = 2131099661;

    public static int n_new_order = 2131099662;

    public static int n_new_order_more = 2131099663;

    public static int n_order_body = 2131099664;

    public static int n_order_rider = 2131099665;

    public static int n_order_wait = 2131099666;

    public static int n_signed_out = 2131099667;

    public static int n_silence = 2131099668;

    public static int offline_body = 2131099669;

    public static int offline_title = 2131099670;

    public static int print_job = 2131099671;

    public static int retry = 2131099672;

    public static int up_body = 2131099673;

    public static int up_go = 2131099674;

    public static int up_later = 2131099675;

    public static int up_title = 2131099676;
  }

  public static final class style {
    private style() {}

    public static int Theme_CydanexShop = 2131165184;
  }
}
