/*
 * Keeps a local database of catalogs, elements and links in step with catalog change packets, and
 * tells the rest of the app once a batch has been applied. processPacket reads each record from
 * the ImageBuffer and writes it to CATALOGS, ELEMENTS or LINKS, tagging element and link rows with
 * one operation id per packet. initTables prepares the schema and seeds operationIncrement before
 * any packet is handled. After a batch, notifyDone reloads element factories, settings and
 * notification-centre events, and processingDone posts a start event once per online period. The
 * constructor stores itself in the static instance, which the static helpers read.
 */
package app.apps;

import android.content.ContentValues;

import java.io.IOException;

import app.model.ActualizeManager;
import app.model.ContactGroups;
import app.model.ElementFactory;
import app.session.ImageBuffer;
import app.session.NetClient;
import app.session.MessageCodes;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.QueryBuilder;
import app.ui.ApiClient;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.NotificationDispatcher;
import ru.talvovan.app_288000054297.utils.ComplaintBlacklist;

/** Подписка на изменения каталогов (пакеты 1006) */
public class CatalogStore extends BaseManager {

	public CatalogStore() {
		// Publishes this object as the static instance used by isAvailable, isOnlineAndNotified
		// and insertElement; constructing a second store replaces it.
		instance = this;
		queueType = 9;
		// processPacket compares this code with both nr.code and nr.index to decide whether 16
		// extra header bytes are skipped.
		packetType = MessageCodes.CATALOG_PACKET;
	}


	/** Инстанс */
	public static CatalogStore instance = null;
	
	/** Первая нотификация done вызвана */
	private boolean firstNotifyDone = false;
	
	/** Подписка в готовом состоянии (и подключена и отрабатывает) */
	public static boolean isAvailable() {
		// False before the store is constructed, even if a packet source is already up.
		return instance != null && instance.isRunning();
	}
	
	/** Подписка в готовом состоянии (и подключена и отрабатывает и нотификация вызвана) */
	public static boolean isOnlineAndNotified() {
		// Also needs firstNotifyDone, which processingDone sets and onStateChanged clears when the
		// level drops to zero or below.
		return instance != null &&
				instance.isRunning() &&
				instance.firstNotifyDone;
	}


	/** Re-reads the settings elements (catalog 7) after they changed (onDisk: changed by another process). */
	public static void reloadSettings(boolean onDisk) {
		ContactGroups settings = ElementFactory.getByType(7);
		// Loads all settings elements first so the dispatcher below receives the fresh map, not
		// stale values.
		settings.loadAll();
		notifyTalvovanSettings(onDisk);
	}

	public static void notifyTalvovanSettingsChanged() {
		// Always passes true as the modify indicator; notifyDone reaches the dispatcher through
		// this call.
		notifyTalvovanSettings(true);
	}
	public static void notifyTalvovanSettings(boolean modifyIndicator) {

		ApiClient.refresh();
		ContactGroups catalogsGroup = ElementFactory.getByType(7);
		// Every value of the type-7 group is handed to the dispatcher under type 5.
		NotificationDispatcher.getInstance().setElementsForType(
				5, catalogsGroup.getMap().values(), modifyIndicator);
	}

	/**
	 * Добавить элемент в базу данных слушателя
	 * @param elementId номер элемента
	 * @param catalogId номер каталога элемента
	 * @param name имя
	 * @param content содержание
	 * @param date дата и время
	 */
	public static void  insertElement(int elementId, int catalogId, String name, String content, int date, boolean makeNotification) {
		
		// With no instance no row is written, yet a notification is still added when
		// makeNotification is true.
		if(instance != null) {
			// Each direct insert takes its own operation id, while processPacket shares one id
			// across a whole packet.
			int incrementId = instance.nextOperationId();
			
			ContentValues values = new ContentValues();
			values.put("EL_ID", elementId);
			values.put("EL_CAT_ID", catalogId);
			values.put("EL_NAME", DatabaseHelper.removeZeroChars(name));
			values.put("EL_CONTENT", DatabaseHelper.removeZeroChars(content));
			values.put("EL_DATE", date);
			// State 0 marks a live element; an element delete in processPacket sets it to 1
			// instead of removing the row.
			values.put("EL_STATE", 0);
			values.put("OPERATION_INCREMENT_ID", incrementId);
			DatabaseHelper.replaceToDb("ELEMENTS", null, values);
		}
		
		// Формирование нотификаций
		if(makeNotification == true) {
            DbQueries.elementQueries.addNotification(elementId, catalogId);
		}
	}

