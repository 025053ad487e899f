/*
 * Makes a label with an icon, white text and a hand cursor; OptionPanel casts its items to this
 * type.
 */
package com.draredex.core.ui.optionspanel;

import com.sshtools.common.ui.ResourceIcon;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JLabel;

public class OptionPanelItem extends JLabel {

	public OptionPanelItem(ResourceIcon icon,String text) {
		super();
		setIcon(icon);
		setForeground(Color.white);
		setText(text);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

}
