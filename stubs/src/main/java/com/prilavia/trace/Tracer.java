// Stand-in for the outside com.prilavia.trace.Tracer (no registry serves it): only the members this project calls.
package com.prilavia.trace;

/**
 * Named logger that prints messages at or above its level to standard output.
 */
public final class Tracer {

	public enum Level {
		INFO
	}

	private final String name;
	private final Level level;

	private Tracer(final String name, final Level level) {
		this.name = name;
		this.level = level;
	}

	public static Tracer create(final String name, final Level level) {
		return new Tracer(name, level);
	}

	public void log(final String message, final Level level) {
		if (level.compareTo(this.level) >= 0) {
			System.out.println("[" + name + "] " + level + ": " + message);
		}
	}
}
