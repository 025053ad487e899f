package com.draredex.plugin.connection;

import com.sshtools.common.ui.ResourceIcon;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This represents a group tree node in the tree
 *
 *
 */
public class My3spConnectionGroupTreeNode extends DefaultMutableTreeNode {

    private ResourceIcon icon;
    private String text;

    public My3spConnectionGroupTreeNode(String s)
    {
	super(s);
    }

    protected void setIcon(ResourceIcon icon) {
	this.icon = icon;
    }
    protected ResourceIcon getIcon() {
	return this.icon;
    }
    protected void setNewText(String s) {
	this.text = s;
    }
    protected String getNewText() {
	return this.text;
    }
    /**
     * Groups always accept children, even when empty.
     */
    public boolean getAllowsChildren() {
	return true;
    }

    public void add(My3spConnectionTreeNode node) {
	// The node's current parent, if any, must be a group node; any other parent type makes this
	// cast throw ClassCastException.
	My3spConnectionGroupTreeNode oldGroup = (My3spConnectionGroupTreeNode) node.getParent();
	if(oldGroup != null)//The node already belongs to a group, so detach it first
	    {
		oldGroup.remove(node);
	    }
	super.add(node);//Will do the real parental thing
    }

    public void remove(My3spConnectionTreeNode node) {
	super.remove(node);
    }
}
