package com.calnera.search.util;

public final class Throwables {

	/**
	 * Returns the root cause of the specified {@code throwable} by iterating through its causes.
	 * @param throwable The throwable to get the root cause.
	 * @return The root cause of the specified {@code throwable}.
	 * @throws NullPointerException if {@code throwable} is null.
	 */
	public static final Throwable getRootCause(Throwable throwable) {

		Throwable temp = throwable;

		// Follows getCause() until a throwable has none and returns that one, or the argument
		// itself if it has no cause. A null argument throws NullPointerException here.
		while ((temp = throwable.getCause()) != null)
			throwable = temp;

		return throwable;
	}

	private Throwables() {

	}
}
