/*
 * Callback pair for shared mail changes in a dialog: one method reports success, the other
 * failure, with identical arguments.
 */
package com.draderen.loopy.parser;

import com.draderen.loopy.objects.SharedMail;

public interface TProSharedMailListener {
	public void sharedMailUpdated(long dialogId, String contentId, int eventType,
			boolean fromMe, SharedMail mail);

	public void sharedMailFailedUpdating(long dialogId, String contentId, int eventType,
			boolean fromMe, SharedMail mail);
}