	@Override
	public boolean initTables() {
		// A failed base setup skips the schema checks and the factory resets below.
		if(super.initTables() == false)
			return false;

		ActualizeManager.start();

		// Проверка таблицы ELEMENTS на наличие колонки хранения инкремента операции OPERATION_INCREMENT_ID
		if(!DatabaseHelper.columnExists("ELEMENTS", "OPERATION_INCREMENT_ID")) {

			// Создание колонки
			DatabaseHelper.addColumnToTable("ELEMENTS", "OPERATION_INCREMENT_ID", "INTEGER NULL");

			// Заполнение новой колонки нулями
			String stringQuery = String.format("UPDATE %s SET %s=%d", "ELEMENTS", "OPERATION_INCREMENT_ID", 0);
			// Rows written before the column existed get 0 rather than staying null.
			DatabaseHelper.exec(stringQuery);

			operationIncrement = 1;


		} else {

			// Reads a stored OPERATION_INCREMENT_ID from ELEMENTS, falling back to 0 when the
			// query gives nothing.
			operationIncrement = DatabaseHelper.getOneInt(DbQueries.RequestBuilder.columnQuery("OPERATION_INCREMENT_ID"), 0);
		}

		// Создаем таблицу в базе, если таковой еще нет
		if(DatabaseHelper.tableExists("CATALOG_ELEMENT_INFOS") == false) {
			// The composite key allows one row per CEI_MINITEL and CEI_TYPE pair.
			final String sqlCreateTable = "CREATE TABLE IF NOT EXISTS [CATALOG_ELEMENT_INFOS]\n" +
					"(\n" +
				      "  [CEI_MINITEL] TEXT not null,\n" +
				      "  [CEI_TYPE] integer NULL,\n" +
				      "  [CEI_JSON] TEXT null,\n" +
				      "  [CEI_LAST_DATE] integer NULL,\n" +
				      "    CONSTRAINT CATALOG_ELEMENT_INFOKEYS PRIMARY KEY (CEI_MINITEL, CEI_TYPE)\n" +
				    ")";
			
			DatabaseHelper.exec(sqlCreateTable);
		}

		// Проверка таблицы LINKS на наличие колонки хранения инкремента операции OPERATION_INCREMENT_ID
		int rc;
		if(!DatabaseHelper.columnExists("LINKS", "OPERATION_INCREMENT_ID")) {

			// Создание колонки
			DatabaseHelper.addColumnToTable("LINKS", "OPERATION_INCREMENT_ID", "INTEGER NULL");

			String stringQuery = String.format("UPDATE %s SET %s=%d", "LINKS", "OPERATION_INCREMENT_ID", 0);
			DatabaseHelper.exec(stringQuery);

			// A freshly added LINKS column seeds 1, the same as ELEMENTS.
			rc = 1;

		} else {
			rc = DatabaseHelper.getOneInt(DbQueries.LinkBuilder.columnQuery("OPERATION_INCREMENT_ID"), 0);
		}

		// Keeps the larger of the two table values, so with ELEMENTS giving 40 and LINKS giving 52
		// the counter starts from 52.
		if(rc > operationIncrement) {
			operationIncrement = rc;
		}

		((ContactGroups.Callback)ElementFactory.getByType(-1)).accept(NetClient.getUserObject());

		// Runs only after the counter is settled, so later inserts do not depend on this reset.
		ElementFactory.reset();
		ElementCounter.refresh();
		ComplaintBlacklist.initBlacklist();

		return true;
	}

