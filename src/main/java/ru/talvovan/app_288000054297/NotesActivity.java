/*
 * Hosts the notes desktop. onCreate builds a NotesDesktopController whose callbacks lead back into
 * this activity for the screen size, note selection, id selection and element actions. It then
 * binds the layout's tab, list and pager views to the controller. Messages, configuration changes
 * and the refresh in onResume are forwarded to the controller, and a null reference is logged if
 * the controller is absent. A selected note goes through openNote: an unsupported format only
 * shows a toast, a URL-type note opens in an external viewer, and any other note goes to
 * OneNoteActivity through openOneNote. tabName is read from the extras and written back in
 * saveState.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.Note;
import app.contacts.NotesDesktopController;
import app.listeners.ElementSelectListener;
import app.tabs.SizeProvider;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BundleUtils;

import ru.talvovan.app_288000054297.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener {
	private String tabName;
	private NotesDesktopController notesController;

	/**
	 * The same tag is returned by getTabId.
	 */
	public static String getAllNotesTag() {
		return "all_notes";
	}

	//---

	private void openNote(final Note note) {
		if (note != null) {
			// For an unsupported format, a long toast names the format and nothing is opened.
			if (!Note.isFormatSupported(note.format, note.value)) {
				Toast.makeText(this, "Формат " + Note.getFormatName(note.format) + " не поддерживается", Toast.LENGTH_LONG)
						.show();
			} else {
				if (Note.isUrlOpenable(note.format, note.value)) {
					try {
						// The URL is built from the note id, given an http scheme, prepared, and
						// then sent with ACTION_VIEW.
						String url = TextUtils2.addHttpScheme(Note.buildNoteUrl(note.id));
						url = TextUtils2.prepareUrl(url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivityWithLog(this, intent, "na:note_url>" + url);
					} catch (Exception e) {
						// On any failure the exception is logged and the toast shows the URL as
						// buildNoteUrl returns it, before the scheme and preparation steps.
						AppLog.logException(e);
						Toast.makeText(
								this, "Не удалось открыть ссылку \"" +
										Note.buildNoteUrl(note.id) +
										"\"",
								Toast.LENGTH_LONG
						)
								.show();
					}
				} else {
					// Notes that cannot be opened as a URL are shown inside the app instead.
					openOneNote(note.id);
				}
			}
		}
	}

	// --- from interface ---

	@Override
    public String getTabId() {
    	return getAllNotesTag();
    }

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		//
		setTitleText(TextUtils2.getStringFromContext(this, R.string.action_notes_name));
		refreshActionBar();
	}

	//---

	public void openOneNote(int id) {
		// A negative id starts nothing.
		if (id >= 0) {
			Intent intent = new Intent(this, OneNoteActivity.class);
			// The id is passed under the "note_id" key.
			BundleUtils.putIntExtra(intent, "note_id", id);
			startActivityWithLog(this, intent, "na:showOneNote>" + id);
		}
	}

	//---

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
		if (notesController != null) {
			// The controller's result is returned as-is, so the controller decides whether the
			// message is consumed.
			return notesController.handleMessage(message);
		} else {
			SessionManager.logNullReference("oldNotesRepresentationController", "handleMessage");
		}
        return false;
    }

	//---

    @Override
    public void onClick(View v) {
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (notesController != null) {
			notesController.onConfigurationChanged(newConfig);
		} else {
			SessionManager.logNullReference("oldNotesRepresentationController", "onConfigurationChanged");
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        View mainView = getInflater(this).inflate(R.layout.activity_noteslist, null);
        
        setContentView(mainView);

		//
		Bundle extras = extrasOf(savedInstanceState);
		if (extras != null) {
			// tabName stays null when there are no extras; saveState writes "" in that case.
			tabName = BundleUtils.getString(extras, "tab_name", "");
		}

		notesController = new NotesDesktopController(
			this,
			new SizeProvider() {
				@Override
				public Point getSize() {
					// The size is fetched on each call, not captured once when the controller is
					// built.
					return NotesActivity.this.getDisplaySize();
				}
			},
			new NotesDesktopController.NoteListener() {
				@Override
				public void onNoteSelected(Note note) {
					NotesActivity.this.openNote(note);
				}
			},
			new NotesDesktopController.PositionListener() {
				@Override
				public void onNoteIdSelected(int id) {
					NotesActivity.this.openOneNote(id);
				}
			},
			new ElementSelectListener() {
				@Override
				public void onElementSelected(Element element, int actionId) {
					NotesActivity.this.onElementAction(element, actionId);
				}
			}
		);
		//
		HorizontalScrollView horizontalSV =
				(HorizontalScrollView)mainView.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
		//
		TabHost tabHost = (TabHost)mainView.findViewById(R.id.notesTabHost);
		LinearLayout tabsLayout = (LinearLayout)mainView.findViewById(R.id.noteDesktopsTabsLayout);
		HorizontalScrollView tabsScrollView = (HorizontalScrollView)mainView.findViewById(R.id.noteDesktopsTabsScrollView);
		ListView tabsListView = (ListView)mainView.findViewById(R.id.notesDesktopListView);
		LinearLayout notesDesktopLayout = (LinearLayout)mainView.findViewById(R.id.notesDesktopLayout);
		LinearLayout notesDesktopDotsLayout = (LinearLayout)mainView.findViewById(R.id.notesDesktopDotsLayout);
		ViewPager2 viewPager = (ViewPager2)mainView.findViewById(R.id.sectorsViewPager);
		// The vertical pager settings are applied before the pager is handed to the controller.
		VerticalViewPager.applyPager2Settings(viewPager);
		//
		notesController.bind(
			tabHost,
			tabsLayout,
			tabsScrollView,
			tabsListView,
			horizontalSV,
			viewPager,
			notesDesktopLayout,
			notesDesktopDotsLayout
		);
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
		//
		if (notesController != null) {
			// The controller is refreshed on every resume, including the first one after onCreate.
			notesController.refresh();		
		} else {
			SessionManager.logNullReference("oldNotesRepresentationController", "onResume");
		}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void saveState(Bundle instanceState) {
    	if (instanceState == null) return;
    	try {
    		// A null tabName is stored as "".
    		BundleUtils.putString(instanceState, "tab_name", TextUtils2.defaultIfNull(tabName, ""));
    	} catch (Exception e) {
    	}
    }
    
    @Override
    public void onCloseRequested() {
    	finish();
    }
    
    @Override
    public String getDebugInfo() {
    	return "NotesActivity";
    }
}
