package com.taptap.sdk.components.androidx;

public final class R {
  private R() {
  }

  public static final class attr {
    public static final int borderColor = 0x7f03004c;

    public static final int borderWidth = 0x7f03004f;

    public static final int bottomLeftRadius = 0x7f030051;

    public static final int bottomRightRadius = 0x7f030052;

    public static final int cornerRadius = 0x7f0300a6;

    public static final int sb_background = 0x7f0301ce;

    public static final int sb_border_width = 0x7f0301cf;

    public static final int sb_button_color = 0x7f0301d0;

    public static final int sb_checked = 0x7f0301d1;

    public static final int sb_checked_color = 0x7f0301d2;

    public static final int sb_checkedbutton_color = 0x7f0301d3;

    public static final int sb_checkline_color = 0x7f0301d4;

    public static final int sb_checkline_width = 0x7f0301d5;

    public static final int sb_effect_duration = 0x7f0301d6;

    public static final int sb_enable_effect = 0x7f0301d7;

    public static final int sb_shadow_color = 0x7f0301d8;

    public static final int sb_shadow_effect = 0x7f0301d9;

    public static final int sb_shadow_offset = 0x7f0301da;

    public static final int sb_shadow_radius = 0x7f0301db;

    public static final int sb_show_indicator = 0x7f0301dc;

    public static final int sb_uncheck_color = 0x7f0301dd;

    public static final int sb_uncheckbutton_color = 0x7f0301de;

    public static final int sb_uncheckcircle_color = 0x7f0301df;

    public static final int sb_uncheckcircle_radius = 0x7f0301e0;

    public static final int sb_uncheckcircle_width = 0x7f0301e1;

    public static final int topLeftRadius = 0x7f030245;

    public static final int topRightRadius = 0x7f030246;

    private attr() {
    }
  }

  public static final class dimen {
    public static final int tap_web_progress_height = 0x7f060080;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int com_taptap_sdk_ui_bg_list_popupwindow = 0x7f0700c0;

    private drawable() {
    }
  }

  public static final class id {

    public static final int adapter = 0x7f090042;

    public static final int adapter_item = 0x7f090043;

    public static final int adapter_recyclerView = 0x7f090044;

    public static final int com_taptap_sdk_common_popupwindow_recyclerview = 0x7f09007e;

    public static final int list_adapter_binding = 0x7f0900f6;

    private id() {
    }
  }

  public static final class layout {
    public static final int com_taptap_sdk_ui_list_popupwindow = 0x7f0c001f;

    private layout() {
    }
  }

  public static final class style {
    public static final int com_taptap_sdk_ui_common_dialog = 0x7f10018a;

    private style() {
    }
  }

  public static final class styleable {
    public static final int[] RoundedImageView = { 0x7f03004c, 0x7f03004f, 0x7f030051, 0x7f030052, 0x7f0300a6, 0x7f030245, 0x7f030246 };

    public static final int RoundedImageView_borderColor = 0;

    public static final int RoundedImageView_borderWidth = 1;

    public static final int RoundedImageView_bottomLeftRadius = 2;

    public static final int RoundedImageView_bottomRightRadius = 3;

    public static final int RoundedImageView_cornerRadius = 4;

    public static final int RoundedImageView_topLeftRadius = 5;

    public static final int RoundedImageView_topRightRadius = 6;

    public static final int[] SwitchButton = { 0x7f0301ce, 0x7f0301cf, 0x7f0301d0, 0x7f0301d1, 0x7f0301d2, 0x7f0301d3, 0x7f0301d4, 0x7f0301d5, 0x7f0301d6, 0x7f0301d7, 0x7f0301d8, 0x7f0301d9, 0x7f0301da, 0x7f0301db, 0x7f0301dc, 0x7f0301dd, 0x7f0301de, 0x7f0301df, 0x7f0301e0, 0x7f0301e1 };

    public static final int SwitchButton_sb_background = 0;

    public static final int SwitchButton_sb_border_width = 1;

    public static final int SwitchButton_sb_button_color = 2;

    public static final int SwitchButton_sb_checked = 3;

    public static final int SwitchButton_sb_checked_color = 4;

    public static final int SwitchButton_sb_checkedbutton_color = 5;

    public static final int SwitchButton_sb_checkline_color = 6;

    public static final int SwitchButton_sb_checkline_width = 7;

    public static final int SwitchButton_sb_effect_duration = 8;

    public static final int SwitchButton_sb_enable_effect = 9;

    public static final int SwitchButton_sb_shadow_color = 10;

    public static final int SwitchButton_sb_shadow_effect = 11;

    public static final int SwitchButton_sb_shadow_offset = 12;

    public static final int SwitchButton_sb_shadow_radius = 13;

    public static final int SwitchButton_sb_show_indicator = 14;

    public static final int SwitchButton_sb_uncheck_color = 15;

    public static final int SwitchButton_sb_uncheckbutton_color = 16;

    public static final int SwitchButton_sb_uncheckcircle_color = 17;

    public static final int SwitchButton_sb_uncheckcircle_radius = 18;

    public static final int SwitchButton_sb_uncheckcircle_width = 19;

    private styleable() {
    }
  }
}