	@Override
	protected void processPacket(final SessionManager.NetRecord nr, ImageBuffer buffer) throws IOException {
		
		super.processPacket(nr, buffer);
		
		// One id taken per packet and stamped on every element and link record inside it.
		int operationId = nextOperationId();
		
		// пропуск служебных байт заголовка
		buffer.skip(4);
		
		if(nr.code == MessageCodes.CATALOG_PACKET) {
			// Beyond the 4 header bytes, 16 more are skipped only when the code or the index
			// equals CATALOG_PACKET; otherwise records start right after the first 4.
			buffer.skip(16);
		} else if(nr.index == MessageCodes.CATALOG_PACKET) {
			buffer.skip(16);
		}
		
		// перебираем все записи пакета и заносим их в базу
		while(buffer.remaining() > 4) {
			
			// Each record starts with a command byte, a table byte and a short body length;
			// nextOffset is computed from that length so the loop can jump past the record however
			// much of its body was read.
			final byte command = buffer.readByte();
			final byte tableIndex = buffer.readByte();
			final int nextOffset = buffer.positionAfter(buffer.readShort());
			
			// Commands 1 and 2 are handled the same way; command 3 deletes, and any other value
			// throws, abandoning the rest of the packet.
			if(command == (byte)1 || command == (byte)2) { 
				// add
				switch(tableIndex) {
				case 1:
					final int catalogId = buffer.readInt();
					// The catalog record carries 4 bytes here that are not stored.
					buffer.skip(4);
					final int nameSize = buffer.readInt();
					final int elementContentSize = buffer.readInt();
					final String name = buffer.readString(nameSize);
					final String content = buffer.readString(elementContentSize);
					
					final QueryBuilder query = new QueryBuilder("CATALOGS");
					query.setKey("CAT_ID", catalogId);
					query.values.put("CAT_NAME", name);
					query.values.put("CAT_CONTENT", content);
					
					// dbPut logs and swallows database errors, so one failed catalog write does
					// not stop the later records.
					dbPut(query);
					break;
	
				case 2:
					final int elementId = buffer.readInt();
					final int elementCatalogId = buffer.readInt();
					final int elementNameSize = buffer.readInt();
					final int elementElementContentSize = buffer.readInt();
					final String elementName = buffer.readString(elementNameSize);
					final String elementContent = buffer.readString(elementElementContentSize);
					// The element date comes from the record header's dayCount, not from the
					// record body.
					final int elementDate = nr.dayCount;
					
					// A date later than the client's current time is only logged; the row is still
					// written with it.
					if(elementDate > NetClient.getCurrentTime()) {
						AppLog.logWarning("CSUBSCR",
								String.format("!!! processShortMsg element %d:%d date=%d > currentTime !!!",
										elementCatalogId, elementId, elementDate));
					}
					
					// добавляем новый элемент в базу данных
					ContentValues values = new ContentValues();
					values.put("EL_ID", elementId);
					values.put("EL_CAT_ID", elementCatalogId);
					values.put("EL_NAME", DatabaseHelper.removeZeroChars(elementName));
					values.put("EL_CONTENT", DatabaseHelper.removeZeroChars(elementContent));
					values.put("EL_DATE", elementDate);
					values.put("EL_STATE", 0);
					values.put("OPERATION_INCREMENT_ID", operationId);
					DatabaseHelper.replaceToDb("ELEMENTS", null, values);
					
					break;
				case 3:
	
					final int aId1 = buffer.readInt();
					final int cId1 = buffer.readInt();
					final int aId2 = buffer.readInt();
					final int cId2 = buffer.readInt();
					final int lt = buffer.readInt();
					
					ContentValues cv = new ContentValues();
					cv.put("LINK_EL_ID_1", aId1);
					cv.put("LINK_CAT_ID_1", cId1);
					cv.put("LINK_EL_ID_2", aId2);
					cv.put("LINK_CAT_ID_2", cId2);
					cv.put("LINK_TAG", lt);
					// Links take their date from the header too.
					cv.put("LINK_DATE", nr.dayCount);
					cv.put("OPERATION_INCREMENT_ID", operationId);
	
					DatabaseHelper.replaceToDb("LINKS", null, cv);
					
					break;
				default:
					// An unknown table throws an IOException, so nothing after it in the packet is
					// applied.
					throw new IOException("unknown table index " + tableIndex);
				}
	
			} else if(command == (byte)3) {
				// delete
				switch(tableIndex) {
				case 1:
					final int elementCatalogId = buffer.readInt();
					final QueryBuilder deleteQuery = new QueryBuilder("CATALOGS");
					// Catalogs are removed outright, unlike elements and links.
					deleteQuery.whereValues.put("CAT_ID", elementCatalogId);
					dbDelete(deleteQuery.buildDelete());
					break;
				case 2:
					final int aId = buffer.readInt();
					final int cId = buffer.readInt();

					final QueryBuilder query = new QueryBuilder("ELEMENTS");
					query.whereValues.put("EL_ID", aId);
					query.whereValues.put("EL_CAT_ID", cId);
					// An element delete only sets EL_STATE to 1 through an update query, keeping
					// the row.
					query.values.put("EL_STATE", 1);
					dbDelete(query.buildUpdate());
					break;
				case 3:
					int elementId1 = buffer.readInt();
					int catalogId1 = buffer.readInt();
					int elementId2 = buffer.readInt();
					int catalogId2 = buffer.readInt();
	
					final QueryBuilder linkQuery = new QueryBuilder("LINKS");
					linkQuery.whereValues.put("LINK_EL_ID_1", elementId1);
					linkQuery.whereValues.put("LINK_CAT_ID_1", catalogId1);
					linkQuery.whereValues.put("LINK_EL_ID_2", elementId2);
					linkQuery.whereValues.put("LINK_CAT_ID_2", catalogId2);
					// A link delete sets LINK_TAG to -1 and refreshes LINK_DATE instead of
					// removing the row.
					linkQuery.values.put("LINK_TAG", -1);
					linkQuery.values.put("LINK_DATE", nr.dayCount);
					dbDelete(linkQuery.buildUpdate());
					break;
				default:
					throw new IOException("unknown table index " + tableIndex);
				}
			} else {
				throw new IOException("unknown command " + command);
			}
			
			buffer.positionAfter(-1);
			// Moving to nextOffset skips any body bytes the switch left unread, so records of
			// unknown extra length stay aligned.
			buffer.setPosition(nextOffset);
		}
	}
	
