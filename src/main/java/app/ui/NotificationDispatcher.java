package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.apps.AttachmentHelper;
import app.apps.CatalogStore;
import app.apps.ChannelStorage;
import app.apps.ElementCounter;
import app.apps.EventSender;
import app.apps.MarkManager;
import app.apps.MessageSubscriber;
import app.badge.BadgeCounter;
import app.contacts.SettingsFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.session.SessionManager.IntPair;
import app.text.BbCodeParser;
import app.text.TextUtils2;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.NotificationResponseReceiver;

public class NotificationDispatcher {
	public static HashMap<Integer, HashSet<TypeState>> typeElements = new HashMap<Integer, HashSet<TypeState>>();
	public static HashMap<Integer, HashSet<Element>> postponedElements = new HashMap<Integer, HashSet<Element>>();
	public static HashMap<Integer, HashSet<EventKey>> postponedEvents = new HashMap<Integer, HashSet<EventKey>>();
	public static HashMap<Integer, HashSet<EventKey>> lastEvents = new HashMap<Integer, HashSet<EventKey>>();

	private static boolean silentEnabled;

	public static Runnable badgeCountRunnable = null;

	private static NotificationDispatcher instance;
	private static Context context;
	private AttachmentHelper.AttachmentSettings channelFolder = null;
	private AttachmentHelper.AttachmentSettings noteFolder = null;
	private static int updateDepth;

	static public class EventKey {
		public int firstId;
		public int secondId;
		public int type;
		public long date;
		private IntPair cachedKey;

		public EventKey(int firstId, int secondId, int type, long date) {
			this.firstId = firstId;
			this.secondId = secondId;
			this.type = type;
			this.date = date;
		}

		public IntPair getRef() {
			// The pair is built once from the current ids; later writes to firstId or secondId do
			// not reach it.
			if (cachedKey == null) {
				cachedKey = new IntPair(firstId, secondId);
			}

			return cachedKey;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			EventKey event = (EventKey)obj;
			return type == event.type && firstId == event.firstId && secondId == event.secondId && date == event.date;
		}

		@Override
		public int hashCode() {
			// This hashes the same four fields equals compares, so equal keys always hash alike.
			return String.format("%d:%d:%d:%d", firstId, secondId, type, date).hashCode();
		}
	}

	static public class TypeState {
		public Element element;
		public int type;
		public int id;
		public HashMap<IntPair, Integer> visibleEvents;
		public HashMap<IntPair, Integer> dbEvents;
		public long maxDate;

		public TypeState(Element el, int type, int id) {
			element = el;
			this.type = type;
			this.id = id;
			visibleEvents = new HashMap<IntPair, Integer>();
			dbEvents = new HashMap<IntPair, Integer>();
			maxDate = 0;
		}

		private void raiseMaxDate(int date) {
			// The date is widened to long before comparing; this overload serves cursor columns
			// read with getInt.
			long longDate = date;
			if (longDate > maxDate) {
				maxDate = longDate;
			}
		}

		private void raiseMaxDate(long date) {
			if (date > maxDate) {
				maxDate = date;
			}
		}

