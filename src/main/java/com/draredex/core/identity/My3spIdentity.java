/*
 * Keeps one shared registry of identities, each also stored as a name.identity file in a My
 * Identity folder under the preferences directory. addIdentity checks the name, writes the file,
 * then records the identity and tells every listener; removeIdentity deletes the file and also
 * tells the listeners. loadIdentity reports the removal of all current identities, clears them,
 * and re-adds each readable file from the folder through addIdentity.
 */
package com.draredex.core.identity;

import com.draredex.My3sp;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshPublicKeyFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class My3spIdentity {
   
    private static Log log = LogFactory.getLog(My3spIdentity.class);
    
    public static File MY_IDENTITY_DIRECTORY = new File(My3sp.PREF_DIR, "My Identity");
        
    /**
     * Built during class loading after MY_IDENTITY_DIRECTORY, because of declaration order, so the
     * constructor's mkdirs sees the path.
     */
    private static My3spIdentity instance = new My3spIdentity();

    /**
     * Characters that would split or break the file path formed from an identity name.
     */
    String[] invalidCharacters = {"/", ":", "\\", "*", "?", "<", ">", "|"};

    HashMap identities;
    /**
     * Names in the order first added, unlike the HashMap, so getIdentityNames has a stable order.
     */
    Vector names;
    Vector listeners;
    
    My3spIdentity() {
        identities = new HashMap();
        names = new Vector();
        listeners = new Vector();
        MY_IDENTITY_DIRECTORY.mkdirs();
    }
    
    public static My3spIdentity getInstance() {
        return instance;
    }
            
    public Identity getIdentity(String identityName) {
        return (Identity)identities.get(identityName);
    }
    
    public void addIdentity(String name, SshPublicKeyFile publickey, SshPrivateKeyFile privatekey, Map symproperties) throws InvalidIdentityException {
        addIdentity(new Identity(name, publickey, privatekey, symproperties));
    }
    
    protected void addIdentity(Identity ident) throws InvalidIdentityException {
        
        log.debug("Adding identity " + ident.getName());  
        
        // validateFilename throws on a bad name instead of returning false.
        if (!validateFilename(ident.getName())) {
            return;
        }
        
        // The file is written first, so a failed save leaves memory and listeners untouched. A
        // repeated name overwrites the file and the map entry, and is listed once in names.
        Identity.save(ident, (MY_IDENTITY_DIRECTORY.getAbsolutePath() + File.separator + ident.getName() + ".identity"));
        if (!names.contains(ident.getName())) {
            names.add(ident.getName());
        }
        identities.put(ident.getName(), ident);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            My3spIdentityListener l = (My3spIdentityListener) i.next();
            l.onAddIdentity(ident.getName());
        }
        
    }
    
    public List getIdentityNames() {
        // A copy, so callers cannot change the registry's list.
        return (List)names.clone();
    }

    public List getIdentities() {
        // Snapshot of the values in HashMap order.
        return new Vector(identities.values());
    }

    public void addIdentityListener(My3spIdentityListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }
    
    // Lets just use the addIdentity method
    public void renameIdentity(String oldIdentityName, String newIdentityName) throws InvalidIdentityException {
     
        // Names of 51 characters or more are refused before anything changes.
        if (newIdentityName.length() > 50) {
            throw new InvalidIdentityException("Identity names must be less than 50 characters!");
        }
        Identity identity = (Identity)identities.get(oldIdentityName);        
        identity.setName(newIdentityName);
                    
        // The identity is added under the new name before the old one is removed, so a failed save
        // leaves the old file in place. A rejected name is taken back, and an unchanged name
        // removes nothing.
        try {
            addIdentity(identity);
            if (!newIdentityName.equals(oldIdentityName)) {
                removeIdentity(oldIdentityName);
            }
        }
        catch (InvalidIdentityException ex) {
            identity.setName(oldIdentityName);
            throw ex;
        }
    }
    
    private boolean validateFilename(String filename) throws InvalidIdentityException {

        if (filename == null || filename.trim().equals("")) {
            throw new InvalidIdentityException("Filenames must consist of at least one valid character");
        }

        // Example: "a/b" is rejected by the first entry; "work key" passes, as spaces are not
        // listed.
        for (int i = 0; i <= invalidCharacters.length - 1; i++) {
            if (filename.indexOf(invalidCharacters[i]) > -1) {
                throw new InvalidIdentityException("Filenames must not contain any of the following characters \n/:\\*?<>|");
            }
        }
    
        return true;
    }
    
    public void removeIdentity(String identityName) {
        // The file is deleted only if present, while listeners are notified even for a name that
        // was never registered.
        File f = new File(MY_IDENTITY_DIRECTORY.getAbsolutePath() + "/" + identityName + ".identity");
        if(f.exists())
          f.delete();

        identities.remove(identityName);
        names.remove(identityName);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            My3spIdentityListener l = (My3spIdentityListener) it.next();
            l.onRemoveIdentity(identityName);
        }
    }
        
    public void loadIdentity() {
        log.debug("Loading identities");
        // Listeners hear a removal for every current identity before the maps are cleared, so they
        // can drop old entries before the reload adds them back.
        for (Iterator i = identities.values().iterator(); i.hasNext();) {
            Identity identity = (Identity)i.next();
            for (Iterator l = listeners.iterator(); l.hasNext();) {
                My3spIdentityListener listener = (My3spIdentityListener) l.next();
                log.debug("Removing identity " + identity.getName() + " (" + listener.getClass().getName() + ")");
                listener.onRemoveIdentity(identity.getName());
            }
        }
        
        names.clear();
        identities.clear();
       
        File[] identityFiles = MY_IDENTITY_DIRECTORY.listFiles(
            new FilenameFilter() {
                public boolean accept(File f, String s) {
                    // Only the suffix is checked; the registered name comes from the file's name
                    // attribute, and addIdentity saves under that name. Example: old.identity
                    // whose root says name="work" is written again as work.identity.
                    return s.endsWith(".identity");
                }
            }
        );


        // listFiles returns null if the folder cannot be read, leaving the registry empty.
        if (identityFiles != null) {
            for (int i = 0; i < identityFiles.length; i++) {    
                try {
                    addIdentity(Identity.open(identityFiles[i]));
                } catch (InvalidIdentityException e) {
                    // A bad file is logged and skipped so the others still load.
                    log.error(identityFiles[i] + " is an invalid identity",e);
                }
           
            }
        } 
        
    }
    
}
