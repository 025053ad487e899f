package com.draredex.core.profiles;

/**
 * Profile change callbacks; removal passes only the id, so listeners must map ids to profiles
 * themselves.
 */
public interface My3spProfilesListener {
	/**
	 *  Fired when a new profile is added.
	 *
	 *@param  profileName  The profile name.
	 *@param  id           The profile id.
	 */
	public void onAddProfile(String profileName, String id);

	/**
	 *  Fired when a profile is removed.
	 *
	 *@param  id  The id of the removed profile.
	 */
	public void onRemoveProfile(String id);

	/**
	 *  Fired to request this listener refresh its UI model.
	 */
	public void refreshModel();
}
