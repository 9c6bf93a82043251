/**
 * Automatically generated file. DO NOT MODIFY
 */
package a.b.c.d.e.http;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean AUTO_TEST_OPEN = false;
}