	@Override
	public void resetCache() {
		super.resetCache();
		
		// Restarts the actualize manager after the base cache reset.
		ActualizeManager.start();
	}
	
	/** Удаление элемента в db из потока */
	public void dbDelete(final String query) {
		
		try {
			// Errors are logged and swallowed, so a failed statement never reaches processPacket's
			// loop.
			DatabaseHelper.exec(query);
		} catch (Exception e) {
			AppLog.error("CatStore", "dbDelete: ", e);
		}
	}
	
	/** Вставка элемента в db из потока */
	public void dbPut(final QueryBuilder query) {
		
		try {
			DatabaseHelper.exec(query.buildInsert());
		} catch (Exception e) {
			AppLog.error("CatStore", "dbPut: ", e);
		}
	}
	
	@Override
	protected void notifyDone() {
		final String tag = "CAT_SUBSCR";
		AppLog.logWarning(tag, String.format("doNotifyDone>> count=%d", itemCount));
		super.notifyDone();
		AppLog.logWarning(tag, "doNotifyDone.before-doAfterCatalogChanged");
	    // Runs after the base notify so the factories react to the rows already written.
	    ElementFactory.afterCatalogChanged();
		AppLog.logWarning(tag, "doNotifyDone.after-doAfterCatalogChanged");
		AppLog.logWarning(tag, "doNotifyDone.before-notifyAboutTalvovanSettingsChanged");
	    notifyTalvovanSettingsChanged();
		AppLog.logWarning(tag, "doNotifyDone.after-notifyAboutTalvovanSettingsChanged");
		// notification-centre events (catalog 4): their system notifications (type 4) and the centre's counts
		ContactGroups events = ElementFactory.getByType(4);
		events.loadAll();
		NotificationDispatcher.getInstance().setElementsForTypeAndRefresh(4, events.getMap().values());
		EventBus.post(78);
		AppLog.logWarning(tag, "doNotifyDone<<");
	}
	
	@Override
	protected void processingDone() {
		final String tag = "CAT_SUBSCR";
		AppLog.logWarning(tag, String.format("doProcessingDone>> count=%d", itemCount));

		super.processingDone();
		
		// The start event is posted at most once until onStateChanged clears the flag.
		if(firstNotifyDone == false) {
			AppLog.logWarning(tag, "doProcessingDone-not firstNotifyCatalogDone");
			
			// сообщение к действию только для первых нотификаций
			if(isAvailable()) {
				AppLog.logWarning(tag, "doProcessingDone- subscrOnline");
				// Set before posting, so isOnlineAndNotified is already true for listeners of
				// event 171.
				firstNotifyDone = true;
				AppLog.logWarning(tag, "doProcessingDone-beforeDoEvent");
				EventBus.post(171, true);
				
				AppLog.logWarning(tag, "doProcessingDone-afterDoEvent");
			} else {
				AppLog.logWarning(tag, "doProcessingDone- subscrNotOnline");
			}
		}
	}

	@Override
	protected void onStateChanged() {
	    super.onStateChanged();

	    // Level 4 pauses the actualize manager; level zero or below resets the flag so the next
	    // online period posts event 171 again.
	    if(getLevel() == 4) {
			ActualizeManager.pause();
        }
	    else if(getLevel() <= 0) {
			firstNotifyDone = false;
		}
	}

	@Override
	public void run() {
		// Only delegates to the base loop.
		super.run();
	}
}
