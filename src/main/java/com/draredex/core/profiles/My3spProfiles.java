package com.draredex.core.profiles;

import com.draredex.My3sp;
import com.sshtools.common.authentication.AuthenticationDialog;
import com.sshtools.common.authentication.BannerDialog;
import com.sshtools.common.authentication.KBIRequestHandlerDialog;
import com.sshtools.common.authentication.PasswordAuthenticationDialog;
import com.sshtools.common.authentication.PasswordChange;
import com.sshtools.common.authentication.PublicKeyAuthenticationPrompt;
import com.sshtools.common.configuration.InvalidProfileFileException;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.hosts.DialogKnownHostsKeyVerification;
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshEventAdapter;
import com.sshtools.j2ssh.agent.AgentAuthenticationClient;
import com.sshtools.j2ssh.agent.AgentNotAvailableException;
import com.sshtools.j2ssh.agent.SshAgentClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.KBIAuthenticationClient;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClientFactory;
import com.sshtools.j2ssh.connection.Channel;
import com.sshtools.j2ssh.connection.ChannelEventAdapter;
import com.sshtools.j2ssh.connection.ChannelFactory;
import com.sshtools.j2ssh.forwarding.ForwardingClient;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.HostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocol;
import com.sshtools.j2ssh.transport.TransportProtocolState;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class My3spProfiles {
	// Profile constants. Note, these all begin with PROFILE_
	public static final String PROFILE_SHARE_CONNECTION = "my3sp.shareconnection";
	public static final String PROFILE_CONNECTION_NAME = "my3sp.name";
	public static final String PROFILE_CONNECTION_GROUP = "my3sp.group";
	public static final String PROFILE_DEFAULT_SERVICE_TYPE = "my3sp.defaultconnectiontype";
	public static final String PROFILE_NO_CACHE_PASSWORDS = "my3sp.nocachepasswords";
	public static final String PROFILE_DISCONNECT_NO_SESSIONS = "my3sp.disconnectnosessions";
	public static final String PROFILE_RECONNECT_IF_DROPPED = "my3sp.reconnectifdropped";
	public static final String PROFILE_USE_PROXY_SERVER = "my3sp.useproxyserver";
	public static final String PROFILE_RECONNECT_DELAY = "my3sp.reconnectdelay";
	public static final String PROFILE_RECONNECT_ATTEMPTS = "my3sp.reconnectattempts";
	public static final String PROFILE_CONFIGURE_TERM = "my3sp.configure.terminal";
	public static final String PROFILE_CONFIGURE_VNC = "my3sp.configure.vnc";
	public static final String PROFILE_CONFIGURE_PORTFORWARD = "my3sp.configure.portforwarding";
	public static final String PROFILE_CONFIGURE_XFORWARDING = "my3sp.configure.xforwarding";
	
	public static final int PREF_SERVICE_TERM = 0;
	public static final int PREF_SERVICE_VNC = 1;
	public static final int PREF_SERVICE_SFTP = 2;
	public static final int PREF_SERVICE_PORTFORWARD = 3;
	public static final int PREF_SERVICE_XFORWARDING = 4;

	public static final String PREF_DEFAULT_VPN_GROUP = "My Virtual Networks";
	public static final File CONNECTION_GROUP_DIR = new File(My3sp.PREF_DIR, "My Connection Groups");

	private static Log log = LogFactory.getLog(My3spProfiles.class);

	private static My3spProfiles instance = new My3spProfiles();

	private HashMap profiles = new HashMap();

	private HashMap groupstosystems = new HashMap();

	private Vector groupnames = new Vector();

	private Vector listeners = new Vector();

	Component parent;

	private HostKeyVerification hkv;

	protected HashMap exclusive = new HashMap();

	protected HashMap sharedconn = new HashMap();

	/**
	 * The monitor thread is only started if debug logging is on when the singleton is built. It is
	 * a daemon so it never keeps the JVM alive, and it logs both maps every 30000 ms while holding
	 * each map's lock.
	 */
	My3spProfiles() {
		if (log.isDebugEnabled()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(30000);
							synchronized (exclusive) {
								if (exclusive.size() == 0) {
									log.debug("There are no active exclusive connections");
								} else {
									log.debug("Exclusive connections");
								}
								for (Iterator it = exclusive.entrySet()
										.iterator(); it.hasNext();) {
									Map.Entry e = (Map.Entry) it.next();
									SshToolsConnectionProfile p = (SshToolsConnectionProfile) e
											.getKey();
									for (Iterator it2 = ((List) e.getValue())
											.iterator(); it2.hasNext();) {
										My3spProfiles.ConnectionManager cm = (My3spProfiles.ConnectionManager) it2
												.next();
										if (cm != null) {
											log.debug(cm.getProfile().getHost()
													+ ":"
													+ cm.getProfile().getPort()
													+ " Connected="
													+ cm.isConnected()
													+ " ActiveSessions="
													+ cm.activeSessions());
										} else {
											log.debug(p.getHost() + ":"
													+ p.getPort() + " **NULL**");
										}
									}
								}
							}
							synchronized (sharedconn) {
								if (sharedconn.size() == 0) {
									log.debug("There are no active shared connections");
								} else {
									log.debug("Shared connections");
								}
								for (Iterator it = sharedconn.entrySet()
										.iterator(); it.hasNext();) {
									Map.Entry e = (Map.Entry) it.next();
									SshToolsConnectionProfile p = (SshToolsConnectionProfile) e
											.getKey();
									My3spProfiles.ConnectionManager cm = (My3spProfiles.ConnectionManager) e
											.getValue();
									if (cm != null) {
										log.debug(cm.getProfile().getHost()
												+ ":" + cm.getProfile().getPort()
												+ " Connected="
												+ cm.isConnected()
												+ " ActiveSessions="
												+ cm.activeSessions());
									} else {
										log.debug(cm.getProfile().getHost()
												+ ":" + cm.getProfile().getPort()
												+ " **NULL**");
									}
								}
							}
						} catch (InterruptedException ie) {
							// An interrupt ends the monitor loop for good.
							break;
						}
					}
				}
			});
			t.setDaemon(true);
			t.setName("Profile Monitor");
			t.start();
		}
	}

	public static My3spProfiles getInstance() {
		return instance;
	}

	public void setParentComponent(Component parent) {
		this.parent = parent;
	}

	public void addListener(My3spProfilesListener listener) {
		listeners.add(listener);
	}

	public List getGroupNames() {
		// A copy, so callers cannot change the group order.
		return (List) groupnames.clone();
	}

	public String getGroupForSystem(String name)
			throws SshToolsApplicationException {
		for (Iterator it = groupstosystems.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && ((List) e.getValue()).contains(name)) {
				return (String) e.getKey();
			}
		}
		// The first group whose list contains the name wins. Groups mapped to null are skipped.
		throw new SshToolsApplicationException(name + " does not belong to any group");
	}

	public SshToolsConnectionProfile getProfile(String name)
			throws SshToolsApplicationException {
		if (!profiles.containsKey(name)) {
			throw new SshToolsApplicationException(name + " profile not found");
		}
		return (SshToolsConnectionProfile) profiles.get(name);
	}

	public List getProfiles() {
		return new Vector(profiles.values());
	}

	public List getGroupProfileNames(String groupName) {
		// This returns the live list, not a copy, and null for an empty or unknown group.
		Vector t = (Vector) groupstosystems.get(groupName);
		if (t == null) {
			return null;
		} else {
			return t;
		}
	}

	public boolean containsProfile(String profileName) {
		if (profiles.get(profileName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Validates a desired Profile name to ensure that it complies with what is
	 * acceptable within the native filesystem
	 *
	 * @param proposedName
	 *            the profile filename
	 * @exception InvalidProfileFileException
	 *                is thrown for invalid filename
	 */
	private void validateFilename(String proposedName)
			throws InvalidProfileFileException {
		// Every one of these characters is rejected anywhere in the name. A null, empty or blank
		// name is rejected first.
		String[] notvalid = new String[] { "/", ":", "\\", "*", "?", "<", ">",
				"|", };

		// Now perform the actual check
		if (proposedName == null || proposedName.trim().equals("")) {
			throw new InvalidProfileFileException(
					"Filenames must consist of at least one valid character");
		}

		for (int i = 0; i <= notvalid.length - 1; i++) {
			if (proposedName.indexOf(notvalid[i]) > -1) {
				throw new InvalidProfileFileException(
						"Filenames must not contain any of the following characters \n/:\\*?<>|");
			}
		}
	}

	/**
	 * Add a profile to the manager.
	 *
	 * @param profile
	 *            to add
	 */
	public void addProfile(String group, SshToolsConnectionProfile profile,
			boolean createFlag) throws InvalidProfileFileException {
		// Add the profile and notify the listener(s)
		String profileName = profile.getApplicationProperty(
				PROFILE_CONNECTION_NAME, null);

		// Registration needs both a name and a group. The save and the listener calls below run
		// either way.
		if (profileName != null && group != null) {
			// Place the profile in the global set
			profiles.put(profileName, profile);
			// Place the profile in the correct group
			if (groupstosystems.containsKey(group)) {
				Vector t = (Vector) groupstosystems.get(group);
				if (t == null) {
					t = new Vector();
					t.add(profileName);
					groupstosystems.put(group, t);
				} else {
					t.add(profileName);
				}
			}
		}

		if (createFlag) {
			// Same directory as CONNECTION_GROUP_DIR, giving a file path like group/name.profile.
			profile.save(My3sp.PREF_DIR.getAbsolutePath() + File.separator
					+ "My Connection Groups" + File.separator + group
					+ File.separator + profileName + ".profile");
		}

		for (Iterator i = listeners.iterator(); i.hasNext();) {
			My3spProfilesListener l = (My3spProfilesListener) i.next();
			l.onAddProfile(group, profileName);
		}

	}

	public void addGroup(String name) throws IOException,
			SshToolsApplicationException {

		if (name == null) {
			throw new SshToolsApplicationException("No name specified for group!");
		}

		if (groupstosystems.containsKey(name)) {
			throw new SshToolsApplicationException("This group already exists!  Please rename the group.");
		}

		File groupDir = new File(CONNECTION_GROUP_DIR + File.separator + name);
		// In-memory state only changes when the directory is actually created, and mkdir fails if
		// it already exists.
		boolean success = groupDir.mkdir();
		if (success) {
			groupnames.add(name);
			// Null stands for an empty group. addProfile creates the list when the first profile
			// arrives.
			groupstosystems.put(name, null);
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				My3spProfilesListener l = (My3spProfilesListener) i.next();
				l.refreshModel();
			}
		} else {
			throw new IOException("The directory " + groupDir.getPath()
					+ " could not be created!");
		}

	}

	public void renameGroup(String oldValue, String newValue)
			throws IOException, InvalidProfileFileException {
		// Ensure we have a sane group name
		try {
			validateFilename(newValue);
		} catch (InvalidProfileFileException exc) {
			throw exc;
		}

		if (newValue != null && oldValue != null) {
			if (newValue.equals(oldValue)) {
				return; // an unchanged name changes nothing
			}
			if (groupstosystems.containsKey(newValue)) {
				throw new InvalidProfileFileException(
						"A group with this name already exists!");
			}

			// Rename on disk
			File original = new File(CONNECTION_GROUP_DIR + File.separator
					+ oldValue);
			if (!original.exists()) {
				throw new IOException("The original profile directory does not exist!");
			}

			File newName = new File(CONNECTION_GROUP_DIR + File.separator
					+ newValue);
			// Success is judged by the new directory existing, not by the return value of
			// renameTo.
			original.renameTo(newName);
			if (!newName.exists()) {
				throw new IOException("The profile group could not be renamed!");
			}

			// Rename in memory
			List temp = getGroupProfileNames(oldValue);

			// The profile list moves to the new key, and the new name is appended at the end of
			// groupnames.
			groupstosystems.put(newValue, temp);
			groupstosystems.remove(oldValue);

			groupnames.add(newValue);
			groupnames.remove(oldValue);

			for (Iterator i = listeners.iterator(); i.hasNext();) {
				My3spProfilesListener l = (My3spProfilesListener) i.next();
				l.refreshModel();
			}

		} else {
			throw new InvalidProfileFileException(
					"Value must be specified for both parameters!");
		}

	}

	public void removeProfile(String name) throws SshToolsApplicationException {

		// Verify that this is an existing profile to be removed
		SshToolsConnectionProfile profile = getProfile(name);
		String group = getGroupForSystem(name);

		// Remove the profile
		((Vector) groupstosystems.get(group)).remove(name);
		profiles.remove(name);

		// Physically remove the file from disk
		File deleteme = new File(CONNECTION_GROUP_DIR.getAbsolutePath()
				+ File.separator + group + File.separator + name + ".profile");
		try {
			deleteme.delete();
		} catch (Exception exc) {
			throw new SshToolsApplicationException(exc.getMessage());
		}

		for (Iterator i = listeners.iterator(); i.hasNext();) {
			My3spProfilesListener l = (My3spProfilesListener) i.next();
			l.onRemoveProfile(name);
		}

	}

	/**
	 *
	 * <p>
	 * Renames a profile by saving it under the new name and then removing
	 * the original.
	 * </p>
	 *
	 * @param sshProfile
	 *            the profile to rename
	 * @param newName
	 *            the new profile name
	 * @exception InvalidProfileFileException
	 *                is thrown for invalid filename
	 */
	public void renameProfile(SshToolsConnectionProfile sshProfile,
			String newName) throws InvalidProfileFileException {
		// Obtain the name and group of the current profile

		String oldConnectionName = sshProfile.getApplicationProperty(
				PROFILE_CONNECTION_NAME, null);
		String groupName = null;
		try {
			groupName = getGroupForSystem(sshProfile.getApplicationProperty(
				PROFILE_CONNECTION_NAME, null));
			validateFilename(newName);
		} catch (InvalidProfileFileException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new InvalidProfileFileException("Profile could not be saved!");
		}
		if (newName.equals(oldConnectionName)) {
			return; // an unchanged name changes nothing
		}
		// The name is changed first so that addProfile files and keys the profile under the new
		// name. Old and new entries both exist until removeProfile runs.
		sshProfile.setApplicationProperty(PROFILE_CONNECTION_NAME, newName);

		try {
			addProfile(groupName, sshProfile, true);
		} catch (Exception exc) {
			throw new InvalidProfileFileException("Profile could not be saved!");
		}

		try {
			// The old name is still in the group list at this point, so removeProfile can find its
			// group and delete the old file.
			removeProfile(oldConnectionName);
		} catch (SshToolsApplicationException exc) {
			throw new InvalidProfileFileException("Profile could not be removed!");
		}
	}

	/**
	 *
	 * <p>
	 * Moves a profile to a different group
	 * </p>
	 *
	 *
	 * @param newValue
	 *            new grouping where profile should be moved to
	 * @param oldValue
	 *            original grouping of the profile which is to be moved.
	 */
	public void moveProfile(SshToolsConnectionProfile prof, String newValue,
			String oldValue) throws IOException, SshToolsApplicationException {
		// Begin the move process
		if (newValue.equals(oldValue)) {
			throw new SshToolsApplicationException("Cannot move a profile to the same group");
		}

		// Get the profile list (including group) for the SOURCE (originating)
		// value

		if (groupstosystems.containsKey(oldValue)) {
			Vector source = (Vector) groupstosystems.get(oldValue);

			// Re-save the profile in the new group
			if (source == null) {
				throw new SshToolsApplicationException("Profile does not exist in the source group!");
			} else {

				// Ensure the target exists
				if (!groupstosystems.containsKey(newValue)) {
					throw new SshToolsApplicationException("Destination group does not exist");
				} else {

					// Obtain the profile name
					String groupName = prof.getApplicationProperty(
							PROFILE_CONNECTION_NAME, "My New Connection");

					// Resave the profile in the new group and then delete the
					// old one
					try {
						prof.save(CONNECTION_GROUP_DIR.getAbsolutePath()
								+ File.separator + newValue + File.separator
								+ groupName + ".profile");
						// Remove the old map entry
						source.remove(groupName);
						profiles.remove(groupName);
						addProfile(newValue, prof, true);

						// Issue the remove from disk
						File delFile = new File(CONNECTION_GROUP_DIR
								.getAbsolutePath()
								+ File.separator
								+ oldValue
								+ File.separator
								+ groupName
								+ ".profile");
						// If the old file cannot be deleted, the whole model is rebuilt from disk
						// so memory follows the files.
						boolean isDeleted = delFile.delete();
						if (isDeleted) {
							for (Iterator i = listeners.iterator(); i.hasNext();) {
								My3spProfilesListener l = (My3spProfilesListener) i
										.next();
								l.onRemoveProfile(groupName);
							}
						} else {
							loadProfiles();
						}
					} catch (InvalidProfileFileException exc) {
						log.error(groupName + " profile could not be saved!");
						throw exc;
					}
				}
			}
		}
	}

	public void removeGroup(String name) throws SshToolsApplicationException {
		// Validation for deleting a group
		String atoneerror = new String(
				"There must be at least one group present!");
		String intguserror = new String(
				"You may only delete empty groups!   Please move all connections in this group to another group.");

		// The last remaining group can never be removed.
		if (getGroupNames().size() == 1) {
			throw new SshToolsApplicationException(atoneerror);
		}

		List nodevalues = getGroupProfileNames(name);
		// A null list means the group never held a profile and counts as empty.
		if (nodevalues != null && !nodevalues.isEmpty()) {
			throw new SshToolsApplicationException(intguserror);
		} else {
			// Remove this directory from disk
			File delete = new File(CONNECTION_GROUP_DIR + File.separator + name);
			if (delete.exists()) {
				// File.delete only removes an empty directory.
				delete.delete();
			}
			// Remove in memory
			groupnames.remove(name);
			groupstosystems.remove(name);

			for (Iterator i = listeners.iterator(); i.hasNext();) {
				My3spProfilesListener l = (My3spProfilesListener) i
						.next();
				l.refreshModel();
			}
		}
	}

	/**
	 * <p>
	 * Saves a single profile to disk
	 * <p>
	 * @param profile
	 *            the profile to be saved
	 * @exception InvalidProfileFileException
	 *                if there is a problem saving the profile
	 */
	public void saveProfile(SshToolsConnectionProfile profile)
			throws InvalidProfileFileException, SshToolsApplicationException {
		String profileName = profile.getApplicationProperty(
				PROFILE_CONNECTION_NAME, "My New Connection");
		try {
			// getGroupForSystem throws for a profile that is not registered. Save failures are
			// logged and passed on.
			profile.save(CONNECTION_GROUP_DIR.getAbsolutePath() + File.separator
					+ getGroupForSystem(profileName) + File.separator
					+ profileName + ".profile");
		} catch (InvalidProfileFileException exc) {
			log.error(profileName + " profile could not be saved!");
			throw exc;
		}
	}

	/**
	 *
	 * <p>
	 * Loads all of the profiles from My3spProfiles.CONNECTION_GROUP_DIR
	 * </p>
	 *
	 *
	 */
	public void loadProfiles() {
		// All three maps are cleared before reading. Listeners only get refreshModel after the
		// whole load is done.
		if (groupnames != null) {
			groupnames.clear();
		}
		if (groupstosystems != null) {
			groupstosystems.clear();
		}
		if (profiles != null) {
			profiles.clear();
		}

		// Recurse de-serialize into groups from disk (CONNECTION_GROUP_DIR)
		File dirpref = CONNECTION_GROUP_DIR;
		boolean result = false;
		// On first run the root directory and a default "My Connections" group are created.
		if (!dirpref.exists()) {
			result = dirpref.mkdir();
			if (result) {
				File f = new File(dirpref.getPath() + File.separator
						+ "My Connections");
				result = f.mkdir();
			}
		}

		String[] names = CONNECTION_GROUP_DIR.list();

		if (names != null && names.length != 0) {
			for (int i = 0; i < names.length; i++) {
				File spawn = new File(CONNECTION_GROUP_DIR + File.separator
						+ names[i]);
				// Only subdirectories count as groups, and plain files at this level are ignored.
				if (spawn.isDirectory()) {
					groupnames.add(spawn.getName());
					groupstosystems.put(spawn.getName(), null);

					// Only this directory's own entries ending in .profile are read.
					// Subdirectories are not searched.
					String[] profileList = recurseDir(spawn);
					for (int j = 0; j < profileList.length; j++) {
						try {
							// Attempt to load/deserialize the connection and
							// insert it into the list
							SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
							profile.open(spawn + File.separator + profileList[j]);
							// The directory the file was found in decides the group, overriding
							// any stored value.
							profile.setApplicationProperty(
									My3spProfiles.PROFILE_CONNECTION_GROUP,
									spawn.getName());
							// createFlag is false so loading never rewrites the files. Listeners
							// still get onAddProfile for each profile.
							addProfile(spawn.getName(), profile, false);
						} catch (InvalidProfileFileException exc) {
							log.error(profileList[j] + " is an invalid profile");
						}
					}
				}
			}
		}

		for (Iterator i = listeners.iterator(); i.hasNext();) {
			My3spProfilesListener l = (My3spProfilesListener) i.next();
			l.refreshModel();
		}
	}

	private String[] recurseDir(File dir) {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".profile")) {
					return true;
				} else {
					return false;
				}
			}
		};
		return dir.list(filter);
	}

	public SessionManager createConnection(String profileName,
			Component parentComponent) throws IOException,
			SshToolsApplicationException, ConnectionCancelledException {
		SshToolsConnectionProfile profile = getProfile(profileName);
		return createConnection(profile, parentComponent);
	}

	/**
	 * Creates a connection using the specified profile and submitting
	 * authentication information (e.g. password prompts) with the specified
	 * parent frame. Returns a SessionManager, from which Sessions can be
	 * opened. If the profile indicates this connection may be shared (see
	 * {@link #PROFILE_SHARE_CONNECTION}) then the underlying SSH connection
	 * may be used by other Session objects (i.e. SFTP, VNC, Terminal, etc).
	 * Once it is no longer required, the connection should be released using
	 * {@link ConnectionManager#requestDisconnect()} to avoid leaving dormant
	 * connections.
	 * 
	 * @param profile
	 *            describes the connection to make, the username and host for
	 *            example
	 * @param parentComponent
	 *            for AWT unmodal dialogs, (i.e. password prompts) used when
	 *            authenticating to ensure that the correct parent frame can
	 *            supersede any windows
	 * @throws IOException
	 * @throws SshToolsApplicationException
	 * @throws ConnectionCancelledException
	 * @return SessionManager
	 */
	public SessionManager createConnection(SshToolsConnectionProfile profile,
			Component parentComponent) throws IOException,
			SshToolsApplicationException, ConnectionCancelledException {
		// A missing property counts as shared. Only a stored value other than "true" gives an
		// exclusive connection.
		if (profile.getApplicationProperty(
				My3spProfiles.PROFILE_SHARE_CONNECTION, "true").equals("true")
				|| profile.getApplicationProperty(
						My3spProfiles.PROFILE_SHARE_CONNECTION, null) == null) {

			return createShareableConnection(profile, parentComponent);
		} else {
			return createExclusiveConnection(profile, parentComponent);
		}
	}

	public SessionManager createExclusiveConnection(
			SshToolsConnectionProfile profile, Component parentComponent)
			throws IOException, ConnectionCancelledException {
		SshClient ssh = establishConnection(profile, parentComponent, null);
		// The new ConnectionManager adds itself to the exclusive map.
		if (ssh != null && ssh.isConnected() && ssh.isAuthenticated()) {
			// The manager registers itself with the exclusive connections
			ConnectionManager conManager = new ConnectionManager(this, ssh,
					profile, false);
			return conManager;
		} else {
			throw new IOException("Failed to connect or authenticate");
		}
	}

	/**
	 * Returns the shared connection for the profile, creating it if needed.
	 * 
	 * @param profile
	 * @param parentComponent
	 * @throws IOException
	 * @return ConnectionManager
	 */
	public SessionManager createShareableConnection(
			SshToolsConnectionProfile profile, Component parentComponent)
			throws IOException, ConnectionCancelledException {

		// Shared managers are keyed by the profile object itself, so a second request for the same
		// profile instance reuses the live connection and does not authenticate again.
		if (sharedconn.containsKey(profile)) {
			return (ConnectionManager) sharedconn.get(profile);
		}

		SshClient ssh = establishConnection(profile, parentComponent, null);
		if (ssh != null) {
			if (ssh != null && ssh.isConnected() && ssh.isAuthenticated()) {
				synchronized (sharedconn) {
					ConnectionManager conManager = new ConnectionManager(this, ssh,
							profile, true);
					sharedconn.put(profile, conManager);
					return conManager;
				}
			} else {
				throw new IOException("Failed to connect or authenticate");
			}
		} else {
			throw new IOException("Failed to connect or authenticate");
		}
	}

	// Disconnects ALL connections
	public void disconnectAllConnections() {
		synchronized (sharedconn) {
			// Copies: each disconnect's onDisconnect removes its manager from these maps
			for (Iterator it = new ArrayList(sharedconn.values()).iterator(); it.hasNext();) {
				ConnectionManager com = (ConnectionManager) it
						.next();
				// Errors are swallowed so that one failed disconnect does not stop the rest. Both
				// maps are cleared afterwards regardless.
				try {
					com.disconnect();
				} catch (Exception e) {
				}
			}
			sharedconn.clear();
		}
		synchronized (exclusive) {
			for (Iterator it = new ArrayList(exclusive.values()).iterator(); it.hasNext();) {
				for (Iterator it2 = new ArrayList((List) it.next()).iterator(); it2
						.hasNext();) {
					ConnectionManager com = (ConnectionManager) it2
							.next();
					try {
						com.disconnect();
					} catch (Exception e) {
					}
				}
			}
			exclusive.clear();
		}

	}

	public SshClient establishConnection(SshToolsConnectionProfile profile,
			Component parentComponent, SshEventAdapter eventAdapter)
			throws IOException, ConnectionCancelledException {
		Component parentwindow;

		// A null parent falls back to the component given to setParentComponent.
		if (parentComponent == null) {
			parentwindow = parent;
		} else {
			parentwindow = parentComponent;
		}

		// Create the connection
		SshClient ssh = new SshClient();

		if (eventAdapter != null) {
			ssh.addEventHandler(eventAdapter);
		}

		HostKeyVerification hostKeyVerification;
        // The verifier is created once, using the first parent window seen, and then shared by
        // every later connection, even ones that pass a different parent.
        if (hkv == null) {
            hostKeyVerification = new DialogKnownHostsKeyVerification(parentwindow);
            hkv = hostKeyVerification;
        } else {
            hostKeyVerification = hkv;
        }

        // Connect to the host
        ssh.connect(profile, hostKeyVerification);

        int state = AuthenticationProtocolState.READY;
        boolean connected = false;
        java.util.List aMethods = SshAuthenticationClientFactory.getSupportedMethods();

        // Try the local agent first if public key authentication is supported
        if (aMethods.contains("publickey") && System.getProperty("sshtools.agent") != null) {
            String agentPath = System.getProperty("sshtools.agent");
            SshAgentClient agent = null;

            try {
                agent = SshAgentClient.connectLocalAgent("My3SP", agentPath);
                AgentAuthenticationClient aac = new AgentAuthenticationClient();
                aac.setAgent(agent);
                aac.setUsername(profile.getUsername());
                if (aac.hasAcceptableKey(ssh)) {
                    state = ssh.authenticate(aac);
                }
            } catch (AgentNotAvailableException e) {
                log.info("No agent was available for authentication");
            } finally {
                // The agent is closed whatever the outcome. A missing agent just falls through to
                // the saved methods and prompts.
                if (agent != null) {
                    agent.close();
                }
            }
            if (state == AuthenticationProtocolState.COMPLETE) {
                return ssh;
            }
        }

        List forprompt;
        List<String> methods = ssh.getAvailableAuthMethods(profile.getUsername());
        // The banner is fetched before any prompt. invokeAndWait runs the dialog on the event
        // thread and holds authentication until that call returns, and a failure to show it is
        // only logged.
        final String banner = ssh.getAuthenticationBanner(2000);
        final Component parentwindow2 = parentwindow;
        if (banner != null && !banner.trim().equals("")) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            BannerDialog.showBannerDialog(parentwindow2, banner);
                        }

                    });
                } catch (Exception e) {
                    log.error("Failed to invoke and wait on BannerDialog", e);
                }


        }

        // Methods supported by both sides are offered in the prompt
        forprompt = new ArrayList();
        for(Object o : aMethods) {
            if(!connected && methods.contains(o)) {
                forprompt.add(o);
            }
        }
        // Retrieve the saved authentication methods map, we'll clone it so
        // we may remove items as we need to
        Iterator methodIterator = ((HashMap) ((HashMap) profile.getAuthenticationMethods())
                .clone()).entrySet().iterator();

        String message = null; // The default authentication status message

        // Dispatch the authentication clients until connected or disconnected
        while (!connected && (ssh.getConnectionState().getValue() != TransportProtocolState.DISCONNECTED)) {
            SshAuthenticationClient authentication = null;

            // Determine the authentication type to perform.
            if (methodIterator.hasNext()) {
                Object o = methodIterator.next();

                // On the first pass the iterator yields entries from the saved map, so stored
                // clients are reused as they are. After a dialog it yields method name Strings
                // that need a fresh client. Any other element type ends the connection.
                if (o instanceof Map.Entry) {
                    authentication = (SshAuthenticationClient) ((Map.Entry) o)
                            .getValue();
                } else if (o instanceof String) {
                    // Create a client for the selected method
                    authentication = SshAuthenticationClientFactory
                            .newInstance((String) o);
                    authentication.setUsername(profile.getUsername());

                } else {
                    ssh.disconnect();
                    throw new IOException(
                            "Iterator of Map or List of String expected");
                }
            } else { // Prompt the user using a nice Dialog window.
                methods = AuthenticationDialog.showAuthenticationDialog(
                        parentwindow,
                        forprompt,
                        (message == null ? "" : message));

                // An empty selection means the dialog was cancelled.
                if (methods.size() > 0) {

                    methodIterator = methods.iterator();
                } else {
                    // Cancelled the dialog, disconnect and end
                    // the client session
                    ssh.disconnect();
                    throw new ConnectionCancelledException();
                }
            }

            if (authentication != null) {

                try {
                    state = showAuthenticationPrompt(authentication, parentwindow, profile, ssh);
                } catch (IOException e) {
                    ssh.disconnect();
                    throw e;
                }
                // Determine the outcome of the authentication operation.
                if (state == AuthenticationProtocolState.FAILED) {
                    message = authentication.getMethodName()
                            + " authentication failed, try again?";
                }
                // The partially successful client is stored with the profile so the next attempt
                // can continue from it.
                if (state == AuthenticationProtocolState.PARTIAL) {

                    // Store the partiality with the authentication
                    // and preload the stack with the next authentication

                    profile.addAuthenticationMethod(authentication);
                    message = authentication.getMethodName()
                            + " authentication succeeded but another is required";

                }

                // Did the client successfully authenticate?
                if (!connected && (state == AuthenticationProtocolState.COMPLETE)) {
                    // Store the authentication with the profile
                    profile.addAuthenticationMethod(authentication);

                    // Limits the time passwords stay in memory.
                    if (profile.getApplicationPropertyBoolean(
                            My3spProfiles.PROFILE_NO_CACHE_PASSWORDS, false)) {
                        profile.clearAuthenticationCache();
                    }

                    connected = true; // we are done
                }

                // Did the user manually cancel the authentication
                // operation?
                if (state == AuthenticationProtocolState.CANCELLED) {
                    ssh.disconnect();
                    throw new ConnectionCancelledException();
                }

            }
        }

        if (connected) {
            return ssh;
        }
        // Reached only when the loop stopped because the connection was disconnected.
        throw new IOException("The connection operation failed");
    }

	/**
	 * Completes authentication via the supplied parameters.
	 * 
	 * @return the authentication state
	 * @throws IOException
	 */
	private int showAuthenticationPrompt(SshAuthenticationClient client,
			Component parent, SshToolsConnectionProfile profile, SshClient ssh)
			throws IOException {

		// Make sure the username is correct
		client.setUsername(profile.getUsername());

		// Method specific settings
		if (client instanceof PasswordAuthenticationClient) {
			// Set the Frame for the PasswordAuthenticationDialog, also the
			// PasswordChange instance
			client.setAuthenticationPrompt(new PasswordAuthenticationDialog(
					(Frame) SwingUtilities.getAncestorOfClass(Frame.class,
							parent)));
			((PasswordAuthenticationClient) client)
					.setPasswordChangePrompt(PasswordChange.getInstance());
			// PasswordChange is a single shared instance, so its parent is replaced on every
			// password attempt.
			PasswordChange.getInstance().setParentComponent(parent);
		} else if (client instanceof PublicKeyAuthenticationClient) {
			// Set the prompt for the PublicKeyAuthenticationClient
			client.setAuthenticationPrompt(new PublicKeyAuthenticationPrompt(
					parent));
		} else if (client instanceof KBIAuthenticationClient) {
            ((KBIAuthenticationClient) client)
            .setKBIRequestHandler(new KBIRequestHandlerDialog(
                    (Frame) SwingUtilities.getAncestorOfClass(Frame.class,
                            parent)));
		}

		return ssh.authenticate(client);
	}

	public int getConnectionCount(String profileName)
			throws SshToolsApplicationException {
		SshToolsConnectionProfile profile = getProfile(profileName);
		int count = 0;
		synchronized (sharedconn) {
			// A shared connection adds at most 1, and each exclusive manager adds 1.
			if (sharedconn.containsKey(profile)) {
				count++;
			}
		}
		synchronized (exclusive) {
			if (exclusive.containsKey(profile)) {
				count += (((List) exclusive.get(profile)).size());
			}
		}
		return count;
	}

	static class ConnectionManager implements SessionManager {

		SshClient ssh;

		SshToolsConnectionProfile profile;

		boolean shared;

		volatile boolean disconnectRequested;

		private ConnectionChannelAdapter channelAdapter;

		SshEventAdapter eventAdapter;

		final My3spProfiles owner;

		ConnectionManager(final My3spProfiles owner, SshClient ssh,
				final SshToolsConnectionProfile profile, boolean shared) {

			this.owner = owner;
			channelAdapter = new ConnectionChannelAdapter(this);
			// Built before this.ssh is assigned and registered only after all fields are set,
			// because the handler reads shared and ssh.
			eventAdapter = new SshEventAdapter() {
				@Override
				public void onDisconnect(TransportProtocol transport) {
					if (ConnectionManager.this.shared) {
						synchronized (owner.sharedconn) {
							// A dropped shared manager is deregistered, with or without reconnect,
							// so the next createShareableConnection connects anew.
							owner.sharedconn.remove(profile);
						}
					} else {
						final List list;
						synchronized (owner.exclusive) {
							list = (List) owner.exclusive.get(profile);
						}
						// A disconnect that was asked for is no drop, so it never reconnects.
						// The lock is not held while reconnecting, which waits on the event
						// thread.
						if (!disconnectRequested && profile
								.getApplicationPropertyBoolean(
										My3spProfiles.PROFILE_RECONNECT_IF_DROPPED,
										false)) {
							try {
								// First reconnect attempt is made at once, on the thread
								// reporting the disconnect. A user cancel ends it quietly, and
								// any other IO failure falls through to the reconnect dialog.
								ConnectionManager.this.ssh = owner.establishConnection(profile, owner.parent, null);
								// As after the dialog's reconnect, the new client gets this
								// manager's handler, so a later drop is handled as well.
								ConnectionManager.this.ssh.addEventHandler(ConnectionManager.this.eventAdapter);
							} catch (ConnectionCancelledException cce) {
								// Ignore
							} catch (IOException e) {
								// Offer the user to reconnect
								try {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											ReconnectDialog
													.showReconnectDialog(
															(Frame) SwingUtilities
																	.getAncestorOfClass(
																			Frame.class,
																			owner.parent),
															"Reconnect to "
																	+ profile
																			.getHost(),
															true,
															profile.getApplicationPropertyInt(My3spProfiles.PROFILE_RECONNECT_DELAY, 30),
															profile.getApplicationPropertyInt(My3spProfiles.PROFILE_RECONNECT_ATTEMPTS, 5),
															new ReconnectDialog.ReconnectAction() {
																@Override
																public boolean reconnect(
																		SshEventAdapter eventAdapter) {
																	try {
																		ConnectionManager.this.ssh = owner.establishConnection(profile, owner.parent, eventAdapter);
																		if (ConnectionManager.this.ssh.isConnected() && ConnectionManager.this.ssh.isAuthenticated()) {
																			// The new client has none of this manager's
																			// handlers, so this one is added again to make a
																			// later drop get handled as well.
																			ConnectionManager.this.ssh.addEventHandler(ConnectionManager.this.eventAdapter);
																			return true;
																		} else {
																			return false;
																		}
																	} catch (Exception e) {
																		return false;
																	}
																}
																@Override
																public void cancelled() {
																	// This runs when the user gives up, which
																	// deregisters the manager the same way a drop
																	// without reconnect does.
																	synchronized (owner.exclusive) {
																		list.remove(ConnectionManager.this);
																		if (list.size() == 0) {
																			owner.exclusive.remove(profile);
																		}
																	}
																}
															});
										}
									});
								} catch (Exception e1) {
									// Ignore failures to show the dialog
								}
							}
						} else {
							// Deregisters this manager, and removes the profile key once its
							// list is empty so counts and the monitor see no stale entry.
							synchronized (owner.exclusive) {
								list.remove(ConnectionManager.this);
								if (list.size() == 0) {
									owner.exclusive.remove(profile);
								}
							}
						}
					}
				}
			};
			this.ssh = ssh;
			this.profile = profile;
			this.shared = shared;
			ssh.addEventHandler(eventAdapter);
			// Registering here is what puts every new manager into one of the owner's maps. A
			// shared one replaces any earlier manager for the same profile.
			if (shared) {
				synchronized (owner.sharedconn) {
					owner.sharedconn.put(profile, this);
				}
			} else {
				synchronized (owner.exclusive) {
					if (!owner.exclusive.containsKey(profile)) {
						owner.exclusive.put(profile, new Vector());
					}
					((Vector) owner.exclusive.get(profile)).add(this);
				}
			}
		}

		/**
		 * Open a session channel.
		 * 
		 * @return SshSessionChannel
		 */
		public SessionChannelClient openSession() throws IOException {
			return ssh.openSessionChannel(channelAdapter);
		}

		public void applyProfileChanges(SshToolsConnectionProfile profile) {
			try {
				// Errors are dropped. saveProfile throws for a profile that is not registered.
				owner.saveProfile(profile);
			} catch (SshToolsApplicationException stae) {
			} catch (InvalidProfileFileException ipfe) {
			}
		}

		/**
		 * Create a SFTP session.
		 * 
		 * @return SftpClient
		 * @throws IOException
		 */
		public SftpClient openSftpClient() throws IOException {
			// J2SSH first opens a session channel that it never uses, the only channel that hears
			// the listener given here; it is closed, so that it keeps no connection open.
			final List unused = new ArrayList();
			SftpClient sftp = ssh.openSftpClient(new ChannelEventAdapter() {
				@Override
				public void onChannelOpen(Channel channel) {
					unused.add(channel);
				}
			});
			for (Iterator it = unused.iterator(); it.hasNext();) {
				((Channel) it.next()).close();
			}
			return sftp;
		}

		public boolean openChannel(Channel channel) throws IOException {
			// The adapter is attached before opening so that closing this channel triggers the
			// auto-disconnect check.
			channel.addEventListener(channelAdapter);
			return ssh.openChannel(channel);
		}

		public SshToolsConnectionProfile getProfile() {
			return profile;
		}

		public int getRemoteEOL() {
			return ssh.getRemoteEOL();
		}

		public int activeSessions() {
			return ssh.getActiveChannelCount();
		}

		protected void disconnect() {
			disconnectRequested = true;
			ssh.disconnect();
		}

		public boolean isConnected() {
			return ssh.isConnected();
		}

		public boolean requestDisconnect() {
			// Exclusive connections without reconnect are always disconnected,
			// others only when no sessions remain and DISCONNECT_NO_SESSIONS is set
			if (shared
					|| profile.getApplicationPropertyBoolean(
							My3spProfiles.PROFILE_RECONNECT_IF_DROPPED, false)) {
				// Returns false while channels remain open, so other sessions keep the connection.
				if (ssh.getActiveChannelCount() == 0
						&& profile
								.getApplicationPropertyBoolean(
										My3spProfiles.PROFILE_DISCONNECT_NO_SESSIONS,
										true)) {
					disconnect();
					return true;
				} else {
					return false;
				}
			} else {
				disconnect();
				return true;
			}
		}

		/**
		 * Gets the forwarding client
		 * 
		 * @return ForwardingClient
		 */
		public ForwardingClient getForwardingClient() {
			return ssh.getForwardingClient();
		}

		/**
		 * Sends a global request to the server
		 * 
		 * @param name
		 *            request name
		 * @param wantReply
		 *            want reply?
		 * @param data
		 *            request specific data
		 * @return response specific data if successful
		 * @throws IOException
		 */
		public byte[] sendGlobalRequest(String name, boolean wantReply,
				byte[] data) throws IOException {
			return ssh.sendGlobalRequest(name, wantReply, data);
		}

		public void addEventHandler(SshEventAdapter ssh3spEventAdapter) {
			ssh.addEventHandler(ssh3spEventAdapter);

		}

		public String getServerId() {
			return ssh.getServerId();
		}

		public void allowChannelOpen(String requestType,
				ChannelFactory channelFactory) throws IOException {
			ssh.allowChannelOpen(requestType, channelFactory);
		}

		/**
		 * Channel Listener<br>
		 * 
		 */
		static class ConnectionChannelAdapter extends ChannelEventAdapter {

			private final ConnectionManager manager;

			ConnectionChannelAdapter(ConnectionManager manager) {
				this.manager = manager;
			}

			@Override
			public void onChannelClose(Channel channel) {
				log.info("The connection manager is evaluating the disconnection state");

				// Only disconnect the attached client if the closing channel
				// is the last active one
				if ((manager.ssh.getActiveChannelCount() == (manager.ssh
						.isActiveChannel(channel) ? 1 : 0))
						&& manager.shared
						&& manager.profile
								.getApplicationPropertyBoolean(
										PROFILE_DISCONNECT_NO_SESSIONS, true)) {
					// Only disconnect automatically for a shared connection.
					manager.ssh.disconnect();
				}
			}

		}

	}

}
