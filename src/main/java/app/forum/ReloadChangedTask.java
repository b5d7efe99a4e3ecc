package app.forum;

import android.database.Cursor;
import android.os.Message;

import app.adapter.ChatMessage;

import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import ru.talvovan.app_288000054297.BaseActivity;

class ReloadChangedTask implements Runnable
{
  final ChatFragment outer;
  final ChatFragment source;
  final Runnable onDoneCallback;
  private String             logTag        =  "";
  private ChatFragment.ScrollPosition2 savedPosition;
  private boolean            cancelled     = false;

  private int sentCount;
  private int pendingCount;
  private int chatId;
  private int lastRecvId;
  private int lastSentId;
  private long   lastTimestamp     =  0L;

  private int    startSentCount;

  private int    filterChatType    =  -1;
  private int    listSize;
  private int    rowsSeen;
  private int    loadedCount;
  private int    newCount;
  private int    changedCount;
  private int    insertedCount;
  private int    ackCount;
  private int    staleCount;
  private int    firstNewIndex     =  -1;
  private int    lastNewIndex      =  -1;
  private int    firstUnreadIndex  =  -1;
  private int    maxRowId          =  -1;

  private ArrayList<ChatMessage> pushList;
  private ArrayList<ChatMessage> allList;
  private ArrayList<ChatMessage> dbList;
  private Runnable onDone;
  private boolean hasUnread;
  ChatFragment owner;

  ReloadChangedTask(ChatFragment outer, ChatFragment source, Runnable onDoneCallback)
  {
    this.outer = outer;
    this.source = source;
    this.onDoneCallback = onDoneCallback;

    pushList = new ArrayList<ChatMessage>();
    allList = new ArrayList<ChatMessage>();
    dbList = new ArrayList<ChatMessage>();
  }

  private void finishLoad()
  {
    ChatFragment.LoadResult result = null;

    try {
        if (loadedCount == 0 && changedCount == 0 && staleCount == 0 && insertedCount == 0) {
          AppLog.logWarning("OUMF", String.format("%s !!!nothing loaded", this.toString()));
          if (rowsSeen == 0) {
            AppLog.logWarning("OUMF", String.format("%s !!!nothing loaded and changed => exit", this.toString()));
            return;
          }
        }

        result = new ChatFragment.LoadResult();
        result.minFirstId = lastRecvId;
        result.minLastId = lastSentId;
        result.olderCount = sentCount;
        result.newerCount = pendingCount;
        result.endId = firstNewIndex;
        result.lastUnreadId = lastNewIndex;
        result.lastSync = firstUnreadIndex;
        int scroll_mode = -1;

        if (result.lastSync < 0) {
          if (result.endId >= 0)
            scroll_mode = 0;
          else if (result.lastUnreadId >= 0)
            scroll_mode = 1;
        }
        else
          scroll_mode = 2;

        result.flagged = result.lastSync >= 0 || result.endId == allList.size() - 1;
        result.scrollMode = scroll_mode;

        result.pendingMessages = new ArrayList<ChatMessage>();
        result.pendingMessages.addAll(dbList);
        result.bottomMessages = new ArrayList<ChatMessage>();
        result.bottomMessages.addAll(pushList);
        result.allMessages = new ArrayList<ChatMessage>();
        result.allMessages.addAll(allList);

        result.cancelled = hasUnread;
        result.onComplete = onDone;
        SessionManager.logEvent("UPLOADTEST", "reloadChangedMessages totalmsgs now = " + allList.size());
      }
      finally
        {
          if (result == null || owner == null || !BaseActivity.isAlive(owner.getMainActivity())) {
            outer.runNextPendingTask(ChatFragment.TASK_RELOAD);
          }
          else {
            Message msg = new Message();
            EventBus.fillMessage(msg, ChatFragment.MSG_RESULT, chatId, ChatFragment.TASK_RELOAD, result);
            BaseActivity.runOnUi(owner.getMainActivity(), new DeliverTask(msg));
          }
          ListenerRegistry.unregister(logTag);
      }
     }


