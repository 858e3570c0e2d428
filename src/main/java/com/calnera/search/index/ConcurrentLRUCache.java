/*
 * Bounded cache that evicts the least recently used key: the map holds the values and the queue
 * orders keys from oldest at the head to newest at the tail. Each public method runs under the one
 * write lock, so the map and queue change together.
 */
package com.calnera.search.index;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

public class ConcurrentLRUCache<Key, Value> {

	private final int maxSize;
	private ConcurrentHashMap<Key, Value> map;
	private ConcurrentLinkedQueue<Key> queue;

	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock writeLock = lock.writeLock();
	private Lock readLock = lock.readLock();

	public ConcurrentLRUCache(int limit) {
		this.maxSize = limit;
		this.map = new ConcurrentHashMap<>(limit);
		this.queue = new ConcurrentLinkedQueue<>();
	}

	public void put(Key key, Value value) {
		writeLock.lock();
		try {
			if (map.containsKey(key)) {
				queue.remove(key);
			}
			// Evicts from the head until there is room; with maxSize 2 and queue [a,b], putting c
			// polls a and drops it from the map, leaving [b,c].
			while(queue.size() >= maxSize) {
				Key oldestKey = queue.poll();
				if (null != oldestKey) {
					map.remove(oldestKey);
				}
			}
			queue.add(key);
			map.put(key, value);
		} finally {
			writeLock.unlock();
		}
	}

	public Value get(Key key) {
		writeLock.lock();
		try {
			// A hit moves the key to the tail so it becomes the newest; a miss leaves the queue
			// unchanged.
			if (queue.remove(key)) {
				queue.add(key);
			}
			return map.get(key);
		} finally {
			writeLock.unlock();
		}
	}

	public Value remove(Key key) {
		writeLock.lock();
		try {
			queue.remove(key);
			return map.remove(key);
		} finally {
			writeLock.unlock();
		}
	}

	public Value computeIfAbsent(Key key, Function<? super Key, ? extends Value> mappingFunction) {
		writeLock.lock();
		try {
			queue.remove(key);
			while(queue.size() >= maxSize) {
				Key oldestKey = queue.poll();
				if (null != oldestKey) {
					map.remove(oldestKey);
				}
			}
			queue.add(key);
			return map.computeIfAbsent(key, mappingFunction);
		} finally {
			writeLock.unlock();
		}
	}
}
