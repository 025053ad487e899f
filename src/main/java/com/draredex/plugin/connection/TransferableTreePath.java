/*
 * A Transferable that offers one TreePath under a single flavor for drag and drop; any other
 * flavor throws UnsupportedFlavorException.
 */
package com.draredex.plugin.connection;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.TreePath;

/**
 * Carries a dragged tree path within this program.
 */
public class TransferableTreePath implements Transferable {
    /**
     * With the JVM-local object MIME type, the TreePath object itself is handed over rather than a
     * serialized copy, so the transfer works only within this JVM.
     */
    public static final DataFlavor TREEPATH_FLAVOR =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.tree.TreePath", "TreePath");
    private TreePath path;

    public TransferableTreePath(TreePath path) {
        this.path = path;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { TREEPATH_FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return TREEPATH_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return path;
    }
}
