/*
 * Base for map filters whose on/off state is a boolean in the app preferences. The value is stored
 * under profileManagerKey and falls back to defaultValue when unset. Subclasses set the key, the
 * title and the default, and enabling or disabling writes the value and commits it at once.
 */
package com.ixvatro.common.map.filter;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

public abstract class MapFilter 
{
	protected String title = "";
	protected String profileManagerKey = "";
	protected boolean defaultValue = true;
	
	public MapFilter()
	{
		
	}
	
	public boolean isEnabled()
	{
		return 	ProfileManager.getInstance().getAppPreferences().getBoolean(profileManagerKey, defaultValue);
	}
	
	protected void set(boolean value)
	{
		ProfileManager.getInstance().getAppPreferences().edit().putBoolean(profileManagerKey, value).commit();
	}
	
	public void onMapFilterEnabled()
	{
		set(true);
	}
	
	public void onMapFilterDisabled()
	{
		set(false);
	}
	
	public String getTitle()
	{
		return I18n.get(title);
	}
	
	public boolean getDefaultValue()
	{
		return defaultValue;
	}
	
	public String getProfileManagerKey()
	{
		return profileManagerKey;
	}
}
