package im.doit.pro.v4;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
