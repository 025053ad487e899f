/*
 * Callbacks from My3spIdentity when an identity name is added or removed.
 */
package com.draredex.core.identity;

public interface My3spIdentityListener {

    public void onAddIdentity(String identityName);
    public void onRemoveIdentity(String identityName);    

}
