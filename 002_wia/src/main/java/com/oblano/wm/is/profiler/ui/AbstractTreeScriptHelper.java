package com.oblano.wm.is.profiler.ui;

/**
 * Names the variables that the rows of a dTree script use: one per icon, and one per combination of
 * overlay flags, an array of the overlay images of the flags that are set. The script heading declares
 * them all, so every row can name any of them.
 */
public abstract class AbstractTreeScriptHelper {
  public static final String EOL = "\n";

  protected static final String SERVICE_ICON = "images/tree_service.gif";
  protected static final String FALSE_ROOT_OVERLAY = "images/overlay_false_root.gif";
  protected static final String EXCEPTIONS_OVERLAY = "images/overlay_exceptions.gif";

  private final String[][] m_icons;
  private final String[] m_overlayImages;

  /**
   * @param icons pairs of variable name and image
   * @param overlayImages the image of each overlay flag; flag 1 << i shows overlayImages[i]
   */
  protected AbstractTreeScriptHelper(String[][] icons, String[] overlayImages) {
    m_icons = icons;
    m_overlayImages = overlayImages;
  }

  public void renderVariableNameDeclarations(StringBuffer script) {
    for (String[] icon : m_icons) {
      script.append("var ").append(icon[0]).append("='").append(icon[1]).append("';").append(EOL);
    }
    for (int state = 0; state < (1 << m_overlayImages.length); state++) {
      script.append("var ").append(getOverlayArrayVariableName(state)).append("=[");
      String separator = "";
      for (int flag = 0; flag < m_overlayImages.length; flag++) {
        if ((state & (1 << flag)) != 0) {
          script.append(separator).append('\'').append(m_overlayImages[flag]).append('\'');
          separator = ",";
        }
      }
      script.append("];").append(EOL);
    }
  }

  /** The variable that holds the overlay images for this combination of flags. */
  public String getOverlayArrayVariableName(int overlayState) {
    return "ov" + overlayState;
  }
}
