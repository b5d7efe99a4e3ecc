/*
 * Loads the newest stored rows for one chat on a background thread, merges them with the chat
 * fragment's in-memory messages and posts the result to the UI thread. run copies the source
 * fragment's lists and counters into this task and builds id sets from the merged list so that
 * duplicate rows can be removed. It then reads up to 40 database rows and calls computeFlags,
 * which merges the push and database lists through mergeLists and marks date and sender headers.
 * The finished lists go into a ChatFragment.LoadResult, which DeliverTask hands to
 * MainActivity.addMessage. Whenever nothing is delivered, outer.runNextPendingTask(TASK_LOAD) is
 * called instead.
 */
package app.forum;

import android.database.Cursor;
import android.os.Message;

import app.adapter.ChatMessage;

import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import ru.talvovan.app_288000054297.BaseActivity;

// Здесь происходит первичная загрузка из таблицы, если там есть сообщения
 class LoadFromDbTask implements Runnable
 {
   final ChatFragment outer;
   final ChatFragment source;
   final int initialLimit;
   /**
    * Seeded from the source's fetchOffset and fetchLimit, then reset by computeFlags to the number
    * of visible unread messages; they are returned as olderCount and newerCount.
    */
   private int sentCount;
   private int pendingCount;

  private int chatType;
  /**
   * Running maximums of cursor column 2 and column 9, seeded from the source's anchorIndex and
   * anchorOffset and returned as minFirstId and minLastId.
   */
  private int maxRowIdSeen;
  private int maxTimestampSeen;
  private int loadLimit;
  private int loadedRows;
  /**
   * Set when mergeLists drops a stored message whose (userId, localId) pair is already in the push
   * list; it becomes LoadResult.cancelled, which makes DeliverTask skip delivery.
   */
  private boolean hasUnread;

  /**
   * Message ids and (userId, localId) pairs of mergedList, filled by buildIdSets before the query
   * and used to spot rows already held in memory.
   */
  private HashSet<Integer> seenChatIds;
  private SessionManager.IntPair.IntPairSet seenPairs;

  private String           logTag                     = "";

  private ArrayList<ChatMessage> pushList;
  private ArrayList<ChatMessage> dbList;
  private ArrayList<ChatMessage> mergedList;
  ChatFragment owner;

  LoadFromDbTask(ChatFragment outer, ChatFragment source, int initialLimit)
  {
    this.outer = outer;
    this.source = source;
    this.initialLimit = initialLimit;

    sentCount = 0;
    pendingCount = 0;
    pushList = new ArrayList<ChatMessage>();
    dbList = new ArrayList<ChatMessage>();
    mergedList = new ArrayList<ChatMessage>();
    logTag = "";
  }

  /**
   * Rebuilds both sets from mergedList, reusing existing sets and skipping null entries; on a null
   * or empty list it returns early, leaving the sets as they were, which is null on the first
   * call.
   */
  private void buildIdSets() {
    if (mergedList == null)
      return;
    int sz = mergedList.size();
    if (sz == 0)
      return;
    if (seenChatIds == null)
      seenChatIds = new HashSet<>();
    else
      seenChatIds.clear();
    if (seenPairs == null)
      seenPairs = new SessionManager.IntPair.IntPairSet();
    else
      seenPairs.clear();
    for (int i = 0; i < sz; i++) {
      ChatMessage msg = mergedList.get(i);
      if (msg != null) {
        seenChatIds.add(msg.messageId);
        seenPairs.addPair(msg.userId, msg.localId);
      }
    }
  }

  /**
   * Runs on the UI thread with the finished message; a LoadResult marked cancelled is dropped and
   * the next pending load is started instead.
   */
  class DeliverTask implements Runnable
  {
    final Message deliverMessage;
    public DeliverTask(Message msg)
    {
      deliverMessage = msg;
    }
    public void run()
    {
      if (deliverMessage.obj instanceof ChatFragment.LoadResult) {
        ChatFragment.LoadResult result = (ChatFragment.LoadResult)deliverMessage.obj;
        if (result != null && result.cancelled) {
          outer.runNextPendingTask(ChatFragment.TASK_LOAD);
          return;
        }
      }
      MainActivity.addMessage(owner.getMainActivity(), owner, deliverMessage);
    }
  }

  /**
   * Both inputs are sorted first; first_push is the time of the first non-pending push message and
   * last_db the time of the last sorted stored message, and only an overlap of the two takes the
   * de-duplicating path.
   */
  private void mergeLists(ArrayList<ChatMessage> dbList, ArrayList<ChatMessage> pushList) {
    this.mergedList.clear();

    hasUnread = false;

    boolean requires_sort = false;

    int first_push = -1;
    if (pushList != null) {
      Collections.sort(pushList, new ChatFragment.MessageOrderComparator());
      if (pushList.size() > 0) {
        for (int i = 0; i < pushList.size(); i++) {
          ChatMessage msg = pushList.get(i);
          if (msg != null && !msg.isPending) {
            first_push = msg.time;
            break;
          }
        }
      }
    }

    int last_db = -1;
    if (dbList != null) {
      Collections.sort(dbList, new ChatFragment.MessageOrderComparator());
      if (dbList.size() > 0) {
        ChatMessage msg = dbList.get(dbList.size() - 1);
        last_db = msg.time;
      }
    }

    if (first_push > 0 && last_db > 0) {
      if (last_db >= first_push) {
        requires_sort = true;
        SessionManager.IntPair.IntPairSet set = new SessionManager.IntPair.IntPairSet();
        for (int i = 0; i < pushList.size(); i++) {
          ChatMessage msg = pushList.get(i);
          mergedList.add(msg);
          set.addPair(msg.userId, msg.localId);
        }
        // Walks stored messages from newest to oldest, skipping those newer than first_push.
        // Example: first_push 1000 and last_db 1200, so a message at 1100 is skipped, one at 900
        // with a new pair is prepended, and one at 900 sharing a push pair only sets hasUnread.
        for (int i = dbList.size() - 1; i >= 0; i--) {
          ChatMessage msg = dbList.get(i);
          if (msg.time > first_push)
            continue;
          if (set.containsPair(msg.userId, msg.localId)) {
            hasUnread = true;
          } else {
            mergedList.add(0, msg);
          }
        }
      } else {
        // last_db is earlier than first_push here, so stored messages are placed ahead of the push
        // list without a re-sort.
        mergedList.addAll(dbList);
        mergedList.addAll(pushList);
      }
    } else {
      // With a boundary missing (null or empty list, only pending pushes, or a non-positive time)
      // the lists are simply concatenated and not re-sorted.
      if (dbList != null)
        mergedList.addAll(dbList);
      if (pushList != null)
        mergedList.addAll(pushList);
    }

    // Prepending in the loop above leaves the order uncertain, so the overlap case is re-sorted.
    if (requires_sort)
      Collections.sort(this.mergedList, new ChatFragment.MessageOrderComparator());
  }

  /**
   * Recounts unread messages and sets showDate and showHeader on each merged message by comparing
   * it with the message before it.
   */
  private void computeFlags()
  {
    this.sentCount = 0;
    this.pendingCount = 0;

    mergeLists(pushList, dbList);

    if (mergedList == null || mergedList.size() == 0)
      return;

    int last_date = -1;
    boolean last_sender = false;

    for (int i = 0; i < mergedList.size(); i++) {
      ChatMessage msg = mergedList.get(i);

      boolean sender_header, date_header;
      if (last_date != -1) {
         // A sender header appears when ownership flips or, for the same sender, after a gap of
         // 3600 or more: an own message at 1000 followed by an own message at 4700 gives 3700, so
         // a header is shown.
         sender_header = msg.isOwn != last_sender;
         if (!sender_header)
           sender_header = (msg.time - last_date) >= 3600;
         date_header = !MessagesHistoryFragment.isSameDay(msg.time, last_date);
      }
      else {
        // The first message always opens both a date and a sender header.
        sender_header = true;
        date_header = true;
      }

      // Hidden messages are never counted; each visible unread or service-unread message raises
      // both counters by one.
      if (!msg.isHidden) {
        if (msg.isUnread() || msg.isServiceUnread()) {
          this.sentCount++;
          this.pendingCount++;
        }
      }

      last_date = msg.time;
      last_sender = msg.isOwn;

      msg.showDate = date_header;
      msg.showHeader = sender_header;
    }
  }

  /**
   * Snapshots the fragment state, loads and merges rows, and in the finally blocks either delivers
   * a LoadResult or starts the next pending load.
   */
  public void run()
   {
     owner = this.source;
     loadLimit = this.initialLimit;
     if (source.bottomMessages != null)
       this.dbList.addAll(source.bottomMessages);
     if (source.messages2 != null)
       this.mergedList.addAll(source.messages2);
     if (source.messages != null)
       this.pushList.addAll(source.messages);
     sentCount = source.fetchOffset;
     pendingCount = source.fetchLimit;
     chatType = source.chatId;
     maxRowIdSeen = source.anchorIndex;
     maxTimestampSeen = source.anchorOffset;
     hasUnread = source.hasDuplicates;
     logTag = source.getFragmentKey();

     // Registered under the fragment key for the whole load; each exit through the finally blocks
     // unregisters it.
     ListenerRegistry.register(logTag);
     try {
       loadedRows = 0;

       String sql = DbQueries.ElementQueries.latestMessagesQuery(chatType, loadLimit, -1);
       // Must run before the loop so that rows are checked against the messages copied from
       // source.messages2.
       buildIdSets();
       Cursor cursor = null;
       try {
         cursor = DatabaseHelper.rawQuery(sql);
         if (cursor != null) {
           if (cursor.getCount() > 0) {
             if (cursor.moveToFirst()) {
               // At most 40 rows are read, whatever loadLimit asks for; loadedRows counts
               // processed rows, so a 3-row cursor leaves it at 3 and a 50-row cursor stops at 40.
               do {

                 int userId = cursor.getInt(0);
                 int msgId = cursor.getInt(1);
                 int chatIdValue = cursor.getInt(2);
                 boolean is_own = cursor.getInt(4) == 2;

                 int timestamp = cursor.getInt(5);

                 String text = cursor.getString(6);
                 int status = cursor.getInt(7);
                 // For the chat whose id equals the session value from NetClient, each
                 // non-negative status is forced to 2.
                 if (chatType == NetClient.getSessionRvsId() && status >= 0)
                   status = 2;
                 cursor.getInt(8);
                 int rowIdValue = cursor.getInt(9);

                 int sentid = cursor.getInt(2);
                 if (sentid > maxRowIdSeen)
                   maxRowIdSeen = sentid;
                 if (rowIdValue > maxTimestampSeen)
                   maxTimestampSeen = rowIdValue;

                 JsonUtils.Builder builder = new JsonUtils.Builder();
                 // Определяем тип поста по тексту
                 builder.parse(chatType, 2, text);
                 text = builder.getText();

                 // Убираем дубликаты
                 boolean duplicate =
                      ChatFragment.containsMessage(seenChatIds, seenPairs, chatIdValue, userId, msgId);
                 // A row already in memory is first removed from mergedList and dbList so the
                 // fresh copy added below appears once; the log line fires only when deleteMsg
                 // reports both flags.
                 if (duplicate) {
                   ChatFragment.MessageFlags flags = ChatFragment.deleteMsg(this.mergedList, this.dbList, chatIdValue, userId, msgId, true);
                   if (flags.canEdit) {
                     if (flags.canShare)
                       AppLog.logInfo("OUMF", String.format("%s > del push %d:%d", this.toString(), userId, msgId));
                   }
                 }

                 ChatMessage entry = new ChatMessage(userId, msgId, chatIdValue, chatType, is_own, false, false, timestamp, text, status, false);
                 entry.parsedMeta = builder.getMeta();
                 entry.parsedPayload = builder.getPayload();

                 // Prepending reverses the cursor order; mergeLists sorts the list again later.
                 dbList.add(0, entry);
               } while (++loadedRows < 40 && cursor.moveToNext());
             }
           }
         }
         // Logs -1 as the count when the query returned no cursor.
         AppLog.logWarning("OUMF", String.format("%s -> count=%d", this.toString(), cursor != null ? cursor.getCount() : -1));
       }
       finally {
         if (cursor != null) {
           cursor.close();
         }
       }

       AppLog.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", this.toString()));

       computeFlags();

       AppLog.logInfo("OUMF", String.format("%s doInBg>after_sort", this.toString()));
     }
     finally {
        // Reached even when the query throws; with no rows loaded, no result is built or
        // delivered.
        if (loadedRows == 0) {
          outer.runNextPendingTask(ChatFragment.TASK_LOAD);
          ListenerRegistry.unregister(logTag);
          return;
        }
        ChatFragment.LoadResult result = null;
        try {
          AppLog.logInfo("OUMF", String.format("%s end<", this.toString()));
          if (loadedRows > 0 ) {
            result = new ChatFragment.LoadResult();
            result.pendingMessages = new ArrayList<ChatMessage>();
            result.pendingMessages.addAll(this.pushList);
            result.bottomMessages = new ArrayList<ChatMessage>();
            result.bottomMessages.addAll(this.dbList);
            result.allMessages = new ArrayList<ChatMessage>();
            result.allMessages.addAll(this.mergedList);
            // cancelled carries hasUnread from mergeLists, and DeliverTask drops such results.
            result.cancelled = hasUnread;
            result.minFirstId = maxRowIdSeen;
            result.minLastId = maxTimestampSeen;
            result.olderCount = sentCount;
            result.newerCount = pendingCount;

          }
          else
            AppLog.logInfo("OUMF", "!!!uploadFromDB noupload!!!");
        }
        finally {
           // With no result, no owner or a dead activity, the next pending load starts here;
           // otherwise the message is posted to the UI thread, where DeliverTask decides.
           if (result == null || owner == null || !BaseActivity.isAlive(owner.getMainActivity())) {
             outer.runNextPendingTask(ChatFragment.TASK_LOAD);
           }
           else {
             Message msg = new Message();
             EventBus.fillMessage(msg, ChatFragment.MSG_RESULT, chatType, ChatFragment.TASK_LOAD, result);
             BaseActivity.runOnUi(owner.getMainActivity(), new DeliverTask(msg));
           }
           ListenerRegistry.unregister(logTag);
        }
     }
   }
 }
