/*
 * Swing tab panel that shows a "Connecting..." placeholder, fetches an HTML page on a background
 * thread, and then swaps the rendered page in on the event thread. The constructor calls jbInit,
 * which builds the placeholder and the options strip and then creates a ContentLoader. That
 * loader's thread calls openPage, which checks that the page can be opened and then queues the
 * editor setup, page load and layout swap with invokeLater. A failure at either stage only
 * rewrites the placeholder label's text. Links clicked in the page, and the options item, open in
 * the system browser through BrowserLauncher.
 */
package com.draredex.core.ui.content;

import com.draredex.core.tabs.My3spTab;
import com.draredex.core.ui.optionspanel.OptionPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.draredex.core.ui.optionspanel.OptionPanelListener;
import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: My3sp Dynamic Content panel
 * </p>
 * <p>
 * Description: Panel that loads dynamic content from the content server to the user
 * </p>
 * 
 */

public class My3spContentPanel extends javax.swing.JPanel implements My3spTab,HyperlinkListener {
    
	/**
	 * Fixed address that openPage loads and that each failure message quotes.
	 */
	private static final String contentURL = new String(
            "http://www.content.example/dynamic/content.php");

    private static Log log = LogFactory.getLog(My3spContentPanel.class);

    /**
     * Stays null until openPage builds it; once it is assigned, later openPage calls return at
     * once.
     */
    private URL contentPage = null;

    private MouseListener popupListener;

    private JPopupMenu identitypopup = new JPopupMenu();

    /**
     * Fills the center until the page loads and is then hidden; its label is also where every
     * failure message is written.
     */
    private JPanel connectingPanel = new JPanel();

    private JLabel connecting;

    JPanel panelWest = new JPanel();

    /**
     * Holds the title label and separator built in jbInit, but is only added to the panel after
     * the page has loaded.
     */
    JPanel panelNorth = new JPanel(new BorderLayout());

    JPanel panelEast = new JPanel();

    JLabel addIdentity = new JLabel();

    Icon icon;
    Icon iconHighlight;

    /**
     * Renders the loaded page; its editor kit and listener are set in openPage's event-thread
     * task.
     */
    JEditorPane contentPane = new JEditorPane();

    JScrollPane scroller;

