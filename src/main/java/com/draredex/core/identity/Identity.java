/*
 * Holds an SSH key pair with a name, description and string properties, and stores it as a small
 * XML file. toString writes an Identity root with escaped name and description attributes,
 * Publickey and Privatekey elements holding the key file text, and one Property element per
 * property; save writes that text as UTF-8. open parses such a file with a SAX parser that has
 * external entities turned off. IdentitySAXHandler fills the fields of a fresh Identity directly
 * as elements arrive. Every read or write failure surfaces as InvalidIdentityException.
 */
package com.draredex.core.identity;

import com.sshtools.j2ssh.io.IOUtil;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;
import com.sshtools.j2ssh.transport.publickey.SshPublicKeyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Identity {

       
    private static Log log = LogFactory.getLog(Identity.class);
    
    private String name;
    private String description; 
    private SshPublicKeyFile publickey;
    private SshPrivateKeyFile privatekey = null;
    /**
     * String values keyed by string names; the typed setters store text that the typed getters
     * parse back.
     */
    private HashMap applicationProperties = new HashMap();

    // SAX Tags
    private final String PRIVATEKEY_ELEMENT = "Privatekey";
    /**
     * Element and attribute names are shared by toString and the parser, so both sides of the
     * format change together; they are instance fields, which the handler reads through its
     * identity reference.
     */
    private final String PUBLICKEY_ELEMENT = "Publickey";
    private final String PROPERTY_ELEMENT = "Property";    
    private final String IDENTITY_ELEMENT = "Identity";    
    private final String NAME_ATTRIBUTE = "name";
    private final String VALUE_ATTRIBUTE = "value";
    private final String DESCRIPTION_ATTRIBUTE = "description";
    
        
    /**
     * Left empty for open, which fills the fields from the parsed file.
     */
    protected Identity() {
        
    }

    protected Identity(String name, SshPublicKeyFile publickey, SshPrivateKeyFile privatekey, Map symproperties) {
        this.name = name;
        this.publickey = publickey;
        this.privatekey = privatekey;
        // Copies the entries, so later changes to the caller's map do not reach this identity.
        this.applicationProperties.putAll(symproperties);
    }
    
    public String getName()
    {
        return name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    public String getDescription() 
    {
        return description;
    }
    
    public SshPrivateKey getPrivateKey(String passphrase) throws InvalidSshKeyException {
        // Decodes the stored private key file with the given passphrase each time it is called.
        return privatekey.toPrivateKey(passphrase);
    }
    
    public SshPublicKey getPublicKey() throws IOException {
        return publickey.toPublicKey();
    }

    public boolean isPassphraseProtected() {
        return privatekey.isPassphraseProtected();
    }
    
    public String getApplicationProperty(String name, String defaultValue) {
        String v = (String)applicationProperties.get(name);
        if(v==null)
            return defaultValue;
        return v;
    }

    public int getApplicationPropertyInt(String name, int defaultValue) {
        try {
            // A missing property falls back to the default's own text; unparsable text also
            // returns the default. Example: "22" gives 22, "abc" gives defaultValue.
            String s = getApplicationProperty(name, String.valueOf(defaultValue));            
            return Integer.parseInt(s);
        } catch(NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public boolean getApplicationPropertyBoolean(String name, boolean defaultValue) {
        try {
            // Text other than "true" in any letter case gives false rather than the default;
            // example: "yes" reads as false, while a missing property gives defaultValue.
            String s = getApplicationProperty(name, String.valueOf(defaultValue));            
            return new Boolean(s).booleanValue();
        } catch(NumberFormatException nfe) {
            return defaultValue;
        }
    }
    
    public void setApplicationProperty(String name, String value) {
        applicationProperties.put(name, value);
    }

    public void setApplicationProperty(String name, int value) {
        applicationProperties.put(name, String.valueOf(value));
    }
    
    public void setApplicationProperty(String name, boolean value) {
        applicationProperties.put(name, String.valueOf(value));
    }
    
    public void changePassphrase(String oldPassphrase,
        String newPassphrase) throws InvalidSshKeyException {
        // Acts on the key held in this object; nothing here calls save.
        privatekey.changePassphrase(oldPassphrase, newPassphrase);
    }
            
    /**
     * Attribute values have their special characters written as entities, so that they read back
     * as they were.
     */
    public String toString() {
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        s += "<!-- Defines users and their access rights within the Open3SP framework -->\n";
        s += "" + "<" + IDENTITY_ELEMENT + " " + NAME_ATTRIBUTE + "=\"" + escape(name) +
            "\" " + DESCRIPTION_ATTRIBUTE + "=\"" + escape(description == null ? "" : description) + "\" >\n";
        s += "" + "   <" + PUBLICKEY_ELEMENT + ">\n";
        // Key file text goes in unescaped as element content; the handler collects it back through
        // characters.
        s += "" + publickey.toString();
        s += "" + "   </" + PUBLICKEY_ELEMENT + ">\n";
        s += "" + "   <" + PRIVATEKEY_ELEMENT + ">\n";
        s += "" + privatekey.toString();
        s += "" + "   </" + PRIVATEKEY_ELEMENT + ">\n";

        // Properties come out in HashMap order, which has no fixed sequence.
        Iterator itr = applicationProperties.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            s += "" + "   <" + PROPERTY_ELEMENT + " " + NAME_ATTRIBUTE + "=\"" +
                escape(entry.getKey().toString()) + "\" " + VALUE_ATTRIBUTE +
                "=\"" + escape(entry.getValue().toString()) + "\"/>\n";
        }

        return s + "</" + IDENTITY_ELEMENT + ">\n";

    
    }

    private static String escape(String value) {
        // Ampersands go first so the entities added by later replacements are not escaped again;
        // example: a<b becomes a&lt;b, whereas replacing & last would turn it into a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static Identity open(String filename) throws InvalidIdentityException {
        return open(new File(filename));
    }
    
    public static Identity open(File file) throws InvalidIdentityException {
        Identity identity = null;
        FileInputStream fin = null;
        
        try {
            fin = new FileInputStream(file);
            // A fresh Identity is filled by the parse; the stream is closed in finally whether
            // parsing succeeds or throws.
            identity = new Identity();
            identity.open(fin);
            return identity;
        }
        catch (FileNotFoundException ex) {
            // Only a file that cannot be opened is mapped here; parse errors already arrive as
            // InvalidIdentityException from open(InputStream).
            throw new InvalidIdentityException(file + " was not found!");
        }
        finally
        {
            IOUtil.closeStream(fin);
        }
    }

    protected void open(InputStream in) throws InvalidIdentityException {
        try {
            // A new factory per call, so the feature settings apply only to this parse.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Identity files never need external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();

            IdentitySAXHandler handler = new IdentitySAXHandler(this);
            // The handler writes straight into this object's fields, so a failed parse can leave
            // some of them set.
            saxParser.parse(in, handler);
        }
        catch (IOException ex) {
            throw new InvalidIdentityException("IO error. " + ex.getMessage());
        }
        catch (SAXException ex) {
            throw new InvalidIdentityException("SAX Error: " + ex.getMessage());
        }
        catch (ParserConfigurationException ex) {
            // setFeature failures arrive as ParserConfigurationException or SAXException and are
            // reported like parse errors.
            throw new InvalidIdentityException("SAX Parser Error: " +
                ex.getMessage());
        }
    }

    public static void save(Identity identity, String identityFilename) throws InvalidIdentityException {
        FileOutputStream fileOut = null;
        try {
            File identityFile = new File(identityFilename);
            // FileOutputStream truncates an existing file, so saving replaces the previous
            // content.
            fileOut = new FileOutputStream(identityFile);
            // The text declares UTF-8
            fileOut.write(identity.toString().getBytes("UTF-8"));
            fileOut.close();
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // message.
            throw new InvalidIdentityException(identityFilename +
                " was not found!");
        }
        catch (IOException ex) {
            throw new InvalidIdentityException("io error on " + identityFilename);
        }
        finally {
            IOUtil.closeStream(fileOut);
        }
    }
    

    /**
     * Tracks nesting through currentElement: null outside the root, Identity between children, or
     * the child's name while inside one. Only one level of children is allowed, and key text is
     * gathered between a key element's start and end.
     */
    static class IdentitySAXHandler extends DefaultHandler {
      
        private String currentElement;
        private String keytext;  
        private final Identity identity;      
       
        IdentitySAXHandler(Identity identity) {
            super();
            this.identity = identity;
            this.currentElement = null;
            this.keytext = null;
        }
       
        public void startElement(String namespaceURI, String sName,
            String qName, Attributes attrs) throws SAXException {
            // Handle document start tags
            if(currentElement==null) {
                // The root must be Identity with a non-blank name; a missing description becomes
                // an empty string.
                if (qName.equals(identity.IDENTITY_ELEMENT)) {
                    identity.name = attrs.getValue(identity.NAME_ATTRIBUTE);
                    if (identity.name == null || identity.name.trim().equals("")) {
                        throw new SAXException(identity.NAME_ATTRIBUTE + " attribute required");        
                    }
                    identity.description = attrs.getValue(identity.DESCRIPTION_ATTRIBUTE);
                    if (identity.description == null) {
                        identity.description = "";
                    }
                } else {           
                    throw new SAXException("<" + qName +
                       "> is not a valid root element for identity XML");
                }
            } else {
                
                // Handle sub elements
                if(currentElement.equals(identity.IDENTITY_ELEMENT)) {
                    // Resetting keytext keeps the public key's text from being prepended to the
                    // private key's.
                    if(qName.equals(identity.PRIVATEKEY_ELEMENT)) {
                        keytext = null;           
                    } else if(qName.equals(identity.PUBLICKEY_ELEMENT)) {
                        keytext = null;
                    } else if (qName.equals(identity.PROPERTY_ELEMENT)) {
                        String key = attrs.getValue(identity.NAME_ATTRIBUTE); 
                        String value = attrs.getValue(identity.VALUE_ATTRIBUTE);
                        // Both attributes must be present, though an empty value is accepted; a
                        // repeated name keeps the last value.
                        if (key == null || value == null) {
                           throw new SAXException("Required attribute missing from Property element");
                        }
        
                        identity.applicationProperties.put(key, value);
                            
                    } else {
                        throw new SAXException("Unexpected element <" + qName +
                            "> found");
                    }
                } else {
                    // Reached when a child element itself contains an element, since
                    // currentElement then names the child.
                    throw new SAXException("Unexpected element <" + qName +
                            "> found");
                }
            }

            // Set for every accepted start tag; the checks above and characters both read it.
            this.currentElement = qName;
        }
       
        public void endElement(String namespaceURI, String sName,
            String qName) throws SAXException {

          if (currentElement == null) {
                throw new SAXException("Unexpected end element <" + qName +
                    "> found");
          } else {
              // Closing the root returns to the outside state.
              if(qName.equals(identity.IDENTITY_ELEMENT)) {
                  currentElement=null;              
              } else if(qName.equals(identity.PRIVATEKEY_ELEMENT)) {
                  try {
                      // Turns the collected text into bytes with the platform default charset.
                      identity.privatekey = SshPrivateKeyFile.parse(keytext.getBytes());
                  } catch (InvalidSshKeyException e) {
                    throw new SAXException(e.getMessage());
                  }
                  // Back at the root level, so the next sibling child is accepted.
                  currentElement=identity.IDENTITY_ELEMENT;                            
              } else if(qName.equals(identity.PUBLICKEY_ELEMENT)) {
                  try {
                      identity.publickey = SshPublicKeyFile.parse(keytext.getBytes());
                  } catch (IOException ioe) {
                    throw new SAXException(ioe.getMessage());
                  }     
                  currentElement=identity.IDENTITY_ELEMENT;                            
              } else if(qName.equals(identity.PROPERTY_ELEMENT)) {
                  currentElement=identity.IDENTITY_ELEMENT;                    
              } else {                 
                    throw new SAXException("Unexpected end element <" + qName +
                    "> found");
              }
          }
        }
       
        public void characters(char buf[], int offset, int len)
            throws SAXException {
            // SAX may split one text run over several calls, so text is appended rather than
            // replaced; text elsewhere, such as whitespace between children, is ignored.
            if(currentElement.equals(identity.PRIVATEKEY_ELEMENT)) {
                keytext = (keytext==null?"":keytext) + new String(buf, offset, len);
            }
            if(currentElement.equals(identity.PUBLICKEY_ELEMENT)) {
                keytext = (keytext==null?"":keytext) + new String(buf, offset, len);
            }
        }
    }

}
