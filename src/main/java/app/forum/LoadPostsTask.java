/*
 * Runs on a background thread to sync a forum fragment's post lists with the database. It copies
 * the fragment's lists and settings into its own fields, then reads rows from a query built from
 * the forum ids. Each row is matched against the cached posts, which adds, updates or removes
 * items and keeps link ranges in markMap. If any counter changed, it rebuilds displayPosts,
 * computes counts, max ids and the item to select, and posts everything as a SyncRequest with code
 * 175. Otherwise, or when the activity is unusable, it calls the owner's runPendingTask(175)
 * instead.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.adapter.ForumMessageItem;
import app.apps.AttachmentHelper;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.NetClient;
import app.session.SessionManager;
import app.session.SessionManager.IntPair;
import app.session.SessionManager.IntPair.IntPairSet;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import ru.talvovan.app_288000054297.BaseActivity;

/**
 * The constructor only stores its arguments. All reading of fragment state happens in run(), on
 * whatever thread runs the task.
 */
class LoadPostsTask implements Runnable {
	private Runnable onDone = null;

	/**
	 * Starts as a copy of forumArg.dbMessages; run() appends new rows to it and removes rows of
	 * type 2.
	 */
	private ArrayList<ForumMessageItem> existingPosts = new ArrayList<>();
	/**
	 * Copied from forumArg.messages; it is the first list handed to mergePosts and is never
	 * changed by the database rows.
	 */
	private ArrayList<ForumMessageItem> pendingPosts = new ArrayList<>();
	/**
	 * Seeded from forumArg.messages2, but mergePosts clears it and rebuilds it before it is
	 * published.
	 */
	private ArrayList<ForumMessageItem> displayPosts = new ArrayList<>();
	private boolean fromCache;
	private int forumId;
	private int forumSerId;
	private int userId;
	private int lastSeen;
	private int maxMsgId;
	private int maxPostId;
	private boolean showDeleted;
	private int scrollPos = 0;
	private int totalCount = 0;
	private int readCount = 0;
	private int unreadCount = 0;
	private boolean hasErrors = false;
	private int forwardCount = 0;
	/**
	 * -1 means no item is chosen; prepareDisplayPosts resets it to -1 before each pass.
	 */
	private int selectedIndex = -1;
	/**
	 * Set back to -1 once matched, so the SyncRequest carries these ids only while they are still
	 * unmatched.
	 */
	private int focusForumId = -1;
	private int focusMsgId = -1;
	private long lastTime = 0L;
	private ForumFragment.ScrollPosition filter = null;
	private int addedCount;
	private int updatedCount;
	private int removedCount;
	private String searchQuery = "";
	private int anchorMsgId = -1;
	private boolean sorted = false;
	private boolean hasAnchor = false;
	/**
	 * Range map shared with ForumFragment.addRange and updateItemSize; it is a copy of
	 * forumArg.itemSizeMap and is published with the result.
	 */
	private HashMap<IntPair, IntPairSet> markMap = new HashMap<>();
	final ForumFragment owner;
	final ForumFragment forumArg;
	final Runnable onDoneArg;
	final boolean fromCacheArg;
	ForumFragment forum;

	LoadPostsTask(ForumFragment owner, ForumFragment forumArg, Runnable onDoneArg, boolean fromCacheArg) {
		this.owner = owner;
		this.forumArg = forumArg;
		this.onDoneArg = onDoneArg;
		this.fromCacheArg = fromCacheArg;
	}