    /**
     * Constructor for the ContentPanel object
     */
    public My3spContentPanel() {
        // Both icons are read from resources that sit beside this class.
        icon = new ResourceIcon(My3spContentPanel.class, "3sptab.png");
    	iconHighlight = new ResourceIcon(My3spContentPanel.class, "3sptab-selected.png");
        // Errors from jbInit are printed and not rethrown, so construction still succeeds with
        // whatever layout was built.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the icon attribute of the ContentPanel object
     * 
     * @return The icon value
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Gets the highlight icon attribute of the ContentPanel object
     * 
     * @return The highlight icon value
     */
    public Icon getHighlightIcon() {
        return iconHighlight;
    }

    /**
     * Gets the title attribute of the ContentPanel object
     * 
     * @return The title value
     */
    public String getTitle() {
        return "My3SP Dynamic Content";
    }

    /**
     * Gets the component attribute of the ContentPanel object
     * 
     * @return The component value
     */
    public Component getComponent() {
        return this;
    }

    /**
     * Does nothing; this panel does not use its controlling tab.
     * 
     * @param maintab
     *            The controlling tab
     */
    public void setControllingTab(My3spTabPanel maintab) {
    }

    /**
     * Builds the panel layout and starts loading the content in the background.
     * 
     * @exception Exception
     *                if the layout cannot be built
     */
    void jbInit() throws Exception {
        this.setBackground(Color.white);
        this.setLayout(new BorderLayout());
        JPanel panelNorth2 = new JPanel();
        panelNorth2.setBackground(Color.white);
        panelNorth.add(panelNorth2, BorderLayout.NORTH);

        JLabel panelTitle = new JLabel("  3SP Interactive Content");
        panelTitle.setFont(new Font("Dialog", Font.BOLD, 14));

        panelNorth.add(panelTitle, BorderLayout.CENTER);
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        panelNorth.add(separator, BorderLayout.SOUTH);

        panelWest.setBackground(Color.white);
        panelEast.setBackground(Color.white);
        panelNorth.setBackground(Color.white);

       
        // Ends with the placeholder label centered in a GridBagLayout, added at
        // BorderLayout.CENTER, where the page will later go.
        connectingPanel.setLayout(new FlowLayout());
        connecting = new JLabel("Connecting...");

        connectingPanel.setBackground(Color.white);
        connectingPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0;
        connectingPanel.add(connecting);
        com.sshtools.common.ui.UIUtil.jGridBagAdd(connectingPanel, connecting,
                gbc, 10);
        add(connectingPanel, BorderLayout.CENTER);
        
        // The options strip goes to SOUTH and is shown from the start, independent of whether the
        // page loads.
        createOptionsPanel();
        
        // The loader starts last, so the connecting label it may write to already exists.
        if (contentURL != null) {
            new ContentLoader();
        }
    }
    
    /**
     * Called on the loader thread; any IOException becomes a ContentLoaderException carrying its
     * message, and the Swing work is only queued after the check passes.
     */
    public void openPage() throws ContentLoaderException{
        if(contentPage!=null) return;
        try {
            // MalformedURLException is an IOException, so a bad address also ends in
            // ContentLoaderException.
            contentPage = new URL(contentURL);
            // Only a check that the page can be had: the editor reads it itself
            contentPage.openConnection().getInputStream().close();
        } catch (IOException ex) {
            throw new ContentLoaderException(ex.getMessage());
        }
        // The connection is checked on the loader thread; the page is read whole and shown on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Load priority -1 makes setPage read the page before the editor shows it.
                    contentPane.setEditorKitForContentType("text/html", new HTMLEditorKit() {
                        public Document createDefaultDocument() {
                            Document doc = super.createDefaultDocument();
                            ((AbstractDocument) doc).setAsynchronousLoadPriority(-1);
                            return doc;
                        }
                    });
                    contentPane.setPage(contentPage);
                } catch (IOException ex) {
                    // On a read failure the placeholder stays in place with this text, and none of
                    // the content panels are added.
                    connecting.setText("Could not connect to " + My3spContentPanel.contentURL);
                    return;
                }
                JScrollPane scrollPane = new JScrollPane(contentPane);

                contentPane.setEditable(false);
                contentPane.setContentType("text/html");
                // Clicks on links in the page reach hyperlinkUpdate.
                contentPane.addHyperlinkListener(My3spContentPanel.this);
                scrollPane.setBorder(null);

                add(panelWest, BorderLayout.WEST);
                add(panelNorth, BorderLayout.NORTH);
                // Adding at CENTER makes BorderLayout lay out the scroll pane in the placeholder's
                // slot; the placeholder is still a child, so it is hidden below.
                add(scrollPane, BorderLayout.CENTER);
                invalidate();
                repaint();
                connectingPanel.setVisible(false);
            }
        });
    }

	/**
	 * Builds a one-item option strip whose item opens the vendor site in the browser and reports a
	 * failure through the connecting label.
	 */
	private void createOptionsPanel() {
    	Vector items = new Vector();
    	ResourceIcon descriptionImage;
    	final OptionPanelItem visitItem;
    	descriptionImage = new ResourceIcon(My3spContentPanel.class,"largecard.png");
    	
    	visitItem = new OptionPanelItem(OptionPanel.ROUND_YELLOW_BUTON_16x16,"Visit http://vendor.example");
    	visitItem.addMouseListener(new OptionPanelListener(visitItem){
			public void mouseClicked(MouseEvent e){
				try{
					BrowserLauncher.openURL("http://vendor.example");
				}catch(Exception ex){
					connecting.setText("Cound not connect to vendor.example");
				}
			}
		});
    	items.add(visitItem);
    	
    	add(new OptionPanel(items,descriptionImage,OptionPanel.DARK_BLUE),BorderLayout.SOUTH);
    	
	}

    /**
     * Only ACTIVATED events (clicks) are acted on; the ENTERED and EXITED hover events are
     * ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent he) {
        if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
            try {
                BrowserLauncher.openURL(he.getURL().toExternalForm());
            } catch (Exception e) {
                // Could not load browser.
                connecting.setText("Could not connect to " + My3spContentPanel.contentURL);
            }
        }
    }

    /**
     * Starts its own thread in its constructor, so creating an instance is all that is needed to
     * begin loading.
     */
    class ContentLoader implements Runnable {

        private Thread thread;

        public ContentLoader() {

            thread = new Thread(this);
            try {
                thread.start();

            } catch (Exception e1) {
            }
        }

        public void run() {
            try {
				openPage();
			} catch (ContentLoaderException e) {
				// The label change is posted to the event thread because this code runs on the
				// loader thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						connecting.setText("Could not connect to " + My3spContentPanel.contentURL);
					}
				});
			}
        }
    }
    
    
}
