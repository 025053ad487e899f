/*
 * Stand-in for an application that the Open3SP server hands out: a small dynamic tab that shows a
 * label and logs when it is shown and hidden. The build puts it, with its open3sp.application
 * descriptor, in a jar of the stand-in's data folder, from where My Account downloads it.
 */
package standin.app;

import com.draredex.core.tabs.My3spDynamicTab;
import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.ui.ResourceIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DemoTab extends JPanel implements My3spDynamicTab {
  static Log log = LogFactory.getLog(DemoTab.class);

  public DemoTab() {
    super(new BorderLayout());
    setBackground(Color.white);
    add(new JLabel("Demo application", SwingConstants.CENTER), BorderLayout.CENTER);
  }

  public void showTab() {
    log.info("DemoTab showTab");
  }

  public void hideTab() {
    log.info("DemoTab hideTab");
  }

  public Icon getIcon() {
    return new ResourceIcon("/com/draredex/core/ui/content/3sptab.png");
  }

  public Icon getHighlightIcon() {
    return new ResourceIcon("/com/draredex/core/ui/content/3sptab-selected.png");
  }

  public Component getComponent() {
    return this;
  }

  public String getTitle() {
    return "Demo";
  }

  public void setControllingTab(My3spTabPanel tabPanel) {
  }
}