	/**
	 * Rebuilds displayPosts from the collapsed first list and the sorted second list. forwardCount
	 * counts the first-list items placed ahead; hasErrors records that a collapsed item duplicated
	 * a second-list item by channelId/messageId. Nothing changes while ForumFragment.instanceCount
	 * is positive.
	 */
	private void mergePosts(ArrayList<ForumMessageItem> existingItems, ArrayList<ForumMessageItem> newItems) {
		// This local shadows the sorted field. It is true only when both lists are non-empty.
		boolean sorted = false;

		if (ForumFragment.instanceCount > 0) {
			return;
		}
		this.displayPosts.clear();

		this.hasErrors = false;
		this.forwardCount = 0;

		ArrayList<ForumMessageItem> collapsed = ForumFragment.collapseMessages(existingItems);
		boolean hasInbox = false;
		if (newItems != null) {
			// Collections.sort reorders the caller's list in place; prepareDisplayPosts passes
			// existingPosts here.
			Collections.sort(newItems, new ForumFragment.MessageOrderComparator());
			hasInbox = newItems.size() > 0;
		}
		boolean hasExisting = collapsed != null && collapsed.size() > 0;

		if (hasInbox && hasExisting) {
			IntPairSet knownIds = new IntPairSet();

			for (int i = 0; i < newItems.size(); i++) {
				ForumMessageItem msg = newItems.get(i);
				this.displayPosts.add(msg);
				knownIds.addPair(msg.channelId, msg.messageId);
			}

			// older items go in front unless already present among the new ones
			for (int i = collapsed.size() - 1; i >= 0; i--) {
				ForumMessageItem msg = collapsed.get(i);
				if (knownIds.containsPair(msg.channelId, msg.messageId)) {
					this.hasErrors = true;
				} else {
					// Walking backwards and inserting at 0 keeps the original order. With
					// collapsed [a,b] and new [x]: b gives [b,x], then a gives [a,b,x], so
					// forwardCount is 2.
					this.displayPosts.add(0, msg);
					++this.forwardCount;
				}
			}

			sorted = true;
		} else {
			if (collapsed != null) {
				this.displayPosts.addAll(collapsed);
				this.forwardCount = collapsed.size();
			}

			if (newItems != null) {
				this.displayPosts.addAll(newItems);
			}
		}

		// Re-sorting is needed only in the mixed case, because the prepended items may belong
		// between new ones.
		if (sorted) {
			Collections.sort(this.displayPosts, new ForumFragment.MessageOrderComparator());
		}
	}

	/**
	 * After merging, one pass over displayPosts flags day boundaries, raises maxMsgId and
	 * maxPostId from non-virtual items, and counts items. It picks selectedIndex in this order: a
	 * match with the saved filter, then the focus ids, then the first isUnread item. A found
	 * anchor overrides all of these with the item just after it.
	 */
	public void prepareDisplayPosts() {
		this.mergePosts(this.pendingPosts, this.existingPosts);
		this.readCount = 0;
		this.unreadCount = 0;
		if (this.displayPosts != null && this.displayPosts.size() != 0) {
			ForumFragment.ScrollPosition fp = this.filter;
			int selectedForumId = -1;
			int selectedCatId = -1;
			int selectedUnretId = -1;
			if (fp != null) {
				selectedForumId = fp.forumId;
				selectedCatId = fp.forumCatId;
				selectedUnretId = fp.unauthId;
			}

			// Id matching needs both filter ids positive; matching on savedIndex needs unauthId to
			// be 0 or more.
			boolean hasFocusIds = selectedForumId > 0 && selectedCatId > 0;
			boolean hasFocusIndex = selectedUnretId >= 0;
			this.selectedIndex = -1;
			this.sorted = false;
			int prevTime = -1;
			int anchorIdx = -1;
			int lastUnreadIdx = -1;
			boolean match = false;

			for (int i = 0; i < this.displayPosts.size(); i++) {
				ForumMessageItem fmi = this.displayPosts.get(i);
				boolean unread;
				// isRead is set true for the first item and for each item whose timeValue is not
				// on the same day as the previous one. For days D, D, D+1 the flags are true,
				// false, true.
				if (prevTime < 0) {
					unread = true;
				} else {
					unread = !MessagesHistoryFragment.isSameDay(fmi.timeValue, prevTime);
				}
				prevTime = fmi.timeValue;
				if (!fmi.virtual) {
					if (fmi.serverId > this.maxMsgId) {
						this.maxMsgId = fmi.serverId;
					}
					if (fmi.messageIdA > this.maxPostId) {
						this.maxPostId = fmi.messageIdA;
					}
				}
				fmi.isRead = unread;
				// readCount counts isUnread items and unreadCount counts those that are also
				// pinned. lastUnreadIdx keeps the first such index.
				if (fmi.isUnread()) {
					++this.readCount;
					if (fmi.isPinned()) {
						++this.unreadCount;
					}
					if (lastUnreadIdx < 0) {
						lastUnreadIdx = i;
					}
				}

				if (this.selectedIndex < 0) {
					if (hasFocusIds || hasFocusIndex) {
						match = false;
						if (hasFocusIds && fmi.channelId == selectedForumId && fmi.messageId == selectedCatId) {
							match = true;
						}

						if (hasFocusIndex && !match) {
							int myIdentity = fmi.savedIndex;
							if (myIdentity == selectedUnretId) {
								match = true;
							}
						}

						if (match) {
							if (fp != null) {
								fmi.setExpanded(fp.expanded > 0);
							}
							this.selectedIndex = i;
						}
					}
				}

				// Focus ids are tried only when no filter match has been chosen.
				if (!match && this.selectedIndex < 0) {
					if (fmi.channelId == this.focusForumId && fmi.messageId == this.focusMsgId) {
						this.selectedIndex = i;
						this.focusForumId = -1;
						this.focusMsgId = -1;
					}
				}

				if (this.anchorMsgId >= 0) {
					if (fmi.serverId == this.anchorMsgId) {
						anchorIdx = i;
					}
				}
			}

			// With 10 items and the anchor at 4, selectedIndex becomes 5. With the anchor at 9
			// (the last item), hasAnchor is set but the earlier choice stays.
			if (anchorIdx >= 0) {
				this.hasAnchor = true;
				if (anchorIdx < this.displayPosts.size() - 1) {
					this.selectedIndex = anchorIdx + 1;
				}
			} else if (lastUnreadIdx >= 0 && this.selectedIndex < 0) {
				this.selectedIndex = lastUnreadIdx;
			}
		}
	}

