/*
 * Lets Radio22373 cancel whichever lookup is running through a single type, without knowing its
 * class.
 */
package com.mivorio.dev137436.app246205;

/**
 * A running track info lookup, as Radio22373 keeps it while the progress dialog shows.
 * MetadataLoader, MetadataFetchTask and RemoteMetadataTask are one through AsyncTask.cancel.
 */
public interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
