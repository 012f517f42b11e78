/*
 * Holds an immutable pair of ints and offers component-wise addition, the x-to-y ratio through
 * Utils.safeDivideDouble, and y minus x.
 */
package com.garraren.core.collection;

import com.garraren.core.util.Utils;

public class TupleInt
{
	private final int mX;
	private final int mY;
	
	public TupleInt(int x, int y)
	{
		mX = x;
		mY = y;
	}

	public int getX()
	{
		return mX;
	}
	
	public int getY()
	{
		return mY;
	}
	
	public static TupleInt add(TupleInt a, TupleInt b)
	{
		return new TupleInt(a.getX() + b.getX(), a.getY() + b.getY());
	}
	
	public double getXYRatio()
	{
		return Utils.safeDivideDouble(getX(), getY());
	}
	
	public int getYXDiff()
	{
		return mY - mX;
	}
}
