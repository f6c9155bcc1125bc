package com.oblano.wm.is.profiler.ui;

/** The script variables of the snapshot tree: the service icon, the unlicensed node's icon, overlays. */
public class BSScriptHelper extends AbstractTreeScriptHelper {

  public BSScriptHelper() {
    super(new String[][] { { "isv", SERVICE_ICON }, { "iul", "images/tree_unlicensed_service.gif" } },
          new String[] { FALSE_ROOT_OVERLAY, EXCEPTIONS_OVERLAY });
  }

  public String getIconVariableName(String serviceName, boolean isUnlicensed) {
    return isUnlicensed ? "iul" : "isv";
  }

  /** New overlay flags for one node, all clear. */
  public OverlayState getOverlayState() {
    return new OverlayState();
  }

  public static class OverlayState {
    public static final int FALSE_ROOT = 1;
    public static final int WITH_EXCEPTIONS = 2;

    private int m_state = 0;

    public void setFalseRoot(boolean isSet) {
      set(FALSE_ROOT, isSet);
    }

    public void setWithExceptions(boolean isSet) {
      set(WITH_EXCEPTIONS, isSet);
    }

    protected void set(int flag, boolean isSet) {
      m_state = isSet ? m_state | flag : m_state & ~flag;
    }

    public int getOverlayState() {
      return m_state;
    }
  }
}