		// события элемента, которые новее последней сохранённой даты
		private HashMap<IntPair, Integer> loadEvents() {
			// This rebuilds maxDate from scratch and returns only events newer than the saved
			// last-read date for this type. Every row raises maxDate, including rows already read,
			// so getMaxEventDate sees the newest date the store holds. The map value is an event
			// date for types 1 and 3 but a count for types 4, 5 and 7. Later code builds EventKey
			// dates from that value either way.
			Cursor cursor = null;
			maxDate = 0;
			long seenDate = getSavedLastEventDate(type); // последняя
										// прочитанная
										// дата
			HashMap<IntPair, Integer> list = new HashMap<IntPair, Integer>();

			// Unsupported types yield an empty map, and maxDate stays 0.
			if (!isSupportedType(type)) {
				return list;
			}

			switch (type) {
				case 1 : {
					try {
						if (element != null) {
							int idUser = element.getId();
							cursor = DatabaseHelper.rawQuery(DbQueries.ElementQueries.messagesQuery(idUser));
							// Messages and chats share one map, so a chat row with the same pair
							// replaces the message row's date.
							if (cursor != null && cursor.getCount() > 0
									&& cursor.moveToFirst()) {
								do {
									int firstId = cursor.getInt(0);
									int secondId = cursor.getInt(1);
									int date = cursor.getInt(5);
									raiseMaxDate(date);
									if (date > seenDate) {
										list.put(new IntPair(firstId, secondId),
												date);
									}
								} while (cursor.moveToNext());
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
					try {
						if (element != null) {
							int idUser = element.getId();
							cursor = DatabaseHelper.rawQuery(DbQueries.ChatIds.chatQuery(idUser));
							if (cursor != null && cursor.getCount() > 0
									&& cursor.moveToFirst()) {
								do {
									int firstId = cursor.getInt(0);
									int secondId = cursor.getInt(1);
									int mdate = cursor.getInt(2);
									raiseMaxDate(mdate);
									if (mdate > seenDate) {
										list.put(new IntPair(firstId, secondId),
												mdate);
									}
								} while (cursor.moveToNext());
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				}
				break;
				case 2 : {
					try {
						if (element != null && ElementCounter.isTracked(element)) {
							cursor = DatabaseHelper.rawQuery(DbQueries.ChannelQueries.importantEventsQuery(
									element.getId(), element.getType()));
							if (cursor != null && cursor.getCount() > 0
									&& cursor.moveToFirst()) {
								do {
									int continueId = cursor.getInt(0);
									int nZone = cursor.getInt(1);
									int pricedate = cursor.getInt(2);
									raiseMaxDate(pricedate);
									if (pricedate > seenDate) {
										list.put(new IntPair(continueId, nZone),
												pricedate);
									}
								} while (cursor.moveToNext());
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				}
				break;
				case 3 : {
					try {
						if (element != null) {
							cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.marksQuery(element.getType(),
									element.getId()));
							if (cursor != null && cursor.getCount() > 0
									&& cursor.moveToFirst()) {
								do {
									int id_st = cursor.getInt(0);
									int nZone = cursor.getInt(1);
									int date = cursor.getInt(12);
									raiseMaxDate(date);
									if (date > seenDate) {
										list.put(new IntPair(id_st, nZone), date);
									}
								} while (cursor.moveToNext());
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}

				}
				break;
				case 4 : {
					if (element instanceof Element.TaskElement) {
						int uCount = element.countChildrenOfType(4);
						// The key is the element's (type, id) and the value its count of type-4
						// children. The deadline only decides whether the element counts as new.
						long date = ((Element.TaskElement)element).deadline;
						raiseMaxDate(date);
						if (uCount > 0 && date > seenDate) {
							list.put(new IntPair(element.getType(),
									element.getId()), uCount);
						}
					}
				}
				break;
				case 5 : {
					if (element instanceof Element.SettingsElement) {
						// There is no date filter, so any settings element with type-5 children is
						// reported on every load.
						int count = ((Element.SettingsElement)element).countChildrenOfType(5);
						if (count > 0) {
							list.put(
									new IntPair(element.getType(), element.getId()),
									count);
						}
					}
				}
				break;
				case 6 : {
					// One fixed placeholder key with value 0 means type 6 always has exactly one
					// event.
					list.put(new IntPair(0, 0), 0);
				}
				break;
				case 7 : {
					if (element instanceof Element.LinkElement) {
						int count = element.countLinked(7);
						if (count > 0) {
							long date = element
									.getCounterOfType(7);
							raiseMaxDate(date);
							if (date > seenDate) {
								list.put(
										new IntPair(element.getType(), element.getId()),
										count);
							}
						}
					}
				}
				break;
				default :
					break;
			}

			return list;
		}

		/**
		 * Persisted shown events are merged into the in-memory lastEvents first, so events shown
		 * before a restart are still filtered out. A postponed element moves its whole list into
		 * lastEvents and empties it, so those events stay hidden after the postponement is lifted.
		 * Each postponed event is likewise marked as seen, and events already seen are dropped.
		 * The finally always writes lastEvents back; if nothing is recorded for the type,
		 * saveLastEvents does nothing.
		 */
		private void filterNewEvents(HashMap<IntPair, Integer> list) {
			if (list == null || list.size() == 0) {
				return;
			}

			// составляем множество lastEvents, чтобы не показывать старые
			// события
			HashSet<EventKey> hs = NotificationDispatcher.loadLastEvents(
					type);
			NotificationDispatcher.addAllLastEvents(type, hs);
			try {
				if (NotificationDispatcher.isElementPostponed(type,
						element)) {
					NotificationDispatcher.storeLastEvents(type, list);
					list.clear();
					return;
				}

				// убираем отложенные и уже показанные события
				Iterator<Map.Entry<IntPair, Integer>> iter = list.entrySet().iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						Map.Entry<IntPair, Integer> next = iter.next();
						if (NotificationDispatcher.isEventPostponed(type,
								next.getKey(), next.getValue())) {
							iter.remove();
							NotificationDispatcher.addLastEventToSet(
									type, next.getKey(), next.getValue());
							continue;
						}
						if (NotificationDispatcher.containsLastEvent(
								type, next.getKey(), next.getValue())) {
							iter.remove();
							continue;
						}
					}
				}
			} finally {
				NotificationDispatcher.saveLastEvents(type,
						NotificationDispatcher.lastEvents.get(type));
			}
		}

		// результаты: 2 - есть изменения, 1 - часть прежних событий ушла,
		// 0 - без изменений, -1 - события пропали, -2 - событий нет
		public ActionResult computeUpdate() {
			// The two passes compare different maps. dbEvents is checked after filterNewEvents has
			// dropped postponed and already-shown events; visibleEvents is checked against the
			// unfiltered loadEvents result. Example with a previous map {A:10, B:20}: a new {A:10,
			// B:20} gives 0, {A:10} gives 1 (every new key matches but an old key is gone), and
			// {A:10, C:30} or {A:11} gives 2. Each finally replaces the stored map with the new
			// one, so the next call compares against this call's result even if a comparison
			// threw.
			int visibleResult = -2;
			int dbResult = -2;
			int totalCount = 0;
			HashMap<IntPair, Integer> newEvents = loadEvents();
			HashMap<IntPair, Integer> dbEvents = new HashMap<IntPair, Integer>();
			dbEvents.putAll(newEvents);

			filterNewEvents(dbEvents);
			try {
				if (dbEvents.size() != 0) {
					if (this.dbEvents == null || this.dbEvents.size() == 0) {
						dbResult = 2;
					} else {
						synchronized(this.dbEvents) {
							boolean modified = false;
							int im = 0; // количество новых элементов,
										// присутствующих в прежних
							for (Map.Entry<IntPair, Integer> dbEvent : dbEvents.entrySet()) {
								if (dbEvent == null) {
									continue;
								}
								Integer date = this.dbEvents.get(dbEvent.getKey());
								if (date == null) {
									modified = true;
									break;
								}

								if (!date.equals(dbEvent.getValue())) {
									modified = true;
									break;
								}

								im++;
							}

							if (!modified) {
								if (im == this.dbEvents.size()) {
									dbResult = 0;
								} else {
									dbResult = 1;
								}
							} else {
								dbResult = 2;
							}
						}
					}
				} else {
					if (this.dbEvents != null && this.dbEvents.size() > 0) {
						dbResult = -1;
					} else {
						dbResult = -2;
					}
				}
			} finally {
				this.dbEvents.clear();
				this.dbEvents.putAll(dbEvents);
			}

			try {
				if (newEvents.size() != 0) {
					if (visibleEvents == null || visibleEvents.size() == 0) {
						visibleResult = 2;
					} else {
						synchronized(visibleEvents) {
							boolean modified = false;
							int im = 0; // количество новых элементов,
										// присутствующих в прежних
							for (Map.Entry<IntPair, Integer> dbEvent : newEvents.entrySet()) {
								if (dbEvent == null) {
									continue;
								}
								Integer date = visibleEvents.get(dbEvent.getKey());
								if (date == null) {
									modified = true;
									break;
								}

								if (!date.equals(dbEvent.getValue())) {
									modified = true;
									break;
								}

								im++;
							}

							if (!modified) {
								if (im == visibleEvents.size()) {
									visibleResult = 0;
								} else {
									visibleResult = 1;
								}

							} else {
								visibleResult = 2;
							}
						}
					}
				} else {
					if (visibleEvents != null && visibleEvents.size() > 0) {
						visibleResult = -1;
					} else {
						visibleResult = -2;
					}
				}
			} finally {
				SessionManager.logEvent("-A-N-M-", String.format("act t:%s,e:%s,o:%s -> n:%s, dbres=%d, visres=%d", NotificationDispatcher.getTypeLabel(type), element == null ? "null" : element.toString(), visibleEvents.toString(), newEvents.toString(), visibleResult, dbResult));
				visibleEvents.clear();
				visibleEvents.putAll(newEvents);
			}

			return new ActionResult(visibleResult, dbResult, totalCount);
		}

		public int countUnread() {
			// This counts visible events minus those postponed or already seen. Unlike
			// filterNewEvents, it neither moves events into lastEvents nor persists them.
			if (NotificationDispatcher.isElementPostponed(type,
					element)) {
				return 0;
			}

			// пустое множество означает, что отложены все события
			HashSet<EventKey> postponed = NotificationDispatcher.getPostponedEvents(type);
			// A null set means nothing is postponed for this type; only an empty, non-null set
			// means all events are.
			if (postponed != null && postponed.size() == 0) {
				return 0;
			}

			// составляем множество lastEvents, чтобы не показывать старые
			// события
			HashSet<EventKey> hs = NotificationDispatcher.loadLastEvents(type);
			NotificationDispatcher.addAllLastEvents(type, hs);

			HashSet<EventKey> lEvents = NotificationDispatcher.lastEvents.get(type);

			int count = 0;
			if (visibleEvents != null) {
				count = visibleEvents.size();
				synchronized(visibleEvents) {
					for (Map.Entry<IntPair, Integer> visibleEvent : visibleEvents.entrySet()) {
						IntPair k = visibleEvent.getKey();
						// The EventKey is rebuilt from the map value, so for count-valued types
						// the date compared here is the count.
						int date = visibleEvent.getValue();
						EventKey ikey = new NotificationDispatcher.EventKey(k.major,
								k.minor, type, date);
						if ((postponed != null && postponed.contains(ikey)) || (lEvents != null && lEvents.contains(ikey))) {
							count--;
						}
					}
				}
			}

			return count;
		}

		@Override
		public String toString() {
			String elStr = "null";
			if (element != null) {
				elStr = element.toString();
			}
			return String.format("eni:el=%s,t=%s", elStr, NotificationDispatcher.getTypeLabel(type));
		}
	}

	static public class NotificationEntry {
		public Element element;
		public int type;
		public boolean visible;
		public int count;
		public int initialCount;
		public long date;
		public long lastUpdate = 0;
		public int pushId;
		public boolean sent;
		public boolean silent;
		public boolean active;

		public NotificationEntry(Element element, int type, long date, int pushId) {
			this.element = element;
			this.type = type; // тип уведомления
			this.pushId = pushId;
			this.visible = true;
			this.silent = false;
			this.active = true;
			if (element != null) {
				this.count = element.countChildrenOfType(type);
				this.visible = this.count > 0;
			} else {
				// Without an element, a push entry counts 1 when pushId is non-negative and 0
				// otherwise, and visible stays true.
				this.count = pushId >= 0 ? 1 : 0;
			}

			this.initialCount = this.count;
			this.date = date;
			// A zero date means now, in session seconds.
			if (this.date == 0) {
				this.date = NetClient.getSessionSeconds();
			}
			this.sent = false;
		}

		public int getId() {
			// Push entries (type 100) are identified by pushId; all others by element id, or 0
			// without an element.
			if (type != 100) {
				return element != null ? element.getId() : 0;
			}

			return pushId;
		}

		public String getKey() {
			// Examples: type 6 gives "6:0:0:-3"; push 17 gives "100:0:0:17"; type 3 for element id
			// 42 of object type 2 gives "3:42:2"; a missing element leaves just "3".
			String baseKey = String.valueOf(type);
			switch (type) {
				case 6 :
					baseKey += ":0:0:-3";
				break;
				case 100 :
					baseKey += ":0:0:" + String.valueOf(pushId);
				break;
				default : {
					if (element != null) {
						baseKey += String.format(":%d:%d", element.getId(),
								element.getType());
					}
				}
				break;
			}

			return baseKey;
		}

		public String getText() {
			return buildText(false);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			NotificationEntry ne = (NotificationEntry)obj;
			if (type != ne.type) {
				return false;
			}

			// Non-push types compare only the element and ignore pushId; push entries compare only
			// pushId.
			if (type != 100) {
				return TextUtils2.objectsEqual(element, ne.element);
			}

			if (pushId != ne.pushId) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return getId() * 31 + type;
		}

		public String buildText(boolean shortLabel) {
			StringBuilder builder = new StringBuilder();
			String text;
			if (element != null) {
				switch (type) {
					case 1 : // новые сообщения
					{
						boolean userName = false;
						// The ExtraInfoElement label is used in both forms; a UserContact last
						// name only in the short form.
						if (element instanceof UserContact) {
							if (shortLabel) {
								userName = true;
								text = ((UserContact)element).lastName;
								builder.append(text);
							}
						} else if (element instanceof Element.ExtraInfoElement) {
							userName = true;
							text = ((Element.ExtraInfoElement)element).label;
							builder.append(text);
						}

						if (!userName) {
							builder.append(element.getDefaultTitle());
						}

						if (shortLabel) {
							text = String.format(" (%s)", String.valueOf(element.countChildrenOfType(type)));
						} else {
							text = String.format(" (непрочитано: %s)", String.valueOf(element.countChildrenOfType(type)));
						}

						builder.append(text);
					}
					break;
					case 2 : {
						builder.append(element.getDefaultTitle());

						if (shortLabel) {
							text = String.format(" (в: %s)", String.valueOf(element.countChildrenOfType(type)));
						} else {
							text = String.format(" (важных: %s)", String.valueOf(element.countChildrenOfType(type)));
						}

						builder.append(text);
					}
					break;
					case 3 :
					// In the short form, a non-note element breaks out of the switch here. It then
					// shows only a user's last name (element type 2 UserContact) or nothing, never
					// the title.
					case 7 : {
						if (shortLabel) {
							if (element.getType() != -10) {
								if (element.getType() == 2 && element instanceof UserContact) {
									builder.append(((UserContact)element).lastName);
								}
								break;
							}
							builder.append("Заметка:");
						} else {
							builder.append("Напоминание к ");
							if (element.getType() == -10) {
								builder.append("заметке ");
							} else if (element.getType() == 2) {
								builder.append("пользователю ");
							}
						}
						builder.append(element.getDefaultTitle());
					}
					break;
					case 4 : {
						text = element.getDefaultTitle();
						if (shortLabel) {
							text = BbCodeParser.getPreviewText(text);
						}
						builder.append(text);
					}
					break;
					case 5 : {
						text = "";
						if (element instanceof Element.SettingsElement) {
							Element.SettingsElement el = (Element.SettingsElement)element;
							if (el.settingsType.equals("BIM_VERSION")) {
								text = "Появилась новая версия!";
							}
						}
						builder.append(text);
					}
					break;
					case 6 : {
						text = "Авторизация";
						builder.append(text);
					}
					break;
					default :
						break;
				}

			} else {
				if (type == 100) {
					text = "Push для id=" + String.valueOf(pushId);
					builder.append(text);
				}

			}

			return builder.toString();
		}
	}

	private static long silentFrom;
	private static long silentTo;

	public static Context getContext() {
		if (context == null) {
			context = ApplicationCustom.getAppContext();
		}
		return context;
	}

	static public class ActionResult {
		/**
		 * The first argument goes into dbState and the second into visState.
		 */
		public ActionResult(int dbResult, int visResult, int count) {
			this.dbState = dbResult;
			this.visState = visResult;
			this.totalCount = count;
		}

		public int dbState;
		public int visState;
		public int totalCount;
	}

	public static final class TitleComparator implements Comparator<TypeState> {
		@Override
		public int compare(TypeState first, TypeState second) {
			// Nulls sort last, then items without an element. Titles compare case-insensitively,
			// with a null title read as "".
			if (first == null && second == null) {
				return 0;
			}
			if (second == null) {
				return -1;
			}
			if (first == null) {
				return 1;
			}
			Element firstElement = first.element;
			if (firstElement == null && second.element == null) {
				return 0;
			}
			if (second.element == null) {
				return -1;
			}
			if (firstElement == null) {
				return 1;
			}
			return TextUtils2.defaultIfNull(firstElement.getDefaultTitle(), "")
					.compareToIgnoreCase(TextUtils2.defaultIfNull(second.element.getDefaultTitle(), ""));
		}
	}

	private NotificationDispatcher() {
	}

	private static Class getActivityClass(int type) {
		Class dstClass;
		switch (type) {
			case 6 :
				dstClass = ContactsMainMenuActivity.class;
			break;
			default :
				dstClass = ContactsMainMenuActivity.class;
		}
		return dstClass;
	}

	public static ArrayList<TypeState> getSortedTypeStates(int type) {
		ArrayList<TypeState> list = new ArrayList<TypeState>();
		HashSet<TypeState> set = typeElements.get(type);
		if (set != null && set.size() > 0) {
			for (TypeState ti : set) {
				// Only items with something unread are returned.
				if (ti != null && ti.countUnread() > 0) {
					list.add(ti);
				}
			}
		}
		Collections.sort(list, new TitleComparator());
		return list;
	}

	public static List<Integer> getActiveTypes() {
		ArrayList<Integer> objTypes = new ArrayList<Integer>();

		for (Map.Entry<Integer, HashSet<TypeState>> brechNotifications : typeElements.entrySet()) {
			Integer ntype = brechNotifications.getKey();
			if (ntype == null) {
				continue;
			}

			if (!NotificationDispatcher.isSupportedType(ntype)) {
				continue;
			}

			HashSet<TypeState> notifItems = brechNotifications.getValue();
			if (notifItems == null || notifItems.size() == 0) {
				continue;
			}

			int count = 0;
			for (TypeState ti : notifItems) {
				if (ti != null) {
					count += ti.countUnread();
				}

				// The loop stops at the first item with unread events, since one is enough to list
				// the type.
				if (count > 0) {
					break;
				}
			}

			if (count > 0) {
				objTypes.add(ntype);
			}
		}

		Collections.sort(objTypes, new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				Integer typeId1 = (Integer)obj1;
				Integer typeId2 = (Integer)obj2;
				if (typeId1 == null && typeId2 == null) {
					return 0;
				}

				if (typeId2 == null) {
					return -1;
				}
				if (typeId1 == null) {
					return 1;
				}

				// Types are sorted in ascending number order.
				return typeId1 - typeId2;
			}
		});

		return objTypes;
	}

	private static void showNotificationForType (final int type, final NotificationManager nMgr, final Context context, final boolean vl, final long activationDate) {
		Runnable showDevice = new Runnable() {
			@Override
			public String toString() {
				return "ANM.showNotificationForType:t=" + type;
			}

			@Override
			public void run() {
				try {
					Caption ticker = buildCaption(type);
					// No caption means nothing unread. The type's notification is removed and its
					// read marker advanced, both in prefs and in memory.
					if (ticker == null) {
						AppLog.logWarning("-A-N-M-", "captionInfo=null");
						cancelNotificationForType(type, nMgr);
						resetLastEvents(type, "showNotificationForType c=n");
						removeLastEvents(type);
						return;
					}

					if (nMgr == null) {
						AppLog.logWarning("-A-N-M-", "nMgr=null");
						return;
					}

					String title = ticker.title;
					String text = ticker.text;
					String tag = ticker.tag;

					// Both all-day silence (1) and the current silent window (0) suppress the
					// post; an already shown notification is left as is.
					boolean isSilentTime = getSilentModeStatus() >= 0;
					if (isSilentTime) {
						AppLog.logWarning("-A-N-M-","nowSilentTime - no notification");
						return;
					}

					// getChannelId receives the inverse of vl, so the channel depends on whether
					// this update alerts.
					boolean newChannel = !vl;

					String notificationChannelId = NotificationChannels.getChannelId(type, newChannel);
					androidx.core.app.NotificationCompat.Builder mBuilder = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						mBuilder = new androidx.core.app.NotificationCompat.Builder(context, notificationChannelId);
					} else {
						mBuilder = new androidx.core.app.NotificationCompat.Builder(context);
					}

					boolean notAlone = SectionSeeder.isOrganizationType() || SectionSeeder.isInnerComType();
					String color = notAlone ? "#000000" : "#6C7496";
					mBuilder.setLargeIcon(getTypeBitmap(type)).setSmallIcon(getTypeIconResId(type, false))
							.setColor(Color.parseColor(color))
							.setContentTitle(title).setContentText(text);
					mBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);

					PendingIntent launchIntent = buildPendingIntent(type, tag, context, false, 0);

					boolean supportAuth = type == 6;
					// Only type 6 dismisses on tap and has no delete intent. Other types report a
					// swipe-away to NotificationResponseReceiver with the type's max event date.
					mBuilder.setAutoCancel(supportAuth);
					mBuilder.setContentIntent(launchIntent);
					if (type != 6) {
						PendingIntent deleteIntent = buildPendingIntent(type, tag, context, true, activationDate);
						mBuilder.setDeleteIntent(deleteIntent);
					}

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						if (vl) {
							mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
						}
					}

					AppLog.logInfo("-A-N-M-", String.format("> v+l+s for %s -> %s <", getTypeLabel(type), String.valueOf(vl)));
					int notifyId = getNotificationId(type, -1);

					Notification notification = mBuilder.build();

					// This runs after build because it patches the built content view; a null view
					// is skipped inside.
					decorateNotification(context, notification.contentView, getTypeIconResId(type, true), getTypeIconResId(type,false));

					nMgr.notify(notifyId, notification);
					// Sound and vibration are played directly after posting, and only when this
					// update alerts.
					if (vl) {
						playDefaultSoundAndVibration(context, notificationChannelId);
					}

				} catch (Exception e) {
					AppLog.logException(e);
					AppLog.logError("-A-N-M-", "showNotificationForType except=" + e.getMessage());
				}
			}
		};

		JobQueue.enqueue(showDevice);
	}

	public static int getBadgeCount() {
		int count = DbQueries.ElementQueries.countUnread();
		count += DbQueries.ChatIds.countUnread();

		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.rawQuery(DbQueries.ChannelQueries.unreadCountsQuery(0));
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						int type = cursor.getInt(1);
						int countUnread = cursor.getInt(2);
						// In a do-while, continue jumps to moveToNext, so a skipped row does not
						// end the scan. Rows are skipped only when both id and type are
						// non-positive.
						if (id <= 0 && type <= 0) {
							continue;
						}
						if (countUnread != 0) {
							// Only tracked elements add to the badge.
							if (ElementCounter.isTracked(ElementFactory.getElement(id, type))) {
								count += countUnread;
							}
						}
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

		try {
			cursor = DatabaseHelper.rawQuery(DbQueries.EventQueries.unreadCountsQuery());
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int iconUnread = 0;
					do {
						int id = cursor.getInt(0);
						int type = cursor.getInt(1);
						int countUnread = cursor.getInt(2);
						if (id <= 0 && type <= 0) {
							continue;
						}
						if (countUnread != 0) {
							if (ElementCounter.isTracked(ElementFactory.getElement(id, type))) {
								iconUnread += countUnread;
							}
						}
					} while (cursor.moveToNext());
					count += iconUnread;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

		// The value is whole seconds since the epoch.
		int now = (int)(System.currentTimeMillis() / 1000);
		count += DbQueries.MarkQueryBuilder.countDue(now);

		count += DbQueries.ContactsTable.countUnread();
		count += AlarmTimes.countActive();

		return count;
	}

	public static NotificationDispatcher getInstance() {
		return getInstanceWithContext(null);
	}

	public static NotificationDispatcher getInstanceWithContext(Context ctx) {
		// The first caller's ctx wins; later ctx arguments are ignored. A null ctx leaves context
		// unset until getContext falls back to the application context. Channels are registered
		// once, here.
		if (NotificationDispatcher.instance == null) {
			NotificationDispatcher pushManager = new NotificationDispatcher();
			NotificationDispatcher.instance = pushManager;
			pushManager.initialize();
			NotificationDispatcher.context = ctx;
			NotificationChannels.registerAllChannels(NotificationDispatcher.getContext());
		}

		return NotificationDispatcher.instance;
	}

	public static void saveLastEvents(int type, Collection<EventKey> events) {
		if (events == null || events.size() == 0) {
			return;
		}
		String sectionName = "notification_lastevents_ini_section";
		String name = String.valueOf(type) + "_last_events";
		// получаем уже сохраненные
		HashSet<EventKey> savedEvents = loadLastEvents(type);
		// New events are merged with what is already stored, so the list only grows until
		// setLastEventDate empties it.
		savedEvents.addAll(events);

		StringBuilder builder = new StringBuilder("");
		for (EventKey event : savedEvents) {
			if (event == null) {
				continue;
			}

			// Example: first 12, second 3, type 1, date 500 becomes "12:3:1:500|".
			String eventLabel = String.format("%d:%d:%d:%d|", event.firstId, event.secondId, event.type, event.date);
			builder.append(eventLabel);
		}
		PrefsCache.putString(sectionName, name, builder.toString(), true);
	}

	public static HashSet<EventKey> loadLastEvents(int type) {
		String sectionName = "notification_lastevents_ini_section";
		String name = String.valueOf(type) + "_last_events";

		String ltechLtevents = PrefsCache.getString(sectionName, name, "", true);
		HashSet<EventKey> list = new HashSet<EventKey>();
		if (ltechLtevents.length() > 0) {
			String[] eventDescriptions = ltechLtevents.split("\\|");
			if (eventDescriptions != null) {
				for (String eventDescription : eventDescriptions) {
					if (eventDescription == null || eventDescription.length() <= 0) {
						continue;
					}

					TextUtils2.StringScanner scan = new TextUtils2.StringScanner(eventDescription);
					int fId = scan.nextInt(":", -1);
					int sId = scan.nextInt(":", -1);
					int ntType = scan.nextInt(":", -1);
					int date = scan.nextInt(":", -1);
					// Entries for another type, or with a field that comes back negative, are
					// dropped.
					if (ntType == type && fId >= 0 && sId >= 0 && date >= 0) {
						list.add(new EventKey(fId, sId, ntType, date));
					}
				}
			}
		}

		return list;
	}

	public static void resetLastEvents(int type, String tag) {
		// Date 0 makes setLastEventDate take the newest known date.
		setLastEventDate(type, tag, 0, false);
	}

	public static String buildElementText(Element element, int type, int id, boolean shortForm) {
		StringBuilder builder = new StringBuilder();
		if (element != null) {
			String text;
			switch (type) {
				case 1 : {
					boolean userName = false;
					if ((element instanceof UserContact) && shortForm) {
						userName = true;
						builder.append(((UserContact)element).lastName);
					}

					if (!userName) {
						builder.append(element.getDefaultTitle());
					}

					if (shortForm) {
						text = String.format(" (%s)", String.valueOf(element.countChildrenOfType(type)));
					} else {
						text = String.format(" (непрочитано: %s)", String.valueOf(element.countChildrenOfType(type)));
					}

					builder.append(text);
				}
				break;
				case 2 : {
					builder.append(element.getDefaultTitle());

					if (shortForm) {
						text = String.format(" (в: %s)", String.valueOf(element.countChildrenOfType(type)));
					} else {
						text = String.format(" (важных: %s)", String.valueOf(element.countChildrenOfType(type)));
					}

					builder.append(text);
				}
				break;
				case 3 : // важные отметки
				case 7 : { // заметки
					// In the short form, a non-note element breaks out of the switch here. It then
					// shows only a user's last name (element type 2 UserContact) or nothing, never
					// the title.
					if (shortForm) {
						if (element.getType() != -10) {
							if (element.getType() == 2 && element instanceof UserContact) {
								builder.append(((UserContact)element).lastName);
							}
							break;
						}
						builder.append("Заметка:");
					} else {
						builder.append("Напоминание к ");
						if (element.getType() == -10) {
							builder.append("заметке ");
						} else if (element.getType() == 2) {
							builder.append("пользователю ");
						}
					}

					builder.append(element.getDefaultTitle());
				}
				break;
				case 4 :
				{
					text = element.getDefaultTitle();
					if (shortForm) {
						text = BbCodeParser.getPreviewText(text);
					}
					builder.append(text);
				}
				break;
				case 5 : {
					text = "";
					if (element instanceof Element.SettingsElement) {
						Element.SettingsElement el = (Element.SettingsElement)element;
						if (el.settingsType.equals("BIM_VERSION")) {
							text = "Появилась новая версия!";
						}
					}
					builder.append(text);
				}
				break;
				case 6 : {
					text = "Авторизация";
					builder.append(text);
				}
				break;
				default :
					break;
			}

		}

		return builder.toString();
	}

	public static void setLastEventDate(int type, String tag, long date, boolean reloadEvents) {
		String sectionName = "notification_lastevents_ini_section";
		String propName = String.valueOf(type);
		long resDate = date;
		// With no explicit date, the marker becomes the larger of the newest in-memory event and
		// the stored marker, so on this path it never moves back. An explicit date is stored as
		// given. The shown-events list is emptied because everything up to the marker now counts
		// as read. reloadEvents is only logged.
		if (resDate == 0) {
			long cdate = getMaxEventDate(type);
			long ldate = getSavedLastEventDate(type);
			resDate = Math.max(cdate, ldate);
		}

		AppLog.logInfo(
				"-A-N-M-",
				String.format("max.act.event.date for %s = %d from %s delete=%s", getTypeLabel(type), resDate,
						TextUtils2.defaultIfNull(tag, "(null)"), String.valueOf(reloadEvents)));
		PrefsCache.putLong(sectionName, propName, resDate, true);
		String name = String.valueOf(type) + "_last_events";
		PrefsCache.putString(sectionName, name, "", true);
	}

	public static String buildItemText(TypeState ti, boolean shortForm) {
		if (ti == null) {
			return "";
		}

		return buildElementText(ti.element, ti.type, ti.id, shortForm);
	}

	public static void saveLayoutName(String name) {
		String sectionName = "notification_layout_ini_section";
		PrefsCache.putString(sectionName, "notification_layout_ini_name", name, false);
	}

	public static long getMaxEventDate(int type) {
		if (!isSupportedType(type)) {
			return 0;
		}

		// clearTypeCache leaves a null entry, so containsKey is true afterwards and the reload
		// starts only once per missing type. Right after it the set is still null unless that
		// reload fills typeElements synchronously, so this call can return 0.
		boolean needLoad = !typeElements.containsKey(type);
		if (needLoad) {
			clearTypeCache(type, false);
		}

		HashSet<TypeState> types = typeElements.get(type);
		long date = 0;

		if (types != null && types.size() > 0) {
			// The loop iterates a copy so the shared set can change meanwhile.
			HashSet<TypeState> copy = new HashSet<TypeState>(types);
			for (TypeState ti : copy) {
				if (ti == null) {
					continue;
				}

				// Without a reload, maxDate is whatever the item's last loadEvents left.
				if (needLoad) {
					ti.loadEvents();
				}

				long tdate = ti.maxDate;
				if (tdate > date) {
					date = tdate;
				}
			}
		}

		return date;
	}

	public static long getSavedLastEventDate(int type) {
		String sectionName = "notification_lastevents_ini_section";
		String propName = String.valueOf(type);
		return PrefsCache.getLong(sectionName, propName, 0, true);
	}

	public static Bitmap getTypeBitmap(int type) {
		Bitmap bitmap = null;
		int imgId = getTypeIconResId(type, true);
		String dbgStr = "anm_type=" + String.valueOf(type);
		if (imgId >= 0) {
			Context ctx = getContext();
			Drawable d = null;
			try {
				d = ImageUtils.loadDrawable(ctx, imgId);
			} catch (Exception e) {
				AppLog.logException(e);
				AppLog.logError("-A-N-M-", "except getBitmapByObjType for " + dbgStr);
			}
			bitmap = ImageUtils.toBitmap(d, dbgStr, false);
		}

		return bitmap;
	}

	 public static int getTypeIconResId(int type, boolean bitmap) {
		 int imgId = R.drawable.vmg_app_icon_for_notifications;
		 // The unassigned branch swaps the default for the first branded drawable found. Any
		 // failure keeps the default.
		 if (SectionSeeder.isUnassignedType()) {
			 try {
				 Context ctx = getContext();
				 if (ctx != null) {
					 imgId = ResourceHelper
								.getDrawableId(ctx, "vmg_branded_application_icon");
					 if (imgId <= 0) {
						 imgId = ResourceHelper
								 .getDrawableId(ctx, "branded_application_icon_original");
					 }
					 if (imgId <= 0) {
						 imgId = R.drawable.vmg_app_icon_for_notifications;
					 }
				 }
			} catch (Exception e) {
				// остаётся иконка по умолчанию
			}
		 }

		 // Only the large icon varies by type. Types 5 and 6, and every small icon, use the app
		 // icon.
		 if (bitmap) {
			switch (type) {
				case 1 :
					imgId = R.drawable.vmg_menu_message_blue;
				break;
				case 2 :
					imgId = R.drawable.vmg_forums_for_notifications;
				break;
				case 3 :
					imgId = R.drawable.vmg_alarm;
				break;
				case 4 :
					imgId = R.drawable.vmg_notify_checked;
				break;
				case 7 :
					imgId = R.drawable.vmg_mark_clock;
				break;
				case 8 :
					imgId = android.R.drawable.ic_menu_today;
				break;
				default :
					break;
			}
		 }

		 return imgId;
	}

	public static void clearTypeCache(int type, boolean onDisk) {
		if (!isSupportedType(type)) {
			return;
		}
		// The null entry marks the type as known but empty, and the type's source is then asked to
		// reload.
		typeElements.put(type, null);
		switch (type) {
			case 1 :
				MessageSubscriber.resyncMessages(onDisk);
			break;
			case 2 :
				ChannelStorage.reload(null, onDisk);
			break;
			case 3 :
			case 7 :
				MarkManager.scheduleSync(onDisk);
			break;
			case 4 : {
				EventSender.reload(null, onDisk,
						"ANM>getNotificationInfosForTypeFromDb");
			}
			break;
			case 5 :
				CatalogStore.reloadSettings(onDisk);
			break;
			default :
				break;
		}
	}

	public static String getSavedLayoutName() {
		String sectionName = "notification_layout_ini_section";
		return PrefsCache.getString(sectionName, "notification_layout_ini_name", "", false);
	}

	/**
	 * The order here is type, object type, id, while getKey and buildKey put id before object
	 * type, so these tags never equal those keys. Example: formatKey(3, 2, 42) is "3:2:42".
	 */
	public static String formatKey(int ntype, int objType, int id) {
		return String.format("%d:%d:%d", ntype, objType, id);
	}

	public static String getTypeTitleShort(int objType) {
		String title = "Приложение";
		switch (objType) {
			case 1 :
				title = "Новые сообщения";
			break;
			case 2 :
				title = "Важные объявления";
				break;
			case 3 :
				title = "Напоминания";
			break;
			case 4 :
				title = "Уведомления";
			break;
			case 5 :
			case 6 :
			break;
			case 7 :
				title = "Напоминания к заметкам";
			break;
			default :
				title = "События";
				break;
		}
		return title;
	}

	public static String getTypeDescription(int objType) {
		String title = "Приложение";
		switch (objType) {
			case 1 :
				title = "Новые сообщения от других пользователей в приложении";
			break;
			case 2 :
				title = "Важные объявления в каналах, на которые подписан пользователь";
				break;
			case 3 :
				title = "Напоминания к пометкам, поставленным пользователем";
			break;
			case 4 :
				title = "Уведомления из центральной системы деловой сети";
			break;
			case 5 :
			case 6 :
			break;
			case 7 :
				title = "Напоминания к личным заметкам пользователя в приложении";
			break;
			default :
				title = "События приложения";
				break;
		}
		return title;
	}

	public static PendingIntent buildPendingIntent(int type, String tag, Context context,
													boolean cancel, long activationDate) {
		PendingIntent resultIntent;
		if (cancel) {
			Intent deleteIntent = new Intent(context, NotificationResponseReceiver.class);
			deleteIntent.setAction(NotificationResponseReceiver
					.createResponseAction(cancel));
			BundleUtils.putInt(deleteIntent, "nrr_start_obj_type",
					type);
			BundleUtils.putString(deleteIntent, "nrr_start_notification", tag);
			BundleUtils.putBoolean(deleteIntent,
					"nrr_user_deleted_notification", cancel);
			BundleUtils.putLong(deleteIntent,
					"nrr_notification_type_max_date",
					activationDate);
			SessionManager.isSdkAtLeast(Build.VERSION_CODES.M);

			// The request code is the type, and FLAG_CANCEL_CURRENT replaces any earlier intent
			// for it. Each type therefore keeps one live content intent and one live delete
			// intent.
			resultIntent = PendingIntent.getBroadcast(context, type,
					deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);
		} else {
			Class<?> dstClass = getActivityClass(type);

			Intent notificationIntent = new Intent(context, dstClass);

			BundleUtils.putInt(notificationIntent,
					"npa_start_obj_type", type);

			BundleUtils.putString(notificationIntent,
					"npa_start_notification", tag);

			// уникальное действие, чтобы интенты не совпадали
			notificationIntent.setAction("ru.talvovan.app_288000054297"
					+ Long.toString(System.currentTimeMillis()));

			// For type 6 this overwrites the unique action with ACTION_MAIN and adds the launcher
			// category.
			applyIntentFlags(type, notificationIntent);

			resultIntent = PendingIntent.getActivity(context, type,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);
		}

		return resultIntent;
	}

	private void loadSilentModeParams() {
		try {
			String sectionName = "App_Settings_Prefs_File";

			boolean silentMode = PrefsCache.getBoolean(sectionName, "silent_mode", false, true);

			// 23:00 and 10:00 are the defaults handed to the parser when the stored start or end
			// is unusable.
			final long i6 = SessionManager.identityLong(SettingsFragment.timeToMillis(23, 0));

			String sfrom = PrefsCache.getString(sectionName, "silent_mode_start", "", true);
			long from = TextUtils2.parseLongOrDefault(sfrom, i6);

			final long i10 = SessionManager.identityLong(SettingsFragment.timeToMillis(10, 0));
			String sto = PrefsCache.getString(sectionName, "silent_mode_end", "", true);
			long to = TextUtils2.parseLongOrDefault(sto, i10);
			setSilentMode(silentMode, SessionManager.keepLong(from), SessionManager.keepLong(to));
		} catch (Exception e) {
			AppLog.logException(e);
			AppLog.logErrorWithThrowable("-A-N-M-", "getSilentModeParamsFromIni", e);
		}
	}

	public static String buildKey(Element el, int type, int id) {
		String key = String.valueOf(type);
		switch (type) {
			case 6 :
				key += ":0:0:-3";
			break;
			default :
				if (el != null) {
					key += String.format(":%d:%d", el.getId(), el.getType());
				}
		}
		return key;
	}

	public static String buildKeyForItem(TypeState ti) {
		if (ti == null) {
			return "";
		}

		return buildKey(ti.element, ti.type, ti.id);
	}

	static void playDefaultAlert(Context context) {
		playDefaultAlertNoChannel(context);
	}

	public static void updateBadgeCount(final String reason) {
		AppLog.logInfo("-A-N-M-", String.format("badge_count <%s>", TextUtils2.defaultIfNull(reason, "(empty)")));
		// One shared runnable is reused, and each call enqueues it again with a delay of 100.
		if (badgeCountRunnable == null) {
			badgeCountRunnable = new Runnable() {
				@Override
				public String toString() {
					return "ANM.setApplicationNotificationsCountRunnable";
				}

				@Override
				public void run() {
					int count = getBadgeCount();
					AppLog.logInfo("-A-N-M-", String.format("icon_set_count->%d", count));
					try {
						// A failed login shows a zero badge. Exceptions from badge support are
						// ignored.
						if (SessionManager.isUserAuthFailed()) {
							count = 0;
						}

						BadgeCounter.applyCount(getContext(), count);
					} catch (Exception e) {
						// счётчик на иконке не поддерживается
					}
				}
			};
		}

		JobQueue.enqueueDelayed(badgeCountRunnable, 100);
	}

	private static void applyIntentFlags(int type, Intent notificationIntent) {
		switch (type) {
			case 6 :
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				break;
			default :
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
	}

	public static void invalidateNotificationType(final int type,
												  final NotificationManager mgr, final boolean isNew, final String tag) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.invalidateNotificationTypeForDevice:t=" + type;
			}

			@Override
			public void run() {
				// Inside a begin/end batch the work is skipped; endNotificationsUpdate later
				// refreshes all types at once.
				if (updateDepth > 0) {
					return;
				}

				// After a failed login, everything is removed instead of shown.
				if (SessionManager.isUserAuthFailed()) {
					removeAllNotifications();
					return;
				}

				Context ctx = getContext();
				NotificationManager nMgr = mgr;
				if (nMgr == null) {
					nMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				}

				// The newest event date goes into the delete intent as
				// nrr_notification_type_max_date.
				long eventTimestamp = getMaxEventDate(type);
				showNotificationForType(type, nMgr, ctx, isNew, eventTimestamp);
				updateBadgeCount("update device for " + getTypeLabel(type) + " new=" + String.valueOf(isNew)
						+ " reason=" + TextUtils2.defaultIfNull(tag, "(null)"));
				EventBus.post(60, type,
						0, 0);
			}
		});
	}