  class DeliverTask implements Runnable
  {
    final Message deliverMessage;
    public DeliverTask(Message msg)
    {
      deliverMessage = msg;
    }
    public void run()
    {
      if (deliverMessage != null && deliverMessage.obj instanceof ChatFragment.LoadResult) {
        ChatFragment.LoadResult result = (ChatFragment.LoadResult)deliverMessage.obj;
        if (result != null && result.cancelled) {
          outer.runNextPendingTask(ChatFragment.TASK_RELOAD);
          return;
        }
        MainActivity.addMessage(owner.getMainActivity(), owner, deliverMessage);
      }
    }
  }


private void mergeLists(ArrayList<ChatMessage> dbList, ArrayList<ChatMessage> pushList) {
  this.allList.clear();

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
        allList.add(msg);
        set.addPair(msg.userId, msg.localId);
      }
      for (int i = dbList.size() - 1; i >= 0; i--) {
        ChatMessage msg = dbList.get(i);
        if (msg.time > first_push)
          continue;
        if (set.containsPair(msg.userId, msg.localId)) {
          hasUnread = true;
        } else {
          allList.add(0, msg);
        }
      }
    } else {
      allList.addAll(dbList);
      allList.addAll(pushList);
    }
  } else {
    if (dbList != null)
      allList.addAll(dbList);
    if (pushList != null)
      allList.addAll(pushList);
  }

  if (requires_sort)
    Collections.sort(this.allList, new ChatFragment.MessageOrderComparator());
}


  private void computeFlags()
  {
    mergeLists(dbList, pushList);

    this.firstNewIndex = -1;
    this.lastNewIndex = -1;

    if (allList == null || allList.size() == 0)
      return;

    ChatFragment.ScrollPosition2 scroll_pos = savedPosition;
    int first_id = scroll_pos.first;
    int last_id = scroll_pos.last;
    int scroll_pos_last = scroll_pos.count;

    int last_date = -1;
    boolean last_sender = false;
    int first_show = -1;

    boolean last_item_is_processed = false;
    boolean is_flag = false;

    for (int i = 0; i < allList.size(); i++) {
      ChatMessage msg = allList.get(i);

      boolean sender_header, date_header;
      if (last_date != -1) {
        sender_header = msg.isOwn != last_sender;
        if (!sender_header)
          sender_header = (msg.time - last_date) >= 3600;
        date_header = !MessagesHistoryFragment.isSameDay(msg.time, last_date);
      }
      else {
        sender_header = true;
        date_header = true;
      }

      last_date = msg.time;
      last_sender = msg.isOwn;

      msg.showDate = date_header;
      msg.showHeader = sender_header;

      // Флаг с предыдущего сеанса
      if (first_id > 0 && last_id > 0) {
        last_item_is_processed = msg.userId == first_id && msg.localId == last_id;
        if (last_item_is_processed == true) {
          msg.isScrollAnchor = scroll_pos_last > 0;
          this.lastNewIndex = i;
        }
      }

      if (!last_item_is_processed) {
        // Определяется один первый непрочитанный
        if (this.firstNewIndex < 0) {
          if (msg.isService()) {
            if (msg.isServiceUnread()) {
              this.firstNewIndex = i;
              AppLog.logWarning("FUMI", msg.toString());
            }
          }
          else if (msg.isUnread())
          {
            this.firstNewIndex = i;
            AppLog.logWarning("FUMI", msg.toString());
          }
        }
      }

      if (filterChatType > 0) {
        if (msg.messageId == filterChatType) {
          first_show = i;
          is_flag = true;
        }
      }
    }

    if (is_flag) {
      if (first_show >= this.allList.size() - 1)
        this.firstUnreadIndex = first_show;
      else
        this.firstUnreadIndex = first_show + 1;
    }
  }


  public void run()
  {
    try {
      owner = source;
      onDone = onDoneCallback;
      if (source.bottomMessages != null)
        pushList.addAll(source.bottomMessages);
      if (source.messages2 != null)
        allList.addAll(source.messages2);
      if (source.messages != null) {
        dbList.addAll(source.messages);
      }
      sentCount = source.fetchOffset;
      pendingCount = source.fetchLimit;
      savedPosition = source.loadSavedPosition();
      chatId = source.chatId;
      lastRecvId = source.anchorIndex;
      lastSentId = source.anchorOffset;
      startSentCount = source.fetchOffset;
      hasUnread = source.hasDuplicates;
      logTag = source.getFragmentKey();
      filterChatType = source.lastMessageId;

      cancelled = false;

      ListenerRegistry.register(logTag);
      listSize = allList.size();
      newCount = 0;
      changedCount = 0;
      loadedCount = 0;
      ackCount = 0;
      rowsSeen = 0;
      insertedCount = 0;

        int last_age = -1;
        int last_id = -1;
        long last_tick = 0;
        SessionManager.IntPair.IntPairSet pushSet = null;
        int last_maxrow = 0;
        int last_maxid = 0;
        if (pushList.size() > 0) {
          pushSet = new SessionManager.IntPair.IntPairSet();
          last_id = pushList.get(pushList.size() - 1).time;
          last_age = pushList.get(0).time;
          for (int i = 0; i < pushList.size(); i++) {
            ChatMessage msg = pushList.get(i);
            pushSet.insertPair(msg.userId, msg.localId);
          }
        }
        if (last_age > 0) {
          staleCount = 0;
          Cursor cursor = null;
          try {
            String sql = DbQueries.ElementQueries.changedMessagesQuery(chatId, lastRecvId, lastSentId);
            AppLog.logWarning("OUMF_RACM", "query=" + sql);
            cursor = DatabaseHelper.rawQuery(sql);
            if (cursor != null) {
              if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                  do {
                    rowsSeen++;
                    int fromUserId = cursor.getInt(0);
                    int chatId = cursor.getInt(1);
                    int id = cursor.getInt(2);
                    boolean is_own = cursor.getInt(4) == 2;
                    int db_time = cursor.getInt(5);
                    String text = cursor.getString(6);
                    int type = cursor.getInt(7);
                    cursor.getInt(8);
                    int seq = cursor.getInt(9);

                    JsonUtils.Builder builder = new JsonUtils.Builder();
                    // Определяем тип поста по тексту
                    builder.parse(this.chatId, 2, text);
                    text = builder.getText();

                    int sentid = cursor.getInt(2);
                    boolean changedRCV = false;
                    boolean newMessageContent = pushSet != null ? pushSet.containsPair(fromUserId, chatId) : false;
                    if (db_time >= last_id && !newMessageContent) {
                      loadedCount++;
                      if (db_time > last_tick) {
                        last_tick = db_time;
                      }
                      changedRCV = true;
                    }

                    if (last_id != -1 && db_time <= last_id && !newMessageContent) {
                      staleCount++;
                      changedRCV = true;
                    }
                    // Еще нужно проверить, что SENTID больше полученного ранее
                    if (changedRCV) {
                      if (sentid <= lastRecvId)
                        changedRCV = false;
                    }
                    boolean changed = changedRCV;
                    if (changedRCV) {
                      // Запоминаем последний максимальный сентайди
                      if (sentid > last_maxrow) {
                        last_maxrow = sentid;
                      }

                      ChatMessage entry = new ChatMessage(fromUserId, chatId, id, this.chatId, is_own, false, false, db_time, text, type, false);
                      entry.parsedMeta = builder.getMeta();
                      entry.parsedPayload = builder.getPayload();

                      ChatFragment.MessageFlags flags = ChatFragment.deleteMsg(this.allList, this.pushList, id, fromUserId, chatId, true);
                      if (flags.canShare) {
                        insertedCount++;
                      }
                      if (flags.canEdit && flags.canDelete) {
                        pendingCount--;
                        sentCount--;
                      }
                      pushList.add(entry);
                      AppLog.logWarning("OUMF_RACM", "msg from db = " + String.format("%d:%d > %s", fromUserId, chatId, TextUtils2.formatDateTimeSeconds(db_time)));

                      if (!is_own) {
                        if (type < 2) {
                          newCount++;
                        }
                      } else {
                        ackCount++;
                      }
                    } else {
                      if (type == 3) {
                        ChatFragment.MessageFlags flags = ChatFragment.deleteMsg(this.allList, this.pushList, id, fromUserId, chatId, false);
                        if (flags.canShare) {
                          insertedCount++;
                        }
                        if (flags.canEdit && flags.canDelete) {
                          pendingCount--;
                          sentCount--;
                        }
                        changed = flags.canEdit;
                      } else {
                        ChatFragment.MessageFlags flags = ChatFragment.alterStatusMsg(this.pushList, sentid, fromUserId, chatId, type, text);
                        changed = flags.canEdit;
                        if (flags.canShare) {
                          insertedCount++;
                        }
                        if (flags.canEdit && flags.canDelete) {
                          pendingCount--;
                          sentCount--;
                        }
                      }
                      if (changed) {
                        SessionManager.logEvent("TESTMSGSSTATUS", String.format("reloadChangedMessages changed status for %d(%d:%d) now status=%d", sentid, fromUserId, chatId, type));
                        changedCount++;
                      }
                    }

                    if (changed && seq > last_maxid) {
                      last_maxid = seq;
                    }
                  } while (cursor.moveToNext());
                }
              }
            }
          }
          finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        }

      if (last_maxrow > lastRecvId) {
        lastRecvId = last_maxrow;
      }
      if (last_maxid > lastSentId) {
        lastSentId = last_maxid;
      }

      if (loadedCount == 0 && changedCount == 0 && staleCount == 0 && rowsSeen == 0 && insertedCount == 0)
        return;

      int countloaded = ChatFragment.loadAllMessagesFromPushTable(chatId, pushList, allList);
       AppLog.logInfo("OUMF", String.format("%s doInBg>after_load_from_push", this.toString()));

       newCount += countloaded;
       sentCount += newCount;
       pendingCount += newCount;

       computeFlags();

    }
    finally {
      finishLoad();
    }
  }
}