	@Override
	public void run() {
		// Every later step reads these fields, not the fragment, so the fragment is only read in
		// this first block.
		forum = forumArg;
		onDone = onDoneArg;
		fromCache = fromCacheArg;
		forumId = forum.forumId;
		forumSerId = forumArg.forumSerId;
		userId = forumArg.rootSerId;
		lastSeen = forumArg.rootNumId;
		maxMsgId = forumArg.firstIndex;
		maxPostId = forumArg.lastIndex;
		showDeleted = forumArg.filterEnabled;

		if (forumArg.messages2 != null) {
			displayPosts.addAll(forumArg.messages2);
		}

		if (forumArg.dbMessages != null) {
			existingPosts.addAll(forumArg.dbMessages);
		}

		if (forumArg.messages != null) {
			pendingPosts.addAll(forumArg.messages);
		}

		if (forumArg.itemSizeMap != null) {
			markMap.putAll(forumArg.itemSizeMap);
		}

		scrollPos = forumArg.lowerBound;
		// hasErrors and forwardCount keep the fragment's values unless mergePosts runs.
		hasErrors = forumArg.hasMoreOld;
		forwardCount = forumArg.bottomCount;
		focusForumId = forumArg.branchStart;
		focusMsgId = forumArg.branchEnd;
		filter = forumArg.loadScrollPosition();
		searchQuery = forumArg.getFragmentKey();
		// Compared against each item's serverId when the anchor is looked for.
		anchorMsgId = forumArg.selectedIndex;

		try {
			addedCount = 0;
			updatedCount = 0;
			removedCount = 0;
			totalCount = displayPosts.size();

			int serverTimeSnapshot = 0;
			int scopeStartPostId = 0;
			IntPairSet existingKeySet = null;
			// serverTimeSnapshot comes from the last cached item's totalCount. existingKeySet
			// holds the channelId/messageId pair of every non-null cached item.
			if (existingPosts != null && existingPosts.size() > 0) {
				existingKeySet = new IntPairSet();
				ForumMessageItem marker = existingPosts.get(existingPosts.size() - 1);
				serverTimeSnapshot = marker.totalCount;

				scopeStartPostId = existingPosts.get(0).timeValue;
				for (int i = 0; i < existingPosts.size(); ++i) {
					ForumMessageItem msg = existingPosts.get(i);
					if (msg != null) {
						existingKeySet.addPair(msg.channelId, msg.messageId);
					}
				}
			}

			int sessionRvsId = NetClient.getSessionRvsId();
			String sqlBuildString = DbQueries.ChannelQueries.buildQuery(forumId, forumSerId, userId, lastSeen, maxPostId);
			Cursor cursor = null;
			try {
				cursor = DatabaseHelper.rawQuery(sqlBuildString);

				// The getCount check and moveToFirst ensure the do-while body runs only on a
				// non-empty cursor.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					do {
						boolean shouldFilter = false;
						int validChannelId = cursor.getInt(0);
						int validPostId = cursor.getInt(1);
						// A row is skipped only when showDeleted is true, a filterPredicate is
						// set, and the predicate rejects the channel/post pair.
						if (!showDeleted || AttachmentHelper.filterPredicate == null || AttachmentHelper.filterPredicate.matches(validChannelId, validPostId)) {
							shouldFilter = true;
						}
						if (shouldFilter) {
							int serverId = cursor.getInt(2);
							int messageId = cursor.getInt(19);
							int indexNumber = cursor.getInt(3);
							int channelIdA = cursor.getInt(4);
							int postIdA = cursor.getInt(5);
							int channelIdB = cursor.getInt(6);
							int postIdB = cursor.getInt(7);
							int channelIdC = cursor.getInt(8);
							int postIdC = cursor.getInt(9);
							int messageDate = cursor.getInt(10);
							int sendersId = cursor.getInt(11);
							int objType = cursor.getInt(12);
							int foundOne = cursor.getInt(13);
							String categoryName = cursor.getString(14);
							String encodedTextBase64 = cursor.getString(15);
							int catNumId = cursor.getInt(16);
							int built_secs = cursor.getInt(17);

							// The builder gets column 15 with channelIdC and 2. Its built string
							// becomes the body, and its header and attachment maps are wrapped
							// only when they are non-null.
							JsonUtils.Builder jsonBuilder = new JsonUtils.Builder();
							jsonBuilder.addField(channelIdC, 2, encodedTextBase64);
							String bodyString = jsonBuilder.build();
							HashMap<String, String> headerMap = jsonBuilder.headers;
							JsonUtils.HeaderInfo headerInfo = (headerMap != null) ? new JsonUtils.HeaderInfo(headerMap) : null;
							HashMap<String, String> attachsMap = jsonBuilder.attachments;
							JsonUtils.AttachMap attachMap = (attachsMap != null) ? new JsonUtils.AttachMap(attachsMap) : null;
							String plainBody = jsonBuilder.attachUrl;
							String jsonStringTail = jsonBuilder.videoUrl;
							String jsonStringTailEx = jsonBuilder.extraText;
							ForumMessageItem existingPost = ForumFragment.findMessage(existingPosts, serverId, validChannelId, validPostId, plainBody);

							// type 2 drops the message from the list
							if (sendersId == 2) {
								// Both linked pairs are updated in markMap before the cached item
								// is removed. A successful removal counts as an update, so the
								// result is still published.
								ForumFragment.updateItemSize(validChannelId, validPostId, channelIdA, postIdA, markMap);
								ForumFragment.updateItemSize(validChannelId, validPostId, channelIdB, postIdB, markMap);
								if (existingPost != null && existingPosts.remove(existingPost)) {
									++updatedCount;
								}
							} else if (existingPost == null) {
								// A new row is kept only if its serverId is above maxMsgId, seeded
								// from forumArg.firstIndex, and its pair is not already cached.
								if (serverId > maxMsgId) {
									boolean presented = false;
									if (existingKeySet != null) {
										presented = existingKeySet.containsPair(validChannelId, validPostId);
									}
									if (!presented) {
										// addedCount grows for every new item. removedCount grows
										// unless the item is dated before the snapshot and
										// foundOne is 2. With a snapshot of 1000, date 900 and
										// foundOne 2, only addedCount grows.
										boolean isExistingMsg = messageDate < serverTimeSnapshot && foundOne == 2;
										++addedCount;
										if (!isExistingMsg) {
											++removedCount;
										}

										ForumMessageItem fmi = new ForumMessageItem(serverId, messageId, validChannelId, validPostId, indexNumber, channelIdA, postIdA, channelIdB, postIdB, channelIdC, postIdC, messageDate, sendersId, objType, foundOne, categoryName, bodyString, false, catNumId, (channelIdC == sessionRvsId), built_secs, headerInfo, attachMap, plainBody, jsonStringTail, jsonStringTailEx);
										existingPosts.add(fmi);
										// Ranges are registered only when the B pair is positive.
										if (channelIdB > 0 && postIdB > 0) {
											ForumFragment.addRange(validChannelId, validPostId, channelIdA, postIdA, markMap);
											ForumFragment.addRange(validChannelId, validPostId, channelIdB, postIdB, markMap);
										}
									}
								}
							} else {
								// The old link ids are captured before applyMessageFields
								// overwrites them, so their ranges can be updated afterwards.
								int oldStartForumId = existingPost.channelId;
								int oldStartMsgId = existingPost.messageId;
								int oldEndForumId = existingPost.repostCount;
								int oldEndMsgId = existingPost.likeCount;
								int oldEndForumId2 = existingPost.replyCount;
								int oldEndMsgId2 = existingPost.childCount;
								if (ForumFragment.applyMessageFields(existingPost, serverId, messageId, validChannelId, validPostId, indexNumber, channelIdA, postIdA, channelIdB, postIdB, channelIdC, postIdC, messageDate, sendersId, objType, foundOne, categoryName, bodyString, false, catNumId, (channelIdC == sessionRvsId), built_secs, headerInfo, attachMap, plainBody, jsonStringTail, jsonStringTailEx)) {
									++updatedCount;
									ForumFragment.updateItemSize(oldStartForumId, oldStartMsgId, oldEndForumId, oldEndMsgId, markMap);
									ForumFragment.updateItemSize(oldStartForumId, oldStartMsgId, oldEndForumId2, oldEndMsgId2, markMap);
									if (channelIdB > 0 && postIdB > 0) {
										ForumFragment.addRange(validChannelId, validPostId, channelIdA, postIdA, markMap);
										ForumFragment.addRange(validChannelId, validPostId, channelIdB, postIdB, markMap);
									}
								} else {
									// An unchanged row is only logged; no counter moves.
									SessionManager.logEvent("FORUMMSG", String.format("f%d:%d m%d:%d !!! not changed !!!", catNumId, indexNumber, validChannelId, validPostId));
								}
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Closing in finally releases the cursor even if reading a row throws.
				if (cursor != null) {
					cursor.close();
				}
			}

			AppLog.logInfo("OFFR", String.format("%s doInBg>after_load", this.toString()));
			// Merging and selection are skipped when no row changed anything.
			if (removedCount > 0 || updatedCount > 0 || addedCount > 0) {
				this.prepareDisplayPosts();
				AppLog.logInfo("OFFR", String.format("%s doInBg>after_sort", this.toString()));
			}
		} finally {
			// This outer finally runs even if loading threw, using whatever the counters reached
			// before that point.
			if (removedCount > 0 || updatedCount > 0 || addedCount > 0) {
				ForumFragment.SyncRequest result = null;
				try {
					// The last argument is true only for selectedIndex above 0, so index 0 is
					// reported as not selected.
					result = new ForumFragment.SyncRequest(this.existingPosts, this.pendingPosts, this.displayPosts, this.fromCache, this.forumId, this.forumSerId, this.userId, this.lastSeen, this.maxMsgId, this.maxPostId, 0, this.showDeleted, this.scrollPos, this.totalCount, this.readCount, this.unreadCount, this.hasErrors, this.forwardCount, this.selectedIndex, this.focusForumId, this.focusMsgId, this.filter, this.markMap, this.searchQuery, this.onDone, this.removedCount, this.selectedIndex > 0);
					result.hasAnchor = this.hasAnchor;
				} finally {
					// Through this inner finally, either the result is posted or the owner's
					// pending task 175 runs, even when building the request failed.
					if (result != null && forum != null && BaseActivity.isUsable(forum.getMainActivity())) {
						Message msg = new Message();
						EventBus.fillMessage(msg, 175, 0, 0, result);
						BaseActivity.postIfUsable(forum.getMainActivity(), new ResultRunnable(this, msg));
					} else {
						this.owner.runPendingTask(175);
					}
				}
			} else {
				this.owner.runPendingTask(175); // nothing changed: the next task may run
			}

			AppLog.logInfo("OFFR", String.format("%s doInBg<", this.toString()));
		}
	}
}
