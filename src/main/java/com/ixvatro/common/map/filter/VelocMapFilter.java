/*
 * Filter that keeps its state in the global data store instead of the preferences. It counts as
 * enabled whenever any value exists under its key; enabling stores the string "enabled" there and
 * disabling removes the value. The defaultValue given to the constructor is stored, but isEnabled
 * does not read it.
 */
package com.ixvatro.common.map.filter;

import com.ixvatro.common.util.GlobalDataManager;

public class VelocMapFilter extends MapFilter
{

	private VelocMapFilter()
	{
		profileManagerKey = "VELOC_MAP_FILTER";
		title = "VELOCMapFilterTitle";
	}
	
	public VelocMapFilter(boolean defaultValue)
	{
		this();
		this.defaultValue = defaultValue;
	}
	
	@Override
	public boolean isEnabled()
	{
		if(GlobalDataManager.getInstance().hasGlobalValue(profileManagerKey))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected void set(boolean value)
	{
		if(value)
		{
			GlobalDataManager.getInstance().saveGlobalValue(profileManagerKey, "enabled");
		}
		else
		{
			GlobalDataManager.getInstance().removeGlobalValue(profileManagerKey);
		}
	}

}
