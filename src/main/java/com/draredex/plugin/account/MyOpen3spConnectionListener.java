/*
 * Callbacks for sign-in, before sign-out and after disconnect of the connection.
 */
package com.draredex.plugin.account;

import com.sshtools.common.ui.SessionManager;

public interface MyOpen3spConnectionListener {
	public void onSignOut();
	public void preSignOut();
	public void onSignIn(SessionManager manager);
}
