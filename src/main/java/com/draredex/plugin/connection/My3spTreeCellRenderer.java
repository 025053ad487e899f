/*
 * Renders the rows of the connection tree using the shared My3spProfiles connection counts. Group
 * rows get an expanded or collapsed icon, bold text and an open-connections-over-children tally.
 * Connection rows get an online or offline icon and a status suffix. The inherited renderer
 * prepares the label first, each branch then overrides icon, text and font, and finally selection
 * decides the colours.
 */
package com.draredex.plugin.connection;

import com.draredex.My3sp;
import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationException;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class My3spTreeCellRenderer extends DefaultTreeCellRenderer {
  private static Log log = LogFactory.getLog(My3spTreeCellRenderer.class);
  
  ResourceIcon icon;
  Icon groupExpanded = new ResourceIcon(My3spTreeCellRenderer.class, "group-expanded.png");
  Icon groupCollapsed = new ResourceIcon(My3spTreeCellRenderer.class, "group-collapsed.png");
  final Icon connectionOffline = new ResourceIcon(My3spTreeCellRenderer.class, "offline.png");
  final Icon connectionOnline = new ResourceIcon(My3spTreeCellRenderer.class, "online-alt.png");
  final Icon connectionInProgress = new ResourceIcon(My3spTreeCellRenderer.class, "connecting.png");
  Font systemFont = My3sp.MY3SP_FONT;
  Font groupFont = systemFont.deriveFont(Font.BOLD);

  @Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
				           boolean expanded, boolean leaf, int row, boolean hasFocus) {
	  // Let the super do most work
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    
    this.setIconTextGap(10);
    
    // Group nodes show how many of their connections are currently open
    if (value instanceof My3spConnectionGroupTreeNode) {
      this.setIcon((expanded) ? groupExpanded : groupCollapsed);
      
      My3spConnectionGroupTreeNode node = (My3spConnectionGroupTreeNode) value;
      // Sums open connections across the group's connection children, starting at the first child
      // and following next-sibling links to each host's count; children with counts 2, 0 and 1
      // give 3.
      int connectionCount = 0;
      try {
        if(node.getChildCount() > 0) {
          TreeNode childNode = node.getFirstChild();
          for(int i = 1; i <= node.getChildCount(); i++) {
            if(childNode instanceof My3spConnectionTreeNode) {
              My3spConnectionTreeNode connectionNode = (My3spConnectionTreeNode)childNode;
              connectionCount += My3spProfiles.getInstance().getConnectionCount(connectionNode.getHost());
              childNode = connectionNode.getNextSibling();
            }
          }
        }
      } catch(Exception e) {
        // A failed lookup is logged and the sum reached so far is still shown.
        log.error(e);
      }
      // Produces "name (open/children)", e.g. "Servers (3/3)"; the left figure counts connections
      // rather than rows, so one host with several sessions can push it above the right figure.
      this.setText(value.toString() + " (" + connectionCount + "/" + node.getChildCount() + ")");
      this.setFont(groupFont);
    } else if(value instanceof My3spConnectionTreeNode) {
      int connectionCount = 0;
      My3spConnectionTreeNode node = (My3spConnectionTreeNode) value;
      try {
        // If the lookup fails the count stays 0, so the row is drawn as offline.
        connectionCount = My3spProfiles.getInstance().getConnectionCount(node.getHost());
      } catch(SshToolsApplicationException stae) {
        log.error(stae);
      }
      this.setFont(systemFont);
      if(connectionCount > 0) {
        this.setIcon(connectionOnline);
        this.setText(value.toString() + " (Connected)");
      } else {
        this.setIcon(connectionOffline);
        this.setText(value.toString() + " (Offline)");
      }
    } else {
      // Any other node type, such as the model's plain root, keeps the inherited text and gets the
      // offline icon.
      System.out.println(value.toString());
      this.setIcon(connectionOffline);
    }
    // Selected rows use the look-and-feel selection colours and others the application colours;
    // both are set on every call because this one label paints every row.
    this.setForeground(selected ? 
        UIManager.getColor("Tree.selectionForeground") : My3sp.MY3SP_ALT_COLOR);
    this.setBackground(selected ? 
        UIManager.getColor("Tree.selectionBackground") : My3sp.MY3SP_BACKGROUND_COLOR);
	  return this;
	}
}
