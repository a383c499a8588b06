package com.dalvetra.libadx;

/** Application-specific resources for com.dalvetra.libadx. */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int banner_bet = 2131361934;

    public static final int banner_lite = 2131361938;

    public static final int webView = 2131362647;
  }

  public static final class layout {
    private layout() {}

    public static final int banner_bet_layout = 2131558442;

    public static final int banner_lite_layout = 2131558443;
  }
}
