/*
 * Models one user contact. It turns the server's link fields into links to groups, communities,
 * sections and organisations, keeps the user's presence state parsed from server status strings,
 * and builds icon specification strings and status texts for display. Static maps record the
 * elements each contact links to, so isRelatedTo can match an identifier without walking the
 * element tree. Status changes go through notifyChanged, which posts an event at once or, between
 * beginBatch and endBatch, gathers contacts in a pending set that endBatch posts. endBatch also
 * schedules a repeating task that moves away contacts to NA once their deadline in idleExpiry
 * passes.
 */
package app.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import apps.AppTasks;
import app.contacts.MarkListPanel;
import app.sections.DatabaseHelper;
import app.sections.QueryBuilder;
import app.sections.SectionSeeder;
import app.session.ContactInfo;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppLog;
import app.ui.Clock;
import app.ui.EventBus;
import app.ui.ImageUtils;
import app.ui.JobQueue;
import ui.PositionFormatter;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * A contact element whose links to parent elements are rebuilt from server data by loadFields. Its
 * presence lives in the inner StatusState object.
 */
public class UserContact extends Element {
	/**
	 * Pairs a status description with the second the idle period began; loadSerObj returns it.
	 */
	public static class Summary {
		public String text;
		public int idleSeconds;

		public Summary(String stateText, int idleInterval) {
			text = stateText;
			idleSeconds = idleInterval;
		}
	}

	/**
	 * Shared placeholder group, created lazily by getUnknownGroup with id -1 and type 1.
	 * primaryGroup returns it when the first child is not the group matching groupId, and callers
	 * compare against it so the placeholder is never unlinked or reported as an organisation.
	 */
	public static Element unknownGroup = null;
	public byte gender;
	/**
	 * Read by countChildrenOfType for type 1, with 0 when the contact has no entry.
	 */
	public static HashMap<Element, Integer> lastStatusCode = new HashMap<>();
	/**
	 * Read by getCounterOfType for type 1, with 0L when the contact has no entry.
	 */
	public static HashMap<Element, Long> lastStatusTime = new HashMap<>();
	public static int unreadCount = 0;
	public static int onlineCount = 0;
	/**
	 * Contacts changed while a batch is open. notifyChanged creates the set on demand and endBatch
	 * posts it.
	 */
	private static HashSet<UserContact> pendingUpdates = null;
	/**
	 * Nesting depth of beginBatch/endBatch pairs. While it is above zero, notifyChanged defers its
	 * event.
	 */
	private static volatile int batchDepth;
	/**
	 * A value of -1 means not cached. serverTime fills it and endBatch clears it, so every status
	 * in one batch is compared against the same second.
	 */
	private static int cachedServerTime = -1;
	/**
	 * Idle registrations made since the last beginBatch. endBatch schedules idleRefresher only
	 * when this count is positive.
	 */
	private static int pendingIdleCount = 0;
	/**
	 * Maps a contact to the session second at which its away state becomes NA, computed as the
	 * idle start plus SessionManager.autoNaInterval.
	 */
	public static HashMap<Element, Integer> idleExpiry = new HashMap<>();
	/**
	 * Keyed by contact id. The pair's major value selects hasUnreadNormal (0), hasUnreadAlt (1) or
	 * hasUnreadUnknown (negative).
	 */
	public static HashMap<Integer, SessionManager.IntPair> tagSummary = new HashMap<>();
	/**
	 * toggleMuted replaces the contents of this set under its lock instead of assigning a new set,
	 * so the reference seen by isMuted stays the same.
	 */
	public static HashSet<Integer> mutedIds = new HashSet<>();
	public static HashSet<Integer> hiddenIds = new HashSet<>();
	/**
	 * Created once by endBatch and reused. It reschedules itself while idleExpiry still has
	 * entries.
	 */
	private static Runnable idleRefresher = null;
	/**
	 * Stays null until applyGroups first stores a non-empty set, so each reader checks for null.
	 */
	public static HashMap<Element, HashSet<Element>> groupsByContact = null;
	/**
	 * Written by applyInnerSections and read by isRelatedTo and getCommunity. A contact with no
	 * sections has no entry rather than an empty set.
	 */
	public static ConcurrentHashMap<Element, HashSet<Element>> sectionsByContact = new ConcurrentHashMap<>();
	/**
	 * Written by applyCommunities. A contact with no communities has no entry rather than an empty
	 * set.
	 */
	public static ConcurrentHashMap<Element, HashSet<Element>> communitiesByContact = new ConcurrentHashMap<>();
	/**
	 * Written by applyInnerOrgs in the rvs configuration only.
	 */
	public static ConcurrentHashMap<Element, HashSet<Element>> innerOrgsByContact = new ConcurrentHashMap<>();
	/**
	 * Contacts whose status was first read as UNKNOWN. getStatusType adds each one once, and only
	 * a successful add queues AppTasks.STATUS_REFRESH.
	 */
	public static HashSet<UserContact> statusRequests = new HashSet<>();
	public static HashSet<Element> selectedContacts;
	/**
	 * Value most recently passed to sendTypingState as active, or 0 when none. setActivityMode
	 * keeps it in step.
	 */
	public static int currentMode = 0;

	/**
	 * Starts with an UNKNOWN status, no links and empty names, so later length() checks on the
	 * names need no null guard.
	 */
	public UserContact(int id, ContactGroups groups) {
		super(id, groups);
		status = new StatusState();
		liveMessage = null;
		mainSection = null;
		groupId = 0;
		communityId = 0;
		statusChanges = 0;
		gender = 0;
		firstName = "";
		lastName = "";
		fullName = "";
	}

