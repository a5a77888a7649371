package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int coordinatorLayoutStyle = 2130903326;
    
    public static final int keylines = 2130903584;
    
    public static final int layout_anchor = 2130903595;
    
    public static final int layout_anchorGravity = 2130903596;
    
    public static final int layout_behavior = 2130903597;
    
    public static final int layout_dodgeInsetEdges = 2130903646;
    
    public static final int layout_insetEdge = 2130903656;
    
    public static final int layout_keyline = 2130903657;
    
    public static final int statusBarBackground = 2130903936;
    
    private attr() {}
  }
  
  public static final class id {
    public static final int bottom = 2131296362;
    
    public static final int end = 2131296465;
    
    public static final int left = 2131296540;
    
    public static final int none = 2131296621;
    
    public static final int right = 2131296660;
    
    public static final int start = 2131296718;
    
    public static final int top = 2131296778;
    
    private id() {}
  }
  
  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 2131821616;
    
    private style() {}
  }
  
  public static final class styleable {
    public static final int[] CoordinatorLayout = new int[] { 2130903584, 2130903936 };
    
    public static final int[] CoordinatorLayout_Layout;
    
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;
    
    public static final int CoordinatorLayout_keylines = 0;
    
    public static final int CoordinatorLayout_statusBarBackground = 1;
    
    static {
      CoordinatorLayout_Layout = new int[] { 16842931, 2130903595, 2130903596, 2130903597, 2130903646, 2130903656, 2130903657 };
    }
    
    private styleable() {}
  }
}
