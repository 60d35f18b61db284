package com.dortelio.util;

import java.util.LinkedList;

/*
 * 	First in, first out queue that one thread may fill while another empties it.
 */
public class FIFOQueue<T> {
	/**
	 * Every access holds the queue's lock.
	 */
	private LinkedList<T> items = new LinkedList<T>();

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public synchronized void add(T item) {
		items.addLast(item);
	}

	// Removes and returns the oldest item
	public synchronized T remove() {
		// Throws NoSuchElementException on an empty queue, so test isEmpty first.
		return items.removeFirst();
	}
}
