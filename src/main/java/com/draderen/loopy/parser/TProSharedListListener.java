/*
 * Callback pair for shared list changes in a dialog: one method reports success, the other
 * failure, with identical arguments.
 */
package com.draderen.loopy.parser;

import com.draderen.loopy.objects.SharedList;

public interface TProSharedListListener {
	public void sharedListUpdated(long dialogId, String contentId, int eventType,
			boolean fromMe, SharedList list);

	public void sharedListFailedUpdating(long dialogId, String contentId, int eventType,
			boolean fromMe, SharedList list);
}
