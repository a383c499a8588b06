/*
 * Build-time switches for test and debug behavior; as static final booleans, the code they guard
 * is fixed when compiling. Only IS_TEST_EXEC_MODE is on.
 */
package com.dalvetra.commonlibrary.constants;

public class TestConfig {
  public static final boolean IS_TEST_GO_SERVER = false;
  public static final boolean IS_TEST_EXEC_MODE = true;
  public static final boolean IS_TEST_JH = false;
  public static final boolean IS_TEST_DESIGN_PICKER = false;

  public static final boolean CLAUSE_USE_GET = false;
  public static final boolean SNS_AUTH_USE_GET = false;

  public static final boolean WECHAT_UNIONID_TEST = false;

  public static final boolean VERSION_UPDATE_IGNORE = false;
}
