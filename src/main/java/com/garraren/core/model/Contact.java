/*
 * Holds a contact with a type, an id and a changeable display name, readable from a database row
 * with "type", "contact_id" and "name" columns. Null id or name columns become empty strings, and
 * the type column is an ordinal into ContactType. Contacts sort by name, then type, then id, while
 * two with the same type and id compare equal.
 */
package com.garraren.core.model;

import android.database.Cursor;

public class Contact implements Comparable<Contact> {
	
	private static final String TAG = "Spool"+Contact.class.getName();
	
	public static final String NO_ID = "";
	public static final String NO_NAME = "";
	
	public static final String NO_MESSAGE = "";
	
	public enum ContactType {
		NO,
		EM,
		FB,
		GO,
		TW,
		SP
	}
	
	private final ContactType mType;
	private final String mId;
	private String mName;
	
	public Contact(ContactType type, String id, String name) {
		mType = type;
		mId = id;
		mName = name;
	}
	
	public Contact(Cursor c) {
		mType = getType(c);
		mId = getId(c);
		mName = getName(c);
	}
	
	public ContactType getType() {
		return mType;
	}
	
	public String getId() {
		return mId;
	}
	
	/**
	 * Type name followed by id, so type EM with id "a@b" gives "EMa@b". compareTo uses it to
	 * detect the same contact.
	 */
	public String getHashKey() {
		return new StringBuilder(mType.toString()).append(mId).toString();
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public static ContactType getType(Cursor c) {
		int index = c.getColumnIndex("type");
		int type = c.getInt(index);
		// Ordinal lookup: a stored 2 gives the third constant, and a value outside 0..5 throws
		// ArrayIndexOutOfBoundsException.
		return ContactType.values()[type];
	}
	
	public static String getId(Cursor c) {
		
		int index = c.getColumnIndex("contact_id");
		String id = c.getString(index);
		
		if(id == null) {
			id = NO_ID;
		}
		
		return id;
	}
	
	public static String getName(Cursor c) {
		
		int index = c.getColumnIndex("name");
		String name = c.getString(index);
		
		if(name == null) {
			name = NO_NAME;
		}
		
		return name;
	}
	
	@Override
	public String toString() {
		return mName;
	}

	@Override
	public int compareTo(Contact contact) {
		
		int order = 0;
		
		if(getHashKey().equals(contact.getHashKey())) {
			order = 0;
		} else {
			
			order = mName.compareTo(contact.getName());
			
			if(order == 0) {
				
				order = mType.compareTo(contact.getType());
				
				if(order == 0) {
					
					order = mId.compareTo(contact.getId());
					
					if(order == 0) {
						order = -1;
					}
					
				}
				
			}
			
		}
		
		return order;
		
	}
	
}
