package com.garraren.core.collection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/// An LRU map whose keys only change position in the recency order when they
/// are touched or put again, not when they are inspected.

public class LRUMap<K,V>
{
	private final ConcurrentLinkedQueue<K> mQueue = new ConcurrentLinkedQueue<K>();
	private final ConcurrentHashMap<K,V> mMap = new ConcurrentHashMap<K,V>();
	
	public LRUMap()
	{
		
	}
	
	public int size()
	{
		return mMap.size();
	}
	
	public K peek()
	{
		// Returns the least recently touched or put key, not its value.
		return mQueue.peek();
	}
	
	public V poll()
	{
		V value = null;
		// Evicts from the head, which is the least recently touched or put key.
		K key = mQueue.poll();
		if(key != null)
		{
			value = mMap.remove(key);
		}
		return value;
	}
	
	public V remove(K key)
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
	
	/// This will cause the key to be acknowledged as having been accessed recently
	public V touch(K key)
	{
		V value = null;
		
		// Moves the key to the tail, which is the most recent position. Returns null and leaves
		// the order unchanged if the key was not queued.
		boolean removed = mQueue.remove(key);
		if(removed)
		{
			mQueue.add(key);
			value = mMap.get(key);
		}
		
		return value;
	}

	/// This will keep the key in predetermined LRU position.
	public V inspect(K key)
	{
		return mMap.get(key);
	}

	/// Putting a key that is already present touches it instead of queueing it again.
	public V put(K key, V value)
	{
		// Keeps each key in the queue once; a repeated put moves the key to the most recent
		// position.
		if(containsKey(key)) //If we simply put the key back in, it might switch to a higher priority item erroneously
		{
			touch(key);
		}
		else
		{
			mQueue.add(key);
		}
		
		V oldValue = mMap.put(key, value);
		return oldValue;
	}
	
	public boolean containsKey(K key)
	{
		return mMap.containsKey(key);
	}
	
	public void clear()
	{
		mMap.clear();
		mQueue.clear();
	}
}
