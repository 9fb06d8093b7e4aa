package androidx.test.espresso.core;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int view_tree_lifecycle_owner = 0x7f0a056c;
  }

  public static final class style {
    private style() {}

    public static final int WhiteBackgroundDialogTheme = 0x7f15035b;

    public static final int WhiteBackgroundTheme = 0x7f15035c;
  }
}
