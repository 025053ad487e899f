package com.draredex.plugin.connection;

import com.draredex.My3sp;
import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SessionProviderFactory;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.common.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Properties page for selecting the services configured for a connection
 */
public class My3spPropertiesPanel extends JPanel implements SshToolsConnectionTab, ActionListener, WizardPage {

    static final String ICON = "my3sp-icon.png";
    protected SshToolsConnectionProfile profile;
    JList listCheckBox;
    JList configureServices;
    private JScrollPane scrollpane;
    private JComboBox templateProfiles;
    protected JComboBox combo;

    /**
     * Checked state of one service entry
     */
    class CheckBoxItem {

        /**
         * The item at index i stands for the service at index i in configureServices. The pairing
         * is by position only.
         */
        private boolean isChecked = false;

        public CheckBoxItem() {
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }

    /**
     * Check box renderer for left hand panel
     */
    static class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {

        private final My3spPropertiesPanel owner;

        public CheckBoxRenderer(My3spPropertiesPanel owner) {
            this.owner = owner;
            setBackground(UIManager.getColor("List.textBackground"));
            setForeground(UIManager.getColor("List.textForeground"));
        }

        public Component getListCellRendererComponent(JList list, Object value, int fIndex, boolean isSelected, boolean cellHasFocus) {
            // One component is reused for every row. The value must be a CheckBoxItem or this
            // throws ClassCastException. Selection and focus are ignored, so rows are never
            // highlighted.
            setSelected(((CheckBoxItem) value).isChecked());
            return this;
        }
    }

    /**
     * Constructor
     */
    public My3spPropertiesPanel() {

        // Create the layout

        Insets normal = new Insets(2, 8, 2, 2);
        Insets indented = new Insets(2, 24, 2, 2);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = normal;
        constraints.weighty = 0;
        JPanel top = new JPanel(new GridBagLayout());
        constraints.weightx = 2;
        UIUtil.jGridBagAdd(top, new JLabel("I want to configure the following services for this connection:"), constraints,
            GridBagConstraints.REMAINDER);
        constraints.insets = new Insets(2, 24, 5, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;

        // List box for left hand side of services selection
        listCheckBox = new JList();
        configureServices = new JList();
        configureServices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        configureServices.setFixedCellWidth(200);

        listCheckBox.setCellRenderer(new CheckBoxRenderer(this));
        listCheckBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listCheckBox.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns -1 only for an empty list. A click below the last row
                // maps to the nearest row, which then toggles.
                int index = listCheckBox.locationToIndex(e.getPoint());
                if (index < 0) {
                    return;
                }
                CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(index);
                item.setChecked(!item.isChecked());
                // Selects the matching service row so the highlighted service follows the clicked
                // box.
                configureServices.setSelectedIndex(index);
                // The item changed in place and the model fires no event, so the list must be
                // repainted by hand.
                listCheckBox.repaint();
            }
        });

        // Fills both lists from the same provider list, so row i of each refers to the same
        // service.
        reorderLists();

        JScrollPane pane = new JScrollPane();
        // As the row header, the check boxes scroll vertically with the services, so each box
        // stays beside its service.
        pane.setRowHeaderView(listCheckBox);
        pane.setViewportView(configureServices);

        configureServices.setFixedCellHeight(20);
        // Copies the height just set so the rows of the two lists line up. Keep these two
        // statements in this order.
        listCheckBox.setFixedCellHeight(configureServices.getFixedCellHeight());
        listCheckBox.setFixedCellWidth(20);

        UIUtil.jGridBagAdd(top, pane, constraints, GridBagConstraints.REMAINDER);

        constraints.insets = normal;
        UIUtil.jGridBagAdd(top, new JLabel("Please select the default service to use for this connection"), constraints,
            GridBagConstraints.REMAINDER);
        constraints.insets = indented;
        // Items appear in provider order, the same order as the service list.
        combo = new JComboBox(SessionProviderFactory.getInstance().getSessionProviders().toArray());
        UIUtil.jGridBagAdd(top, combo, constraints, GridBagConstraints.REMAINDER);

        // Dummy component to add any extra vertical space
        constraints.insets = normal;
        constraints.weighty = 1;
        UIUtil.jGridBagAdd(top, new JLabel(), constraints, GridBagConstraints.REMAINDER);
        constraints.weighty = 0;
        IconWrapperPanel centralPanel = new IconWrapperPanel(My3sp.MY3SP_LARGE_ICON, top);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(centralPanel, BorderLayout.CENTER);

