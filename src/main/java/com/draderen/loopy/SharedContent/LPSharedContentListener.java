package com.draderen.loopy.SharedContent;

import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedMail;

import java.util.List;

/**
 * Callbacks of LPSharedContentAPI. Each request ends in exactly one of its success response or its
 * FailureResponse, on the main thread.
 */
public class LPSharedContentListener {

	public interface SharedListAndMailSuccessResponse {
		void success(List<SharedList> sharedLists, List<SharedMail> sharedMails);
	}

	public interface SharedAllListSuccessResponse {
		void success(List<SharedList> sharedLists);
	}

	public interface SharedAllMailSuccessResponse {
		void success(List<SharedMail> sharedMails);
	}

	public interface SharedListSuccessResponse {
		void success(SharedList sharedList);
	}

	public interface FailureResponse {
		void failure(Exception e);
	}
}
