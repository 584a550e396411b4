package me.ixlavio.ringo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call = 0x7f070015;
    public static int ic_launcher_foreground = 0x7f07001c;
    public static int launch_background = 0x7f07001d;
    public static int ringo_mark = 0x7f07002b;
    public static int splash_icon = 0x7f07002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class raw {
    private raw() {}

    public static int ringo_incoming = 0x7f0c0001;
    public static int ringo_ringback = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int release_version = 0x7f0d001e;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f0e0000;
    public static int NormalTheme = 0x7f0e0001;
    public static int RingoLaunchTheme = 0x7f0e0002;
    public static int RingoWindowTheme = 0x7f0e0003;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f100000;
  }
}