	/**
	 * Resolves one main section from the link map and swaps it in for the current one. In
	 * rvs/innercom the key is main_section_<current key> with "type:id;", for example "10:25;"
	 * gives getElement(25, 10). Otherwise section_id is looked up among type-10 groups, and
	 * failing that user_section gives "type:id". A null map or no match yields null, which unlinks
	 * the old section.
	 */
	private void applyMainSection(Map<String, String> linkText) {
		Element sectionElement = null;
		if (linkText != null) {
			String sectionKey = null;
			if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType()) {
				sectionKey = String.format("main_section_%s", NetClient.getCurrentKey());
			}
			if (sectionKey != null) {
				String sectionString = TextUtils2.defaultIfNull(linkText.get(sectionKey), "");
				if (sectionString.length() > 0) {
					TextUtils2.StringScanner sectionScanner = new TextUtils2.StringScanner(sectionString);
					// Parse failures default to -1, so both the type and the id must be positive
					// before an element is fetched.
					int sectionType = TextUtils2.parseIntOrDefault(sectionScanner.readUntilChar(':'), -1);
					if (sectionType > 0) {
						int sectionId = TextUtils2.parseIntOrDefault(sectionScanner.readUntilChar(';'), -1);
						if (sectionId > 0) {
							sectionElement = ElementFactory.getElement(sectionId, sectionType);
						}
					}
				}
			} else {
				String sectionIdText = TextUtils2.defaultIfNull(linkText.get("section_id"), "");
				if (sectionIdText.length() > 0) {
					// Any exception from parsing or lookup is swallowed here and leaves the
					// section null.
					try {
						int sectionId = TextUtils2.parseIntOrZero(sectionIdText);
						ContactGroups sectionGroups = ElementFactory.getGroupsOfType(10);
						if (sectionGroups != null) {
							sectionElement = sectionGroups.getGroup(sectionId);
						}
					} catch (Exception ex) {
					}
				} else {
					String userSection = TextUtils2.defaultIfNull(linkText.get("user_section"), "");
					if (userSection.length() != 0 || userSection.contains(":")) {
						TextUtils2.StringScanner sectionScanner = new TextUtils2.StringScanner(userSection);
						try {
							ContactGroups sectionGroups = ElementFactory
									.getGroupsOfType(TextUtils2.parseIntOrZero(sectionScanner.readUntilString(":")));
							if (sectionGroups != null) {
								sectionElement = sectionGroups
										.getGroup(TextUtils2.parseIntOrZero(sectionScanner.readRest()));
							}
						} catch (Exception ex) {
							AppLog.logErrorWithThrowable("CATALOG", "setMainSection:", ex);
						}
					}
				}
			}
		}
		// Compared by reference. The links change only when the section changes, and the old link
		// is removed before the new one is added.
		Element currentSection = this.mainSection;
		if (sectionElement != currentSection) {
			if (currentSection != null) {
				this.removeLinkFrom(currentSection);
			}
			this.mainSection = sectionElement;
			// The addChild override ignores the false passed here and marks the link main only for
			// the type-1 element whose id equals groupId.
			if (this.mainSection != null)
				this.addChild(this.mainSection, false);
		}
	}

	/**
	 * Rebuilds this contact's community links; the rvs/innercom configurations skip it. The main
	 * id and the comma list are joined: main "7" and other "9,12" give "7,9,12", which becomes
	 * type-4 elements 7, 9 and 12. These are compared with the stored set: new elements are added
	 * as children and stale ones are unlinked. communityId is set to the main id, or 0 when it is
	 * missing or not a number.
	 */
	private void applyCommunities(Map<String, String> map) {
		if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType())
			return;
		HashSet<Element> existing = null;
		HashSet<Element> val = communitiesByContact.get(this);
		if (val != null) {
			// A copy, so the removals made while comparing do not alter the set stored in
			// communitiesByContact.
			existing = new HashSet<>();
			existing.addAll(val);
		}
		if (existing == null)
			existing = new HashSet<>();
		String string = "";
		HashSet<Element> resultSet = new HashSet<>();
		if (map != null) {
			String mainCommunity = map.get("main_community_id");
			this.communityId = TextUtils2.parseIntOrDefault(mainCommunity, 0);
			StringBuilder sb = new StringBuilder();
			if (mainCommunity != null && mainCommunity.length() > 0) {
				// The trailing comma separates the main id from the rest. When other_communities
				// is empty, the empty last item is skipped below.
				sb.append(String.format("%s,", mainCommunity));
			}

			String otherCommunities = map.get("other_communities");
			if (otherCommunities != null && otherCommunities.length() > 0) {
				sb.append(otherCommunities);
			}
			string = sb.toString();
		}
		if (string != null && string.length() > 0) {
			TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(string);
			while (!scanner.isEnd()) {
				String item = scanner.readUntilString(",").trim();
				if (item.isEmpty())
					continue;
				int id = TextUtils2.parseIntOrDefault(item, -1);
				// Items that are not numbers parse to -1 and are dropped, as are zero and negative
				// ids.
				if (id > 0) {
					resultSet.add(ElementFactory.getElement(id, 4));
				}
			}
		}
		Iterator<Element> resultIter = resultSet.iterator();
		while (resultIter.hasNext()) {
			Element ele = resultIter.next();
			// remove returns true for an element already linked, which is then kept without being
			// added again. Whatever is left in existing afterwards is stale and gets unlinked.
			if (!existing.remove(ele)) {
				this.addChild(ele, false);
			}
		}
		Iterator<Element> iter = existing.iterator();
		while (iter.hasNext()) {
			iter.next().unlinkFrom(this);
		}
		// An empty result removes the map entry, so lookups in isRelatedTo see null rather than an
		// empty set.
		if (resultSet.size() > 0) {
			communitiesByContact.put(this, resultSet);
		} else {
			communitiesByContact.remove(this);
		}
	}

	/**
	 * Replaces this contact's type-1 parent links with the parsed comma list plus the primary
	 * group. The placeholder group is left out. The result is mirrored into groupsByContact.
	 */
	private void applyGroups(String groupsText) {
		HashSet<Element> parsed = ContactGroups.parseGroups(1, TextUtils2.defaultIfNull(groupsText, ""), ",");
		Element grp = this.primaryGroup();
		if (grp != unknownGroup) {
			parsed.add(grp);
		}
		this.setParentGroup(1, parsed);
		if (parsed.size() > 0) {
			if (groupsByContact == null) {
				groupsByContact = new HashMap<>();
			}
			groupsByContact.put(this, parsed);
		} else if (groupsByContact != null) {
			groupsByContact.remove(this);
		}
	}

	/**
	 * Message with a validity window in epoch seconds. An endTime of zero or less means it never
	 * ends.
	 */
	public static class LiveMessage {
		public int startTime = 0;
		public int endTime = 0;
		public String message;
		private boolean acked = false;

		/**
		 * Example: with start 100 and end 200, a now of 150 is active and a now of 200 is not.
		 * With end -1 the message is active from 100 on.
		 */
		public boolean isActiveNow() {
			long now = System.currentTimeMillis() / 1000L;
			if (now < this.startTime) {
				return false;
			}
			return this.endTime <= 0 || now < this.endTime;
		}

		public boolean isAcked() {
			return this.acked;
		}

		/**
		 * applyLiveMessage sets this to whether the window was open at the last apply.
		 */
		public void setAcked(boolean value) {
			this.acked = value;
		}
	}

	/**
	 * UNKNOWN_REQUESTED marks a contact whose status refresh is already queued. getStatusType
	 * reports it as UNKNOWN.
	 */
	public enum StatusType {
		UNKNOWN, UNKNOWN_REQUESTED, OFFLINE, ONLINE, DND, DND_OFFLINE,
	}

	public enum AwayKind {
		NONE, AWAY, INACTIVE, NA,
	}

	public enum Presence {
		OFFLINE, ONLINE, BUSY,
	}

	/**
	 * Inner, non-static class, so its methods reach the owning contact through UserContact.this.
	 * updateFromServer sets device to 0 (web), 2 (mobile), 3 (";desktop;" with ";home;") or 4
	 * (";desktop;" with ";laptop;"), and falls back to 1.
	 */
	public class StatusState {
		private StatusType statusType = StatusType.UNKNOWN;
		private AwayKind awayKind = UserContact.AwayKind.NONE;
		private Presence presence = UserContact.Presence.OFFLINE;
		private boolean typing = false;
		public byte device = 1;
		public int date = 0;
		public boolean valid = true;
		private boolean deleted = false;

		/**
		 * Reading an UNKNOWN status has a side effect: it becomes UNKNOWN_REQUESTED and the
		 * contact is queued for a refresh once. Later reads return UNKNOWN without queuing again
		 * until the server sets a status.
		 */
		public StatusType getStatusType() {
			if (this.statusType == StatusType.UNKNOWN) {
				this.statusType = StatusType.UNKNOWN_REQUESTED;
				if (UserContact.statusRequests != null) {
					synchronized (UserContact.statusRequests) {
						if (UserContact.statusRequests.add(UserContact.this)) {
							JobQueue.enqueueDelayed(AppTasks.STATUS_REFRESH, 1500);
						}
					}
				}
				return StatusType.UNKNOWN;
			} else if (this.statusType == StatusType.UNKNOWN_REQUESTED) {
				return StatusType.UNKNOWN;
			} else {
				return this.statusType;
			}
		}

		public boolean hasAwayState() {
			return this.awayKind != UserContact.AwayKind.NONE;
		}

		/**
		 * True for device 1 (the fallback when no device token is present) and for the home and
		 * laptop variants.
		 */
		public boolean isDesktopDevice() {
			return this.device == 1 || this.device == 3 || this.device == 4;
		}

		public boolean isDndState() {
			return this.statusType != null
					&& (this.statusType == StatusType.DND || this.statusType == StatusType.DND_OFFLINE);
		}

		/**
		 * DND counts as online here, while DND_OFFLINE does not.
		 */
		public boolean isOnlineState() {
			return this.statusType != null
					&& (this.statusType == StatusType.ONLINE || this.statusType == StatusType.DND);
		}

		/**
		 * NA is not included, so the idle refresher drops contacts it has switched to NA.
		 */
		public boolean isAwayState() {
			return this.awayKind == UserContact.AwayKind.AWAY || this.awayKind == UserContact.AwayKind.INACTIVE;
		}

		public boolean isStatusUnknown() {
			return this.statusType == StatusType.UNKNOWN || this.statusType == StatusType.UNKNOWN_REQUESTED;
		}

		public boolean isDeleted() {
			return this.deleted;
		}

		public void setAwayKind(AwayKind kind) {
			this.awayKind = kind;
		}

		/**
		 * A null text marks the state invalid, resets every field and always notifies. Otherwise
		 * the lower-cased text is searched for tokens. Example: "online;away;idlefd=1000;mobile;"
		 * gives ONLINE, AWAY and device 2. With serverTime 1200 and autoNaInterval 600, 1200 is
		 * not greater than 1600, so an expiry of 1600 is registered. At serverTime 1700 the
		 * contact goes straight to NA. Listeners are notified only when a counted field changes.
		 */
		public void updateFromServer(String statusText, int statusDate, String reason) {
			int changeCount = 0;
			this.valid = statusText != null;
			if (!this.valid) {
				AppLog.logWarning("USER_SET_STATUS",
						String.format("%d>\"null\" r=%s", UserContact.this.getId(), reason));
				this.statusType = StatusType.UNKNOWN;
				this.awayKind = AwayKind.NONE;
				this.presence = Presence.OFFLINE;
				this.typing = false;
				notifyChanged(UserContact.this);
			} else {
				AppLog.logWarning("USER_SET_STATUS",
						String.format("%d>\"%s\" r=%s", UserContact.this.getId(), statusText, reason));
				// The previous device and deleted flag are saved before the reset so that changes
				// to them are counted below.
				byte prevDevice = this.device;
				this.device = 1;
				this.date = statusDate;
				boolean prevDeleted = this.deleted;
				this.deleted = false;
				Presence newPresence = UserContact.Presence.OFFLINE;
				StatusType newStatusType = StatusType.OFFLINE;
				AwayKind newAwayKind = UserContact.AwayKind.NONE;
				// true when the contact stays registered for the automatic away-to-NA switch
				boolean idleRegistered = false;
				// Incremented on every non-null update, even one that changes nothing.
				UserContact.this.statusChanges++;
				if (statusText != null && statusText.length() > 0) {
					String lowerStatus = statusText.toLowerCase();
					// Plain "offline" keeps the OFFLINE default; only "dnd" turns it into
					// DND_OFFLINE.
					if (lowerStatus.contains("offline")) {
						if (lowerStatus.contains("dnd")) {
							newStatusType = StatusType.DND_OFFLINE;
						}
					} else {
						newStatusType = StatusType.ONLINE;
						// Checked in this order, so "away" wins over "inactive", which wins over
						// "na". "linebusy" then forces NA whatever matched.
						if (lowerStatus.contains("away")) {
							newAwayKind = UserContact.AwayKind.AWAY;
						} else if (lowerStatus.contains("inactive")) {
							newAwayKind = UserContact.AwayKind.INACTIVE;
						} else if (lowerStatus.contains("na")) {
							newAwayKind = UserContact.AwayKind.NA;
						}
						if (lowerStatus.contains("dnd")) {
							newStatusType = StatusType.DND;
						}
						if (lowerStatus.contains("linebusy")) {
							newAwayKind = UserContact.AwayKind.NA;
						}
					}
					if (newAwayKind == UserContact.AwayKind.AWAY || newAwayKind == UserContact.AwayKind.INACTIVE) {
						// When ";idlefd=" is absent, the status date is used as the idle start. An
						// idle start of zero or less registers nothing and keeps the away kind.
						int idleFrom = UrlParams.extractParam(lowerStatus, ";idlefd=", ";", statusDate);
						if (idleFrom > 0) {
							// An idle period that began more than autoNaInterval seconds ago
							// becomes NA at once instead of waiting for the refresher.
							boolean isStuck = UserContact.serverTime() > SessionManager.autoNaInterval + idleFrom;
							if (!isStuck) {
								// Only an endBatch reached while this count is positive schedules
								// the refresher. beginBatch resets the count.
								UserContact.pendingIdleCount++;
								UserContact.idleExpiry.put(UserContact.this, idleFrom + SessionManager.autoNaInterval);
								DefaultIconFactory.refresh(UserContact.this, false);
								idleRegistered = true;
							} else {
								newAwayKind = UserContact.AwayKind.NA;
							}
						}
					}
					if (lowerStatus.contains("sipvoip")) {
						newPresence = UserContact.Presence.ONLINE;
					} else if (lowerStatus.contains("linebusy")) {
						newPresence = UserContact.Presence.BUSY;
					}
					// Matched on the original text, so the device tokens are case-sensitive and
					// need a semicolon on each side. ";desktop;" alone leaves device 1.
					if (statusText.contains(";web;")) {
						this.device = 0;
					} else if (statusText.contains(";mobile;")) {
						this.device = 2;
					} else if (statusText.contains(";desktop;")) {
						if (statusText.contains(";home;")) {
							this.device = 3;
						} else if (statusText.contains(";laptop;")) {
							this.device = 4;
						}
					}
					this.deleted = lowerStatus.contains("deleted");
				} else {
					if (this.typing) {
						changeCount++;
						this.typing = false;
					}
					// An empty text yields OFFLINE while the client is online and UNKNOWN
					// otherwise.
					if (statusText == null || !NetClient.isOnline()) {
						newStatusType = StatusType.UNKNOWN;
					}
				}
				if (prevDevice != this.device) {
					changeCount++;
				}
				if (prevDeleted != this.deleted) {
					changeCount++;
				}
				if (newStatusType != this.statusType) {
					changeCount++;
					this.statusType = newStatusType;
				}
				if (newAwayKind != this.awayKind) {
					changeCount++;
					this.awayKind = newAwayKind;
				}
				if (newPresence != this.presence) {
					changeCount++;
					this.presence = newPresence;
				}
				// A contact not registered by this update leaves idleExpiry, so an earlier
				// deadline cannot later demote a contact that is no longer away.
				if (!idleRegistered && UserContact.idleExpiry != null) {
					UserContact.idleExpiry.remove(UserContact.this);
					DefaultIconFactory.refresh(UserContact.this, false);
				}
				if (changeCount > 0) {
					notifyChanged(UserContact.this);
				}
			}
		}
	}

	/**
	 * At most one value is active at a time. Switching from 5 to 7 sends (5, false) and then (7,
	 * true). Deactivating 5 while 7 is current sends nothing. Any non-zero activation also calls
	 * Clock.mark.
	 */
	public static void setActivityMode(int mode, boolean active) {
		if (mode != 0 && active) {
			Clock.mark();
		}
		if (active && mode != UserContact.currentMode) {
			if (UserContact.currentMode != 0) {
				sendTypingState(UserContact.currentMode, false);
			}
			UserContact.currentMode = mode;
			sendTypingState(mode, true);
		} else if (!active && mode == UserContact.currentMode) {
			sendTypingState(UserContact.currentMode, false);
			UserContact.currentMode = 0;
		}
	}

	/**
	 * Reads URL-style parameters. dategmt defaults to 0, livemsg to "" and dategmt_end to -1,
	 * which makes the window open-ended. A null or empty input returns null.
	 */
	public static LiveMessage parseLiveMessage(String rawMessage) {
		if (rawMessage == null || rawMessage.isEmpty()) {
			return null;
		} else {
			LiveMessage message = new LiveMessage();
			UrlParams params = new UrlParams(rawMessage);
			Map<String, String> paramMap = params.toMap();
			int startTime = TextUtils2.parseIntOrDefault(paramMap.get("dategmt"), 0);
			String text = TextUtils2.defaultIfNull(paramMap.get("livemsg"), "");
			int endTime = TextUtils2.parseIntOrDefault(paramMap.get("dategmt_end"), -1);
			message.startTime = startTime;
			message.message = text;
			message.endTime = endTime;
			return message;
		}
	}

	/**
	 * Produces the same layers that buildIconPath produces for a deleted user.
	 */
	public static String buildEmptyIcon() {
		return "$user_image;@drawable;vmg_empty;"
				+ String.format("vmg_linestatus_user_deleted_from_status*scale=%d*ALIGN=BR", 3);
	}

	/**
	 * Checks, in order, the contact's group id as a type-1 identifier, its community id as a
	 * type-4 identifier, and then the identifiers of its linked elements. Outside rvs/innercom
	 * those come from groupsByContact and communitiesByContact; inside them, from
	 * innerOrgsByContact and sectionsByContact. A null id or a null contact returns false.
	 */
	public static boolean isRelatedTo(String talvovanId, UserContact contact) {
		if (talvovanId != null && contact != null) {
			int gId = contact.getGroupId();
			if (gId > 0 && talvovanId.equals(Element.buildTalvovanId(1, gId))) {
				return true;
			} else {
				int cId = contact.getCommunityId();
				if (cId > 0 && talvovanId.equals(Element.buildTalvovanId(4, cId))) {
					return true;
				} else {
					HashSet<Element> candidates = new HashSet<>();
					HashSet<Element> val = null;
					if (!SectionSeeder.isRvsType() && !SectionSeeder.isInnerComType()) {
						if (UserContact.groupsByContact != null) {
							synchronized (UserContact.groupsByContact) {
								val = UserContact.groupsByContact.get(contact);
							}
						}
						if (val != null) {
							candidates.addAll(val);
						}
						if (UserContact.communitiesByContact != null) {
							synchronized (UserContact.communitiesByContact) {
								val = UserContact.communitiesByContact.get(contact);
							}
						}
						if (val != null) {
							candidates.addAll(val);
						}
					} else {
						if (UserContact.innerOrgsByContact != null) {
							synchronized (UserContact.innerOrgsByContact) {
								val = UserContact.innerOrgsByContact.get(contact);
							}
						}
						if (val != null) {
							candidates.addAll(val);
						}
						if (UserContact.sectionsByContact != null) {
							synchronized (UserContact.sectionsByContact) {
								val = UserContact.sectionsByContact.get(contact);
							}
						}
						if (val != null) {
							candidates.addAll(val);
						}
					}
					if (candidates.size() == 0) {
						return false;
					} else {
						Iterator<Element> iter = candidates.iterator();
						if (iter != null) {
							while (iter.hasNext()) {
								Element cand = iter.next();
								if (cand != null && talvovanId.equals(cand.getTalvovanId())) {
									return true;
								}
							}
						}
						return false;
					}
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Clears only the inner-org and section maps; group and community links are kept.
	 */
	public static void resetLinks() {
		UserContact.innerOrgsByContact.clear();
		UserContact.sectionsByContact.clear();
	}

	/**
	 * Collects the elements of the root groups and looks, among the non-default ones, for a type-2
	 * parent link with this id. A non-positive id returns false at once.
	 */
	public static boolean hasFriendInSection(int sectionId) {
		ContactGroups contacts = ElementFactory.getRootGroups(-1);
		if (contacts != null && sectionId > 0) {
			HashSet<Element> contactSet = new HashSet<>();
			contacts.addAllTo(contactSet);
			Iterator<Element> iter = contactSet.iterator();
			while (iter.hasNext()) {
				Element contact = iter.next();
				if (contact != null && !contact.isStateDefault()) {
					Iterator<Element> parentIter = contact.getParentLinks().values().iterator();
					if (parentIter != null) {
						while (parentIter.hasNext()) {
							Element parent = parentIter.next();
							if (parent != null && parent.getType() == 2 && parent.getId() == sectionId) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when the id is already in the requested state. Otherwise it builds the new set
	 * and swaps the contents of mutedIds under its lock.
	 */
	public static boolean toggleMuted(int contactId, boolean mute) {
		HashSet<Integer> newMuted = new HashSet<>();
		if (UserContact.mutedIds != null) {
			newMuted.addAll(UserContact.mutedIds);
		}
		if (newMuted.contains(contactId) == mute) {
			return false;
		} else {
			if (mute) {
				newMuted.add(contactId);
			} else {
				newMuted.remove(contactId);
			}
			if (UserContact.mutedIds != null) {
				synchronized (UserContact.mutedIds) {
					UserContact.mutedIds.clear();
					UserContact.mutedIds.addAll(newMuted);
				}
			}
			return true;
		}
	}

	/**
	 * Posts event 9 only when the typing flag actually changes. An id that maps to an element of
	 * another class throws ClassCastException, which is caught and logged.
	 */
	public static void receiveTyping(int userId, boolean typing) {
		try {
			UserContact contact = (UserContact) ElementFactory.registry.getById(userId);
			if (contact != null && contact.status.typing != typing) {
				contact.status.typing = typing;
				EventBus.post(9, 0, 1, contact);
			}
		} catch (Exception ex) {
			AppLog.logWarningWithThrowable("TYPING", "rcvTypingInfo", ex);
		}
	}

	/**
	 * Sends a four-byte payload whose last byte is 'i' for typing and 'T' for stopped, queued as a
	 * ContactInfo with code 10. Nothing is sent or kept while offline.
	 */
	public static void sendTypingState(int userId, boolean isTyping) {
		if (!NetClient.isOnline()) {
			return;
		} else {
			byte[] payload = new byte[] { 0, 0, 0, 'i' };
			if (!isTyping) {
				payload[3] = 'T';
			}
			ContactInfo info = new ContactInfo();
			info.fill(userId, 10, payload);
			NetClient.getInstance().addJob(info);
		}
	}

	/**
	 * Must be paired with endBatch. It also fixes serverTime for the whole batch.
	 */
	public static void beginBatch() {
		UserContact.batchDepth++;
		UserContact.pendingIdleCount = 0;
		UserContact.serverTime();
	}

	/**
	 * Clears typing for each listed id inside one batch, so all the changes are posted together.
	 * The finally block restores the depth even when a lookup throws.
	 */
	public static void flushTyping(Collection<Integer> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		UserContact.beginBatch();
		try {
			Iterator<Integer> iter = userIds.iterator();
			while (iter.hasNext()) {
				Integer id = iter.next();
				UserContact contact = (UserContact) ElementFactory.registry.getById(id);
				if (contact == null || !contact.status.typing) {
					continue;
				}
				contact.status.typing = false;
				contact.notifyChanged(contact);
			}
		} finally {
			UserContact.endBatch();
		}
	}

	/**
	 * Only the outermost call flushes. It schedules idle checks if any were registered, clears the
	 * cached time, and posts the pending contacts: one contact alone, or several as a collection
	 * with their count.
	 */
	public static void endBatch() {
		UserContact.batchDepth--;
		if (UserContact.batchDepth <= 0) {
			if (UserContact.pendingIdleCount > 0) {
				UserContact.pendingIdleCount = 0;
				if (UserContact.idleExpiry != null && UserContact.idleExpiry.size() > 0) {
					if (UserContact.idleRefresher == null) {
						// On each run: every icon is refreshed; entries that are no longer away
						// are removed; away entries whose deadline has passed become NA, are
						// removed and are posted together. Example at now 1700: A (away, 1600)
						// becomes NA, C (NA) is dropped, and B (away, 2000) stays, so the task is
						// rescheduled against {2000}.
						UserContact.idleRefresher = new Runnable() {
							@Override
							public void run() {
								// Reads the session clock directly rather than the batch cache,
								// because the task runs outside any batch.
								int now = NetClient.getSessionSeconds();
								Iterator<Map.Entry<Element, Integer>> iter = UserContact.idleExpiry.entrySet().iterator();
								ArrayList<Element> expired = null;
								while (iter.hasNext()) {
									Map.Entry<Element, Integer> entry = iter.next();
									DefaultIconFactory.refresh((UserContact) entry.getKey(), false);
									boolean isAway = ((UserContact) entry.getKey()).status.isAwayState();
									boolean shouldExpire;
									if (!isAway) {
										shouldExpire = true;
									} else {
										shouldExpire = entry.getValue().intValue() <= now;
									}
									if (shouldExpire) {
										if (isAway) {
											if (expired == null) {
												expired = new ArrayList<>();
											}
											((UserContact) entry.getKey()).status.setAwayKind(UserContact.AwayKind.NA);
											expired.add(entry.getKey());
										}
										iter.remove();
									}
								}
								if (expired != null) {
									EventBus.post(9, 0, expired.size(), expired);
								}
								if (UserContact.idleExpiry.size() > 0) {
									JobQueue.enqueueEarliest(UserContact.idleRefresher,
											UserContact.idleExpiry.values(), now);
								}
							}
						};
					}
					JobQueue.enqueueEarliest(UserContact.idleRefresher, UserContact.idleExpiry.values(),
							UserContact.serverTime());
				}
			}
			// Cleared so that the next batch, or the next serverTime call, reads a fresh value.
			UserContact.cachedServerTime = -1;
		}
		if (UserContact.batchDepth <= 0 && UserContact.pendingUpdates != null
				&& UserContact.pendingUpdates.size() != 0) {
			if (UserContact.pendingUpdates.size() == 1) {
				Iterator<UserContact> iter = UserContact.pendingUpdates.iterator();
				while (iter.hasNext()) {
					Element item = iter.next();
					EventBus.post(9, 0, 1, item);
				}
			} else {
				EventBus.post(9, 0, UserContact.pendingUpdates.size(), UserContact.pendingUpdates);
				UserContact.pendingUpdates = null;
			}
		}
	}

	/**
	 * Created once and shared by every contact, with a fixed title and kind 11.
	 */
	private Element getUnknownGroup() {
		if (unknownGroup == null) {
			unknownGroup = ElementFactory.getElement(-1, 1);
			unknownGroup.loadFields("Неизвестная организация", "", 11);
		}
		return unknownGroup;
	}

	/**
	 * Once set, the value is kept until endBatch clears it, including for calls made outside a
	 * batch.
	 */
	public static int serverTime() {
		if (UserContact.cachedServerTime < 0) {
			UserContact.cachedServerTime = NetClient.getSessionSeconds();
		}
		return UserContact.cachedServerTime;
	}

	/**
	 * 1 for "male", 2 for "female" and 0 for anything else, null included. getTypeKey,
	 * buildImageSpec and isFemale read it.
	 */
	public void applyGender(String sex) {
		this.gender = 0;
		if ("female".equals(sex)) {
			this.gender = 2;
		} else if ("male".equals(sex)) {
			this.gender = 1;
		}
	}

	/**
	 * A message equal in start, end and text only refreshes the acked flag and does not notify. A
	 * new message, or one being cleared, notifies.
	 */
	public void applyLiveMessage(String rawMessage) {
		LiveMessage message = parseLiveMessage(rawMessage);
		if (message == null) {
			if (this.liveMessage != null) {
				this.liveMessage = null;
				notifyChanged(this);
			}
		} else {
			LiveMessage currentMessage = this.liveMessage;
			boolean sameMessage = false;
			if (currentMessage != null && currentMessage.startTime == message.startTime
					&& this.liveMessage.message.equals(message.message)
					&& this.liveMessage.endTime == message.endTime) {
				sameMessage = true;
			}
			if (sameMessage) {
				this.liveMessage.setAcked(this.liveMessage.isActiveNow());
			} else {
				this.liveMessage = message;
				this.liveMessage.setAcked(message.isActiveNow());
				notifyChanged(this);
			}
		}
	}

	public UserContact.LiveMessage liveMessage;
	public UserContact.StatusState status;
	public Element mainSection;
	private int groupId;
	private int communityId;
	public int statusChanges;
	public String firstName;
	public String lastName;
	public String fullName;

	@Override
	public int countChildrenOfType(int type) {
		if (type != 1) {
			return super.countChildrenOfType(type);
		} else {
			return MessageCodes.valueOrDefault(UserContact.lastStatusCode.get(this), 0);
		}
	}

	@Override
	public long getCounterOfType(int type) {
		if (type != 1) {
			return super.getCounterOfType(type);
		} else {
			return MessageCodes.longValueOrDefault(UserContact.lastStatusTime.get(this), 0L);
		}
	}

	public boolean hasUnreadNormal() {
		if (this.getId() == NetClient.getSessionRvsId()) {
			return false;
		} else {
			SessionManager.IntPair pair = UserContact.tagSummary.get(this.getId());
			return pair != null && pair.major == 0;
		}
	}

	/**
	 * The argument is overwritten. An element counts as main only when it has type 1 and its id
	 * equals groupId; with groupId 42, group 42 is main and group 7 is not.
	 */
	@Override
	public void addChild(Element element, boolean isMainChild) {
		isMainChild = element.getType() == 1 && element.getId() == this.groupId;
		super.addChild(element, isMainChild);
	}

	/**
	 * The logged-in user also gets event 10 and a log line. The icon is refreshed immediately even
	 * inside a batch; only event 9 is deferred.
	 */
	protected void notifyChanged(UserContact contact) {
		if (contact == null) {
			return;
		} else {
			if (contact.getId() == NetClient.getSessionRvsId()) {
				EventBus.post(10, 0, 0, contact);
				EventBus.sendEmpty(10);
				AppLog.logInfo("STATUS", "current_user_status=" + contact.buildStatusText());
			}
			DefaultIconFactory.refresh(contact, false);
			if (UserContact.batchDepth > 0) {
				if (UserContact.pendingUpdates == null) {
					UserContact.pendingUpdates = new HashSet<>();
				}
				UserContact.pendingUpdates.add(contact);
			} else {
				EventBus.post(9, 0, 1, contact);
			}
		}
	}

	public boolean hasUnreadAlt() {
		if (this.getId() == NetClient.getSessionRvsId()) {
			return false;
		} else {
			SessionManager.IntPair pair = UserContact.tagSummary.get(this.getId());
			return pair != null && pair.major == 1;
		}
	}

	public boolean hasLiveMessage() {
		return this.liveMessage != null;
	}

	public boolean hasLiveText() {
		if (this.liveMessage != null && this.liveMessage.message != null) {
			return this.liveMessage.message.length() > 0;
		} else {
			return false;
		}
	}

	/**
	 * The logged-in user's live text always counts as live. For others it depends on the time
	 * window.
	 */
	public boolean isLive() {
		if (!this.hasLiveText()) {
			return false;
		} else {
			if (this.id > 0 && this.id == NetClient.getSessionRvsId()) {
				return true;
			} else {
				return this.liveMessage.isActiveNow();
			}
		}
	}

	public void removeTyping() {
		UserContact.hiddenIds.remove(this.getId());
	}

	@Override
	public String getTypeKey() {
		String value = "@drawable;vmg_thumbnail";
		if (this.gender == 2) {
			value += "_woman";
		} else if (this.gender == 1) {
			value += "_man";
		}
		return value;
	}

	@Override
	public String buildImageSpec(boolean includeBase) {
		String basePart = "";
		if (includeBase) {
			basePart = "vmg_empty;";
		}
		String format = "@drawable;%svmg_thumbnail";
		if (this.gender == 2) {
			format += "_woman";
		} else if (this.gender == 1) {
			format += "_man";
		}
		return String.format(format, basePart);
	}

	public boolean isMuted() {
		return UserContact.mutedIds.contains(this.getId());
	}

	/**
	 * True only for ONLINE or DND with no away kind. It reads the fields directly, so unlike
	 * getStatusType it never queues a status request.
	 */
	public boolean isOnlineNow() {
		return this.status == null ? false
				: (this.status.statusType == UserContact.StatusType.DND_OFFLINE ? false
						: (this.status.statusType == UserContact.StatusType.OFFLINE ? false
								: this.status.isOnlineState() && this.status.awayKind == UserContact.AwayKind.NONE));
	}

	/**
	 * Gives "last first" when both names are set and the last name alone when only that is set.
	 * Without a last name it falls back to getTitle, even if a first name exists.
	 */
	@Override
	public String getDefaultTitle() {
		String title = this.getTitle();
		if (this.lastName.length() > 0) {
			title = this.lastName;
			if (this.firstName.length() > 0) {
				title = String.format("%s %s", title, this.firstName);
			}
		}
		return title;
	}

	public boolean isFemale() {
		return this.gender == 2;
	}

	public boolean isTyping() {
		return this.status == null ? false : this.status.typing;
	}

	/**
	 * Only the rvs configuration consults the roster; every other configuration returns false.
	 */
	public boolean isInRoster() {
		if (SectionSeeder.isRvsType()) {
			if (AccountManager.roster != null) {
				synchronized (AccountManager.roster) {
					return AccountManager.roster.contains(this);
				}
			}
		}
		return false;
	}

	/** Whether the known user with this id sits in one of the contact groups. */
	public static boolean isContact(int userId) {
		Element element = userId > 0 ? ElementFactory.find(userId, 2) : null;
		return element instanceof UserContact && ((UserContact) element).hasContactInGroup();
	}

	/**
	 * True when any non-default root group contains this contact.
	 */
	public boolean hasContactInGroup() {
		ContactGroups contacts = ElementFactory.getRootGroups(-1);
		if (contacts == null) {
			return false;
		} else {
			HashSet<Element> contactSet = new HashSet<>();
			contacts.addAllTo(contactSet);
			Iterator<Element> iter = contactSet.iterator();
			while (iter.hasNext()) {
				Element contact = iter.next();
				if (contact == null) {
					continue;
				}
				if (!contact.isStateDefault() && contact.containsChild(this)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean hasUnreadUnknown() {
		if (this.getId() == NetClient.getSessionRvsId()) {
			return false;
		} else {
			SessionManager.IntPair pair = UserContact.tagSummary.get(this.getId());
			return pair != null && pair.major < 0;
		}
	}

	/**
	 * Sets the edit parameter to empty before parsing. rvs/innercom rebuild inner orgs (rvs only),
	 * the self link and sections; other configurations rebuild the primary group, extra groups and
	 * communities. Every configuration then sets the main section, gender and names. communityId
	 * is reset first, so in rvs/innercom it stays 0.
	 */
	@Override
	public void loadFields(String inputName, String inputRaw, int typeId) {
		super.loadFields(inputName, inputRaw, typeId);
		String rawUrl = UrlParams.setParam(inputRaw, "edit", "");
		UrlParams params = new UrlParams(rawUrl);
		Map<String, String> linkMap = params.toMap();
		this.communityId = 0;
		boolean showLists = SectionSeeder.isRvsType() || SectionSeeder.isInnerComType();
		if (showLists) {
			if (SectionSeeder.isRvsType()) {
				Object keyObj = linkMap.get("inner_orgs");
				String orgValue = TextUtils2.defaultIfNull((String) keyObj, "");
				this.applyInnerOrgs(orgValue);
			}
			int selfId = NetClient.getSessionRvsId();
			if (selfId > 0 && this.getId() == selfId) {
				// Links the session's own element as a main child through super.addChild,
				// bypassing the override's rule.
				super.addChild(AccountManager.getSelf(), true);
			}
			String sectionKeyName = String.format("section_list_%s", NetClient.getGroupKey());
			Object sectionVal = linkMap.get(sectionKeyName);
			String sectionValue = TextUtils2.defaultIfNull((String) sectionVal, "");
			this.applyInnerSections(sectionValue);
		} else {
			int newGroupId = TextUtils2.parseIntOrDefault(linkMap.get("gr_id"), 0);
			// The old primary group is unlinked before groupId changes, because primaryGroup finds
			// it by the old id. The new group is then added through the override, which marks it
			// main.
			if (newGroupId != this.groupId) {
				Element curGroup = this.primaryGroup();
				if (curGroup != unknownGroup) {
					this.removeLinkFrom(curGroup);
				}
				this.groupId = newGroupId;
				if (newGroupId != 0) {
					Element newGroup = ElementFactory.groups.getGroup(newGroupId);
					this.addChild(newGroup, true);
				}
			}
			Object subsResult = linkMap.get("subgroups");
			String subGroups = TextUtils2.defaultIfNull((String) subsResult, "");
			Object otherResult = linkMap.get("other_companies");
			String otherGroups = TextUtils2.defaultIfNull((String) otherResult, "");
			// The two lists are joined, so "3,4" and "8" give "3,4,8". An empty subgroups value
			// yields other_companies alone.
			if (subGroups.length() > 0) {
				if (otherGroups.length() > 0) {
					subGroups = String.format("%s,%s", subGroups, otherGroups);
				}
			} else {
				subGroups = otherGroups;
			}
			// Must run after the groupId update, because applyGroups asks primaryGroup for the
			// group to keep.
			this.applyGroups(subGroups);
			this.applyCommunities(linkMap);
		}
		this.applyMainSection(linkMap);
		String gender = linkMap.get("sex");
		this.applyGender(gender);
		Object firstResult = linkMap.get("firstname");
		this.firstName = TextUtils2.defaultIfNull((String) firstResult, "");
		Object lastResult = linkMap.get("lastname");
		this.lastName = TextUtils2.defaultIfNull((String) lastResult, "");
		Object fioResult = linkMap.get("fio");
		this.fullName = TextUtils2.defaultIfNull((String) fioResult, "");
	}

	/**
	 * Matches a child with this id whose type is 1 or 10.
	 */
	public boolean hasMatchingNote(int noteId) {
		if (this.getChildCount() == 0) {
			return false;
		} else {
			Iterator<Element> iter = this.getChildLinks().values().iterator();
			while (iter.hasNext()) {
				Element child = iter.next();
				if (child.getId() == noteId
						&& (child.getType() == 1 || child.getType() == 10)) {
					return true;
				}
			}
			return false;
		}
	}

	public Element mainCommunityContact() {
		if (this.communityId <= 0) {
			return null;
		} else {
			return ElementFactory.getElement(this.communityId, 4);
		}
	}

	public int getCommunityId() {
		return this.communityId;
	}

	public int getGroupId() {
		return this.groupId;
	}

	/**
	 * Relies on the main group being the first child. Any other first child yields the
	 * placeholder, never null.
	 */
	public Element primaryGroup() {
		Element first = this.getFirstChild();
		if (first != null && first.getType() == 1 && first.getId() == this.groupId) {
			return first;
		} else {
			return this.getUnknownGroup();
		}
	}

	/**
	 * The base code comes from statusType: ONLINE 0, OFFLINE 1, DND 4, unknown -1; DND_OFFLINE
	 * matches no case and keeps -1. An away kind then overrides it, AWAY or INACTIVE with 2 and NA
	 * with 3, so DND plus NA gives 3.
	 */
	public int statusCode() {
		if (this.status == null) {
			return -1;
		} else {
			int result = -1;
			switch (this.status.statusType) {
			case ONLINE: {
				result = 0;
				break;
			}
			case UNKNOWN:
			case UNKNOWN_REQUESTED: {
				result = -1;
				break;
			}
			case DND: {
				result = 4;
				break;
			}
			case OFFLINE: {
				result = 1;
				break;
			}
			}
			switch (this.status.awayKind) {
			case AWAY:
			case INACTIVE: {
				result = 2;
				break;
			}
			case NA: {
				result = 3;
			}
			}
			return result;
		}
	}

	/**
	 * Builds semicolon-separated drawable layers. Calling getStatusType here may queue a status
	 * request. Away overlays are drawn only over an ONLINE or DND base. The flag layer is added
	 * only when the right counter equals 4.
	 */
	public String buildIconString() {
		StringBuilder sb = new StringBuilder();
		sb.append("$user_image;");
		sb.append("@drawable;");
		if (this.status == null) {
			return sb.toString();
		} else {
			boolean hasBase = false;
			StatusType statusType = this.status.getStatusType();
			String fmt = "";
			switch (statusType) {
				case ONLINE:
				case DND: {
					hasBase = true;
					switch (this.status.device) {
						case 1:
							fmt = String.format("vmg_device_onlines_pc%s", "_scale=2.5f");
							break;
						case 2:
							fmt = String.format("vmg_device_onlines_mobile%s", "_scale=2.5f");
							break;
						case 3:
							fmt = String.format("vmg_device_onlines_home_pc%s", "_scale=2.5f");
							break;
						case 4:
							fmt = String.format("vmg_device_onlines_notebook_pc%s", "_scale=2.5f");
							break;
						default:
							fmt = String.format("vmg_cloud_status_online%s", "_scale=2.5f");
					}
					sb.append(fmt);
					break;
				}
				case DND_OFFLINE:
				case OFFLINE: {
					hasBase = false;
					fmt = String.format("vmg_base_net_statuses_offline%s", "_scale=2.5f");
					sb.append(fmt);
					break;
				}
				case UNKNOWN:
				case UNKNOWN_REQUESTED: {
					hasBase = false;
					fmt = String.format("vmg_base_net_statuses_gray%s", "_scale=2.5f");
					sb.append(fmt);
					break;
				}
			}
			if (hasBase) {
				switch (this.status.awayKind) {
					case AWAY:
					case INACTIVE: {
						sb.append(";");
						String fmtAway = String.format("vmg_additional_statuses_away*scale=%sf*ALIGN=BR", 1.75);
						sb.append(fmtAway);
						break;
					}
					case NA: {
						sb.append(";");
						String fmtNa = String.format("vmg_additional_statuses_na*scale=%sf*ALIGN=BR", 1.75);
						sb.append(fmtNa);
						break;
					}
				}
			}
			if (this.isLive()) {
				sb.append(";");
				sb.append(String.format("vmg_live*scale=%sf*ALIGN=TR", 2.0));
			}
			if (this.status.statusType == StatusType.DND || this.status.statusType == StatusType.DND_OFFLINE) {
				// Concatenated into the format string, so "%%" becomes a single "%". The offset
				// moves the DND badge left when an away badge sits in the same corner.
				String growStr = this.status.awayKind != UserContact.AwayKind.NONE ? "|offsetx=-100%%|offsety=0%%" : "";
				sb.append(";");
				String fmtDnd = String.format("vmg_additional_statuses_dnd*scale=%sf*ALIGN=BR" + growStr, 2.0);
				sb.append(fmtDnd);
			}
			int rawCounter = this.getRightCounter();
			if (rawCounter == 4) {
				sb.append(";");
				sb.append(String.format("%s*scale=%sf*ALIGN=TL", MarkListPanel.getFlagIconName(rawCounter, false), 2.0));
			}
			return sb.toString();
		}
	}

	/**
	 * A deleted user shows only the deleted badge in place of every status layer. The live,
	 * unread, flag, favourite and alarm layers follow in every case. Only one unread badge is
	 * drawn, chosen in the order unknown, normal, alternative.
	 */
	public StringBuilder buildIconPath() {
		StringBuilder sb = new StringBuilder();
		sb.append("$user_image;");
		sb.append("@drawable;");
		sb.append("vmg_empty;");
		if (this.status == null) {
			return sb;
		}
		if (this.status.isDeleted()) {
			String deletedIcon = String.format("vmg_linestatus_user_deleted_from_status*scale=%d*ALIGN=BR", 3);
			sb.append(deletedIcon);
		} else {
			StatusType statusType = this.status.getStatusType();
			boolean hasBase = false;
			switch (statusType) {
				case ONLINE:
				case DND: {
					hasBase = true;
					String deviceIcon;
					switch (this.status.device) {
						case 1:
							deviceIcon = String.format("vmg_device_onlines_pc*scale=%d*ALIGN=BR", 3);
							break;
						case 2:
							deviceIcon = String.format("vmg_device_onlines_mobile*scale=%d*ALIGN=BR", 3);
							break;
						case 4:
							deviceIcon = String.format("vmg_device_onlines_notebook_pc*scale=%d*ALIGN=BR", 3);
							break;
						case 3:
							deviceIcon = String.format("vmg_device_onlines_home_pc*scale=%d*ALIGN=BR", 3);
							break;
						default:
							deviceIcon = String.format("vmg_cloud_status_online*scale=%d*ALIGN=BR", 3);
							break;
					}
					sb.append(deviceIcon);
					break;
				}
				case UNKNOWN:
				case UNKNOWN_REQUESTED: {
					String grayIcon = String.format("vmg_base_net_statuses_gray*scale=%d*ALIGN=BR", 3);
					sb.append(grayIcon);
					break;
				}
				case DND_OFFLINE:
				case OFFLINE: {
					String offlineIcon = String.format("vmg_base_net_statuses_offline*scale=%d*ALIGN=BR", 3);
					sb.append(offlineIcon);
					break;
				}
			}
			if (hasBase) {
				switch (this.status.awayKind) {
					case AWAY:
					case INACTIVE: {
						sb.append(";");
						String awayIcon = String.format("vmg_additional_statuses_away*scale=%sf*ALIGN=BR", 4.25f);
						sb.append(awayIcon);
						break;
					}
					case NA: {
						sb.append(";");
						String naIcon = String.format("vmg_additional_statuses_na*scale=%sf*ALIGN=BR", 4.25f);
						sb.append(naIcon);
						break;
					}
				}
			}
			if (this.status.statusType == StatusType.DND || this.status.statusType == StatusType.DND_OFFLINE) {
				String offset = (this.status.awayKind != AwayKind.NONE) ? "|offsetx=-100%%|offsety=0%%" : "";
				sb.append(";");
				String dndIcon = String.format("vmg_additional_statuses_dnd*scale=%d*ALIGN=BR%s", 5, offset);
				sb.append(dndIcon);
			}
		}
		if (this.isLive()) {
			sb.append(";");
			String liveIcon = String.format("%s*scale=%d*ALIGN=TR", "vmg_live", 3);
			sb.append(liveIcon);
		}
		// Example: baseHeight 30 gives a third of 10 and 30/3.75 = 8, so the offset is (8 - 10) *
		// 0.5 = -1.
		float thirdHeight = ImageUtils.getInstance().baseHeight / 3;
		int unreadOffset = (int) ((ImageUtils.getInstance().baseHeight / 3.75f - thirdHeight) * 0.5f);
		if (this.hasUnreadUnknown()) {
			sb.append(";");
			String unreadIcon = String.format("vmg_unread_status0*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, unreadOffset);
			sb.append(unreadIcon);
		} else if (this.hasUnreadNormal()) {
			sb.append(";");
			String unreadIcon = String.format("vmg_unread_status1*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, unreadOffset);
			sb.append(unreadIcon);
		} else if (this.hasUnreadAlt()) {
			sb.append(";");
			String unreadIcon = String.format("vmg_unread_status2*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, unreadOffset);
			sb.append(unreadIcon);
		}
		boolean hasFlag = false;
		int rightCounter = this.getRightCounter();
		if (rightCounter > 0) {
			String flagName = MarkListPanel.getFlagIconName(rightCounter, false);
			sb.append(";");
			String flagIcon = String.format("%s*scale=%d*ALIGN=TL", flagName, 3);
			sb.append(flagIcon);
			hasFlag = true;
		}
		if (Element.favoriteIds.contains(this.getIdPair())) {
			// the star moves down when a flag already occupies the top-left corner
			int starOffset = hasFlag ? (int) (ImageUtils.getDpi(null) * 1.0f / 3.0f) : 0;
			sb.append(";");
			String starIcon = String.format("%s*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
					"vmg_favorites_star_with_white_border", 3, 0, starOffset);
			sb.append(starIcon);
		}
		// Any linked element of type 3 adds the alarm layer, inset by 3 dp on both axes.
		boolean noAlarms = this.countLinked(3) == 0;
		if (!noAlarms) {
			int alarmOffset = TextScaler.dpToPx(3f, ApplicationCustom.getInstance());
			sb.append(";");
			String alarmIcon = String.format("vmg_alarm*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", 3, alarmOffset,
					alarmOffset);
			sb.append(alarmIcon);
		}
		return sb;
	}

	/**
	 * Reads the fields directly, with no status request. Example: ONLINE, AWAY, device 2, date
	 * 1000 gives "online;away;device=mobile;date=1000;userDeleted=false".
	 */
	public String buildStatusText() {
		StringBuilder sb = new StringBuilder();
		if (this.status == null) {
			return "status is null";
		}
		boolean hasBase = false;
		switch (this.status.statusType) {
			case ONLINE: {
				hasBase = true;
				sb.append("online");
				break;
			}
			case DND: {
				hasBase = true;
				sb.append("dnd");
				break;
			}
			case OFFLINE: {
				hasBase = false;
				sb.append("offline");
				break;
			}
			case UNKNOWN:
			case UNKNOWN_REQUESTED: {
				hasBase = false;
				sb.append("unknown");
				break;
			}
			case DND_OFFLINE: {
				hasBase = false;
				sb.append("dnd_offline");
			}
		}
		if (hasBase) {
			switch (this.status.awayKind) {
				case AWAY: {
					sb.append(";");
					sb.append("away");
					break;
				}
				case INACTIVE: {
					sb.append(";");
					sb.append("inactive");
					break;
				}
				case NA: {
					sb.append(";");
					sb.append("na");
					break;
				}
			}
		}
		String deviceStr = "device=";
		switch (this.status.device) {
			case 0:
				deviceStr += "web";
				break;
			case 1:
				deviceStr += "pc";
				break;
			case 2:
				deviceStr += "mobile";
				break;
			case 3:
				deviceStr += "pc_home";
				break;
			case 4:
				deviceStr += "pc_laptop";
				break;
			default:
				deviceStr += String.valueOf(this.status.device);
		}
		sb.append(";");
		sb.append(deviceStr);
		sb.append(";");
		sb.append(String.format("date=%s", String.valueOf(this.status.date)));
		sb.append(";");
		sb.append(String.format("userDeleted=%s", String.valueOf(this.status.isDeleted())));
		return sb.toString();
	}

	/**
	 * Returns a non-default root group, other than id -1000, that contains this contact. HashSet
	 * order decides which one when several match.
	 */
	public Element findCommonContact() {
		ContactGroups contacts = ElementFactory.getRootGroups(-1);
		if (contacts == null) {
			return null;
		} else {
			Element found = null;
			HashSet<Element> contactSet = new HashSet<>();
			contacts.addAllTo(contactSet);
			Iterator<Element> iter = contactSet.iterator();
			while (iter.hasNext()) {
				Element contact = iter.next();
				if (contact != null && !contact.isStateDefault() && contact.getId() != -1000
						&& contact.containsChild(this)) {
					found = contact;
					break;
				}
			}
			return found;
		}
	}

	/**
	 * An unknown status returns an empty description with 0, because buildStatusDescription
	 * returns "" for a null state. Otherwise the SEROBJ rows for this id and type 1 are read:
	 * column 3 as the focus time and column 5 as ";"-separated parts with d= and idlefd=. The last
	 * row wins, and without idlefd the idle start equals the focus time.
	 */
	public Summary loadSerObj() {
		int focus = 0;
		int date = 0;
		int doc = 0;
		if (this.status == null || this.status.isStatusUnknown()) {
			return new Summary(buildStatusDescription(null, 0, 0, 0), 0);
		} else {
			this.getGroupCount();
			QueryBuilder queryBuilder = new QueryBuilder("SEROBJ");
			queryBuilder.values.put("SO_ID", this.id);
			queryBuilder.values.put("SO_TYPE", 1);
			Cursor cursor = null;
			try {
				cursor = DatabaseHelper.rawQuery(queryBuilder.build("*"));
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					do {
						focus = cursor.getInt(3);
						String serverString = cursor.getString(5);
						TextUtils2.StringScanner sc = new TextUtils2.StringScanner(serverString);
						int idleFrom = focus;
						while (!sc.isEnd()) {
							String part = sc.readUntilString(";");
							if (part != null) {
								if (part.startsWith("d=")) {
									doc = TextUtils2.parseIntOrDefault(part.replace("d=", "").trim(), 0);
								} else if (part.startsWith("idlefd=")) {
									idleFrom = TextUtils2.parseIntOrDefault(part.replace("idlefd=", "").trim(), 0);
								}
							}
						}
						date = idleFrom;
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return new Summary(this.buildStatusDescription(this.status, focus, date, doc), date);
		}
	}

	/**
	 * Only the last row is kept, formatted as status and date tags. No rows give "".
	 */
	public String loadStatusHistory() {
		QueryBuilder queryBuilder = new QueryBuilder("SEROBJ");
		queryBuilder.values.put("SO_ID", this.id);
		queryBuilder.values.put("SO_TYPE", 1);
		String history = "";
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.rawQuery(queryBuilder.build("SO_SERMOD", "SO_SERCNT"));
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int date = cursor.getInt(0);
					history = String.format("<status>%s</status><date>%d</date>", cursor.getString(1), date);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return history;
	}

	/**
	 * Uses the user_post_caption_<key> property, falling back to the formatted
	 * user_default_hierarchy_pos_<key> property. A blank key returns null.
	 */
	public String getCaption(String keyName) {
		if (TextUtils2.isBlank(keyName)) {
			return null;
		} else {
			String caption = this.getProperty(String.format("%s%s", "user_post_caption_", keyName), null);
			if (TextUtils2.isBlank(caption)) {
				caption = PositionFormatter.format(
						this.getProperty(String.format("%s%s", "user_default_hierarchy_pos_", keyName), null));
			}
			return caption;
		}
	}

	/**
	 * A deleted user gets a gendered word plus the formatted lastTime. Otherwise an offline prefix
	 * or the online phrase is followed by the time. For an away user idle 600 seconds, minutes =
	 * 10, giving the gendered inactive word and " 10 мин". Zero or fewer minutes give the "just
	 * active" phrase, and 60 or more append the formatted idle start. DND adds a lower-cased
	 * suffix in parentheses, timed from focusBase when that is positive.
	 */
	public String buildStatusDescription(StatusState status, int lastTime, int idleFrom, int focusBase) {
		StringBuilder sb = new StringBuilder();
		if (status != null && !this.status.isStatusUnknown()) {
			if (this.status.isDeleted()) {
				if (SectionSeeder.isRvsType()) {
					sb.append(this.isFemale() ? "Уволена" : "Уволен");
				} else {
					sb.append(this.isFemale() ? "Удалена" : "Удален");
				}
				sb.append(" ");
				sb.append(TextUtils2.formatTimestampSecondsOptional(lastTime, true).toLowerCase());
			} else {
				String idleText = null;
				boolean hasState = true;
				boolean shownAway = false;
				// set when the text ends with a time that still has to be appended
				boolean showTime = false;
				boolean isDnd = this.status.statusType == StatusType.DND_OFFLINE || this.status.statusType == StatusType.DND;
				switch (this.status.statusType) {
				case ONLINE:
				case DND: {
					hasState = true;
					break;
				}
				case OFFLINE:
				case DND_OFFLINE: {
					hasState = false;
					showTime = true;
					sb.append("Не в сети с ");
					break;
				}
				}
				if (isDnd) {
					idleText = "Не беспокоить";
					if (focusBase > 0) {
						String timePart = TextUtils2.formatTimeAgoLower(focusBase);
						idleText = String.format("%s с %s", idleText, timePart);
					}
				}
				if (hasState) {
					switch (this.status.awayKind) {
					case AWAY:
					case NA:
					case INACTIVE: {
						shownAway = true;
						showTime = true;
						if (sb.toString().length() != 0) {
							sb.append(" ");
						}
						break;
					}
					default: {
						sb.append("В сети");
						break;
					}
					}
				}
				if (showTime) {
					boolean timeShown = false;
					if (shownAway) {
						// Uses the device clock, not the session clock, against the idle start.
						int minutes = ((int) (System.currentTimeMillis() / 1000L) - idleFrom) / 60;
						if (minutes <= 0) {
							sb.append(this.isFemale() ? "Была активна" : "Был активен");
							sb.append(" только что");
							timeShown = true;
						} else if (minutes >= 60) {
							sb.append(this.isFemale() ? "Неактивна" : "Неактивен");
							sb.append(" с ");
						} else {
							sb.append(this.isFemale() ? "Неактивна" : "Неактивен");
							sb.append(String.format(" %d мин", minutes));
							timeShown = true;
						}
					}
					if (!timeShown) {
						String ago = TextUtils2.formatTimeAgoLower(idleFrom);
						sb.append(ago);
					}
				}
				if (idleText != null) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append("(");
					sb.append(idleText.toLowerCase());
					sb.append(")");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same diff as applyCommunities: the parsed type-4 list is compared with the stored set, new
	 * elements are linked and stale ones unlinked. It runs only in rvs/innercom.
	 */
	private void applyInnerSections(String sectionList) {
		if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType()) {
			HashSet<Element> existing = null;
			HashSet<Element> val = sectionsByContact.get(this);
			if (val != null) {
				existing = new HashSet<>();
				existing.addAll(val);
			}
			if (existing == null) {
				existing = new HashSet<>();
			}
			HashSet<Element> newSet = new HashSet<>();
			ElementFactory.parseInto(newSet, sectionList, 4);
			Iterator<Element> iter = newSet.iterator();
			while (iter.hasNext()) {
				Element ele = iter.next();
				if (!existing.remove(ele)) {
					this.addChild(ele, false);
				}
			}
			Iterator<Element> iter2 = existing.iterator();
			while (iter2.hasNext()) {
				Element ele2 = iter2.next();
				ele2.unlinkFrom(this);
			}
			if (newSet.size() > 0) {
				sectionsByContact.put(this, newSet);
			} else {
				sectionsByContact.remove(this);
			}
		}
	}

	/**
	 * Same diff pattern for type-1 elements, in the rvs configuration only.
	 */
	private void applyInnerOrgs(String orgList) {
		if (SectionSeeder.isRvsType()) {
			HashSet<Element> existing = null;
			HashSet<Element> val = innerOrgsByContact.get(this);
			if (val != null) {
				existing = new HashSet<>();
				existing.addAll(val);
			}
			if (existing == null) {
				existing = new HashSet<>();
			}
			HashSet<Element> newSet = new HashSet<>();
			ElementFactory.parseInto(newSet, orgList, 1);
			Iterator<Element> iter = newSet.iterator();
			while (iter.hasNext()) {
				Element ele = iter.next();
				if (!existing.remove(ele)) {
					this.addChild(ele, false);
				}
			}
			Iterator<Element> iter2 = existing.iterator();
			while (iter2.hasNext()) {
				Element ele2 = iter2.next();
				ele2.unlinkFrom(this);
			}
			if (newSet.size() > 0) {
				innerOrgsByContact.put(this, newSet);
			} else {
				innerOrgsByContact.remove(this);
			}
		}
	}

	/** Avatar drawable made for a given size tag. */
	public static class ScaledAvatar {
		public android.graphics.drawable.Drawable drawable;
		public boolean needsRounding;
	}

	/** Avatar with the overlays/size tag given (status flags optional). */
	public ScaledAvatar getScaledAvatar(String overlays, boolean showStatusFlags, boolean loadTempAvatar, String sizeTag) {
		// A null result from buildAvatar still yields an object, with a null drawable and
		// needsRounding false.
		AvatarResult result = buildAvatar(overlays, showStatusFlags, loadTempAvatar, sizeTag);
		ScaledAvatar avatar = new ScaledAvatar();
		if (result != null) {
			avatar.drawable = result.avatarDrawable;
			avatar.needsRounding = result.avatarNeedsRounding;
		}
		return avatar;
	}

	/** Main community (type 4) of the user (else the first of its sections, as rvs and innercom link them), null when none. */
	public Element getCommunity() {
		if (this.communityId > 0) {
			return ElementFactory.getElement(this.communityId, 4);
		}
		// HashSet order decides which section is returned when there are several.
		HashSet<Element> sections = sectionsByContact.get(this);
		return sections == null || sections.isEmpty() ? null : sections.iterator().next();
	}

	/** Organisation (type 1 parent) of the user, null when none. */
	public Element getOrganization() {
		// The placeholder group is never returned.
		Element parent = getParentOfType(1);
		return parent != null && parent.getType() == 1 && parent != unknownGroup ? parent : null;
	}

	/** Login of the user (the session's login for the logged-in user). */
	public String getLogin() {
		// For the logged-in user the login comes from the session rather than from the stored
		// property.
		if (getId() > 0 && getId() == NetClient.getSessionRvsId()) {
			return NetClient.getCurrentLogin();
		}
		return getProperty("login", "");
	}

	/** The user is in one of the contact-list groups. */
	public boolean isInContacts() {
		// Looks for any non-default element of type -1 among this contact's child links.
		for (Element parent : getChildLinks().getAll()) {
			if (parent != null && parent.getType() == -1 && !parent.isStateDefault()) {
				return true;
			}
		}
		return false;
	}
}
