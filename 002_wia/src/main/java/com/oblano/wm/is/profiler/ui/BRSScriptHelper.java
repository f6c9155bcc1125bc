package com.oblano.wm.is.profiler.ui;

/**
 * The script variables of the running-services tree: the service and thread icons, and overlays that
 * also mark the nodes on a thread's stack and the one at its top.
 */
public class BRSScriptHelper extends AbstractTreeScriptHelper {

  public BRSScriptHelper() {
    super(new String[][] { { "isv", SERVICE_ICON }, { "ith", "images/tree_thread.gif" } },
          new String[] { FALSE_ROOT_OVERLAY, EXCEPTIONS_OVERLAY, "images/overlay_on_stack.gif",
                         "images/overlay_top_of_stack.gif" });
  }

  public String getIconVariableName(String serviceName) {
    return "isv";
  }

  public String getThreadIconVarName() {
    return "ith";
  }

  /** New overlay flags for one node, all clear, so no flag of an earlier node carries over. */
  public OverlayState getOverlayState() {
    return new OverlayState();
  }

  public static class OverlayState extends BSScriptHelper.OverlayState {
    public static final int ON_STACK = 4;
    public static final int AT_TOP_OF_STACK = 8;

    public void setOnStack(boolean isSet) {
      set(ON_STACK, isSet);
    }

    public void setAtTopOfStack(boolean isSet) {
      set(AT_TOP_OF_STACK, isSet);
    }
  }
}