        setAvailableActions();
    }

    /**
     * Get selected services
     *
     * @return Array
     */
    public Object[] getSelectedServices() {
        Vector items = new Vector();
        // Walks the service list and reads the check box at the same index. The two lists must
        // have the same length.
        for (int test = 0; test < configureServices.getModel().getSize(); test++) {
            if (((CheckBoxItem) listCheckBox.getModel().getElementAt(test)).isChecked()) {
                items.add(configureServices.getModel().getElementAt(test));
            }
        }
        return items.toArray();
    }

    /**
     * Set available actions
     */
    private void setAvailableActions() {
        // Implement if required
    }

    /**
     * Apply changes
     */
    public void apply() {
        applyTab();
    }

    /**
     * Action performed
     *
     * @param e Action event
     */
    public void actionPerformed(ActionEvent e) {
        setAvailableActions();
    }

    /**
     * Get summary
     *
     * @return Summary
     */
    public String getSummary() {
        String summary = "";
        summary = summary + "Services Configured:\n";
        Object[] services = getSelectedServices();
        for (int i = 0; i < services.length; i++) {
            summary = summary + " " + services[i].toString() + "\n";
        }
        summary = summary + "\nDefault Service:\n";
        summary = summary + " " + combo.getSelectedItem().toString() + "\n\n";
        return summary;
    }

    /**
     * Set connection profile
     *
     * @param profile Connection profile
     */
    public void setConnectionProfile(SshToolsConnectionProfile profile) {
        this.profile = profile;
        combo.setSelectedIndex(0);
        // The default service is stored by name (see applyTab), so it is selected again by name.
        for (int i = 0; profile != null && i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).toString().equals(profile.getApplicationProperty("my3sp.defaultconnectiontype", null))) {
                combo.setSelectedIndex(i);
            }
        }
        for (int test = 0; test < configureServices.getModel().getSize(); test++) {
            CheckBoxItem item = (CheckBoxItem) listCheckBox.getModel().getElementAt(test);
            SessionProvider session = ((SessionProvider) configureServices.getModel().getElementAt(test));
            // Each service's flag is stored under its id plus ".configured". A missing key or no
            // profile leaves it unchecked.
            item.setChecked(profile == null ? false : profile.getApplicationPropertyBoolean(session.getId() +
                ".configured", false));
        }
    }

    /**
     * Get page component
     *
     * @return Page as an AWT Component
     */
    public Component getPageComponent() {
        return this;
    }

    /**
     * Get page title
     *
     * @return Page title i.e. the name to show on the left hand side of the wizard
     */
    public String getPageTitle() {
        return "My3SP Connection Configuration";
    }

    /**
     * Get page description
     *
     * @return Page description i.e. the name to show at the top of the wizard page
     */
    public String getPageDescription() {
        return "Select the services that you want to configure for this connection.";
    }

    /**
     * Get connection profile
     *
     * @return Connection profile
     */
    public SshToolsConnectionProfile getConnectionProfile() {
        return profile;
    }

    /**
     * Get tab context
     *
     * @return Tab context
     */
    public String getTabContext() {
        return "Connection";
    }

    /**
     * Get tab icon
     *
     * @return Tab icon
     */
    public Icon getTabIcon() {
        return null;
    }

    /**
     * Get tab title
     *
     * @return Tab title
     */
    public String getTabTitle() {
        return "My3SP";
    }

    /**
     * Get tab tool tip text
     *
     * @return Tab tool tip text
     */
    public String getTabToolTipText() {
        return "My3SP Connection Configuration.";
    }

    /**
     * Get tab mnemonic
     *
     * @return Tab mnemonic
     */
    public int getTabMnemonic() {
        return 'm';
    }

    /**
     * Get tab component
     *
     * @return Tab component
     */
    public Component getTabComponent() {
        return this;
    }

    /**
     * Validate tab
     *
     * @return True if tab is valid
     */
    public boolean validateTab() {
        return true;
    }

    /**
     * Validate page and raise a ValidationException if any problems are detected
     *
     * @throws ValidationException Validation exception
     */
    public void validatePage() throws ValidationException {
        // At least one checked service is required, or this throws.
        if (getSelectedServices().length == 0) {
            throw new ValidationException("You must select at least one service to configure!");
        }
    }

    /**
     * Apply changes to tab
     */
    public void applyTab() {
        profile.setApplicationProperty("my3sp.defaultconnectiontype",
            combo.getSelectedItem().toString());
        // Copied into a Vector so contains can test each provider below. contains matches by
        // equals.
        Vector toActivate = new Vector();
        Object[] oc = getSelectedServices();
        for (int it = 0; it < oc.length; it++) {
            toActivate.add(oc[it]);
        }
        // Every provider gets a flag written, so unchecked ones are stored as false rather than
        // left at an older value. The double cast turns the raw list into a typed one for the
        // loop.
        for (SessionProvider sp : (List<SessionProvider>) (List) SessionProviderFactory.getInstance()
                .getSessionProviders()) {
            profile.setApplicationProperty(sp.getId() + ".configured",
                toActivate.contains(sp));
        }
    }

    /**
     * Tab selected
     */
    public void tabSelected() {
    }

    /**
     * Build a list of CheckBoxItem's
     *
     * @param size Number of items to create
     * @return Array of CheckBoxItem
     */
    private CheckBoxItem[] buildCheckBoxItems(int size) {
        // Always new, unchecked items. Refilling the lists drops any previous checks.
        CheckBoxItem[] cbItems = new CheckBoxItem[size];
        for (int i = 0; i < size; i++) {
            cbItems[i] = new CheckBoxItem();
        }
        return cbItems;
    }

    /**
     * Fill the check box list and the service list from the available session providers
     */
    private void reorderLists() {
        // getSessionProviders is called twice. Both calls must return the same providers in the
        // same order, or the two lists fall out of step.
        listCheckBox.setListData(buildCheckBoxItems(SessionProviderFactory.getInstance().getSessionProviders().size()));
        configureServices.setListData(SessionProviderFactory.getInstance().getSessionProviders().toArray());
    }
}
