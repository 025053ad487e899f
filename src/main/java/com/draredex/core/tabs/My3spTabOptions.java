/*
 * Options page that lets the user show, hide and reorder the registered tabs. Tab registrations
 * from My3spTabs fill a name list in the scroll viewport, and a parallel list of CheckBoxItem
 * objects sits in the row header. Row i of both lists is read as tabs.get(i). The move buttons
 * swap entries in tabs and call reorderLists to rebuild both lists. applyTab writes the checked
 * states to the registrations and hands the order to My3spTabs, and reset reloads everything from
 * My3spTabs.
 */
package com.draredex.core.tabs;

import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.OptionsTab;
import com.sshtools.common.ui.ResourceIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

public class My3spTabOptions extends JPanel 
implements OptionsTab {
  JList jList1 = new JList();
  JScrollPane scrollpane = new JScrollPane();

  List tabs;
  JList listCheckBox;
  JList listDescription;
  JPanel buttons = new JPanel();
  JButton moveup = new JButton();
  JButton movedown = new JButton();

  public My3spTabOptions() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

    public void reset() {
      // Clearing the checkboxes first leaves reorderLists no shown rows to carry over, so every
      // row takes its state from its registration and toggles not yet applied are dropped.
      tabs = My3spTabs.getInstance().getTabImplementors();
      listCheckBox.setListData(new Object[0]);
      reorderLists();
    }


    public String getTabContext() {
        return "Plugins";
    }


    public Icon getTabIcon() {
        return null;
    }


    public String getTabTitle() {
        return "Tab Layout";
    }


    public String getTabToolTipText() {
        return "Available tabs";
    }


    public int getTabMnemonic() {
        return 't';
    }


    public Component getTabComponent() {
        return this;
    }


    public boolean validateTab() {
        return true;
    }


    /**
     * Checkbox i sets the visibility of tabs.get(i), so this relies on the two lists staying
     * aligned. An exception ends the loop and skips reorderTabs without any message.
     */
    public void applyTab() {
      try {
        for (int i = 0; i < listCheckBox.getModel().getSize(); i++) {
          CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(i);
          My3spTabRegistration reg = (My3spTabRegistration) tabs.get(i);
          reg.setVisible(item.isChecked());
        }

        // Now reorder the tab list
        My3spTabs.getInstance().reorderTabs(tabs);
      }
      catch (Exception ex) {
        // Ignore
      }
    }


    public void tabSelected() {
    }

  /**
   * Rebuilds both lists from tabs and carries checkbox states across a reorder. Example: rows are
   * [A checked, B unchecked]; moving B up makes tabs [B, A], and the map built from the old rows
   * gives row 0 (B) unchecked and row 1 (A) checked.
   */
  private void reorderLists() {

    // The states shown now, by tab, so that a move keeps toggles not yet applied
    java.util.Map shown = new java.util.HashMap();
    for (int i = 0; i < listCheckBox.getModel().getSize(); i++) {
      shown.put(listDescription.getModel().getElementAt(i), listCheckBox.getModel().getElementAt(i));
    }
    // Fresh unchecked items, one per registered tab; the loop below sets their states.
    listCheckBox.setListData(buildCheckBoxItems(
      My3spTabs.getInstance().getTabImplementors().size()));

    listDescription.setListData(tabs.toArray());

    // Fresh items take their state from the row shown for the same tab, else from its
    // registration.
    for (int i = 0; i < listCheckBox.getModel().getSize(); i++) {
      CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(i);
      My3spTabRegistration reg = (My3spTabRegistration) tabs.get(i);
      item.setChecked(shown.containsKey(reg) ? ((CheckBoxItem) shown.get(reg)).isChecked() : reg.isVisible());
    }
  }

  /**
   * Component initialization
   *
   * @throws java.lang.Exception
   */
  private void jbInit() throws Exception {

    BorderLayout lay = new BorderLayout();
    lay.setHgap(6);
    lay.setVgap(6);

    JPanel leftPanel = new JPanel(lay);
    
    // Loaded before reorderLists runs below, which reads it.
    tabs = My3spTabs.getInstance().getTabImplementors();

    // Layout the panel
    BoxLayout buttonsLayout = new BoxLayout(buttons, BoxLayout.Y_AXIS);
    buttons.setLayout(buttonsLayout);
    buttons.add(moveup);
    buttons.add(movedown);
    moveup.setIcon(new ResourceIcon(My3spTabOptions.class, "up.gif"));
    movedown.setIcon(new ResourceIcon(My3spTabOptions.class, "down.gif"));
    moveup.setToolTipText("Move the selected tab higher");
    movedown.setToolTipText("Move the selected tab lower");

    leftPanel.add(buttons, BorderLayout.EAST);

    moveup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int idx = listDescription.getSelectedIndex();
        // idx > 0 rules out both no selection (-1) and the top row. set returns the replaced
        // element, so two calls swap: for idx 2, row 1 gets the old row 2 and row 2 gets the old
        // row 1.
        if (idx > 0) {
          Object o = tabs.get(idx);
          Object o2 = tabs.set(idx - 1, o);
          tabs.set(idx, o2);
          reorderLists();
          // Reselects the moved tab so repeated clicks keep moving it.
          listDescription.setSelectedIndex(idx - 1);
        }
      }
    });
    movedown.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int idx = listDescription.getSelectedIndex();
        // Needs a selection and a row below it.
        if (idx < (tabs.size() - 1) && idx > -1) {
          Object o = tabs.get(idx);
          Object o2 = tabs.set(idx + 1, o);
          tabs.set(idx, o2);
          reorderLists();
          listDescription.setSelectedIndex(idx + 1);
        }
      }
    });


    listCheckBox = new JList();
    listDescription = new JList();

    listDescription.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    listDescription.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent ev) {
        // Only double clicks toggle, so a single click just selects a row for the move buttons.
        if (ev.getClickCount() != 2) return;
        int idx = listDescription.locationToIndex(ev.getPoint());
        if (idx < 0) return;
        // Double-clicking a description toggles its checkbox
        CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(idx);
        item.setChecked(!item.isChecked());
        listCheckBox.repaint();
      }
    });

    listCheckBox.setCellRenderer(new CheckBoxRenderer(this));
    listCheckBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    listCheckBox.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent ev) {
        int idx = listCheckBox.locationToIndex(ev.getPoint());
        if (idx < 0) return;
        CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(idx);
        item.setChecked(!item.isChecked());
        // Selects the matching name so the move buttons act on the toggled row.
        listDescription.setSelectedIndex(idx);
        listCheckBox.repaint();
      }
    });

    // Both lists are still empty here, so every row starts from its registration's visibility.
    reorderLists();

    JScrollPane listsSroll = new JScrollPane();
    // The checkboxes sit in the row header so they scroll vertically with the names.
    listsSroll.setRowHeaderView(listCheckBox);
    listsSroll.setViewportView(listDescription);

    listDescription.setFixedCellHeight(20);
    // Equal fixed heights keep the checkbox rows level with the name rows.
    listCheckBox.setFixedCellHeight(listDescription.getFixedCellHeight());
    listCheckBox.setFixedCellWidth(20);
    listCheckBox.setVisibleRowCount(10);

    leftPanel.add(listsSroll, BorderLayout.CENTER);

    IconWrapperPanel outer = new IconWrapperPanel(new ResourceIcon("/com/draredex/tabs-48x48.png"), leftPanel);

    // Finalize
    setLayout(new GridLayout(1, 1));
    add(outer);
    setVisible(true);

  }

  private CheckBoxItem[] buildCheckBoxItems(int num) {
    CheckBoxItem[] items = new CheckBoxItem[num];
    for (int i = 0; i < items.length; i++) {
      items[i] = new CheckBoxItem();
    }
    return items;
  }

  /**
   * Mutable checked flag for one row, unchecked until reorderLists sets it; reorderLists copies
   * this state across reorders.
   */
  class CheckBoxItem {
    private boolean isChecked = false;

    public CheckBoxItem() {
    }

    public boolean isChecked() {
      return isChecked;
    }

    public void setChecked(boolean checked) {
      isChecked = checked;
    }
  }

  class CheckBoxRenderer
      extends JCheckBox
      implements ListCellRenderer {
    private final My3spTabOptions owner;

    public CheckBoxRenderer(My3spTabOptions owner) {
      super();
      this.owner = owner;
      this.setBackground(UIManager.getColor("List.textBackground"));
      this.setForeground(UIManager.getColor("List.textForeground"));
    }

    /**
     * One JCheckBox is reused for every row and set from the item's flag; selection and focus are
     * not shown.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      CheckBoxItem item = (CheckBoxItem) value;
      setSelected(item.isChecked());
      return this;
    }
  }

}
