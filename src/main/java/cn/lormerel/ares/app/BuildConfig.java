package cn.lormerel.ares.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.lormerel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 40105;
  public static final String VERSION_NAME = "LormeRel v4.1.5.0929";
  public static final boolean TINKER_ENABLE = true;
}
