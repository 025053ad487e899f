/*
 * Checked exception carrying a message, raised by spell-checker initialisation or lookup.
 */
package com.draredex.core.spellcheck;

public class SpellException extends Exception {

    public SpellException(String msg) {
        super(msg);
    }

}
