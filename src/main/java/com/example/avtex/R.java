package com.example.avtex;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_logo=0x7f040000;

    public static int ic_launcher_background=0x7f04001c;

    public static int ic_launcher_foreground=0x7f04001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_avtex=0x7f080001;

    public static int ic_launcher_avtex_round=0x7f080002;

    public static int ic_launcher_round=0x7f080003;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f090003;

    public static int shortcut_voice_note=0x7f09006b;

    public static int shortcut_voice_note_desc=0x7f09006c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Avtex=0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f0c0000;

    public static int data_extraction_rules=0x7f0c0001;

    public static int shortcuts=0x7f0c0002;
  }
}
