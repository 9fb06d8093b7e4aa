/*
 * Builds string cache keys for comment searches from the query parameters, through one shared
 * instance that holds no state.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.model.PublicAccessEnum;
import com.google.firebase.firestore.DocumentSnapshot;

public class CommentCacheKey {
	
	private static final CommentCacheKey INSTANCE = new CommentCacheKey();
	
	public static CommentCacheKey getInstance() {
		return INSTANCE;
	}
	
	/**
	 * A null argument and an empty one give the same segment; bookId "b1", userId "u1", desc true
	 * and the rest null yield "LAST_COMMENT_DATA_PUBLIC_b1___u1_true_".
	 */
	public String buildSearchCommentPublicKey(String bookId, String topicId, PublicAccessEnum access, String userId, boolean desc, DocumentSnapshot last) {
		return String.format("%s_%s_%s_%s_%s_%s_%s", "LAST_COMMENT_DATA_PUBLIC", 
				bookId == null ? "" : bookId,
				topicId == null ? "" : topicId,
				access == null ? "" : access,
				userId == null ? "" : userId,
				String.valueOf(desc),
				last == null ? "" : last.getId());
	}

	/**
	 * Same seven-segment layout as the public key but with the LAST_COMMENT_DATA_MYSELF prefix, so
	 * public and private searches with equal arguments map to different keys. Access is written in
	 * its string form and last as its document id.
	 */
	public String buildSearchCommentPrivateKey(String bookId, String topicId, PublicAccessEnum access, String userId, boolean desc, DocumentSnapshot last) {
		return String.format("%s_%s_%s_%s_%s_%s_%s", "LAST_COMMENT_DATA_MYSELF", 
				bookId == null ? "" : bookId,
				topicId == null ? "" : topicId,
				access == null ? "" : access,
				userId == null ? "" : userId,
				String.valueOf(desc),
				last == null ? "" : last.getId());
	}
}