	// 1 - тихий режим на весь день, 0 - сейчас тихое время, -1 - уведомления разрешены
	public static int getSilentModeStatus() {
		// Times are minutes of the day, and both edges count as silent. Equal start and end means
		// silent all day (1). A start after the end wraps past midnight: 23:00–10:00 is 1380–600,
		// so 11:00 (660) is outside and 02:00 (120) is inside. A start before the end, e.g.
		// 13:00–15:00 (780–900), is silent only between them.
		if (silentEnabled) {
			Calendar c = Calendar.getInstance();
			int time = SettingsFragment.minutesOfDay(c.getTimeInMillis());
			int s = SettingsFragment.minutesOfDay(silentFrom);
			int e = SettingsFragment.minutesOfDay(silentTo);
			if (s == e) {
				return 1;
			}
			boolean outsideSilentTime = (s > e) ? time > e && time < s : s > time || time > e;
			if (!outsideSilentTime) {
				return 0;
			}
		}
		return -1;
	}

	public static boolean isEventPostponed(int type, IntPair event,
			long date) {
		// Type 6 is never postponed.
		if (type == 6) {
			return false;
		}
		if (event == null) {
			return false;
		}

		HashSet<EventKey> set = postponedEvents.get(type);
		if (set == null) {
			return false;
		}

		if (set.size() == 0) {
			return true;
		}

		return set.contains(new EventKey(event.major, event.minor, type, date));
	}

