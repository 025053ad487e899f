package com.draredex.plugin.connection;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Connection tree node
 */
public class My3spConnectionTreeNode extends DefaultMutableTreeNode implements Transferable, Serializable {

    //  Statics
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(My3spConnectionTreeNode.class, "System");
    /**
     * The only flavor offered. isDataFlavorSupported and getTransferData accept just this one.
     */
    static DataFlavor[] flavors = {
            INFO_FLAVOR
    };
    /**
     * Starts as an empty string rather than null, so getHost and getToolTipText return non-null
     * until setHost is given null.
     */
    private String host = new String();
    private boolean isConnected;
    private boolean isConnecting;

    /**
     * Constructor
     *
     * @param nodeName Node name
     */
    protected My3spConnectionTreeNode(String nodeName) {
        super(nodeName);
    }

    /**
     * Set host
     *
     * @param host Host
     */
    protected void setHost(String host) {
        this.host = host;
    }

    /**
     * Get host
     *
     * @return Host
     */
    protected String getHost() {
        return host;
    }

    /**
     * Is the node connected ?
     *
     * @return Boolean value
     */
    protected boolean isConnected() {
        return isConnected;
    }

    /**
     * Set connecting status
     *
     * @param isConnecting Connecting status
     */
    protected void setConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;
    }

    /**
     * Set connection status
     *
     * @param isConnected Connection status
     */
    protected void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Get tool tip text
     *
     * @return Tool tip text
     */
    public String getToolTipText() {
        return host;
    }

    /**
     * Is data flavour supported ?
     *
     * @param flavor Data flavour
     * @return True if supported
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(INFO_FLAVOR);
    }

    /**
     * Get transfer data
     *
     * @param flavor Data flavour
     * @return Object
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (flavor.equals(INFO_FLAVOR)) {
            // Hands over this same node, not a copy, so a transfer within the same VM gets the
            // live tree node.
            return this;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Transfer data flavors
     *
     * @return DataFlavor[]
     */
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Write object
     *
     * @param out Object output stream
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Default serialization writes host and the two status flags along with the
        // DefaultMutableTreeNode state.
        out.defaultWriteObject();
    }

    /**
     * Read object
     *
     * @param in Object input stream
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}
