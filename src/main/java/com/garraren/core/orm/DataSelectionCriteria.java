/*
 * Builds a WHERE clause and its arguments: getSelectionString joins each criterion's text with
 * AND, and getSelectionArgs takes one argument per criterion in the same order, so the nth ? binds
 * the nth argument.
 */
package com.garraren.core.orm;

import java.util.ArrayList;

public abstract class DataSelectionCriteria
{
	public abstract String getSelectionCriteria();
	public abstract String getSelectionArgs();

	public static class AndCriteria extends DataSelectionCriteria
	{
		private final String mComparator;
		private final String mSelection;
		private final String mArg;

		public AndCriteria(String selection, String comparator, String arg) {
			mSelection = selection;
			mComparator = comparator;
			mArg = arg;
		}

		@Override
		public String getSelectionCriteria()
		{
			// No space is added, so the comparator carries its own spacing and one ?: type with "
			// = ?" gives "type = ?".
			return mSelection + mComparator;
		}

		@Override
		public String getSelectionArgs()
		{
			return mArg;
		}
	}

	/**
	 * An empty list yields an empty string and a zero-length argument array.
	 */
	public static String getSelectionString(ArrayList<DataSelectionCriteria> criterion)
	{
		String selectionString = "";
		for(int i = 0; i < criterion.size(); i++) {
			selectionString += criterion.get(i).getSelectionCriteria();

			if(i < criterion.size() - 1) {
				selectionString += " AND ";
			}
		}

		return selectionString;
	}

	public static String[] getSelectionArgs(ArrayList<DataSelectionCriteria> criterion)
	{
		String[] arguments = new String[criterion.size()];
		for(int i = 0; i < criterion.size(); i++) {
			arguments[i] = criterion.get(i).getSelectionArgs();
		}

		return arguments;
	}
}
