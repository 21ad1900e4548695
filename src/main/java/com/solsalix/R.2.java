/*
 * Holds int identifiers grouped by kind in nested classes whose private constructors block
 * instantiation, so callers only read the static fields.
 */
package com.solsalix;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    /**
     * These fields are static but not final, so they are not compile-time constants: callers read
     * the current value at runtime, and it can be reassigned.
     */
    public static int ic_launcher_background=0x7f050040;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_tile=0x7f070072;

    public static int ic_notify_message=0x7f070073;

    public static int ic_notify_priority=0x7f070074;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Solsalix=0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules=0x7f100000;

    public static int file_paths=0x7f100001;

    public static int full_backup_content=0x7f100002;
  }
}
