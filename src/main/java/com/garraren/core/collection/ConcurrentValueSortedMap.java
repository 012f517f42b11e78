/*
 * Keeps values in a hash map and orders their keys in a priority queue whose comparator looks up
 * each key's current value and ranks values with the client comparator. peek and poll read the
 * head key and then fetch its value. put, poll, remove and clear change both structures under the
 * object's lock. put stores the value before queueing the key because the comparator reads the
 * map. A key's place is fixed when it enters the queue, so a later change to its value does not
 * move it.
 */
package com.garraren.core.collection;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/// A class that sorts generic values by sorting on their keys without
/// applying sorting after keys are initially queued.  Also the keys cannot be
/// changed after enqueued.

public class ConcurrentValueSortedMap<K, V>
{
	private static final int INITIAL_LOAD = 100;
	
	private static final String TAG = "Spool" + ConcurrentValueSortedMap.class.getSimpleName();
	
	private final PriorityBlockingQueue<K> mQueue;
	private final ConcurrentHashMap<K, V> mMap;
	private final Comparator<K> mComparatorWrapper;
	
	public ConcurrentValueSortedMap(Comparator<V> clientComparator)
	{
		mComparatorWrapper = new ComparatorWrapper(clientComparator);
		// The queue starts with room for 100 keys and grows past that as needed.
		mQueue = new PriorityBlockingQueue<K>(INITIAL_LOAD, mComparatorWrapper);
		mMap = new ConcurrentHashMap<K, V>();
	}
	
	public int size()
	{
		// Size counts queued keys, not map entries.
		return mQueue.size();
	}
	
	public synchronized V peek()
	{
		V value = null;
		if(size() > 0)
		{
			K key = mQueue.peek();
			value = mMap.get(key);
		}
		return value;
	}
	
	public synchronized V poll()
	{
		V value = null;
		K key = mQueue.poll();
		if(key != null)
		{
			value = mMap.remove(key);
		}
		return value;
	}
	
	public synchronized V remove(K key)
	{
		V value = null;
		if(containsKey(key))
		{
			boolean removed = mQueue.remove(key);
			if(removed)
			{
				value = mMap.remove(key);
			}
		}
		return value;
	}

	public V get(K key)
	{
		return mMap.get(key);
	}

	public synchronized V put(K key, V value)
	{
		V oldValue = null;
		boolean okayToPut = true;
		
		if(mMap.containsKey(key))
		{
			// An existing key leaves the queue first, so it re-enters at the place its new value
			// earns; if the queue did not hold it, nothing is stored and null is returned.
			okayToPut = mQueue.remove(key);
		}
		
		if(okayToPut)
		{
			oldValue = mMap.put(key, value);
			mQueue.add(key);
		}
		return oldValue;
	}

	public boolean containsKey(K key)
	{
		return mMap.containsKey(key);
	}

	public Enumeration<K> keys()
	{
		return mMap.keys();
	}
	
	public Collection<V> values()
	{
		return mMap.values();
	}
	
	public synchronized void clear()
	{
		mMap.clear();
		mQueue.clear();
	}
	
	private class ComparatorWrapper implements Comparator<K>
	{
		private final Comparator<V> mClientComparator;
		
		public ComparatorWrapper(Comparator<V> clientComparator)
		{
			mClientComparator = clientComparator;
		}
		
		@Override
		public int compare(K key1, K key2)
		{
			int retVal = 0;
			// Equal keys compare as 0 without a map lookup.
			if(!key1.equals(key2))
			{
				V value1 = mMap.get(key1);
				V value2 = mMap.get(key2);
				retVal = mClientComparator.compare(value1, value2);
				// Distinct keys whose values tie get -1 in either order, so the queue never treats
				// two different keys as the same element.
				if(retVal == 0 && !key1.equals(key2))
				{
					retVal = -1; // don't return "0" unless the keys are the same
				}
			}
			return retVal;
		}
	}
}
