package com.draredex.plugin.connection;

import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.sync.SynchronizerListener;
import com.draredex.core.tabs.My3spTab;
import com.draredex.core.ui.optionspanel.OptionPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.draredex.core.ui.optionspanel.OptionPanelListener;
import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.OptionsTab;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SessionProviderFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main connection panel that provides a tree view of the list of
 * connections that the user has.
 *
 *
 */

public class My3spConnectionPanel extends JPanel implements My3spTab, SynchronizerListener {
    private static Log log =LogFactory.getLog(My3spConnectionPanel.class);
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel panelWest = new JPanel();
    JPanel panelNorth = new JPanel();
    JLabel addConnection = new JLabel();
    JLabel openTerminal = new JLabel();
    JLabel jLabel1 = new JLabel("My Connections");
    JPopupMenu menu = new JPopupMenu();
    JScrollPane treescroller = new JScrollPane();
    My3spTree tree = new My3spTree();
    My3spTabPanel controllingTab;
    My3spProfiles profiles = My3spProfiles.getInstance();
    Icon icon = new ResourceIcon(My3spConnectionPanel.class, "connection-tab-icon.png");
    Icon iconHighlight = new ResourceIcon(My3spConnectionPanel.class, "connection-tab-icon-highlight.png");;
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    public Icon getIcon() {
	return icon;
    }

    public Icon getHighlightIcon() {
	return iconHighlight;
    }

    public String getTitle() {
	return "My Connections";
    }

    public Component getComponent() {
	return this;
    }

    /**
     * controllingTab must not be null, since it is used before any check.
     */
    public void setControllingTab(My3spTabPanel controllingTab) {
	this.controllingTab = controllingTab;
	// Synchronizer registration happens only when one exists. Without it, synchronizeComplete is
	// never called and profiles are not reloaded after a sync.
	if(this.controllingTab.getSyncronizer() != null)
	    {
		this.controllingTab.getSyncronizer().registerPath("My Connection Groups");
		this.controllingTab.getSyncronizer().addSynchronizerListener(this);
	    }
	//This aids in the registration of various session provider options
	List sessionProviders = SessionProviderFactory.getInstance().getSessionProviders();
	// A null provider list is only logged, and no options tabs are added.
	if (sessionProviders != null) {
	    for(Iterator i = sessionProviders.iterator(); i.hasNext(); ) {
		SessionProvider provider = (SessionProvider)i.next();
		// Only providers with an options class get a tab. The class must be an OptionsTab that can
		// be built with newInstance. A failure is logged and the loop moves on to the next
		// provider.
		if(provider.getOptionsClass() != null) {
		    log.info("Adding options tab for session provider " + provider.getName());
		    try {
			//Cast it properly and call the add to the controlling tab options page
			this.controllingTab.getApplication().addAdditionalOptionsTab((OptionsTab) (provider.getOptionsClass()).newInstance());
		    }
		    catch(Exception e)
			{
			    log.error(e);
			}
		}
	    }
	}
	else
	    log.debug("No session providers");

    }

    public My3spConnectionPanel() {
	try {
	    jbInit();
	    // This panel becomes the profiles' parent component only if jbInit succeeded, because an
	    // exception skips this line.
	    My3spProfiles.getInstance().setParentComponent(this);
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
    }

    //Component initialization
    void jbInit() throws Exception {
	this.setBackground(Color.white);
	this.setLayout(borderLayout1);
	panelWest.setBackground(Color.white);
	panelNorth.setBackground(Color.white);
	panelNorth.setLayout(new BorderLayout());
	JPanel p = new JPanel();
	p.setBackground(Color.white);
	p.setSize(300, 25);
	panelNorth.add(p, BorderLayout.NORTH);
	jLabel1.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	panelNorth.add(jLabel1);
	jLabel1.setText("  My Connections");
	// These bounds are overridden once panelNorth's BorderLayout lays out the label.
	jLabel1.setBounds(new Rectangle(127, 5, 34, 15));
	this.add(panelWest, BorderLayout.WEST);
	this.add( panelNorth, BorderLayout.NORTH);
	// Adding jLabel1 again with a constraint keeps it in panelNorth's CENTER area.
	panelNorth.add(jLabel1, BorderLayout.CENTER);
	panelNorth.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
	treescroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	treescroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	treescroller.getViewport().add(tree,BorderLayout.CENTER);
	//Making it non-opaque lets the white background of the parent
	//component show through
	treescroller.getViewport().setOpaque(false);
	treescroller.setOpaque(false);
	//Set it null so it will not paint borders. If not painted
	//The background of the parent component will make the background nice and neat
	treescroller.setBorder(null);
	this.add(treescroller, BorderLayout.CENTER);
	JMenuItem temp = new JMenuItem("Open Terminal");
	temp.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		}
	    });
	menu.add(temp);

	//Add the OptionPanel
	createOptionsPanel();
    }
    private void createOptionsPanel() {
	//Create a Vector of Menu Items
	Vector v = new Vector();

	ResourceIcon newConnectionsPanel = new ResourceIcon(My3spConnectionPanel.class, "padlock.png");

	OptionPanelItem item = new OptionPanelItem(OptionPanel.ROUND_YELLOW_BUTON_16x16, "Create a new connection");
	//Add the mouse listeners to be used by this item
	item.addMouseListener(new OptionPanelListener(item) {
		public void mouseClicked(MouseEvent e) {
		    NewConnectionWizard.showWizard(null);
		}
	    });
	v.add(item);//Add the item to the list

	item = new OptionPanelItem(OptionPanel.ROUND_GREEN_BUTON_16x16, "Connect to the selected computer");
	//Add the mouse listeners to be used by this item
	item.addMouseListener(new OptionPanelListener(item) {
		public void mouseClicked(MouseEvent e) {
		    // This is the same lookup as DefaultConnectAction.connect, and any failure, including
		    // one from the selection lookup, is printed as there.
		    try {
			if(My3spTree.getInstance().getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {
			    My3spConnectionTreeNode n = (My3spConnectionTreeNode) My3spTree.getInstance().
				getSelectionPath().getLastPathComponent();

			    //Assemble the Connection Profile
			    String cp = new String(n.getHost());
			    SshToolsConnectionProfile p =  My3spProfiles.getInstance().getProfile(cp);//Take the Connection Profile Name
			    // A profile without a default connection type makes this click do nothing.
			    if(p.getApplicationProperty("my3sp.defaultconnectiontype", null) != null) {
				String providerName = p.getApplicationProperty("my3sp.defaultconnectiontype", null);
				List sessionProviders = SessionProviderFactory.getInstance().getSessionProviders();
				for(Iterator i = sessionProviders.iterator(); i.hasNext();) {
				    SessionProvider provider = (SessionProvider)i.next();
				    // Every provider whose name matches connects, so duplicate names open several
				    // sessions.
				    if(provider.getName().equals(providerName))
					{
					    new SessionProviderAction(provider).connect();
					}
				}
			    }
			}
		    }
		    catch(Exception ex) {
			ex.printStackTrace();
		    }
		}
	    });
	v.add(item);//Add the item to the list

	//Create the options panel
	OptionPanel panel = new OptionPanel(v, newConnectionsPanel, OptionPanel.DARK_BLUE);
	// The options panel sits below the tree, in the SOUTH area of this panel's BorderLayout.
	add(panel, BorderLayout.SOUTH);
    }
    public void synchronizeComplete() {
	// Profiles are reloaded after every completed sync. synchronizeStarted does nothing.
	My3spProfiles.getInstance().loadProfiles();
    }
    public void synchronizeStarted() {
    }
}
