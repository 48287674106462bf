package com.wellato.cms.client;

public class KonyCMSVersion
{
  private static final String KONY_SDK_VERSION = "8.4.96";
  private static final String KONY_SDK_TYPE = "android-native";
  private static final String KONY_PLATFORM_TYPE = "android";

  /**
   * The getters return literals equal to the constants above, so changing a constant alone does
   * not change what they return.
   */
  public static String getSdkVersion()
  {
    return "8.4.96";
  }

  public static String getSdkType()
  {
    return "android-native";
  }

  public static String getPlatformType()
  {
    return "android";
  }
}
