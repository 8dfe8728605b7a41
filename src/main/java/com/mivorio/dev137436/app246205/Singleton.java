/*
 * Holds one instance, built lazily when InstanceHolder is first initialized.
 */
package com.mivorio.dev137436.app246205;

public final class Singleton {
	private Singleton() {
	}

	static final class InstanceHolder {
		public static final Singleton instance = new Singleton();
	}
}
