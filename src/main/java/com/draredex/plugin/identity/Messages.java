package com.draredex.plugin.identity;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = "com.draredex.plugin.identity.Resources";
  /**
   * Loaded once, when the class initialises. If the bundle is missing, the first use of Messages
   * fails.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  /**
   * Cannot create this class as it is completely static
   */
  private Messages() {
  }

  /**
   * Get a string from a resource bundle, or return the key in exclamation
   * marks, e.g. !menu.title!
   * 
   * @param key resource key
   * @return bundle value
   */
  public static String getString(String key) {
      try {
          return RESOURCE_BUNDLE.getString(key);
      }
      catch (MissingResourceException e) {
          // A missing key shows as, for example, "!AddIdentityPassphrasePanel.title!" in the
          // interface instead of throwing.
          return '!' + key + '!';
      }
  }

}
