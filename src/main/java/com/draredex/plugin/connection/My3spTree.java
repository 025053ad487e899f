/*
 * Shows saved connection profiles as a tree: group nodes sit under a hidden root and hold one
 * system node per profile, all supplied by My3spTreeModel. valueChanged records the current
 * selection in SelectedTreePath and SelectedNode, and the menus, actions, drop handler and editor
 * listener then act on that selection or on the tree's selection path, mostly through the
 * My3spProfiles singleton. Right-clicking a system rebuilds its menu each time so it shows the
 * current session providers and identities, while the group menu is built once. Dragging starts
 * only from a system node and paints a ghost image; CDropTargetListener draws a cue line, expands
 * a hovered node after one second, and on a drop onto a group moves the profile there and reloads
 * both groups. Renaming in the cell editor adds, renames or re-edits groups and systems.
 */
package com.draredex.plugin.connection;

import com.draredex.My3sp;
import com.draredex.core.identity.My3spIdentity;
import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.automate.RemoteIdentification;
import com.sshtools.common.automate.RemoteIdentificationFactory;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SessionProviderFactory;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own selection listener, drag gesture listener and drag source listener; the drop
 * side lives in the inner CDropTargetListener, which shares this tree's drag fields.
 */
public class My3spTree extends JTree implements TreeSelectionListener, DragGestureListener, DragSourceListener {

	/**
	 * Set in each constructor call, so getInstance returns the tree built most recently, or null
	 * before any is built.
	 */
	private static My3spTree instance;
	/**
	 * Both fields are written only by valueChanged and read by getSelectedGroup, the drag gesture
	 * and the drop handler; with single selection they describe the one selected row.
	 */
	protected TreePath SelectedTreePath = null;
	protected Object SelectedNode = null;
	private DragSource dragSource = null;
	private DragSourceContext dragSourceContext = null;
	private My3spProfiles profiles = My3spProfiles.getInstance();
	/**
	 * One shared instance backs both the Enter key binding and the bold first item of every
	 * rebuilt system menu.
	 */
	private DefaultConnectAction defaultaction = new DefaultConnectAction();
	private EditProfileAction editProfileAction = new EditProfileAction(this);
	private NewProfileAction newProfileAction = new NewProfileAction(this);
	private NewGroupAction newgroupaction = new NewGroupAction(this);

	private DeleteSystemAction deleteaction = new DeleteSystemAction(this);
	private DeleteGroupAction deletegroupaction = new DeleteGroupAction(this);

	private DisconnectAllSessionsAction disconnectallsessions = new DisconnectAllSessionsAction(this);

	/**
	 * Built once by buildGroupPopupMenu and shown directly by PopupListener when a group is
	 * selected.
	 */
	private JPopupMenu grouppopup = new JPopupMenu();
	private MouseListener popupListener;
	private DefaultTreeCellEditor celleditor;
	private My3SPTreeCellEditorListener celleditorlistener = new My3SPTreeCellEditorListener();
	/**
	 * Light grey background that marks the "disconnect all" item and the "configure with all
	 * identities" item.
	 */
	private Color menuemphasis = new Color(200, 200, 200);
	private String newline = "\n";

