/*
 * Holds an int that callers can read, replace, increment or decrement in place through one shared
 * reference.
 */
package com.garraren.core.collection;

public class MutableInteger
{
	private int mVal; 
	
	public MutableInteger(int val)
	{
		mVal = val;
	}
	
	public int getValue()
	{
		return mVal;
	}
	
	public void setValue(int val)
	{
		mVal = val;
	}
	
	public void increment()
	{
		mVal++;
	}
	
	public void decrement()
	{
		mVal--;
	}
}
