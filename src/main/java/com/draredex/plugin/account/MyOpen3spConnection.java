/*
 * Keeps one shared SSH connection to an open3sp server and the services reached through it. signIn
 * builds a SessionManager from the profile stored in OPEN3SP_PROFILE_FILE, registers the nested
 * monitor for disconnect events and tells listeners. Most methods that use the session check it
 * first and throw NotConnectedException when it is down. Global requests return byte replies that
 * are parsed into tunnels, account data and application providers. Applications are downloaded
 * over SFTP into per-type folders under PREF_DIR, and stale folders are deleted. Registered
 * settings paths are copied between PREF_DIR and a remote .my3sp folder in either direction.
 */
package com.draredex.plugin.account;

import com.draredex.My3sp;
import com.draredex.core.profiles.ConnectionCancelledException;
import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.configuration.InvalidProfileFileException;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshEventAdapter;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.forwarding.ForwardingClient;
import com.sshtools.j2ssh.forwarding.ForwardingConfiguration;
import com.sshtools.j2ssh.forwarding.ForwardingConfigurationException;
import com.sshtools.j2ssh.io.ByteArrayReader;
import com.sshtools.j2ssh.io.ByteArrayWriter;
import com.sshtools.j2ssh.io.IOUtil;
import com.sshtools.j2ssh.io.UnsignedInteger64;
import com.sshtools.j2ssh.transport.TransportProtocol;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyOpen3spConnection {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	static MyOpen3spConnection instance;
	
	public final static File OPEN3SP_PROFILE_FILE = new File(My3sp.APPLICATION_DATA_DIR, "open3sp.profile");

	static Log log = LogFactory.getLog(MyOpen3spConnection.class);
	
	public static MyOpen3spConnection getInstance() {
		if(instance == null)
			instance = new MyOpen3spConnection();
		return instance;
	}

	// Instance variables
	SessionManager manager;
	/**
	 * The listeners are called by signIn, signOut and the monitor. Each of them holds this
	 * Vector's lock while it does so.
	 */
	Vector listeners = new Vector();
	/**
	 * Set by signIn. Until then getUsername dereferences null.
	 */
	SshToolsConnectionProfile profile;
	MyOpen3spConnectionMonitor monitor = new MyOpen3spConnectionMonitor(this);
	/**
	 * Maps the absolute install-dir path of each provider to that provider. setApplications
	 * replaces the whole map; addApplication adds or overwrites one entry.
	 */
	HashMap installedApplications = new HashMap();
	/**
	 * Each path is mapped to itself, so the map acts as a set. Its iteration order, which the sync
	 * loops follow, is not defined.
	 */
	HashMap synchronizedPaths = new HashMap();
	/**
	 * Caches the reply to the myaccount request. signIn and signOut clear it, so it is fetched at
	 * most once per session.
	 */
	MyOpen3spAccount myaccount;

	public SessionManager getSessionManager() throws NotConnectedException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		return manager;
	}

	public String getUsername() {
		return profile.getUsername();
	}

	public void startTunnel(MyOpen3spTunnel tunnel)
	                 throws NotConnectedException,
	                        IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		if (!tunnel.getDirection().equalsIgnoreCase("inbound")) {
			throw new IOException(
			        "We dont support outbound protocols yet!");
		}

		ForwardingClient client = manager.getForwardingClient();
		ForwardingConfiguration c;

		try {
			c = client.getLocalForwardingByName(tunnel.getProtocol());
		}
		 catch (ForwardingConfigurationException e) {
			c = client.addLocalForwarding(tunnel.getProtocol(), "127.0.0.1",
			                              tunnel.getBind(), tunnel.getHost(),
			                              tunnel.getPort());
		}

		client.startLocalForwarding(c.getName());
	}

	/**
	 * A ForwardingConfigurationException from the lookup means no forwarding exists under the
	 * protocol name, and that is reported as inactive.
	 */
	public boolean isTunnelActive(MyOpen3spTunnel tunnel)
	                       throws NotConnectedException,
	                              IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		ForwardingClient client = manager.getForwardingClient();

		try {
			ForwardingConfiguration c = client.getLocalForwardingByName(tunnel.getProtocol());

			return c.isForwarding();
		}
		 catch (ForwardingConfigurationException e) {
			return false;
		}
	}

	public void stopTunnel(MyOpen3spTunnel tunnel)
	                throws NotConnectedException,
	                       IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		ForwardingClient client = manager.getForwardingClient();
		// Uses the same protocol-based name that startTunnel gave the forwarding.
		ForwardingConfiguration c = client.getLocalForwardingByName(tunnel.getProtocol());
		client.stopLocalForwarding(c.getName());
	}

	public List getMyTunnels()
	                  throws NotConnectedException,
	                         IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		// The reply is an int count, then for each tunnel: protocol string, direction string, bind
		// int, host string and port int. A count of 2 gives two tunnels. A null reply gives an
		// empty list.
		byte[] response = manager.sendGlobalRequest("myvpn@open3sp.com", true,
		                                            null);
		Vector v = new Vector();

		if (response != null) {

			// Create a byte reader
			ByteArrayReader r = new ByteArrayReader(response);

			// How many tunnels ?
			int c = (int) r.readInt();

			// Now for each tunnel
			for (int i = 0; i < c; i++) {
				String protocol = r.readString();
				String direction = r.readString();
				int bind = (int) r.readInt();
				String host = r.readString();
				int port = (int) r.readInt();
				v.add(new MyOpen3spTunnel(protocol, direction, bind, host,
				                          port));
			}
		}

		return v;
	}

	public void addConnectionListener(MyOpen3spConnectionListener listener) {
		listeners.add(listener);
	}

	public void setAutoReconnect(boolean autoReconnect) {
		try {
			// Reloads the profile from disk rather than using the field, sets the keepalive flag
			// and writes the file back. A save failure is only logged.
			SshToolsConnectionProfile profile = getMyOpen3spProfile();
			profile.setApplicationProperty("open3sp.keepalive", autoReconnect);
			profile.save(OPEN3SP_PROFILE_FILE.getAbsolutePath());
		} catch (InvalidProfileFileException ex) {
			log.info("Failed to save the open3sp profile", ex);
		}
	}

	public SftpClient openSftpClient()
	                          throws NotConnectedException,
	                                 IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		return manager.openSftpClient();
	}

	public MyOpen3spAccount getMyOpen3spAccount()
	                                     throws NotConnectedException,
	                                            IOException {
		if (manager == null || !manager.isConnected()) {
			throw new NotConnectedException();
		}

		// Only the first call per session sends the request; later calls return the cached
		// account.
		if (myaccount == null) {
			myaccount = new MyOpen3spAccount(manager.sendGlobalRequest("myaccount@open3sp.com",
			                                                           true,
			                                                           null));
		}

		return myaccount;
	}

	/**
	 * Returns a fresh profile. If opening the file throws InvalidProfileFileException, that
	 * unloaded profile is returned as it is.
	 */
	public SshToolsConnectionProfile getMyOpen3spProfile() {
		SshToolsConnectionProfile profile = new SshToolsConnectionProfile();

		try {
			// Load our open3sp specific profile settings
			profile.open(OPEN3SP_PROFILE_FILE.getAbsolutePath());
		}
		 catch (InvalidProfileFileException e) {
			// Its ok to not have a profile
		}

		return profile;
	}

	/**
	 * Has two modes. With installedAlso, one request is sent per type string, and the server's
	 * list is turned into providers with install directories and checksums. Without it, every
	 * open3sp.application resource visible to the extension class loader is read as properties.
	 * Those providers carry only a name and description, with no type or install dir.
	 */
	public ApplicationProvider[] getAvailableApplications(boolean installedAlso, String[] applicationTypes) throws IOException {
		List tmpList = new ArrayList();

		if(installedAlso) {

			log.debug("Loading applications from server");
			for(int i=0;i<applicationTypes.length;i++) {
				ByteArrayWriter baw = new ByteArrayWriter();
				baw.writeString(applicationTypes[i]);
				// Each reply holds a count followed by, per application: name, description, remote
				// path, type and a 64-bit checksum.
				byte[] responseData = manager.sendGlobalRequest("myapplications@open3sp.com",true,baw.toByteArray());
				ByteArrayReader bar = new ByteArrayReader(responseData);
				int num = (int)bar.readInt();
				log.debug("There are " + num + " applications available for " + applicationTypes[i]);
				for(int j=0;j<num;j++) {
					String name = bar.readString();
					log.debug("Name of application is " + name);
					String description = bar.readString();
					String remotePath = bar.readString();
					String applicationType = bar.readString();
					UnsignedInteger64 checksum = bar.readUINT64();

					// The install location is PREF_DIR/Open3sp Applications/<type>/<name>.
					// cleanupApplications rebuilds the same form when it compares folders.
					File dir = new File(My3sp.PREF_DIR, "Open3sp Applications" + File.separator + applicationType);
					File installDir = new File(dir, name);
					log.debug("Application should exist at " + installDir);

					ApplicationProvider p = new ApplicationProvider(applicationType, name, description, installDir);
					p.setRemoteChecksum(checksum);
					p.setRemotePath(remotePath);

					// Remote checksum 5 against local 7 marks the provider for update; equal
					// values leave it unmarked.
					if(p.getRemoteChecksum().longValue()!=p.getChecksum()) {
						log.debug("Application needs updating " + "(" + p.getRemoteChecksum().longValue() + " != " + p.getChecksum());
						p.setRequiresUpdate(true);
					}

					tmpList.add(p);
				}
			}
		}
		else {
			log.debug("Loading applications locally");
			Enumeration resources = ConfigurationLoader.getExtensionClassLoader().getResources("open3sp.application");
			while(resources.hasMoreElements()) {
				URL url = (URL)resources.nextElement();
				log.debug("Adding application from " + url);
				Properties p = new Properties();
				InputStream in = null;
				try {
					in = url.openStream();
					p.load(in);
				}
				finally {
					IOUtil.closeStream(in);
				}

				ApplicationProvider provider = new ApplicationProvider(null, p.getProperty("application.name"), p.getProperty("application.description"), null);
				log.debug("Found application " + provider.getName());
				tmpList.add(provider);
			}
		}

		ApplicationProvider[] providers = new ApplicationProvider[tmpList.size()];
		tmpList.toArray(providers);

		return providers;
	}

	/**
	 * downloadProgress may be null. When given, it gets startDownloadingApplications once,
	 * nextApplication with each index, and per-file progress from the copy.
	 */
	public void updateApplications(ApplicationProvider[] installedApplications, ApplicationUpdateProgress downloadProgress, boolean installedAlso) throws IOException {
		if(downloadProgress!=null) {
			downloadProgress.startDownloadingApplications(installedApplications);
		}
		log.debug("Loading applications from server");
		for(int i=0;i<installedApplications.length;i++) {

			if(downloadProgress!=null) {
				downloadProgress.nextApplication(i);
			}

			log.debug("Installing application " + installedApplications[i].getName() + " to " + installedApplications[i].getInstallDir().getAbsolutePath() + " from " + installedApplications[i].getRemotePath());
			if(!installedApplications[i].getInstallDir().exists()) {
				log.debug("Creating directory");
				installedApplications[i].getInstallDir().mkdirs();
			}

			// A new SFTP channel is opened for each application and closed in the finally block,
			// even when the copy fails.
			SftpClient sftp = manager.openSftpClient();
			try {
				sftp.lcd(installedApplications[i].getInstallDir().getAbsolutePath());
				// The target is the parent of the install dir, that is the type folder, not the
				// install dir itself.
				sftp.copyRemoteDirectory(installedApplications[i].getRemotePath(), installedApplications[i].getInstallDir().getParentFile().getAbsolutePath(), true, true, true, downloadProgress);
			} finally {
				sftp.quit();
			}
			log.debug("Download complete");
		}
	}

	/**
	 * Within each type folder, any subdirectory that is not the install dir of one of the given
	 * providers is deleted recursively. File.equals compares paths, so install dirs must be built
	 * the same way as the listing.
	 */
	public void cleanupApplications(ApplicationProvider[] installedApplications, String[] applicationTypes) {
		if(java.util.Arrays.asList(applicationTypes).contains("*")) {
			// "*" asks the server for every type, so every local type folder is cleaned up
			String[] types = new File(My3sp.PREF_DIR, "Open3sp Applications").list();
			// A missing Open3sp Applications folder gives a null listing, which becomes an empty
			// array so the loop does nothing.
			applicationTypes = types == null ? new String[0] : types;
		}
		for(int i=0;i<applicationTypes.length;i++) {

			File dir = new File(My3sp.PREF_DIR, "Open3sp Applications" + File.separator + applicationTypes[i]);
			log.debug("Listing " + dir.getAbsolutePath() + " for all installed applications");
			File[] listing = dir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory();
				}
			});

			for(int j=0;listing!=null && j<listing.length;j++) {
				boolean found = false;

				for(int k=0;k<installedApplications.length && !found;k++) {
					if(installedApplications[k].getInstallDir().equals(listing[j])) {
						found = true;
					}
				}

				if(!found) {
					log.debug("Removing " + listing[j].getAbsolutePath());
					IOUtil.recurseDeleteDirectory(listing[j]);
				}

			}
		}
	}

	/**
	 * Providers without an install dir, such as those read from local resources, are ignored.
	 */
	public void addApplication(ApplicationProvider installedApplication) {
		if(installedApplication.getInstallDir()!=null) {
			installedApplication.loadClasspath(ConfigurationLoader.getExtensionClassLoader());
			installedApplications.put(installedApplication.getInstallDir().getAbsolutePath(), installedApplication);
		}
	}

	/**
	 * Builds a new map holding only providers whose install dir exists, then swaps it in whole.
	 * Class path loading is skipped when the system property my3sp.environment is "dev"; it
	 * defaults to "deployed".
	 */
	public void setApplications(ApplicationProvider[] installedApplications) {
		HashMap h = new HashMap();
		for(int i=0;i<installedApplications.length;i++) {
			log.debug("Adding application " + installedApplications[i].getName() + " from " + installedApplications[i].getInstallDir());
			if(installedApplications[i].getInstallDir()!=null && installedApplications[i].getInstallDir().exists()) {
				if(!System.getProperty("my3sp.environment", "deployed").equals("dev")) {
					installedApplications[i].loadClasspath(ConfigurationLoader.getExtensionClassLoader());
				}
				h.put(installedApplications[i].getInstallDir().getAbsolutePath(), installedApplications[i]);
			}
		}
		this.installedApplications = h;
	}

	/**
	 * Iterates the live map, which setApplications may replace at any time.
	 */
	public Iterator applications() {
		return installedApplications.values().iterator();
	}

	public boolean isSignedIn() {
		return manager!=null && manager.isConnected();
	}

	/**
	 * Listeners get preSignOut before the disconnect, while the session is still usable. onSignOut
	 * follows later from the monitor. The clone lets a listener change the list without breaking
	 * this iteration.
	 */
	public void signOut() throws IOException {
		if(manager!=null && manager.isConnected()) {
			synchronized(listeners) {
				for(Iterator i = ((List)listeners.clone()).iterator(); i.hasNext();) {
					MyOpen3spConnectionListener l = (MyOpen3spConnectionListener)i.next();
					l.preSignOut();
				}

			}
			myaccount = null;
			// A refused disconnect is reported as an IOException, with myaccount already cleared.
			if(!manager.requestDisconnect()) {
				throw new IOException("The session manager refused to disconnect the connection!");
			}
		}
	}

	/**
	 * Returns true only when this call made a new connection and it came up. It returns false when
	 * already connected or when the new manager is not connected. A cancelled dialog surfaces as
	 * ConnectionCancelledException from createConnection.
	 */
	public boolean signIn(Component parentComponent) throws IOException, SshToolsApplicationException, ConnectionCancelledException {

		if(manager==null || !manager.isConnected()) {

			// Get the new open3sp profile, then create the connection. The account is read anew from it.
			myaccount = null;
			manager = My3spProfiles.getInstance().createConnection(profile = getMyOpen3spProfile(), parentComponent);
			// Each new manager gets the monitor, so disconnects of every session reach the
			// listeners.
			manager.addEventHandler(monitor);

			// Check if we have connected successfully
			if(manager.isConnected()) {
				synchronized(listeners) {
					for(Iterator i = ((List)listeners.clone()).iterator(); i.hasNext();) {
						MyOpen3spConnectionListener l = (MyOpen3spConnectionListener)i.next();
						l.onSignIn(manager);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The monitor parameter is a ProgressMonitor and hides the monitor field. A failed stat of
	 * .my3sp is taken to mean it is missing, so it is created before cd. The counter advances for
	 * excluded paths too, so progress counts every registered path. The loop stops early when the
	 * user cancels.
	 */
	public void synchronizeFromRemoteSettings(ProgressMonitor monitor) throws NotConnectedException, IOException {
		SftpClient client = openSftpClient();
		try {
			HashMap excludes = getSynchronizerExcludes();

			try {
				client.stat(".my3sp");
			}
			catch(IOException ex) {
				client.mkdir(".my3sp");
			}
			client.cd(".my3sp");
			int counter = 0;
			for(Iterator i = synchronizedPaths.values().iterator(); i.hasNext() && !monitor.isCanceled(); ) {
				String p = (String)i.next();

				if(!excludes.containsKey(p)) {

					synchronizeFile(p, client);
				}

				counter++;
				monitor.setProgress(counter);
			}
		} finally {
			// Each call opens its own SFTP channel, which is closed here
			client.quit();
		}
	}

	/**
	 * A path missing on the server is logged and skipped instead of failing the whole
	 * synchronization.
	 */
	private void synchronizeFile(String p, SftpClient client) throws NotConnectedException, IOException {
		log.debug("Synchronize " + p + " to " + My3sp.PREF_DIR.getAbsolutePath());

		try {
			client.stat(p);
		} catch(IOException ex) {
			log.warn(p + " does not exist remotely so cannot be synchronized");
			return;
		}

		client.copyRemoteDirectory(p, My3sp.PREF_DIR.getAbsolutePath(), true, true, true, null);

	}

	/**
	 * The profile property is split on commas, so "logs,cache" excludes exactly the registered
	 * paths "logs" and "cache". Empty tokens are skipped.
	 */
	private HashMap getSynchronizerExcludes() {
		// Now work out which directories to exclude
		StringTokenizer t = new StringTokenizer(getMyOpen3spProfile().getApplicationProperty("my3sp.myaccount.synchronizedPathsToExclude", ""), ",");
		HashMap excludes = new HashMap();
		for(;t.hasMoreTokens();) {
			excludes.put(t.nextToken(), "");
		}

		return excludes;
	}

	/**
	 * Mirrors synchronizeFromRemoteSettings in the other direction. For each path that is not
	 * excluded, the remote copy is removed first, with any error such as a missing path ignored.
	 * The local copy under PREF_DIR is then uploaded only if it exists.
	 */
	public void backupLocalSettings(ProgressMonitor monitor) throws NotConnectedException, IOException {
		SftpClient client = openSftpClient();
		try {
			// Now work out which directories to exclude
			HashMap excludes = getSynchronizerExcludes();

			try {
				client.stat(".my3sp");
			}
			catch(IOException ex) {
				client.mkdir(".my3sp");
			}
			client.cd(".my3sp");
			int counter = 0;
			for(Iterator i = synchronizedPaths.values().iterator(); i.hasNext() && !monitor.isCanceled(); ) {
				String p = (String)i.next();

				if(!excludes.containsKey(p)) {

					// Delete the directory if it exists
					try {
						client.stat(p);
						client.rm(p, true, true);
					}
					catch(Exception ex) {
					}

					File localDir = new File(My3sp.PREF_DIR + File.separator + p);
					if(localDir.exists()) {
						backupFile(localDir, client);
					}
				}

				counter++;
				monitor.setProgress(counter);
			}
		} finally {
			// Each call opens its own SFTP channel, which is closed here
			client.quit();
		}
	}

	/**
	 * Walks the local tree depth first. For a directory, the remote folder is created when stat
	 * fails, the walk descends into it and then returns to the saved working directory so later
	 * siblings land in the right place. Plain files are put by name into the current remote
	 * folder.
	 */
	private void backupFile(File file, SftpClient client) throws IOException {

		log.debug("Backing up " + file.getAbsolutePath());

		if(file.isDirectory()) {
			String cwd = client.pwd();
			try {
				client.stat(file.getName());
			}
			catch(IOException ex) {
				client.mkdir(file.getName());
			}

			client.cd(file.getName());
			File[] files = file.listFiles();
			for(int i=0;i<files.length;i++) {
				backupFile(files[i], client);
			}
			client.cd(cwd);
		}
		else {
			client.put(file.getAbsolutePath(), file.getName());
		}
	}

	public void deregisterPath(String path) {
		synchronizedPaths.remove(path);
	}

	/**
	 * Registering the same path twice keeps one entry.
	 */
	public void registerPath(String path) {
		synchronizedPaths.put(path, path);
	}

	public Iterator registeredPaths() {
		return synchronizedPaths.keySet().iterator();
	}

	public int getRegisteredPathCount() {
		return synchronizedPaths.size();
	}

	/**
	 * Turns a transport disconnect into onSignOut calls on every listener. It iterates the live
	 * Vector under its lock rather than a copy.
	 */
	static class MyOpen3spConnectionMonitor extends SshEventAdapter {

		private final MyOpen3spConnection connection;

		MyOpen3spConnectionMonitor(MyOpen3spConnection connection) {
			this.connection = connection;
		}

		public void onDisconnect(TransportProtocol transport) {
			synchronized(connection.listeners) {
				for (Enumeration e = connection.listeners.elements();
						e.hasMoreElements();) {
					MyOpen3spConnectionListener l = (MyOpen3spConnectionListener) e.nextElement();
					l.onSignOut();
				}
			}
		}

	}
}