	public My3spTree() {
		super(new DefaultMutableTreeNode(null));
		// renderer is declared further down, but instance field initializers run right after the
		// super call, so it is already set here.
		setCellRenderer(renderer);
		// The actions read a single selection path, so the tree allows only one selected row.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The root node has no user object and is not shown; together with the next line this
		// makes the groups look like top-level entries without expand handles.
		setRootVisible(false);
		setShowsRootHandles(false);
		setRowHeight(17);
		setOpaque(false);
		// Stored before the model and editor are installed, because the editor listener reaches
		// the tree through getInstance when it restarts editing after a failure.
		instance = this;

		// Replaces the placeholder model from the super call; the model receives this tree.
		setModel(new My3spTreeModel(this));
		ToolTipManager.sharedInstance().setEnabled(true);
		// The returned menu is not kept here; PopupListener builds a fresh system menu each time
		// it shows one.
		buildPopupMenu();

		// Also registers the PopupListener that handles every popup trigger and double-click, so
		// this must run exactly once per tree or the listener and menu items would be added twice.
		buildGroupPopupMenu();

		setEditable(true);

		setCellEditor(new My3spTreeCellEditor(this));

		// The listener is attached to the editor installed on the line above; installing a
		// different editor later would lose the add and rename handling in editingStopped.
		getCellEditor().addCellEditorListener(celleditorlistener);
		// Enter, the default connect action's accelerator, connects to the selected system.
		registerKeyboardAction(defaultaction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

		addTreeSelectionListener(this);

		dragSource = DragSource.getDefaultDragSource();
		// Drags are recognized as move gestures with this tree as both the gesture listener and,
		// through startDrag, the drag source listener.
		DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		dgr.setSourceActions(dgr.getSourceActions() & ~InputEvent.BUTTON3_MASK);
		// Creating the listener also sets the cue-line color and the one-second hover timer in the
		// shared fields below.
		new DropTarget(this, new CDropTargetListener());

		// Opens every group at start-up; dragDropEnd and NewGroupAction call this again after the
		// tree structure changes.
		expandAll();
	}

	public void refresh() {
		((My3spTreeModel) getModel()).refreshModel();
	}

	public static My3spTree getInstance() {
		return instance;
	}

	/**
	 * Menu order is new group, new connection, a separator, then delete group; each item takes its
	 * text, icon and accelerator from its action.
	 */
	protected void buildGroupPopupMenu() {
		JMenuItem m = new JMenuItem();
		m.setAction(newgroupaction);
		grouppopup.add(m);
		m = new JMenuItem();
		m.setAction(newProfileAction);
		grouppopup.add(m);
		grouppopup.addSeparator();
		m = new JMenuItem();
		m.setAction(deletegroupaction);
		grouppopup.add(m);

		popupListener = new PopupListener(this, grouppopup);
		this.addMouseListener(popupListener);

	}

	/**
	 * Builds the system menu: a bold connect item, a "connect using" submenu with one entry per
	 * session provider, edit settings, the identity submenu, delete, and a highlighted "disconnect
	 * all" entry.
	 */
	protected JPopupMenu buildPopupMenu() {
		JMenuItem m;
		JPopupMenu popup = new JPopupMenu();
		Font f = My3sp.MY3SP_FONT;
		popup.setFont(f);

		// Only the default connect item gets the bold variant of the application font.
		f = f.deriveFont(Font.BOLD);

		JMenuItem p = new JMenuItem();
		p.setFont(f);
		p.setAction(defaultaction);

		popup.add(p);
		ResourceIcon icon = new ResourceIcon(My3spTree.class, "connectusing-16x16.png");
		JMenu c = new JMenu("Connect to System Using");
		c.setIcon(icon);

		// Providers are read again on every build, so the submenu follows providers added or
		// removed since the last popup.
		List providers = SessionProviderFactory.getInstance().getSessionProviders();
		Iterator it = providers.iterator();
		while (it.hasNext()) {
			m = new JMenuItem();
			m.setAction(new SessionProviderAction((SessionProvider) it.next()));
			c.add(m);
		}

		// With zero providers both the default connect item and the whole "connect using" submenu
		// are disabled, since there is nothing to connect with.
		if (providers.size() == 0) {
			p.setEnabled(false);
			c.setEnabled(false);
		}

		popup.add(c);
		popup.addSeparator();

		p = new JMenuItem();
		p.setAction(editProfileAction);
		popup.add(p);

		p = buildIdentityPopupMenu();
		popup.add(p);

		p = new JMenuItem("Delete System");
		p.setAction(deleteaction);
		popup.add(p);
		popup.addSeparator();
		p = new JMenuItem();
		p.setAction(disconnectallsessions);
		p.setBackground(menuemphasis);
		popup.add(p);

		return popup;
	}

	/**
	 * Builds one menu entry per identity name, each with its own action bound to that name. For
	 * example, one identity gives a single entry; three identities give three entries, a separator
	 * and a highlighted "Configure With All Identities" entry. With no identities the submenu
	 * comes back disabled and empty.
	 */
	protected JMenu buildIdentityPopupMenu() {
		JMenuItem m;
		JMenu c = new JMenu("Configure System with Identity");
		c.setIcon(new ResourceIcon(ConfigureSystemWithIdentityAction.class, "identities-16x16.png"));
		List identitynames = My3spIdentity.getInstance().getIdentityNames();
		if (identitynames.size() == 0) {
			c.setEnabled(false);
			return c;
		}
		ListIterator it = identitynames.listIterator();

		String sc;

		while (it.hasNext()) {
			sc = (String) it.next();
			m = new JMenuItem(sc);
			ConfigureSystemWithIdentityAction la = new ConfigureSystemWithIdentityAction(this);
			// setIdentity runs before setAction so the action's NAME is already the identity name
			// when the item copies it.
			la.setIdentity(sc);
			m.setAction(la);

			c.add(m);
		}
		// The "all identities" entry is added only when there are at least two identities, since
		// with one it would repeat the single entry.
		if (identitynames.size() > 1) {
			c.addSeparator();
			m = new JMenuItem();
			ConfigureSystemWithIdentityAction ca = new ConfigureSystemWithIdentityAction(this);
			ca.setConfigureAll(true);
			m.setAction(ca);
			m.setBackground(menuemphasis);
			c.add(m);
		}


		return c;

	}

	/**
	 * Starts at the hidden root, which must be expanded too or its groups would not show.
	 */
	public void expandAll() {
		TreeNode root = (TreeNode) getModel().getRoot();
		expandAll(this, new TreePath(root), true);
	}

	/**
	 * Walks depth first: every child path is expanded or collapsed before its parent, following
	 * the rule stated below.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}
		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * Returns the simple part of a fully qualified class name, e.g.
	 * "com.draredex.plugin.connection.My3spTree" gives "My3spTree"; a nested class keeps its
	 * "Outer$Inner" form, and a name with no dot comes back whole because lastIndexOf returns -1.
	 */
	protected String getClassName(Object o) {
		String classString = o.getClass().getName();
		int dotIndex = classString.lastIndexOf(".");
		return classString.substring(dotIndex + 1);
	}

	/**
	 * Class.getResource resolves the path relative to this class's package unless it starts with
	 * "/"; a missing resource is reported on standard error and yields null.
	 */
	protected static ImageIcon createImageIcon(String path) {
		URL imgURL = My3spTree.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	public Object getSelectedNode() {
		return SelectedNode;
	}

	/**
	 * Returns the tool tip of the system under the mouse, or null.
	 */
	public String getToolTipText(MouseEvent event) {
		// A point below or beside all rows has row -1, so the path lookup that follows is reached
		// only when there is a real row.
		if (getRowForLocation(event.getX(), event.getY()) == -1)
			return null;
		TreePath curPath = getPathForLocation(event.getX(), event.getY());

		// Groups have no tool tip; any other node is treated as a system node and supplies its own
		// text.
		if (curPath.getLastPathComponent() instanceof My3spConnectionGroupTreeNode) {
			return null;
		}
		return ((My3spConnectionTreeNode) curPath.getLastPathComponent()).getToolTipText();

	}

	/**
	 * Picks the group for new items: a selected group gives its own name, a selected system gives
	 * its parent group's name, and no selection falls back to the first name in the stored group
	 * list, so at least one group must exist.
	 */
	public String getSelectedGroup() {

		if (SelectedNode instanceof My3spConnectionGroupTreeNode) {
			return (String) ((My3spConnectionGroupTreeNode) SelectedNode).getUserObject();
		}
		if (SelectedNode instanceof My3spConnectionTreeNode) {
			return (String) ((My3spConnectionGroupTreeNode) ((My3spConnectionTreeNode) SelectedNode).getParent()).getUserObject();
		}
		return My3spProfiles.getInstance().getGroupNames().get(0).toString();

	}

	/*
	 * drag operation v --------------
	 */

	private TreePath _pathSource; // source of the drag

	private BufferedImage _imgGhost; // the 'drag image' of the drag source item

	/**
	 * Holds the press point relative to the dragged row's top-left corner, so the drop listener
	 * can keep the ghost image at the same grab point under the cursor.
	 */
	private Point _ptOffset = new Point(); // the cursor location on the item

	/**
	 * A My3spTreeCellRenderer is cast to DefaultTreeCellRenderer by the cell editor, and its
	 * JLabel form is used to paint the drag ghost.
	 */
	private My3spTreeCellRenderer renderer = new My3spTreeCellRenderer();

	/**
	 * Starts a drag only when the selected node is a system; groups are never dragged. The payload
	 * is the selected node, while the ghost image is painted from the row under the press point.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {

		Object node = getSelectedNode();

		if (node != null) {
			if (!(node instanceof My3spConnectionTreeNode)) {
				// no group drag
			} else {
				My3spConnectionTreeNode utn = (My3spConnectionTreeNode) node;

				Cursor cursor = DragSource.DefaultCopyNoDrop;

				if (dge.getDragAction() == DnDConstants.ACTION_MOVE) {
					cursor = DragSource.DefaultMoveNoDrop;
				}

				Point ptDragOrigin = dge.getDragOrigin();
				// Path under the press point; it can differ from the selected node if the press
				// lands on another row.
				TreePath pathSource = getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
				// A drag that starts below the rows has no path to drag
				if (pathSource == null) {
					return;
				}

				Rectangle2D raPath = getPathBounds(pathSource);
				// Example: a press at (40, 52) on a row whose bounds start at (20, 51) stores an
				// offset of (20, 1).
				_ptOffset.setLocation(ptDragOrigin.x - (int) raPath.getX(), ptDragOrigin.y - (int) raPath.getY());
				// Get the cell renderer (which is a JLabel) for the path being
				// dragged
				JLabel lbl = (JLabel) getCellRenderer().getTreeCellRendererComponent(this, pathSource.getLastPathComponent(), false, isExpanded(pathSource), getModel()
						.isLeaf(pathSource.getLastPathComponent()), 0, false);
				// The renderer label was fetched unselected and without focus, so the ghost shows
				// the plain row rather than the selection highlight, and it is sized to the row
				// bounds before painting.
				lbl.setSize((int) raPath.getWidth(), (int) raPath.getHeight());

				// Get a buffered image of the selection for dragging a ghost
				_imgGhost = new BufferedImage((int) raPath.getWidth(), (int) raPath.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
				// The image uses premultiplied ARGB so the half-opacity composites below keep
				// their transparency.
				Graphics2D g2 = _imgGhost.createGraphics();

				// Ask the cell renderer to paint itself into the BufferedImage
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
				// With the SRC composite at alpha 0.5, the label's pixels replace the empty image
				// at half opacity.
				lbl.paint(g2);

				// Now paint a gradient UNDER the ghosted JLabel text (but not
				// under the icon if any)
				Icon icon = lbl.getIcon();
				// The gradient starts after the icon and its gap; e.g. a 16-pixel icon with a
				// 4-pixel gap starts it at x = 20, and with no icon it starts at 0.
				int nStartX = (null == icon) ? 0 : icon.getIconWidth() + lbl.getIconTextGap();

				// DST_OVER paints only behind the pixels already there, so the gradient lies under
				// the label text instead of covering it.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER, 0.5f));
				// Fades from the shadow color to fully transparent white across the tree's width.
				g2.setPaint(new GradientPaint(nStartX, 0, SystemColor.controlShadow, getWidth(), 0, new Color(255, 255, 255, 0)));
				g2.fillRect(nStartX, 0, getWidth(), _imgGhost.getHeight());

				// After this the source path is saved in _pathSource for the drop checks, and
				// startDrag is given the platform's default cursor, the ghost image at a (5, 5)
				// offset, and the node itself as the Transferable.
				g2.dispose();

				// keep a reference to the path being dragged
				_pathSource = pathSource;
				// start the dragging
				dge.startDrag(null, _imgGhost, new Point(5, 5), utn, this);
			}
		}

	}

	/**
	 * Runs on every drag end, whether the drop succeeded or failed, and opens all groups again
	 * after the reloads done by drop.
	 */
	public void dragDropEnd(DragSourceDropEvent e) {
		this.expandAll();

	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	/*
	 * drag operation ^ --------------
	 */

	public void valueChanged(TreeSelectionEvent e) {
		// The lead path of the new selection; with single selection this is the selected row, and
		// it is null when the selection is cleared.
		SelectedTreePath = e.getNewLeadSelectionPath();

		if (SelectedTreePath == null) {
			SelectedNode = null;
			return;
		}
		// The selected node is the last element of its path, so it may be a group, a system or, if
		// selected, the root.
		SelectedNode = SelectedTreePath.getLastPathComponent();

	}

	/*
	 * drop operation v --------------
	 */

	private TreePath _pathLast = null; // the last place dragged over
	/**
	 * The cue line spans the whole row under the cursor and is redrawn on each dragOver.
	 */
	private Rectangle2D _raCueLine = new Rectangle2D.Float(); // the 'cue line'
																															// that

	// indicates where the drop
	// will occur
	private Rectangle2D _raGhost = new Rectangle2D.Float(); // the bounds of the
																													// area of

	// the ghost image
	// Note: _raCueLine.union(_raGhost) is the unpainting bounds
	private Color _colorCueLine; // the color of the 'cue line' (includes alpha
																// so it can 'overlap' the drop node)
	private Point _ptLast = new Point(); // the last cursor location

	// A timer used to expand a node if the drag hovers on it for more than a
	// second
	private Timer _timerHover;

	// If the drag really is left or right (can be a little of each depending on
	// how steady the hand is)
	// This counts the direction, then if it ever switches the count starts over
	private int _nLeftRight = 0;

	/**
	 * Right and left arrow images drawn beside the cursor once lateral movement passes 20 pixels
	 * in one direction.
	 */
	private BufferedImage _imgRight = new CArrowImage(15, 15, 3);
	private BufferedImage _imgLeft = new CArrowImage(15, 15, 2);

	/**
	 * Set in dragOver to 1 after a rightward gesture, -1 after a leftward one, and 0 otherwise.
	 */
	private int _nShift = 0; // the direction of the last right or left gesture

	/**
	 * Created once per tree in the constructor; its constructor writes the outer cue color and
	 * hover timer fields, so every drag on this tree shares them.
	 */
	class CDropTargetListener implements DropTargetListener {

		public CDropTargetListener() {

			// Translucent cue line color
			_colorCueLine = new Color(82, 121, 206, 75);

			// 1 sec timer and only fires once before stopping
			_timerHover = new Timer(1000, new ActionListener() {

				// Fires once, one second after the cursor last moved onto a new row, and opens
				// that row if it is closed.
				public void actionPerformed(ActionEvent e) {
					// Opening a node changes the rows under the cursor, so any lateral gesture in
					// progress is discarded.
					_nLeftRight = 0;

					if (!isExpanded(_pathLast)) {
						expandPath(_pathLast);
					}
				} // EO actionPerformed

			});
			// Without this the timer would keep firing every second while hovering.
			_timerHover.setRepeats(false);

		}

		/**
		 * Entry uses the same rules as isDragAcceptable: copy or move action, tree path flavor,
		 * and not over the source row.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {

			if (!isDragAcceptable(dtde))
				dtde.rejectDrag();
			else
				dtde.acceptDrag(dtde.getDropAction());

		}

		public void dragExit(DropTargetEvent dte) {
			// When the platform draws no drag image, this tree painted the ghost itself, so its
			// last area is repainted to erase it.
			if (!DragSource.isDragImageSupported()) {
				repaint(_raGhost.getBounds());
			}
		}

		public void dragOver(DropTargetDragEvent dtde) {

			// Ignore repeated events at the same location
			Point pt = dtde.getLocation();

			// dragOver repeats while the mouse rests; an unchanged point would redraw nothing new.
			if (pt.equals(_ptLast))
				return;

			// Left/right detection
			// Taking a certain amount of 'lateral' movement as a gesture
			int nLeftRightTemp = pt.x - _ptLast.x;

			// If the user switches from left to right, start over
			if (_nLeftRight > 0 && nLeftRightTemp < 0 || _nLeftRight < 0 && nLeftRightTemp > 0) {
				// A change of direction restarts the count. Example: after moves of +8 and +7 the
				// count is 15; a move of -3 resets it to 0 and then makes it -3.
				_nLeftRight = 0;
			}
			_nLeftRight += nLeftRightTemp;

			// This point is also what the next event's lateral delta is measured from.
			_ptLast = pt;

			// Drawing goes straight to the component's graphics instead of through paint, so each
			// event must erase its previous drawing with paintImmediately first.
			Graphics2D g2 = (Graphics2D) getGraphics();

			// If drag image is not supported by the platform
			if (!DragSource.isDragImageSupported()) {
				// Rub out the last ghost
				paintImmediately(_raGhost.getBounds());

				// And remember where we are about to draw the new ghost image
				_raGhost.setRect(pt.x - _ptOffset.x, pt.y - _ptOffset.y, _imgGhost.getWidth(), _imgGhost.getHeight());
				// The ghost keeps the original grab point under the cursor; e.g. cursor (100, 60)
				// with offset (20, 1) draws it at (80, 59).
				g2.drawImage(_imgGhost, AffineTransform.getTranslateInstance(_raGhost.getX(), _raGhost.getY()), null);
			} else {
				// Just rub out the last cueline
				paintImmediately(_raCueLine.getBounds());
			}

			// The closest row is used, so a cursor between or below rows still highlights the
			// nearest one.
			TreePath path = getClosestPathForLocation(pt.x, pt.y);

			// If this node is different from the last 'white' background node
			if (path != _pathLast) {
				// Reset left/right for the new node
				_nLeftRight = 0;
				// A new row resets the lateral count and restarts the one-second hover timer, so
				// expansion needs a full second over one row.
				_pathLast = path;
				_timerHover.restart();
			}
			// Else we are still hovering over the same node, if the timer was
			// stopped (because it already fired or the mouse moved then we are
			// ok)
			// else we continue lest we get multiple firings per expansion

			Rectangle2D ra = getPathBounds(path);
			// Copies the row bounds into the shared cue rectangle that the next event erases.
			_raCueLine.setRect(ra.getX(), ra.getY(), ra.getWidth(), ra.getHeight());

			g2.setColor(_colorCueLine);
			g2.fill(_raCueLine);

			// A gesture counts only after more than 20 pixels of steady movement one way; e.g.
			// three moves of +8 total 24 and draw the right arrow.
			if (_nLeftRight > 20) {
				g2.drawImage(_imgRight, AffineTransform.getTranslateInstance(pt.x - _ptOffset.x, pt.y - _ptOffset.y), null);
				_nShift = 1;
			} else if (_nLeftRight < -20) {
				g2.drawImage(_imgLeft, AffineTransform.getTranslateInstance(pt.x - _ptOffset.x, pt.y - _ptOffset.y), null);
				_nShift = -1;
			} else
				_nShift = 0;

			// so we get the union of those 2 rectangles
			_raGhost = _raGhost.createUnion(_raCueLine);
			// Graphics from getGraphics must be released by the caller.
			g2.dispose();

			// Hovering over the dragged row itself signals that no drop is possible there.
			if (path.equals(_pathSource)) {
				dtde.rejectDrag();
			} else {
				dtde.acceptDrag(dtde.getDropAction());
			}

		} // EO dragOver

		/**
		 * Switching between copy and move with modifier keys runs the same entry checks again.
		 */
		public void dropActionChanged(DropTargetDragEvent dtde) {
			if (!isDragAcceptable(dtde))
				dtde.rejectDrag();
			else
				dtde.acceptDrag(dtde.getDropAction());
		}

		public void drop(DropTargetDropEvent dtde) {

			// Stops any pending hover expansion so it cannot fire after the drop.
			_timerHover.stop();

			if (!isDropAcceptable(dtde)) {

				dtde.rejectDrop();
				return;

			}
			// The drop is accepted before its data is read; from here on it is ended with
			// dropComplete rather than rejected.
			dtde.acceptDrop(dtde.getDropAction());
			Transferable transferable = dtde.getTransferable();

			try {

				if (!transferable.isDataFlavorSupported(My3spConnectionTreeNode.INFO_FLAVOR)) {

					dtde.rejectDrop();
				}

				Point pt = dtde.getLocation();

				// The data is the dragged system node passed to startDrag.
				My3spConnectionTreeNode info = (My3spConnectionTreeNode) transferable.getTransferData(My3spConnectionTreeNode.INFO_FLAVOR);

				// Unlike the hover checks this needs an exact row, so a drop below the last row
				// gives null and testDropTarget reports an invalid location.
				TreePath target = getPathForLocation(pt.x, pt.y);

				// Checked against the selected path, which is where the drag payload came from; a
				// non-null result is the message to show.
				String destinationPath = testDropTarget(target, SelectedTreePath);
				if (destinationPath != null) {
					// The drop was already accepted above, so it is ended as failed, not rejected.
					dtde.dropComplete(false);

					// The error dialog is posted to run after this callback returns, so the drop
					// finishes before the modal dialog blocks the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(My3spTree.this, destinationPath, "Error Dialog", JOptionPane.ERROR_MESSAGE);
						}
					});

					return;
				}

				// Only a group row can take a system; dropping onto another system row is refused.
				if (!(target.getLastPathComponent() instanceof My3spConnectionGroupTreeNode)) {
					dtde.rejectDrop();

				} else {

					My3spConnectionGroupTreeNode t = (My3spConnectionGroupTreeNode) target.getLastPathComponent();

					// The system's current group is its tree parent, found from the selection
					// rather than from the drop data.
					My3spConnectionGroupTreeNode cgn = (My3spConnectionGroupTreeNode) ((My3spConnectionTreeNode) getSelectedNode()).getParent();

					boolean copy = false;

					if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
						copy = true;
					}

					try {
						SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
						try {
							// Profiles are found by the node's host name; when the lookup throws,
							// profile keeps the empty one created on the line above.
							profile = My3spProfiles.getInstance().getProfile(info.getHost());
						} catch (SshToolsApplicationException ex) {
						}
						String fdestinationgroup = new String(cgn.toString());
						String fgroupname = new String(t.toString());

						try {
							// Passes the drop target's group name, then the name of the group the
							// system currently sits in.
							My3spProfiles.getInstance().moveProfile(profile, fgroupname, fdestinationgroup);
						} catch (Exception e1) {
							dtde.rejectDrop();
						}

					} catch (IllegalStateException e) {
						dtde.rejectDrop();

					}

					// Reported through the drop target context before the tree is refreshed.
					dtde.getDropTargetContext().dropComplete(true);

					// reload the node so it will notice its 'new'
					// children
					((My3spTreeModel) getModel()).reload(cgn);
					((My3spTreeModel) getModel()).reload(t);

					TreePath orderpath = new TreePath(t.getPath());

					// Opens the target group so the moved system is visible.
					expandPath(orderpath);

				}

			} catch (Exception e) {
				System.out.println(e);
				// Any failure while reading the data or updating the tree ends the drop as failed
				// after printing the exception.
				dtde.dropComplete(false);
				return;
			}

			dtde.dropComplete(true);

		} // EO dop

