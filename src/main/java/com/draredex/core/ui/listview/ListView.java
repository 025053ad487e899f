/*
 * A Swing panel around a single-selection JList whose DefaultListModel holds ListItem entries. A
 * custom renderer draws each entry's text, and shows its selected icon while the row is selected.
 * A mouse listener turns left clicks into onSingleClick or onDoubleClick calls. Popup triggers are
 * checked on both press and release; each one first selects the item under the pointer and then
 * calls onPopupTrigger. Items are added one at a time and removed by matching text.
 */
package com.draredex.core.ui.listview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A list of items, each shown with its text and its icon (or its selected icon while selected).
 * Clicks, double clicks and popup triggers on the list are reported to the listeners.
 */
public class ListView extends JPanel {
  /**
   * The model holds plain Objects, but every element must be a ListItem, because the renderer,
   * removeListItem and getSelectedItem all cast to it.
   */
  DefaultListModel model = new DefaultListModel();
  JList list = new JList(model);
  Vector listeners = new Vector();

  public ListView() {
    super(new BorderLayout());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList l, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
        ListItem item = (ListItem) value;
        setText(item.getText());
        // The selected icon is used only when the row is selected and a selected icon was given;
        // otherwise the plain icon is used, which may itself be null.
        setIcon(isSelected && item.getSelectedIcon() != null ? item.getSelectedIcon() : item.getIcon());
        return this;
      }
    });
    list.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        popup(e);
      }

      public void mouseReleased(MouseEvent e) {
        popup(e);
      }

      public void mouseClicked(MouseEvent e) {
        // Popup triggers and buttons other than the first are left to popup. AWT delivers a double
        // click as two clicked events with counts 1 and 2, so listeners usually hear onSingleClick
        // and then onDoubleClick.
        if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        for (int i = 0; i < listeners.size(); i++) {
          ListViewListener l = (ListViewListener) listeners.get(i);
          if (e.getClickCount() == 2) {
            l.onDoubleClick();
          } else {
            l.onSingleClick();
          }
        }
      }
    });
    JScrollPane scroll = new JScrollPane(list);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    setBackground(Color.white);
    list.setBackground(Color.white);
    add(scroll, BorderLayout.CENTER);
  }

  /**
   * The item under the pointer is selected before the listeners hear of the trigger.
   */
  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    int idx = list.locationToIndex(e.getPoint());
    // locationToIndex returns the nearest row even for a point below the last row, so the bounds
    // check stops a trigger in empty space from selecting the last item.
    if (idx >= 0 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
      list.setSelectedIndex(idx);
    }
    for (int i = 0; i < listeners.size(); i++) {
      ((ListViewListener) listeners.get(i)).onPopupTrigger(e);
    }
  }

  public void addListViewListener(ListViewListener listener) {
    listeners.add(listener);
  }

  public void addListItem(ListItem item) {
    model.addElement(item);
  }

  public void removeListItem(String text) {
    // Walking from the end keeps the remaining indexes valid as items are removed, so every item
    // with that text goes, not just the first.
    for (int i = model.size() - 1; i >= 0; i--) {
      if (((ListItem) model.get(i)).getText().equals(text)) {
        model.remove(i);
      }
    }
  }

  public void clear() {
    model.clear();
  }

  public ListItem getSelectedItem() {
    return (ListItem) list.getSelectedValue();
  }
}
