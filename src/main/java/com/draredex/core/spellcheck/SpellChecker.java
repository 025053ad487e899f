/*
 * Spell-checking service: init prepares it, then find returns candidate spellings for a value.
 */
package com.draredex.core.spellcheck;

public interface SpellChecker {

    public void init() throws SpellException;

    public SpellCandidate[] find(String value) throws SpellException;

}
