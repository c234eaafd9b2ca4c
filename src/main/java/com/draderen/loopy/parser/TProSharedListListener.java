package com.draderen.loopy.parser;

import com.draderen.loopy.objects.SharedList;

public interface TProSharedListListener {
	/**
	 * Both callbacks take the same arguments, so one handler can serve success and failure.
	 */
	public void sharedListUpdated(long chatID, String hash, int status,
			boolean fileCreated, SharedList sl);

	public void sharedListFailedUpdating(long chatID, String hash, int status,
			boolean fileCreated, SharedList sl);
}
