/*
 * Static helpers that each return a new, empty ArrayList; create and createList behave
 * identically.
 */
package com.lansator.unitylock.patternlock;

import java.util.ArrayList;

/**
 * Makes new empty lists.
 */
public final class ListFactory {
	public static <E> ArrayList<E> create() {
		return new ArrayList<E>();
	}

	public static <E> ArrayList<E> createList() {
		return new ArrayList<E>();
	}
}
