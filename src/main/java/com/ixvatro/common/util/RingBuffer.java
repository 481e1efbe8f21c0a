package com.ixvatro.common.util;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Collection of fixed capacity: once full, each add drops the oldest element. Iteration runs from
 * the oldest to the newest element.
 */
public class RingBuffer<T> extends AbstractCollection<T> {
	private final int capacity;
	private final ArrayDeque<T> elements;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayDeque<T>(capacity);
	}

	@Override
	public synchronized boolean add(T element) {
		if (elements.size() >= capacity)
			elements.pollFirst();

		return elements.add(element);
	}

	public int getCapacity() {
		return capacity;
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
