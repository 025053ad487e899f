package com.draredex.core.ui.optionspanel;

import com.draredex.My3sp;
import com.sshtools.common.ui.ResourceIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class OptionPanel extends JPanel {

	public final static Color DARK_BLUE = new Color(56,60,102);
	public final static Color DARK_GREEN = new Color(24,103,25);
	public final static Color DARK_ORANGE = new Color(164,68,4);
	public final static Color LIGHT_ORANGE = new Color(213,91,21);
	public final static Color MID_BLUE = new Color(16,16,154);
	public static final ResourceIcon ROUND_GREEN_BUTON_16x16 = new ResourceIcon(
			OptionPanel.class, "button-green.png");
	public static final ResourceIcon ROUND_YELLOW_BUTON_16x16 = new ResourceIcon(
			OptionPanel.class, "button-yellow.png");
	public static final ResourceIcon ROUND_RED_BUTON_16x16 = new ResourceIcon(
			OptionPanel.class, "button-red.png");
	public static final ResourceIcon ROUND_PURPLE_BUTON_16x16 = new ResourceIcon(
			OptionPanel.class, "button-purple.png");
	public static final ResourceIcon ROUND_BLUE_BUTON_16x16 = new ResourceIcon(
			OptionPanel.class, "button-blue.png");
	
	

	/**
	 * Fill for the whole panel: only the header row paints its own color, and the item rows are
	 * non-opaque so this shows through.
	 */
	static final Color BACKGROUND_COLOR = new Color(79,84,148);
	
	JLabel iWantTo = new JLabel();
	JList list = new JList();
	Color panelcolor;
	Vector items;
	JPanel panel;
	JLabel label;

	/**
	 * Creates a new instance of OptionPanel
	 */
	public OptionPanel() {
	}

	public OptionPanel(Vector items, ResourceIcon icon,Color c) {
		this.panelcolor = c;
		this.items = items;
		try {
			init();
		} catch (Exception exception) {
		}
	}

	/**
	 * Expects items to be non-null and to hold only OptionPanelItem instances; any other element
	 * throws ClassCastException partway through, leaving the rows added so far.
	 */
	void init() throws Exception {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(BACKGROUND_COLOR);
		setBorder(BorderFactory.createRaisedBevelBorder());
		Font myFont = My3sp.MY3SP_FONT.deriveFont(Font.BOLD).deriveFont(12f);
		iWantTo.setFont(myFont);
		iWantTo.setText(" I want to...");
		iWantTo.setForeground(Color.white);
		panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.add(iWantTo, BorderLayout.WEST);
		panel.setBackground(panelcolor);
		panel.add(new JSeparator(), BorderLayout.SOUTH);
		add(panel, null);

		for (Iterator it = items.iterator(); it.hasNext();) {
			// The panel field is reused for each row, so after init it holds the last row added,
			// not the header.
			panel = new JPanel(new BorderLayout());
			OptionPanelItem label = (OptionPanelItem) it.next();
			panel.setOpaque(false);
			panel.add(label, BorderLayout.WEST);
			add(panel, null);
		}
		// A one-item list gets an extra blank row, so the box shows a header, the item and a
		// spacer.
		if(items.size() == 1){
			panel = new JPanel(new BorderLayout());
			panel.add(new JLabel(" "));
			panel.setOpaque(false);
			add(panel, null);
		}
	}
}