	public static void activateElementNotification(final Element element, final int type, int id) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.activateNotificationByElemTypeId:t=" + type
						+ "|e=" + (element != null ? element.toString() : "(null)");
			}

			@Override
			public void run() {
				// Only an actual removal leads to a refresh.
				if (!removeElementPostponed(element, type)) {
					return;
				}

				if (updateDepth > 0) {
					return;
				}

				updateNotificationsForType(type, "activateNotificationByElemTypeId element");
				EventBus.post(60, type,
						0, 0);
			}

		});
	}

	public static boolean isPostponedByKey(int ntype, int objectId, int objectType) {
		Element el = ElementFactory.getElement(objectId, objectType);
		return isElementPostponed(ntype, el);
	}

	public static void activateEventNotification(final IntPair event, final int type, final long date) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.activateNotificationByEventTypeId:t=" + type
						+ "|e=" + (event != null ? event.toString() : "(null)");
			}

			@Override
			public void run() {
				if (!removeEventPostponed(event, type, date)) {
					return;
				}

				if (updateDepth > 0) {
					return;
				}

				updateNotificationsForType(type, "activateNotificationByEventTypeId event");
				EventBus.post(60, type,
						0, 0);
			}

		});
	}

	public static boolean isElementPostponed(int type, Element element) {
		// Type 6 is never postponed.
		if (type == 6) {
			return false;
		}

		if (element == null) {
			return false;
		}

		HashSet<Element> set = postponedElements.get(type);
		if (set == null) {
			return false;
		}

		// An empty set means every element of the type is postponed.
		if (set.size() == 0) {
			return true;
		}

		return set.contains(element);
	}

	public static String getTypeLabel(int type) {
		String format = null;
		switch (type) {
			case 0 :
				format = String.format("ntype=%s", "all");
			break;
			case 1 :
				format = String.format("ntype=%s", "msgs");
			break;
			case 2 :
				format = String.format("ntype=%s", "important_forum");
			break;
			case 3 :
				format = String.format("ntype=%s", "mark_alarm");
			break;
			case 4 :
				format = String.format("ntype=%s", "hub");
			break;
			case 5 :
				format = String.format("ntype=%s", "app_event");
			break;
			case 6 :
				format = String.format("ntype=%s", "boot");
			break;
			case 7 :
				format = String.format("ntype=%s", "note_alarm");
			break;
			default :
				format = String.format("ntype=%s", String.valueOf(type));
				break;
		}

		return format;
	}

	public static void countElementType(int type, LinkedHashMap<Integer, Integer> typeCounts) {
		if (typeCounts == null) {
			return;
		}

		Integer cnt = typeCounts.get(type);

		if (cnt == null) {
			cnt = 1;
		} else {
			++cnt;
		}

		typeCounts.put(type, cnt);
	}

	public static boolean isSupportedType(int objType) {
		return objType == 1 || objType == 3 || objType == 4 || objType == 5 || objType == 6 || objType == 7;
	}

	public static void beginNotificationsUpdate() {
		updateDepth++;
	}

	public static void postponeElementNotification(final Element element, final int type) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.postponeNotificationForElemTypeId:t=" + type + "|e="
						+ (element != null ? element.toString() : "(null)");
			}

			@Override
			public void run() {
				if (!isSupportedType(type)) {
					return;
				}

				// A null element still stores the set. Postponing with null on a type that has no
				// set therefore creates the empty set that means every element is postponed.
				HashSet<Element> set = postponedElements.get(type);
				if (set == null) {
					set = new HashSet<Element>();
				}

				if (element != null) {
					set.add(element);
					// Type 1 also drops the per-user push for that element.
					if (type == 1) {
						PushNotifier.removeNotificationForUser(element.getId());
					}
				}

				postponedElements.put(type, set);

				if (updateDepth > 0) {
					return;
				}

				updateNotificationsForType(type, "postponeNotificationForElemTypeId");
				EventBus.post(60, type,
						0, 0);
			}
		});
	}

	public static void cancelNotificationById(int id) {
		// Negative ids are ignored.
		if (id < 0) {
			return;
		}

		try {
			Context ctx = getContext();
			NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(id);
			}
		} catch (Exception e) {
			// отмена не критична
		}
	}

	public static void postponeEventNotification(final IntPair event,
			final int type, final long date) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.postponeNotificationForEvent:t=" + type
						+ "|e=" + (event != null ? event.toString() : "(null)");
			}

			@Override
			public void run() {
				if (!isSupportedType(type)) {
					return;
				}

				HashSet<EventKey> set = postponedEvents.get(type);
				if (set == null) {
					set = new HashSet<EventKey>();
				}

				if (event != null) {
					// A null event likewise leaves an empty set, which means every event of the
					// type is postponed.
					set.add(new EventKey(event.major, event.minor, type, date));
				}

				postponedEvents.put(type, set);

				if (updateDepth > 0) {
					return;
				}

				updateNotificationsForType(type, "postponeNotificationForEvent");
				EventBus.post(60, type, 0, 0);
			}
		});
	}

	public static void cancelNotificationByTag(String tag) {
		if (tag == null) {
			return;
		}

		// Cancels the notification posted with this tag and id 0.
		cancelNotificationByTagAndId(tag, 0);
	}

	public static HashSet<EventKey> getPostponedEvents(int type) {
		if (type == 6) {
			return null;
		}

		return postponedEvents.get(type);
	}

	public static void cancelNotificationByTagAndId(String tag, int id) {
		Context ctx;
		try {
			ctx = getContext();
			NotificationManager notificationManager = (NotificationManager)ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(tag, id);
			}
		} catch (Exception e) {
			// отмена не критична
		}
	}

	private static void addLastEventToSet(int type, IntPair event, long date) {
		if (!isSupportedType(type)) {
			return;
		}

		HashSet<EventKey> set = NotificationDispatcher.lastEvents.get(type);
		if (set == null) {
			set = new HashSet<EventKey>();
		}

		if (event != null) {
			set.add(new EventKey(event.major, event.minor, type, date));
		}

		NotificationDispatcher.lastEvents.put(type, set);
	}

	public static void cancelNotificationForType(int objType, NotificationManager mgr) {
		cancelNotificationForTypeNow(objType, mgr, false);
	}

	private static void storeLastEvents(int type, HashMap<IntPair, Integer> events) {
		if (!isSupportedType(type)) {
			return;
		}
		if (events == null || events.size() == 0) {
			return;
		}

		HashSet<EventKey> set = NotificationDispatcher.lastEvents.get(type);
		if (set == null) {
			set = new HashSet<EventKey>();
		}

		for (Map.Entry<IntPair, Integer> entry : events.entrySet()) {
			IntPair k = entry.getKey();
			int date = entry.getValue();
			set.add(new EventKey(k.major, k.minor, type, date));
		}

		NotificationDispatcher.lastEvents.put(type, set);
	}

	public static void cancelNotificationForTypeNow(final int type, final NotificationManager mgr, final boolean clearTypeCache) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.cancelNotificationForType:t=" + type;
			}

			@Override
			public void run() {
				if (!isSupportedType(type)) {
					return;
				}

				NotificationManager nMgr = mgr;
				if (nMgr == null) {
					Context ctx = getContext();
					nMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				}

				AppLog.logInfo("-A-N-M-", "cancel notification for " + getTypeLabel(type));
				nMgr.cancel(getNotificationId(type, -1));
				// The null entry clears the type's items without asking the source to reload.
				if (clearTypeCache && typeElements != null) {
					synchronized(typeElements) {
						typeElements.put(type, null);
					}
				}
				updateBadgeCount("cancel for " + getTypeLabel(type) + " rift=" + String.valueOf(clearTypeCache));
			}
		});
	}

	private static void addAllLastEvents(int type, HashSet<EventKey> events) {
		if (!isSupportedType(type)) {
			return;
		}

		if (events == null || events.size() == 0) {
			return;
		}

		HashSet<EventKey> set = NotificationDispatcher.lastEvents.get(type);
		if (set == null) {
			set = new HashSet<EventKey>();
		}

		set.addAll(events);
		NotificationDispatcher.lastEvents.put(type, set);
	}

	// names the other screens use for the members above

	public static Bitmap getNotificationIcon(int type) {
		return getTypeBitmap(type);
	}

	public static int getNotificationIconRes(int type, boolean bitmap) {
		return getTypeIconResId(type, bitmap);
	}

	public static String getTypeTitle(int objType) {
		return getTypeTitleShort(objType);
	}

	public static ArrayList<TypeState> getSortedItems(int type) {
		return getSortedTypeStates(type);
	}

	public static String buildTextForItem(TypeState ti, boolean shortForm) {
		return buildItemText(ti, shortForm);
	}

	public static void cancel(int objType, boolean clearTypeCache) {
		cancelTypeNotifications(objType, clearTypeCache);
	}

	/** A finished transfer: its progress notification (by tag) is removed. */
	public static void dispatch(String tag) {
		cancelNotificationByTag(tag);
	}

	public static void cancelTypeNotifications(int objType, boolean clearTypeCache) {
		cancelNotificationForTypeNow(objType, null, clearTypeCache);
	}

	public static void removeAllNotifications() {
		try {
			// In-memory postpone and seen state is dropped; persisted seen lists and date markers
			// are kept.
			typeElements.clear();
			postponedElements.clear();
			postponedEvents.clear();
			lastEvents.clear();
			Context context = ApplicationCustom.getAppContext();
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				// These ids mirror getNotificationId (the type), plus 100 for push.
				manager.cancel(1);
				manager.cancel(2);
				manager.cancel(3);
				manager.cancel(4);
				manager.cancel(5);
				manager.cancel(6);
				manager.cancel(7);
				manager.cancel(100);
				AlarmTimes.cancelAll(manager);
			}
			updateBadgeCount("removeAllNotifications");
		} catch (Exception e) {
			AppLog.logException(e);
			AppLog.logErrorWithThrowable("-A-N-M-", "removeAllNotifications", e);
		}
	}

	public static void decorateNotification(Context context, RemoteViews remote, int largeResourceId, int smallResourceId) {
		if (remote == null) return;
		try {
			View view = BaseActivity.inflaterFor(context).inflate(remote.getLayoutId(), null);

			boolean hasHeaderId = false;
			boolean hasIconGroupId = false;

			StringBuilder builder = new StringBuilder();
			dumpViewTree(view, 0, builder);
			String layoutName = builder.toString();
			// The view-tree dump is stored and can be read back with getSavedLayoutName.
			saveLayoutName(layoutName);

			if (view != null) {
				// The inflated template shows which system layout is in use. With
				// notification_header, the small icon goes into android.R.id.icon; with only
				// icon_group, the large one does.
				int id = context.getResources().getIdentifier("notification_header", "id", android.R.class.getPackage().getName());
				if (id > 0) {
					if (view.findViewById(id) != null) {
						hasHeaderId = true;
					}
				}
				if (!hasHeaderId) {
					id = context.getResources().getIdentifier("icon_group", "id", android.R.class.getPackage().getName());
					if (id > 0) {
						if (view.findViewById(id) != null) {
							hasIconGroupId = true;
						}
					}
				}
			}

			if (hasHeaderId) {
				remote.setImageViewResource(android.R.id.icon, smallResourceId);
			} else if (hasIconGroupId) {
				remote.setImageViewResource(android.R.id.icon, largeResourceId);
			}
		} catch (Exception e) {
			AppLog.logException(e);
			AppLog.logError("-A-N-M-", "! decorateNotification exception !");
		}
	}

	private static void removeLastEvents(int type) {
		NotificationDispatcher.lastEvents.remove(type);
	}

	private static void playDefaultAlertNoChannel(Context context) {
		playDefaultSoundAndVibration(context, null);
	}

	public static boolean removeEventPostponed(IntPair event, int type, long date) {
		if (!isSupportedType(type)) {
			return false;
		}

		HashMap<Integer, HashSet<EventKey>> localPostponed = postponedEvents;
		if (localPostponed != null) {
			synchronized(localPostponed) {
				if (event == null) {
					// A null event clears the whole type.
					return postponedEvents.remove(type) != null;
				}

				HashSet<EventKey> set = postponedEvents.get(type);
				if (set == null) {
					return false;
				}

				// Removing one event from an all-postponed type lifts the postponement for all of
				// them.
				if (set.size() == 0) {
					return postponedEvents.remove(type) != null;
				}

				boolean result = set.remove(new EventKey(event.major, event.minor, type,
						date));
				// An emptied set is removed rather than kept, since an empty set would mean
				// everything is postponed.
				if (set.size() == 0) {
					postponedEvents.remove(type);
				}
				return result;
			}
		}
		return false;

	}

	private static void playDefaultSoundAndVibration(Context context, String channelId) {
		if (context == null) {
			context = getContext();
		}

		if (context == null) {
			AppLog.logError("-A-N-M-", "doDefaultSoundAndVibration noContext!");
			return;
		}

		if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.O)) {
			// On API 26+, a missing channel id means no sound and no vibration; playDefaultAlert
			// always passes null.
			if (channelId == null) {
				return;
			}
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				return;
			}
		} else {
			if (!androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()) {
				return;
			}
		}

		boolean soundEnabled = false;
		try {
			if (channelId != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.O)) {
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
				// Sound needs a channel with both a sound and audio attributes (API 26+ only),
				// then a ringer in normal mode. Below API 26 it stays off.
				soundEnabled = (channel != null) && (channel.getSound() != null) && (channel.getAudioAttributes() != null);
			}
		} catch (Exception e) {
			soundEnabled = false;
		}
		if (soundEnabled) {
			try {
				AudioManager aMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (aMgr != null) {
					soundEnabled = (aMgr.getRingerMode() != AudioManager.RINGER_MODE_SILENT) && (aMgr.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE);
				}
			} catch (Exception e) {
				AppLog.logException(e);
				AppLog.logError("-A-N-M-", "doDefaultSoundAndVibration getRingerMode exception msg=" + e.getMessage());
			}
		}

		if (soundEnabled) {
			try {
				MediaPlayer.create(context, RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION)).start();
			} catch (Exception e) {
				AppLog.logException(e);
				AppLog.logError("-A-N-M-", "doDefaultSoundAndVibration ringtone exception msg=" + e.getMessage());
			}
		}

		try {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			// Waveform timings in ms alternate off and on, starting with off: wait 1 s, buzz 0.5
			// s, pause 0.5 s, buzz 1 s, wait 1 s, 4 s in all. -1 means no repeat. Vibration does
			// not check the ringer mode.
			long[] pattern = { 1000, 500, 500, 1000, 1000 };
			if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.O)) {
				VibrationEffect effect = VibrationEffect
						.createWaveform(pattern, -1);
				AudioAttributes attributes = new AudioAttributes.Builder()
						.setContentType(
								AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM).build();
				vibrator.vibrate(effect, attributes);
			} else {
				vibrator.vibrate(pattern, -1);
			}
		} catch (Exception e) {
			AppLog.logException(e);
			AppLog.logError("-A-N-M-", "doDefaultSoundAndVibration vibrate exception msg=" + e.getMessage());
		}
	}

	public static boolean removeElementPostponed(Element element, int type) {
		if (!isSupportedType(type)) {
			return false;
		}

		HashMap<Integer, HashSet<Element>> localPostponed = postponedElements;
		if (localPostponed != null) {
			synchronized(localPostponed) {
				// A null element clears the whole type.
				if (element == null) {
					return postponedElements.remove(type) != null;
				}

				HashSet<Element> set = postponedElements.get(type);
				if (set == null) {
					return false;
				}

				// Removing one element from an all-postponed type lifts the postponement for every
				// element.
				if (set.size() == 0) {
					return postponedElements.remove(type) != null;
				}

				boolean result = set.remove(element);
				// An emptied set is removed rather than kept, since an empty set would mean all
				// elements are postponed.
				if (set.size() == 0) {
					postponedElements.remove(type);
				}
				return result;
			}
		}
		return false;
	}

	public static void endNotificationsUpdate() {
		// Unbalanced end calls clamp at 0. A refresh of type 0 (all types) runs only when the
		// outermost batch ends.
		if (--updateDepth <= 0) {
			updateDepth = 0;
			updateNotificationsForType(0, "endNotificationsUpdate");
		}
	}

	public static void dumpViewTree(View view, int depth, StringBuilder builder) {
		if (view == null) {
			return;
		}
		StringBuilder tabs = new StringBuilder();
		// Each level adds " > " in front; one CRLF-terminated line is written per view.
		for (int i = 0; i < depth; i++) {
			tabs.append(" > ");
		}

		boolean isLayout = view instanceof ViewGroup;
		if (isLayout) {
			builder.append(String.format("%s%s is group id=%s\r\n", tabs.toString(), view.toString(), getViewResourceName(view)));

			ViewGroup layout = (ViewGroup)view;
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				dumpViewTree(child, depth + 1, builder);
			}
		} else {
			builder.append(String.format("%s%s is some view id=%s\r\n", tabs.toString(), view.toString(), getViewResourceName(view)));
		}
	}

	public static boolean containsLastEvent(int type, IntPair event,
			long date) {
		if (type == 6) {
			return false;
		}
		if (event == null) {
			return false;
		}

		HashSet<EventKey> set = NotificationDispatcher.lastEvents.get(type);
		if (set == null) {
			return false;
		}

		return set.contains(new EventKey(event.major, event.minor, type, date));
	}

	public synchronized void setElementsForType(final int type, final Collection<Element> elements, final boolean updateDevice) {
		// The method lock covers only the enqueue; the additions run later on the queue.
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.setElementsForNotificationType:t=" + type + "|dU=" + updateDevice;
			}

			@Override
			public void run() {
				if (SessionManager.isUserAuthFailed()) {
					return;
				}

				if (!isSupportedType(type)) {
					return;
				}

				try {
					// Type 6 is added even with no elements, as one item without an element.
					// Elements are only added here, never removed.
					if ((type == 6) || (elements != null && elements.size() != 0)) {
						if (elements != null) {
								for (Element el : elements) {
									addElement(el, type, -1);
								}
						} else {
							addElement(null, type, -1);
						}
					}
				} finally {
					SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> setElementsForNotificationType", getTypeLabel(type)));
					if (updateDevice) {
						updateNotificationsForType(type, "setElementsForNotificationType");
					}
				}
			}
		});
	}

	public void setSilentMode(boolean enabled, long from, long to) {
		silentFrom = from;
		silentTo = to;
		silentEnabled = enabled;
	}

	public AttachmentHelper.AttachmentSettings getFolder(int objType) {
		AttachmentHelper.AttachmentSettings folder = null;
		switch (objType) {
			// Folders load on first use and are kept; only object types -10 and 2 have one.
			case -10 : {
				if (noteFolder == null) {
					noteFolder = AttachmentHelper
							.loadSettings(MessageCodes.getCode(3, 67));
				}
				folder = noteFolder;
			}
			break;
			case 2 : {
				if (channelFolder == null) {
					channelFolder = AttachmentHelper.loadSettings(MessageCodes.getCode(3, 36));
				}
				folder = channelFolder;
			}
			break;
			default :
				break;
		}

		return folder;
	}

	public void initialize() {
		loadSilentModeParams();
	}

	public void addElement(Element el, int type, int id) {
		if (typeElements == null) {
			return;
		}

		synchronized(typeElements) {
			if (!isSupportedType(type)) {
				return;
			}

			HashSet<TypeState> set = typeElements.get(type);
			if (set == null) {
				set = new HashSet<TypeState>();
			}

			// проверяем на наличие элемента
			boolean contained = false;
			// TypeState has no equals, so the set holds distinct objects and duplicates are
			// avoided only by this scan over elements. A null element matches only an existing
			// item with a null element.
			for (TypeState ti : set) {
				if (ti != null) {
					if (ti.element != null) {
						contained = ti.element.equals(el);
					} else {
						contained = el == null;
					}
				}

				if (contained) {
					break;
				}
			}

			if (!contained) {
				TypeState inf = new TypeState(el, type, id);
				set.add(inf);
				typeElements.put(type, set);
			}
		}
	}

	public synchronized void setElementsForTypeAndRefresh(final int type,
			final Collection<Element> elements) {
		setElementsForType(type, elements, true);
	}

	/**
	 * One notification per type, with the type number as its id; idUser is not used.
	 */
	public static int getNotificationId(int type, int idUser) {
		switch (type) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
				return type;
		}
		return 0;
	}

	public static String getElementNoun(int type, boolean plural) {
		// Nouns are dative so they follow "к" in captions; the singular form is for one element.
		String noun = plural ? "элементам" : "элементу";
		switch (type) {
			case -10 :
				noun = plural ? "заметкам" : "заметке";
			break;
			case 1 :
				noun = plural ? "организациям" : "организации";
			break;
			case 2 :
				noun = plural ? "пользователям" : "пользователю";
			break;
			case 4 :
				noun = plural ? "сообществам" : "сообществу";
			break;
			case 9 :
				noun = plural ? "форумам" : "форуму";
			break;
			case 10 :
				noun = plural ? "отделам" : "отделу";
			break;
			default :
				break;
		}
		return noun;
	}

	public static String describeCounts(LinkedHashMap<Integer, Integer> typeCounts) {
		StringBuilder builder = new StringBuilder();
		// Keys come in first-seen order. Example: {2→3, -10→1} gives "пользователям, заметке".
		if (typeCounts.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : typeCounts.entrySet()) {
				if (entry == null) {
					continue;
				}

				Integer cnt = entry.getValue();
				if (cnt == null || cnt <= 0) {
					continue;
				}

				if (builder.length() > 0) {
					builder.append(", ");
				}

				builder.append(getElementNoun(entry.getKey(), cnt > 1));
			}
		}

		if (builder.length() == 0) {
			builder.append("элементам");
		}

		return builder.toString();
	}

	public static String getViewResourceName(View view) {
		try {
			int id = view.getId();
			// Ids below 0 (View.NO_ID) have no resource name. getResourceName throws for ids
			// outside the resources, giving "error_id".
			if (id >= 0) {
				return view.getResources().getResourceName(id);
			}
			return "unknown_id=-1";
		} catch (Exception e) {
			return "error_id";
		}
	}

	public static void updateNotificationsForType(final int type, final String tag) {
		JobQueue.enqueue(new Runnable() {
			@Override
			public String toString() {
				return "ANM.updateNotificationsForDevice:t=" + type;
			}

			@Override
			public void run() {
				SessionManager.logEvent("RMTime",
						"updateNotificationsForDevice < " + TextUtils2.defaultIfNull(tag, "(no reason)"));
				try {
					if (updateDepth > 0) {
						return;
					}

					HashSet<Integer> relatedTypes = new HashSet<Integer>();
					HashSet<Integer> invisibleTypes = new HashSet<Integer>();
					NotificationManager nManager = null;
					boolean processed = false;
					if (typeElements != null) {
						synchronized(typeElements) {
							for (Map.Entry<Integer, HashSet<TypeState>> brechNotifications : typeElements
									.entrySet()) {
								Integer ntype = brechNotifications.getKey();
								if (ntype == null) {
									continue;
								}

								if (!isSupportedType(ntype)) {
									continue;
								}

								// Type 0 processes every supported type.
								if (type != 0 && ntype != type) {
									continue;
								}

								int changedVisCount = 0;
								int changedDbCount = 0;
								int hiddenCount = 0;
								int emptyCount = 0;
								int sameCount = 0;
								int dbCount = 0;
								int idleDbCount = 0;
								int emptyDbCount = 0;

								HashSet<TypeState> notifItems = brechNotifications
										.getValue();
								if (notifItems != null && notifItems.size() > 0) {
									for (TypeState ti : notifItems) {
										if (ti == null) {
											continue;
										}
										dbCount++; // элементов всего

										// Each computeUpdate also overwrites the item's stored
										// event maps.
										ActionResult rv = ti.computeUpdate();
										changedDbCount += rv.totalCount;
										switch (rv.visState) {
											case -2 :
												hiddenCount++;
												break;
											case -1 :
												emptyCount++;
												break;
											case 0 :
												sameCount++;
												break;
											default :
												break;
										}

										switch (rv.dbState) {
											case -2 :
												idleDbCount++;
												break;
											case -1 :
												emptyDbCount++;
												break;
											case 2 :
												changedVisCount++;
												break;
											default :
												break;
										}
									}
								}

								boolean noDevice = false;
								// noDevice is set when any item's dbState is 2 or it reports a
								// total count. It decides whether the update alerts.
								if (changedVisCount > 0 || changedDbCount > 0) {
									noDevice = true;
								}

								int unchangedCount = hiddenCount + sameCount;
								boolean vl;
								// If every item is hidden or empty, the notification is removed
								// and the read marker advanced; this includes a type with no
								// items, where 0 == 0. Otherwise, any item whose visState is
								// neither -2 nor 0 causes a re-post.
								if (dbCount == emptyCount + hiddenCount) {
									SessionManager
											.logEvent("RMTime",
											String.format(
													"updateNotificationsForDevice %s -> cancel from visual",
													getTypeLabel(ntype)));
									if (nManager == null) {
										Context ctx = getContext();
										nManager = (NotificationManager)ctx
												.getSystemService(Context.NOTIFICATION_SERVICE);
									}

									cancelNotificationForType(ntype, nManager);
									resetLastEvents(ntype, "now empty events2");
									removeLastEvents(ntype);
									vl = false;
								} else if (dbCount != unchangedCount) {
									if (nManager == null) {
										Context ctx = getContext();
										nManager = (NotificationManager)ctx
												.getSystemService(Context.NOTIFICATION_SERVICE);
									}

									SessionManager
											.logEvent("RMTime",
											String.format(
													"updateNotificationsForDevice %s -> invalidate caption from visual",
													getTypeLabel(ntype)));
									invalidateNotificationType(ntype, nManager, noDevice,
											"visible changes for " + NotificationDispatcher
													.getTypeLabel(ntype));
									vl = noDevice;
								} else {
									SessionManager.logEvent("RMTime",
											String.format("updateNotificationsForDevice %s -> nothing changed",
													getTypeLabel(ntype)));
									vl = false;
								}

								// Types whose items all have dbState -2 or -1, with at least one
								// -1, are posted to EventBus after the loop.
								if (dbCount == idleDbCount + emptyDbCount && emptyDbCount > 0) {
									invisibleTypes.add(ntype);
								}

								// A change that should alert but gets no re-post plays the default
								// alert instead, unless silent mode is on.
								if (noDevice && !vl) {
									SessionManager
											.logEvent("RMTime",
											String.format(
													"updateNotificationsForDevice %s -> vibrate for invisible",
													getTypeLabel(ntype)));
									try {
										if (getSilentModeStatus() < 0) {
											NotificationDispatcher.playDefaultAlert(null);
										}
									} catch (Exception e) {
										AppLog.logError("-A-N-M-",
												"vibrate exception -> " + e.getMessage());
									}
								}

								processed = true;
							}

							for (Integer ntype : invisibleTypes) {
								if (ntype == null) {
									continue;
								}

								EventBus.post(60, ntype, 0, 0);
							}
						}
					}
					// With no matching type, the type is cancelled. For type 0 this does nothing,
					// because cancel ignores unsupported types.
					if (!processed) {
						SessionManager.logEvent("RMTime",
								String.format("not processed type=%s -> cancel", getTypeLabel(type)));
						cancelTypeNotifications(type, false);
					}
				} catch (Exception e) {
					AppLog.logException(e);
					AppLog.logErrorWithThrowable("-A-N-M-", "updateNotificationsForDevice for type=" + getTypeLabel(type), e);
				}
			}
		});
	}

	private static class Caption {
		public String title;
		public String text;
		public boolean fullText;
		public String extra;
		public String tag;
	}

	private static Caption buildCaption(int type) {
		if (!isSupportedType(type)) {
			return null;
		}
		String title = "";
		Caption captionInfo = new Caption();
		captionInfo.title = "";
		captionInfo.text = "";
		captionInfo.fullText = false;
		captionInfo.extra = null;
		captionInfo.tag = null;

		HashSet<TypeState> typeSet = typeElements.get(type);
		if (typeSet == null || typeSet.size() <= 0) {
			return null;
		}

		int count = 0;
		TypeState onlyKey = null;
		// Counting stops at 2, since callers only need none, one or several.
		for (TypeState ti : typeSet) {
			if (ti.countUnread() > 0) {
				count++;
				onlyKey = ti;
			}

			if (count > 1) {
				break;
			}
		}

		if (count == 0) {
			return null;
		}

		String text;
		if (count == 1) {
			if (onlyKey == null) {
				AppLog.logError("-A-N-M-", "! error -> no element for count=1 in " + getTypeLabel(type));
				return captionInfo;
			}
			Element el = onlyKey.element;

			// A single item with no element, for a type other than 6, yields an empty but non-null
			// caption, so the notification is still posted.
			if (el == null) {
				if (type != 6) {
					return captionInfo;
				}
				captionInfo.title = getAppNameForBranch();
				text = "Запуск";
			} else {
				el.checkLinksLoaded();
				String objTitle = el.getDefaultTitle();
				String objLabel = getElementNoun(el.getType(), false);
				// The tag identifies the element in the content and delete intents.
				captionInfo.tag = formatKey(type, el.getType(), el.getId());

				// This uses the filtered dbEvents. Exactly one event gets a full preview, several
				// get a summary, and none gets an empty caption.
				int onlyEventCount = onlyKey.dbEvents.size();
				if (onlyEventCount == 1) {
					int firstId = -1;
					int secondId = -1;

					try {
						Map.Entry<IntPair, Integer> onlyEntry = onlyKey.dbEvents
								.entrySet().iterator().next();
						if (onlyEntry != null && onlyEntry.getKey() != null) {
							firstId = onlyEntry.getKey().major;
							secondId = onlyEntry.getKey().minor;
						}
					} catch (Exception e) {
						AppLog.logException(e);
						AppLog.logError("-A-N-M-", String.format(
								"onlyEventId %s except -> %s",
								getTypeLabel(type), e.getMessage()));
					}
					StringBuilder captionText = new StringBuilder();
					switch (type) {
						case 1 : {
							Cursor cr = null;
							String bbCode;
							String name;
							try {
								cr = DatabaseHelper.rawQuery(DbQueries.ChatIds
										.chatMessageQuery(el.getId(), firstId, secondId));
								if (cr != null && cr.moveToFirst()) {
									bbCode = cr.getString(3);
									name = cr.getString(4);
								} else {
									bbCode = null;
									name = null;
								}
							} finally {
								if (cr != null) {
									cr.close();
								}
							}
							// The sender name from the chat row is used only when both text and
							// name were found. Otherwise the text falls back to the element's
							// message query, with "" if absent.
							if (bbCode != null && name != null) {
								objTitle = name;
							} else {
								bbCode = DatabaseHelper.getOneString(
										DbQueries.ElementQueries.messageTextQuery(
												el.getId(),
												firstId, secondId), "");
							}
							captionText.append(BbCodeParser.getPreviewText(bbCode));
							captionInfo.title = String.format("Сообщение от %s", objTitle);
						}
						break;
						case 2 : {
							Cursor cr = null;
							try {
								cr = DatabaseHelper.rawQuery(DbQueries.ChannelQueries
										.importantMessageQuery(el.getId(),
												el.getType(), firstId,
												secondId));

								if (cr != null && cr.moveToFirst()) {
									int sdkNZone = cr.getInt(2);
									cr.getString(3);
									String sTitle = cr.getString(4);
									JsonUtils.Builder builder = new JsonUtils.Builder();
									builder.set(sdkNZone, 2, sTitle);
									captionText.append(BbCodeParser.getPreviewText(builder.getText()));
								}
							} finally {
								if (cr != null) {
									cr.close();
								}
							}
							captionInfo.title = "Важное в канале \"" + objTitle + "\"";
						}
						break;
						case 3 :
						case 7 : {
							if (el.getType() != -10) {
								captionText
										.append(BbCodeParser.getPreviewText(DbQueries.MarkQueryBuilder.markText(2,
												el.getId(), firstId,
												secondId)));
								title = "Напоминание к " + objLabel + " " + objTitle;
							} else {
								AttachmentHelper.AttachmentSettings noteFolder = getInstance()
										.getFolder(el.getType());
								// Without the note folder, the title stays empty.
								if (noteFolder != null) {
									captionText.append(BbCodeParser.getPreviewText(noteFolder.getString(String.valueOf("xmsg"
											+ el.getId()), "")));
									title = "Напоминание к заметке " + objTitle;
								}
							}
							if (title.length() > 0) {
								captionInfo.title = title;
							}
						}
						break;
						case 4 : {
							if (el instanceof Element.TaskElement) {
								Element.TaskElement te = (Element.TaskElement)el;
								if (te.important) {
									title = "Важное уведомление";
								} else if (te.needAnswer) {
									title = "Нужен ответ";
								} else if (te.status == 0) {
									title = "Новое уведомление";
								}
								captionText.append(BbCodeParser.getPreviewText(objTitle));
							}
							if (title.length() > 0) {
								captionInfo.title = title;
							}
						}
						break;
						case 5 : {
							if (el instanceof Element.SettingsElement && ((Element.SettingsElement)el).settingsType.equals("BIM_VERSION")) {
								title = "Появилась новая версия!";
							}
							if (title.length() > 0) {
								captionInfo.title = title;
							}
						}
						break;
						case 6 : {
							captionInfo.title = "Загрузка приложения";
						}
						break;
						default :
							break;
					}
					captionInfo.text = captionText.toString();
					captionInfo.fullText = true;
					return captionInfo;
				}

				if (onlyEventCount <= 0) {
					return captionInfo;
				}

				switch (type) {
					case 1 : {
						captionInfo.title = "Переписка";
						Cursor cr = null;
						String name;
						try {
							cr = DatabaseHelper.rawQuery(DbQueries.ChatIds.chatQuery(el.getId()));
							if (cr != null && cr.moveToFirst()) {
								name = cr.getString(4);
							} else {
								name = null;
							}
						} finally {
							if (cr != null) {
								cr.close();
							}
						}
						if (name != null) {
							objTitle = name;
						}

						text = "Новые сообщения от " + objTitle;
					}
					break;
					case 2 : {
						captionInfo.title = "Каналы";
						text = "Важные объявления в канале \"" + objTitle + "\"";
					}
					break;
					case 3 :
					case 7 : {
						captionInfo.title = "Напоминания";
						text = "Напоминания к " + objLabel + " " + objTitle;
					}
					break;
					case 4 : {
						if (el instanceof Element.TaskElement) {
							Element.TaskElement te = (Element.TaskElement)el;
							if (te.important) {
								title = "Важное уведомление";
							} else if (te.needAnswer) {
								title = "Нужен ответ";
							} else if (te.status == 0) {
								title = "Новое уведомление";
							} else {
								title = "Уведомление";
							}
						} else {
							title = "Уведомление";
						}
						captionInfo.title = title;
						captionInfo.text = BbCodeParser.getPreviewText(objTitle);
						return captionInfo;
					}
					case 5 : {
						captionInfo.title = "Приложение";
						if (el instanceof Element.SettingsElement && ((Element.SettingsElement)el).settingsType.equals("BIM_VERSION")) {
							captionInfo.text = "Появилась новая версия!";
						}
						return captionInfo;
					}
					default :
						return captionInfo;
				}
			}
		} else {
			switch (type) {
				case 1 : {
					captionInfo.title = "Переписка";
					text = "Новые сообщения от пользователей";
				}
				break;
				case 2 : {
					captionInfo.title = "Каналы";
					text = "Важные объявления в каналах";
				}
				break;
				case 3 :
				case 7 : {
					// Items with unread events are counted by element type to feed describeCounts.
					LinkedHashMap<Integer, Integer> counters = new LinkedHashMap<Integer, Integer>();
					for (TypeState ti : typeSet) {
						if (ti.element != null && ti.countUnread() > 0) {
							countElementType(ti.element.getType(), counters);
						}
					}
					captionInfo.title = "Напоминания";
					text = "Напоминания к " + describeCounts(counters);
				}
				break;
				case 4 : {
					int newCount = 0;
					int importantCount = 0;
					int answerCount = 0;
					boolean mixed = false;
					for (TypeState ti : typeSet) {
						// больше одной ненулевой категории: сумма не равна длине вектора
						int squares = newCount * newCount + importantCount * importantCount + answerCount * answerCount;
						// The root of the sum of squares equals the plain sum only when at most
						// one count is non-zero. Example: 2,0,0 gives sqrt(4) = 2, so not mixed;
						// 1,1,0 gives 1.414 against 2, so mixed. The check runs before the current
						// item is counted, so the last item's category is never checked.
						mixed = squares > 0 && Math.sqrt(squares) - newCount - importantCount - answerCount != 0.0;
						if (mixed) {
							break;
						}
						if (ti.element != null && ti.countUnread() > 0) {
							if (ti.element instanceof Element.TaskElement) {
								Element.TaskElement te = (Element.TaskElement)ti.element;
								if (te.important) {
									importantCount++;
									continue;
								}
								if (te.needAnswer) {
									answerCount++;
									continue;
								}
								if (te.status == 0) {
									newCount++;
								}
							}
						}
					}
					captionInfo.title = "Уведомления";
					if (!mixed && importantCount > 0) {
						text = "Есть важные уведомления";
					} else if (!mixed && answerCount > 0) {
						text = "Есть требующие ответа уведомления";
					} else {
						text = "Есть новые уведомления";
					}
				}
				break;
				case 5 : {
					captionInfo.title = "Приложение";
					text = "Изменения в настройках приложения";
				}
				break;
				case 6 : {
					captionInfo.title = "Приложение";
					text = "Загрузка";
				}
				break;
				default :
					return captionInfo;
			}
		}

		captionInfo.text = text;
		return captionInfo;
	}

	private static String getAppNameForBranch() {
		if (SectionSeeder.isScrapType()) {
			return "Сырьевой Двор";
		}

		if (SectionSeeder.isGrainExchangeType()) {
			return "Колос Биржа";
		}

		if (SectionSeeder.isSugarType()) {
			return "Свекла Центр";
		}

		if (SectionSeeder.isTenderType()) {
			return "Тендер Плюс";
		}

		if (SectionSeeder.isGrainType()) {
			return "Нива Сеть";
		}

		if (SectionSeeder.isMetalType()) {
			return "Сталь Маркет";
		}

		if (SectionSeeder.isDebtsType()) {
			return "Кредит Контроль";
		}

		if (SectionSeeder.isCargoType()) {
			return "Перевозки Плюс";
		}

		if (SectionSeeder.isWarehouseType()) {
			return "Хранение Плюс";
		}

		if (SectionSeeder.isEquipmentType()) {
			return "Техника и оборудование";
		}

		if (SectionSeeder.isIndustrialPropertyType()) {
			return "Промышленная недвижимость";
		}

		if (SectionSeeder.isOrganizationType()) {
			return "ДеловойКруг организации";
		}

		if (SectionSeeder.isInnerComType()) {
			return "ДеловойКруг сообщества";
		}

		if (SectionSeeder.isUnassignedType()) {
			return "Бренд Деловой Круг";
		}

		return "Деловой Круг";
	}
}
