/*
 * One-method interface, so a lambda or anonymous class can receive the result.
 */
package com.mivorio.dev137436.app246205;

/**
 * Told on the main thread what MetadataLoader read from a bundled track.
 */
public interface InfoCallback {
	void onMetadataLoaded(AudioMetadata metadata);
}
