/*
 * Label with a hand cursor that takes the hover colour while the mouse is over it and restores its
 * earlier foreground on exit.
 */
package com.draredex.core.ui.label;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class LinkLabel extends JLabel{
	Color hover = Color.blue;
	Color old;
	public LinkLabel(String text){
		super(text);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter(){
			public void mouseEntered(MouseEvent e){
				// Saved on every entry, so exit restores whatever foreground was set before.
				old = getForeground();
				setForeground(hover);
			}
			public void mouseExited(MouseEvent e){
				setForeground(old);
			}
		});
	}
	public void setHoverColor(Color c){
		hover = c;
	}
}
