package com.solsalix;

/**
 * Wrapper class for generated resource ids (ie, constants.)
 */
final public class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f040034;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_tile = 0x7f060064;
    public static int ic_notify_message = 0x7f060065;
    public static int ic_notify_priority = 0x7f060066;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_foreground = 0x7f0b0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_Solsalix = 0x7f0d010e;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0f0000;
    public static int file_paths = 0x7f0f0001;
    public static int full_backup_content = 0x7f0f0002;
  }
}
