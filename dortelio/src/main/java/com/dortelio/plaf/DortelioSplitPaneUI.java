/*
 * Split pane UI that keeps the component it was created for, so its DortelioSplitPaneDivider can
 * reach that pane, and supplies that divider in place of Basic's.
 */
package com.dortelio.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class DortelioSplitPaneUI extends BasicSplitPaneUI
{
  JComponent comp;
  public DortelioSplitPaneUI(JComponent c)
  {
    comp = c;
  }
  public static ComponentUI createUI(JComponent c)
  {
    return new DortelioSplitPaneUI(c);
  }
  public BasicSplitPaneDivider createDefaultDivider()
  {
    return new DortelioSplitPaneDivider(this);
  }
}
