/*
 * Shows the change history of one note. onCreate reads the note id, builds the header Note through
 * getNote, attaches a NoteArchiveAdapter to the shared notes list and fills that list with
 * loadNotes. loadNotes gathers database rows into a local list and swaps them into notes inside a
 * Runnable passed to runOnUi, where the adapter is also notified. handleMessage reloads the title
 * and the rows when a message with what 3 and arg1 -10 refers to this note's element.
 */
package ru.talvovan.app_288000054297;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.Note;
import app.adapter.NoteArchiveAdapter;
import app.adapter.NoteItem;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.BundleUtils;
import app.ui.ImageUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Comes from the "note_id" extra and stays -1 when that extra is missing; saveState writes it
	 * back under the same key.
	 */
	private int noteId;	
	
	private Note note = null;
	
	private NoteArchiveAdapter adapter = null;
	
	/**
	 * The adapter reads this list; loadNotes replaces its contents only inside the Runnable passed
	 * to runOnUi.
	 */
	private List<NoteItem> notes = new ArrayList<NoteItem>();
	
	//---
	
	private void loadNotes() {
		// Rows are collected here first, so reading the cursor never touches the list the adapter
		// reads.
		final ArrayList<NoteItem> items = new ArrayList<NoteItem>();		
		//
		String query = DbQueries.NoteDeleter.getNoteQuery(noteId);		
		//
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.rawQuery(query);
			// A null cursor or an empty result leaves items empty, so the Runnable clears the
			// visible list.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						// Columns are read by position (1 as an int, 6 and 8 as strings); a change
						// to the query's column order changes what each item holds.
						NoteItem item = new NoteItem(
							cursor.getInt(1),
							cursor.getString(6),
							cursor.getString(8)
						);
						items.add(item);
					} while (cursor.moveToNext());
				}
			}
		}finally {
			// Runs even when reading a row throws, so the cursor is closed on every path.
			if (cursor != null) {
				cursor.close();
			}
		}
		//
		runOnUi(this, new Runnable() {			
			@Override
			public void run() {
				notes.clear();
				notes.addAll(items);
				// Guards against a call made while the adapter field is still null.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	//---
	
	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		if (note != null) {
			// The title is the prefix plus the note title, limited to 20 by truncateWithSuffix
			// with the "<~>" suffix.
			setTitleText(TextUtils2.truncateWithSuffix("История изменений " + note.title, "<~>", 20));
		}
		refreshActionBar();
	}
	
	//---
	
	public Note getNote(int id) {
		Note note = null;
		//
		if (id >= 0) {
			// The element is requested with -10, the same value that handleMessage expects in
			// arg1.
			Element.LinkElement element = ((Element.LinkElement)ElementFactory.getElement(id, -10));
			note = new Note(noteId, element.color, element.rawString, element.suffix);
		}
		//
		return note;
	}
	
	//---
	
	@Override
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message)) {
			return true;
		}
    	switch (message.what) {
    	case 3: {
    		// The title and rows reload only when what is 3, arg1 is -10 and the message object
    		// contains or equals this note's element.
    		if (message.arg1 == -10 && note != null && note.element != null) {
    			if (message.obj != null && Element.containsOrEquals(message.obj, note.element)) {
        			invalidateActionBar();
            		loadNotes();
    			}
    		}
    		break;
    	}
    	}
    	// Returns false even after reloading, so the message is not reported as consumed.
    	return false;
    }
	
	//---
    
    @Override
    public void onClick(View v) {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        View mainView = getInflater(this).inflate(R.layout.activity_one_note_view, null);
 		
 		setContentView(mainView);
    	
        noteId = -1;
        
        // noteId stays -1 when there are no extras.
        Bundle extras = extrasOf(savedInstanceState);
        if (extras != null) {
        	noteId = BundleUtils.getInt(extras, "note_id", -1);
        }
        //
        note = getNote(noteId);
    	//
    	adapter = new NoteArchiveAdapter(this, notes, new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			// The tapped arrow image sits two levels below the row view. The code walks up to
    			// the row, finds its content layout and flips that layout's visibility. An
    			// expanded row is collapsed and gets the "_right" icon; a collapsed row is
    			// expanded and gets "_down".
    			if (view instanceof ImageView) {
    				View tempView = (View)view.getParent();
    				if (tempView != null) {
    					tempView = (View)tempView.getParent();
    				}
    				if (tempView != null) {
    					LinearLayout vLayout = (LinearLayout)tempView.findViewById(R.id.noteArchiveItemContentLayout);
    					if (vLayout != null) {
    						boolean visible = vLayout.getVisibility() == View.VISIBLE;
    						StringBuilder sb = new StringBuilder();
    						//
    						sb.append("@drawable;").append("vmg_contact_group");
    						if (visible) {
    							sb.append("_right");
    						}else {
    							sb.append("_down");
    						}
    						//
    						int imgWidth = (int)(ImageUtils.getInstance().baseWidth * 0.5F);
    						int imgHeight = (int)(ImageUtils.getInstance().baseHeight * 0.5F);
    						//
    						ViewUtils.setImageSize((ImageView)view, imgWidth, imgHeight);
    						//
    						((ImageView)view).setImageDrawable(ImageUtils.getDrawableByRef(sb.toString()));
    						//
    						vLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    					}
    				}
    			}
    		}
    	});
    	((ListView) mainView.findViewById(android.R.id.list)).setAdapter(adapter);
    	//
    	loadNotes();
   }
    
    @Override
    public void saveState(Bundle instanceState) {
    	// A null bundle is ignored, and any exception while writing is swallowed, so saving the
    	// state never throws.
    	if (instanceState == null) return;
    	try {
    		BundleUtils.putInt(instanceState, "note_id", noteId);
    	} catch (Exception e) {
    	}
    }
    
    @Override
    public String getDebugInfo() {
    	return "NoteArchiveActivity>" + (note != null ? note.describe() : "no_info");
    }
}
