/*
 * Keeps the tree of connection groups shown by My3spTree in step with My3spProfiles. The model
 * registers as a profiles listener, and each add or remove notification, like refreshModel,
 * rebuilds the whole tree through refresh. That rebuild then notifies the view and expands every
 * row. Within each group, profiles with no open connection are listed before connected ones.
 */
package com.draredex.plugin.connection;

import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.profiles.My3spProfilesListener;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class My3spTreeModel extends DefaultTreeModel implements My3spProfilesListener {
  DefaultMutableTreeNode root;
  HashMap myConnections = new HashMap();
  My3spProfiles profiles = My3spProfiles.getInstance();
  My3spTree tree;
  
  /**
   * The root field must be set before refresh runs, since refresh clears and refills it; the tree
   * is stored first because refresh calls its expandAll.
   */
  public My3spTreeModel(My3spTree tree) {
    super(new DefaultMutableTreeNode("My3SP"));
    this.tree = tree;
    root = (DefaultMutableTreeNode) getRoot();
    profiles.addListener(this);
    refresh();
  }
  
  public void onAddProfile(String groupId, String profileId) {
    refresh();
  }

  public void onRemoveProfile(String id) {
    refresh();
  }
  
  public void refreshModel() {
    refresh();
  }
  
  public void refresh() {
    root.removeAllChildren();
    // With no groups, a single empty "My Connections" group is added, so the root always has at
    // least one child.
    if(profiles.getGroupNames().size() != 0) {
      Iterator groupIterator = profiles.getGroupNames().iterator();
      while(groupIterator.hasNext()) {
        String groupName = (String)groupIterator.next();
        My3spConnectionGroupTreeNode groupNode =
          new My3spConnectionGroupTreeNode(groupName);
        
        groupNode.setIcon(
            new ResourceIcon(My3spTreeModel.class, "group-expanded.png"));
        
        try {
          Vector connections = (Vector)
            profiles.getGroupProfileNames(groupName);
          // A group whose profile list is null is still added, just without children.
          if(connections != null) {
            // Offline connections are listed first, connected ones after them
            Iterator connect = connections.iterator();
            while(connect.hasNext()) {
              // Two passes over the same list keep the original order inside each half: for A
              // connected, B and C offline, the children become B, C, A.
              String nodeName = new String((String)connect.next());
              if(profiles.getConnectionCount(nodeName) == 0) {
                My3spConnectionTreeNode childNode =
                  new My3spConnectionTreeNode(nodeName);
                // The host is the profile name, which the renderer passes back to
                // getConnectionCount.
                childNode.setHost(nodeName);
                groupNode.add(childNode);
              }
            }
            connect = connections.iterator();
            while(connect.hasNext()) {
              String nodeName = new String((String)connect.next());
              if(profiles.getConnectionCount(nodeName) > 0) {
                My3spConnectionTreeNode childNode =
                  new My3spConnectionTreeNode(nodeName);
                childNode.setHost(nodeName);
                groupNode.add(childNode);
              }
            }
          }
        } catch(SshToolsApplicationException stae) {
          // On failure the group is still added with whatever children were added before the
          // error.
          stae.printStackTrace();
        }
        
        root.add(groupNode);
      }
    } else {
      My3spConnectionGroupTreeNode groupNode =
        new My3spConnectionGroupTreeNode("My Connections");
      root.add(groupNode);
    }
    // Whole-structure notification is needed because every child was replaced; expandAll then
    // reopens the freshly built groups.
    nodeStructureChanged(root);
    this.tree.expandAll();
  }
}
