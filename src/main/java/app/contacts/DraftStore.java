/*
 * Keeps per-user message drafts in a DRAFTS database table and shares one lazily created instance
 * of the store. Every public read or write first calls migrateLegacyDrafts. That method does
 * nothing once its flag is set or the table already exists. Otherwise it creates the table and
 * copies non-empty draft texts from the message history preferences into it. Drafts here always
 * use type 2 with a zero element id.
 */
package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Map;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.NetClient;
import app.text.TextUtils2;
import app.ui.PrefsCache;

import ru.talvovan.app_288000054297.ApplicationCustom;

public class DraftStore {
	private static final int DRAFT_TYPE_USER = 2;

	private static DraftStore instance = null;
	public static DraftStore getInstance() {
		if(instance == null) {
			instance = new DraftStore();
		}
		return instance;
	}

	private boolean migrated = false;
	public String getDraftText(int id) {
		migrateLegacyDrafts();
		return DbQueries.Drafts.getText(DRAFT_TYPE_USER, id, 0);
	}

	public HashSet<Integer> getDraftIds() {
		migrateLegacyDrafts();
		HashSet<Integer> ids = new HashSet<>();
		// Column positions assume the query returns the draft type first and the user id second.
		final int draftTypeIndex = 0;
		final int catIndex = 1;
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.rawQuery(DbQueries.Drafts.selectQuery( 0, false ));
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int type = cursor.getInt(draftTypeIndex);
						int id = cursor.getInt(catIndex);
						// Rows of other draft types and non-positive ids are skipped, so the set
						// holds only real user drafts.
						if (type == DRAFT_TYPE_USER && id > 0) {
							ids.add(id);
						}
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	public void migrateLegacyDrafts() {
		if(migrated) return;
		// Returning here leaves the flag false, so later calls check for the table again; copying
		// happens only when the table is absent.
		if( DatabaseHelper.tableExists( "DRAFTS" ) ) {
			return;
		}
		String strCreate = "CREATE TABLE IF NOT EXISTS [DRAFTS]\n" +
				"(\n" +
				"  [DRAFT_CAT_ID] integer NOT NULL,\n" +
				"  [DRAFT_EL_ID] integer NOT NULL,\n" +
				"  [DRAFT_TYPE] integer NULL,\n" +
				"  [DRAFT_DATE] integer NULL,\n" +
				"  [DRAFT_TEXT] TEXT NULL,\n" +
				"  [DRAFT_ACTION] TEXT NULL,\n" +
				"     CONSTRAINT DRAFTSKEYS PRIMARY KEY (DRAFT_CAT_ID, DRAFT_EL_ID)\n" +
				")";
		DatabaseHelper.exec(strCreate);
		// Move drafts kept in the message history preferences into the new table
		String MSG_HISTORY_PREFS_FILE_NAME = "Msg_History_Prefs_File";
		MSG_HISTORY_PREFS_FILE_NAME = PrefsCache.prefsName( MSG_HISTORY_PREFS_FILE_NAME, true );
		SharedPreferences MSG_HISTORY_PREFS_FILE_PREF = ApplicationCustom.getAppContext().getSharedPreferences(MSG_HISTORY_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		HashSet<Integer> migrated = null;
		if(MSG_HISTORY_PREFS_FILE_PREF != null) {
			Map<String, ?> pref_vals_map = MSG_HISTORY_PREFS_FILE_PREF.getAll();
			if(pref_vals_map != null) {
				for(Map.Entry<String, ?> entry: pref_vals_map.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					if(value == null) continue;
					if(!(value instanceof String)) continue;
					String txt = (String) value;
					if(txt.length() <= 0) continue;
					if(key != null && key.startsWith("last-msg-to-user")) {
						// For example, the key "last-msg-to-user42" leaves "42", which parses to
						// 42. A non-numeric suffix gives -1, so that entry is skipped.
						String user_id_str = key.replace("last-msg-to-user", "");
						int user_id = TextUtils2.parseIntOrDefault(user_id_str, -1);
						if(user_id < 0) continue;

						String pref_key_date = "last-msg-date-to-user" + String.valueOf(user_id);
						// The date comes from the first positive value among the stored preference
						// date, the user's latest element date, the chat date and the current
						// session seconds.
						int draft_date = TextUtils2.parseIntOrDefault(MSG_HISTORY_PREFS_FILE_PREF.getString(pref_key_date, ""), -1);
						if(draft_date <= 0) {
							draft_date = DbQueries.ElementQueries.getLastDate( user_id );
						}
						if(draft_date <= 0) {
							draft_date = DbQueries.ChatIds.getLastDate( user_id );
						}
						if(draft_date <= 0) {
							draft_date = NetClient.getSessionSeconds();
						}

						DbQueries.Drafts.save(DRAFT_TYPE_USER, user_id, 0, draft_date, txt, "");
						if(migrated == null) {
							migrated = new HashSet<>();
						}
						migrated.add(user_id);
					}
				}
			}
			// Only users whose drafts were saved lose their text and date keys, so skipped entries
			// stay in the preferences.
			if(migrated != null && migrated.size() > 0) {
				SharedPreferences.Editor editor = MSG_HISTORY_PREFS_FILE_PREF.edit();
				if(editor != null) {
					for(Integer user_id : migrated) {
						String pref_key = String.format("%s%d", "last-msg-to-user", user_id);
						String pref_key_date = String.format("%s%d", "last-msg-date-to-user", user_id);
						editor.remove(pref_key);
						editor.remove(pref_key_date);
					}
				}
				editor.commit();
			}
		}
		// Set only after copying finishes; reset clears it to force another check.
		this.migrated = true;
	}

	public void deleteDraft(int id) {
		migrateLegacyDrafts();
		DbQueries.Drafts.delete(DRAFT_TYPE_USER, id, 0);
	}
	public void saveDraft(int id, String text, int date) {
		migrateLegacyDrafts();
		DbQueries.Drafts.save(DRAFT_TYPE_USER, id, 0, date, text, "");
	}

	/**
	 * Clears the flag so the next migration call checks for the table again.
	 */
	public void reset() {
		migrated = false;
		migrateLegacyDrafts();
	}
}
