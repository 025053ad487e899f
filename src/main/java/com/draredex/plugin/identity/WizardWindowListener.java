/*
 * Window listener that tells its wizard it was closed when the user closes the window.
 */
package com.draredex.plugin.identity;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WizardWindowListener extends WindowAdapter {
    
    private final AddIdentityWizard wizard;

    WizardWindowListener(AddIdentityWizard wizard) {
        this.wizard = wizard;
    }

    public void windowClosing(WindowEvent evt) {
        wizard.closed();
    }

}