		/**
		 * Example: a link-only drag masks to 0 against ACTION_COPY_OR_MOVE and is refused; a move
		 * over the source row is refused as well.
		 */
		public boolean isDragAcceptable(DropTargetDragEvent e) {
			// Only take the node drops
			if ((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
				return false;

			// Only take the above flavor
			if (!e.isDataFlavorSupported(TransferableTreePath.TREEPATH_FLAVOR))
				return false;

			// Do not allow a drop on the dragged component
			Point pt = e.getLocation();

			TreePath path = getClosestPathForLocation(pt.x, pt.y);

			if (path.equals(_pathSource))
				return false;

			return true;
		}

		public boolean isDropAcceptable(DropTargetDropEvent e) {
			// Only take the node drops
			if ((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
				return false;

			// Do not allow a drop on the dragged component
			Point pt = e.getLocation();

			// Uses the nearest row, like dragOver, to keep a drop on the dragged row from being
			// accepted.
			TreePath pathTarget = getClosestPathForLocation(pt.x, pt.y);

			if (pathTarget.equals(_pathSource))
				return false;

			DataFlavor[] flavors = e.getCurrentDataFlavors();

			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isMimeTypeEqual(DataFlavor.javaJVMLocalObjectMimeType)) {
					return true;
				}
			}
			return true;
		} // EO isDropAcceptable

	} // EO CDropTargetListener

	/**
	 * Returns an error message, or null when the drop is allowed. The null check must come first
	 * because each later check dereferences destination, and dropper must not be null. Example:
	 * dragging a system out of group "A" onto group "A" matches its parent path and is refused.
	 */
	private String testDropTarget(TreePath destination, TreePath dropper) {
		// test whether target may be dropped here

		// Is destination empty?
		boolean destinationPathIsNull = destination == null;

		if (destinationPathIsNull)
			return "Invalid drop location.";

		// Thou shalt not copy onto thyself
		if (destination.equals(dropper))
			return "Destination cannot be same as source";

		// Thou shalt not copy onto a descendant of thyself
		if (dropper.isDescendant(destination))
			return "Destination node cannot be a descendant.";

		// Thou shalt not copy onto thy parent (no-op)
		if (dropper.getParentPath().equals(destination))
			return "Destination node cannot be a parent.";

		return null;
	} // EO testDropTarget

	// //////////// Edit action stuff
	class My3SPTreeCellEditorListener implements CellEditorListener {

		/**
		 * A cancelled edit changes nothing stored; it only prints the editor's value.
		 */
		public void editingCanceled(ChangeEvent e) {

			if (e.getSource() instanceof My3spConnectionGroupTreeNode) {
				System.out.println("Group");
			}

			// The event source is the cell editor, whose value is the text typed so far.
			String t = (String) ((CellEditor) e.getSource()).getCellEditorValue();
			System.out.println("Editing cancelled " + t);

		}

		public void editingStopped(ChangeEvent e) {
			// Final so the error dialogs posted later can show the text the user typed.
			final String t = (String) ((CellEditor) e.getSource()).getCellEditorValue();
			System.out.println("Editing stopped " + t);

			if (getLastSelectedPathComponent() instanceof My3spConnectionGroupTreeNode) {
				final My3spConnectionGroupTreeNode selected = (My3spConnectionGroupTreeNode) getSelectionPath().getLastPathComponent();

				// A selected group whose name is not yet among the stored groups is treated as
				// new, for example one just added by NewGroupAction, and is stored under the typed
				// text; a known name is renamed instead.
				if (!My3spProfiles.getInstance().getGroupNames().contains(selected.toString())) {

					try {
						My3spProfiles.getInstance().addGroup(t);
					} catch (final Exception ex) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								SshToolsApplicationPanel.showErrorMessage(My3spTree.this, "Could add group " + t + "!", "Add Group", ex);
							}
						});

						// After a failure, editing restarts on the same row so the user can type
						// another name.
						startEditingAtPath(My3spTree.getInstance().getLeadSelectionPath());
					}
				} else {

					try {
						My3spProfiles.getInstance().renameGroup(selected.toString(), t);
					} catch (final Exception ex) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								SshToolsApplicationPanel.showErrorMessage(My3spTree.this, "Could not rename group " + t + "!", "Rename Group", ex);
							}
						});

						startEditingAtPath(My3spTree.getInstance().getLeadSelectionPath());
					}

				}

			}
			// A system row is renamed by looking up its profile by the node's host name and
			// renaming that profile to the typed text.
			if (getLastSelectedPathComponent() instanceof My3spConnectionTreeNode) {
				// rename a system
				String oldhost = ((My3spConnectionTreeNode) getSelectionPath().getLastPathComponent()).getHost();

				try {
					SshToolsConnectionProfile profile = My3spProfiles.getInstance().getProfile(oldhost);
					My3spProfiles.getInstance().renameProfile(profile, t);
				} catch (final Exception f) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							SshToolsApplicationPanel.showErrorMessage(My3spTree.this, "Could not rename system " + t + "!", "Rename System", f);
						}
					});

					startEditingAtPath(My3spTree.getInstance().getLeadSelectionPath());
				}

			}

		}

	} // End celleditorlistener class

	/**
	 * Keeps the icon shown while editing the same as the one the tree's renderer gives that node,
	 * so groups and systems keep their own icons.
	 */
	static class My3spTreeCellEditor extends DefaultTreeCellEditor {
		/**
		 * This field hides DefaultTreeCellEditor's own protected tree field.
		 */
		private My3spTree tree;

		public My3spTreeCellEditor(My3spTree tree) {
			// The tree's renderer must be a DefaultTreeCellRenderer, since DefaultTreeCellEditor
			// requires one.
			super(tree, (DefaultTreeCellRenderer) tree.getCellRenderer());
			this.tree = tree;
		}

		protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
			super.determineOffset(tree, value, isSelected, expanded, leaf, row);

			// renderer here is the field DefaultTreeCellEditor keeps from the constructor, the
			// tree's own renderer; asking it for the component gives the node's real icon.
			Component c = renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);

			// editingIcon is the icon DefaultTreeCellEditor paints beside the text field;
			// non-label components leave the default in place.
			if (c instanceof JLabel)
				editingIcon = ((JLabel) c).getIcon();
		}

	}

	// Deletes a group
	static class DeleteGroupAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "delete-group";
		private static final String NAME_CONFIG = "Delete Group";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_D;
		private static final String SHORT_DESCRIPTION_CONFIG = "Delete Group";
		private static final String LONG_DESCRIPTION_CONFIG = "Deletes a group from the user's profile";
		private final ResourceIcon SMALL_ICON_CONFIG;
		private final My3spTree tree;

		/**
		 * Shares the delete icon resource located beside DeleteSystemAction.
		 */
		public DeleteGroupAction(My3spTree tree) {

			this.tree = tree;
			// The delete icon lies beside DeleteSystemAction, which uses it too.
			SMALL_ICON_CONFIG = new ResourceIcon(DeleteSystemAction.class, "delete-16x16.png");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Delete Group");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, ActionEvent.ALT_MASK));

			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		public void actionPerformed(ActionEvent evt) {

			// Acts only when the selected node is a group, and reads the selection path directly,
			// so a selection must exist when it runs.
			if (tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionGroupTreeNode) {
				My3spConnectionGroupTreeNode deletegroup = (My3spConnectionGroupTreeNode) tree.getSelectionPath().getLastPathComponent();

				try {

					String message = new String("This will delete the " + deletegroup.toString() + " group!  " + "Are you sure?");
					String title = new String("Delete Group");
					int answer = JOptionPane.showConfirmDialog(tree, message, title, JOptionPane.YES_NO_OPTION);

					// No, or closing the dialog, deletes nothing.
					if (answer == JOptionPane.YES_OPTION) {
						My3spProfiles.getInstance().removeGroup(deletegroup.toString());
					}

				} catch (SshToolsApplicationException e) {

					// A failed removal shows the error right away; this runs on the event thread
					// that triggered the action.
					SshToolsApplicationPanel.showErrorMessage(tree, "Could not delete " + deletegroup.toString() + "!", "Delete Group", e);

				}

			}
		}
	}

	// deletes a system
	static class DeleteSystemAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "delete-system";
		private static final String NAME_CONFIG = "Delete System";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_D;
		private static final String SHORT_DESCRIPTION_CONFIG = "Delete System";
		private static final String LONG_DESCRIPTION_CONFIG = "Deletes a system from the user's profile";
		private final ResourceIcon SMALL_ICON_CONFIG;
		private final My3spTree tree;

		public DeleteSystemAction(My3spTree tree) {

			this.tree = tree;
			SMALL_ICON_CONFIG = new ResourceIcon(DeleteSystemAction.class, "delete-16x16.png");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Delete System");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, ActionEvent.ALT_MASK));

			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		public void actionPerformed(ActionEvent evt) {

			// Acts only when a system is selected; the profile is removed by the node's host name.
			if (tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {
				My3spConnectionTreeNode delete = (My3spConnectionTreeNode) tree.getSelectionPath().getLastPathComponent();

				try {
					String message = new String("This will delete " + delete.getHost() + "!  " + "Are you sure?");
					String title = new String("Delete System");
					int answer = JOptionPane.showConfirmDialog(tree, message, title, JOptionPane.YES_NO_OPTION);

					// Only Yes removes the profile.
					if (answer == JOptionPane.YES_OPTION) {
						My3spProfiles.getInstance().removeProfile(delete.getHost());
					}

				} catch (SshToolsApplicationException e) {

					SshToolsApplicationPanel.showErrorMessage(tree, "Could not delete " + delete.getHost() + "!", "Delete System", e);

				}

			}
		}

	}

	// END deletes system

	// disconnects all sessions
	static class DisconnectAllSessionsAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "disconnect-sessions";
		private static final String NAME_CONFIG = "Disconnect All Sessions";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_D;
		private static final String SHORT_DESCRIPTION_CONFIG = "Disconnect All Sessions";
		private static final String LONG_DESCRIPTION_CONFIG = "Disconnects all sessions open to the selected system";
		private final ResourceIcon SMALL_ICON_CONFIG;
		private final My3spTree tree;

		public DisconnectAllSessionsAction(My3spTree tree) {

			this.tree = tree;
			SMALL_ICON_CONFIG = new ResourceIcon(DisconnectAllSessionsAction.class, "disconnectall-16x16.png");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Disconnect All Sessions");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		/**
		 * Ignores the selection and asks the profile store to close every open connection.
		 */
		public void actionPerformed(ActionEvent evt) {

			My3spProfiles.getInstance().disconnectAllConnections();

		}

	}

	// END disconnect sessions

	static class NewGroupAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "config-command";
		private static final String NAME_CONFIG = "Create New Group";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_N;
		private static final String SHORT_DESCRIPTION_CONFIG = "Create New Group";
		private static final String LONG_DESCRIPTION_CONFIG = "Create a new group for My3SP connections";
		private final ResourceIcon SMALL_ICON_CONFIG;
		private final My3spTree tree;

		public NewGroupAction(My3spTree tree) {

			this.tree = tree;
			SMALL_ICON_CONFIG = new ResourceIcon(NewGroupAction.class, "newgroup-16x16.png");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Create New Group");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));

			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		/**
		 * Works only when a group is selected, which is how the group popup invokes it.
		 */
		public void actionPerformed(ActionEvent evt) {

			// find the first unused 'Untitled Group <n>' name

			if (tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionGroupTreeNode) {
				My3spConnectionGroupTreeNode selected = (My3spConnectionGroupTreeNode) tree.getSelectionPath().getLastPathComponent();

				List groupnames = My3spProfiles.getInstance().getGroupNames();

				boolean groupexists = false;
				int groupcount = 1;
				String basename = new String("Untitled Group ");
				String name = new String(basename + "1");

				// groupexists becomes true once name is free. Example: with "Untitled Group 1" and
				// "Untitled Group 2" taken the loop stops at "Untitled Group 3".
				while (!(groupexists == true)) {

					if (groupnames.contains(name)) {

						groupcount++;
						name = basename + String.valueOf(groupcount);

					} else {
						groupexists = true;
					}
				}

				// The new node exists only in the tree; it reaches the stored groups when editing
				// stops and editingStopped finds its name missing and calls addGroup.
				My3spConnectionGroupTreeNode newgroup = new My3spConnectionGroupTreeNode(name);

				My3spTreeModel model = (My3spTreeModel) tree.getModel();
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
				root.add(newgroup);

				// add the node to the model and then pass the nodestructured
				// changed the node that was added to

				Object[] path = { root, newgroup };

				// Path root then new group matches the tree's shape, where groups are direct
				// children of the root.
				TreePath ag = new TreePath(path);

				// Tells the model the root's children changed so the tree shows the new row before
				// editing starts on it.
				model.nodeStructureChanged(root);

				tree.expandAll();
				// Opens the name editor on the new group so the user can replace the generated
				// name at once.
				tree.startEditingAtPath(ag);

			}

		}
	}

	/**
	 * Installs public keys on the selected system for its profile's user: one named identity by
	 * default, or every identity after setConfigureAll.
	 */
	static class ConfigureSystemWithIdentityAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "config-identity-command";
		private static final String LONG_DESCRIPTION_CONFIG = "Configures an SSH server for access using the user's identity file";
		private final ResourceIcon SMALL_ICON_CONFIG;

		private final ResourceIcon SMALL_ICON_CONFIG_ALL;

		final My3spTree tree;

		/**
		 * Name of the identity to install; set by setIdentity, and also assigned in turn to each
		 * name during a configure-all run.
		 */
		String identity;

		boolean configurewithall;

		public ConfigureSystemWithIdentityAction(My3spTree tree) {

			this.tree = tree;
			identity = new String();
			SMALL_ICON_CONFIG = new ResourceIcon(ConfigureSystemWithIdentityAction.class, "identity-16x16.png");
			SMALL_ICON_CONFIG_ALL = new ResourceIcon(ConfigureSystemWithIdentityAction.class, "identities-16x16.png");
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		public void setIdentity(String identity) {

			this.identity = identity;
			putValue(Action.NAME, identity);

		}

		/**
		 * Turns the action into the "all identities" entry with its own name, accelerator and
		 * icon.
		 */
		public void setConfigureAll(boolean bool) {

			configurewithall = bool;
			putValue(Action.NAME, "Configure With All Identities");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, ActionEvent.ALT_MASK));
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG_ALL);

		}

		public void actionPerformed(ActionEvent evt) {

			// Needs a selected system; the cast inside the thread treats the selection as one.
			if (!(tree.isSelectionEmpty())) {
				// Opening a connection and an SFTP client blocks, so the work runs off the event
				// thread. Its dialogs are sent back to it with invokeLater.
				new Thread() {
					// Opens a dedicated connection, learns the authorized keys path for the server
					// type, uploads the key or keys over SFTP, then closes SFTP and disconnects.
					public void run() {
						SessionManager sessionmanager = null;
						SftpClient sftpclient = null;
						try {
							My3spConnectionTreeNode treenode = ((My3spConnectionTreeNode) tree.getSelectionPath().getLastPathComponent());

							String host = new String(treenode.getHost());

							SshToolsConnectionProfile profile = My3spProfiles.getInstance().getProfile(host);
							String profileusername = new String(profile.getUsername());

							// creates a new SessionManager object of the targeted system, used to get the
							// remoteidentification object

							sessionmanager = My3spProfiles.getInstance().createExclusiveConnection(profile, tree);

							// The remote helper is chosen from the server's identification string
							// and the profile's host.
							RemoteIdentification remoteautomation = RemoteIdentificationFactory.getInstance(sessionmanager.getServerId(), sessionmanager.getProfile().getHost());

							String defaultauthorizedkeysfile = new String(remoteautomation.getAuthorizedKeysDefaultPath());

							if (configurewithall) {
								// configure target user account with multiple keys

								ListIterator it = My3spIdentity.getInstance().getIdentityNames().listIterator();

								// Collects the public key of every identity, in list order, for a
								// single upload.
								Vector temppubkeys = new Vector();

								while (it.hasNext()) {
									identity = (String) it.next();
									temppubkeys.add(My3spIdentity.getInstance().getIdentity(identity).getPublicKey());
								}

								sftpclient = sessionmanager.openSftpClient();

								if (remoteautomation.configureUserAccess(sftpclient, sessionmanager.getServerId(), profile.getHost(), profileusername, temppubkeys,
										defaultauthorizedkeysfile, 1)) {

									// After the keys are installed, the profile's cached
									// authentication details are cleared.
									profile.clearAuthenticationCache();

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(tree, "System successfully configured with multiple identities!");
										}
									});

								}

							} else {

								// configure target user account with single key

								SshPublicKey pubkey = My3spIdentity.getInstance().getIdentity(identity).getPublicKey();

								// The SFTP client is opened only after the key is loaded, so a
								// missing identity fails before any remote change.
								sftpclient = sessionmanager.openSftpClient();

								if (remoteautomation.configureUserAccess(sftpclient, sessionmanager.getServerId(), profile.getHost(), profileusername, pubkey,
										defaultauthorizedkeysfile, 1)) {

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(tree, "System successfully configured with identity!");
										}
									});

								}
							}
							sftpclient.quit();
							// J2SSH counts the channel as active until the server confirms its close
							for (int i = 0; i < 50 && !sftpclient.isClosed(); i++) {
								// Waits at most 50 × 100 ms, five seconds, and disconnects whether
								// or not the channel reports closed.
								Thread.sleep(100);
							}
							sessionmanager.requestDisconnect();
						} catch (final Exception e) {
							// A failure also releases the SFTP client and the connection
							try {
								// Either may still be null if the failure came before it was
								// opened.
								if (sftpclient != null) {
									sftpclient.quit();
								}
								if (sessionmanager != null) {
									sessionmanager.requestDisconnect();
								}
							} catch (Exception e2) {
							}

							// The error dialog runs on the event thread since this code is on the
							// worker thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									SshToolsApplicationPanel
											.showErrorMessage(
													tree,
													"The system could not be configured with the identity.\n\nThere may be several reasons for this error. The public key configuration\non the server you are accessing may not be supported, or the file your server\nis expecting is not configured correctly in the automation.xml configuration file.",
													"Configure Identity", e);
								}
							});

						}
					}

				}.start();
			}

		}

	}

	static class EditProfileAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "config-command";
		private static final String NAME_CONFIG = "Edit Connection Settings";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_E;
		private static final String SHORT_DESCRIPTION_CONFIG = "Edit Connection Settings";
		private static final String LONG_DESCRIPTION_CONFIG = "Configure existing connection settings or add a new connection";
		private final ResourceIcon SMALL_ICON_CONFIG;
		final My3spTree tree;

		public EditProfileAction(My3spTree tree) {
			this.tree = tree;
			SMALL_ICON_CONFIG = new ResourceIcon(EditProfileAction.class, "connectionoptions-16x16.png");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Edit Connection Settings");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, ActionEvent.ALT_MASK));
			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);

		}

		public void actionPerformed(ActionEvent evt) {

			// With a system selected the wizard opens on its stored profile; otherwise it opens
			// empty, as for a new connection.
			if (tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {

				My3spConnectionTreeNode treenode = ((My3spConnectionTreeNode) tree.getSelectionPath().getLastPathComponent());
				String host = new String(treenode.getHost());

				try {

					SshToolsConnectionProfile profile = My3spProfiles.getInstance().getProfile(host);

					NewConnectionWizard.showWizard(profile);
				} catch (SshToolsApplicationException e) {
					// The lookup failure is reported later on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							SshToolsApplicationPanel.showErrorMessage(tree, "The wizard could not be opened", "New Connection Wizard", e);

						}
					});
				}
			} else {
				NewConnectionWizard.showWizard(null);
			}

		}
	}

	static class NewProfileAction extends AbstractAction {

		private static final String ACTION_COMMAND_KEY_CONFIG = "config-command";
		private static final String NAME_CONFIG = "Create New Connection";
		private static final int MNEMONIC_KEY_CONFIG = KeyEvent.VK_N;
		private static final String SHORT_DESCRIPTION_CONFIG = "Create New Connection";
		private static final String LONG_DESCRIPTION_CONFIG = "Creates a new My3SP connection profile";
		private final ResourceIcon SMALL_ICON_CONFIG;
		private final My3spTree tree;

		public NewProfileAction(My3spTree tree) {

			this.tree = tree;
			SMALL_ICON_CONFIG = new ResourceIcon(NewProfileAction.class, "connect.gif");
			putValue(Action.NAME, NAME_CONFIG);
			putValue(Action.SMALL_ICON, SMALL_ICON_CONFIG);
			putValue(SHORT_DESCRIPTION, "Create New Connection");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.ALT_MASK));

			putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONFIG);
		}

		public void actionPerformed(ActionEvent evt) {
			// Always opens an empty wizard, whatever is selected.
			NewConnectionWizard.showWizard(null);

		}

	}

	/**
	 * Handles popups and double-clicks for both node kinds, based on the current selection rather
	 * than the row under the mouse.
	 */
	static class PopupListener extends MouseAdapter {

		JPopupMenu popup;
		private final My3spTree tree;

		PopupListener(My3spTree tree, JPopupMenu popup) {
			this.tree = tree;
			this.popup = popup;
		}

		/**
		 * Press and release both check, since platforms raise the popup trigger on one or the
		 * other.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {
				if (e.isPopupTrigger()) {

					// rebuild the menu so it reflects the current session providers
					// and identities
					popup = tree.buildPopupMenu();

					// The menu is rebuilt before each display, so its provider and identity
					// entries are current.
					popup.show(e.getComponent(), e.getX(), e.getY());

				} else {
					if (e.getClickCount() == 2) {
						// A double-click sends a press and a release that both carry click count
						// 2. Starting from false, the press flips clickSwitch to true, and the
						// release connects and flips it back, so one connect runs per
						// double-click.
						if (tree.clickSwitch) {
							DefaultConnectAction dc = new DefaultConnectAction();
							dc.connect();
						}
						tree.clickSwitch = !tree.clickSwitch;
					}
				}
			} else if (tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent() instanceof My3spConnectionGroupTreeNode
					&& e.isPopupTrigger()) {
				// The group menu is shown only on a popup trigger; double-clicks on groups are
				// left to the tree.
				tree.grouppopup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Alternates on each click-count-2 event so a double-click connects once; see PopupListener.
	 */
	private boolean clickSwitch;
}
