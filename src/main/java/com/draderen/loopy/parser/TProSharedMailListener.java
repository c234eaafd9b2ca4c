package com.draderen.loopy.parser;

import com.draderen.loopy.objects.SharedMail;

public interface TProSharedMailListener {
	/**
	 * Mirrors the shared-list listener, with a SharedMail in place of a SharedList.
	 */
	public void sharedMailUpdated(long chatID, String hash, int status,
			boolean fileCreated, SharedMail sl);

	public void sharedMailFailedUpdating(long chatID, String hash, int status,
			boolean fileCreated, SharedMail sl);
}
