/*
 * Holds a boolean that callers can read and replace through one shared reference.
 */
package com.garraren.core.collection;

public class MutableBoolean
{
	private boolean mVal; 
	
	public MutableBoolean(boolean val)
	{
		mVal = val;
	}
	
	public boolean getValue()
	{
		return mVal;
	}
	
	public void setValue(boolean val)
	{
		mVal = val;
	}
}
