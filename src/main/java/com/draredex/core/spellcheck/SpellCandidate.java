/*
 * Read-only view of one suggested spelling with its edit distance and rank.
 */
package com.draredex.core.spellcheck;

public interface SpellCandidate {

    public double getEditDistance();

    public double getRank();

    public String getName();

}
