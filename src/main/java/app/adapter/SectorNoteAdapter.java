/*
 * Shows notes on pages of a 4x4 grid, one RecyclerView item per page taken from the adapter's own
 * copy of the page list. onCreateViewHolder builds each page's 4 row views and 16 cell views once.
 * onBindViewHolder fills those cells from the page's rows and tags each cell with either its grid
 * position (empty cell) or its note id. Click and long-click handlers read those tags back and use
 * the SectorProvider to turn the id into the current Note before calling the select or click
 * listener.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import app.adapter.NotesDesktop.PageItem;
import app.adapter.NotesDesktop.PageRow;
import app.contacts.NotesDesktopController;
import app.model.Element;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.ResourceUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class SectorNoteAdapter extends RecyclerView.Adapter {

	/**
	 * Turns a stored note id back into a Note when a cell is tapped, so listeners get whatever the
	 * provider returns at that moment.
	 */
	public interface SectorProvider {
		Note getNote(int note_id);
	}

	/**
	 * The adapter's own list, filled by copying in the constructor and refresh, so later changes
	 * to the caller's list only show after refresh.
	 */
	List<PageItem> sectors;
	BaseActivity activity;
	private NoteClickListener noteClickListener;
	private SectorProvider sectorProvider;
	private NotesDesktopController.NoteListener noteSelectListener;

	public SectorNoteAdapter(List<PageItem> sectors, BaseActivity activity, NoteClickListener noteClickListener, SectorProvider sectorProvider, NotesDesktopController.NoteListener noteSelectListener) {
		// A null list makes addAll throw NullPointerException here.
		this.sectors = new ArrayList<PageItem>();
		this.sectors.addAll(sectors);
		this.activity = activity;
		this.noteClickListener = noteClickListener;
		this.sectorProvider = sectorProvider;
		this.noteSelectListener = noteSelectListener;
	} // constructor

	/**
	 * Returns null when no provider is set, so both listeners must accept a null note.
	 */
	private Note noteAt(int note_id) {
		final Note note;
		if (sectorProvider != null) {
			note = sectorProvider.getNote(note_id);
		} else {
			note = null;
		}
		return note;
	} // Note noteAt

	private void dispatchNoteClick(final View view, final Note note) {
		if (noteClickListener != null) {
			noteClickListener.onNoteClick(view, note);
		}
	} // void dispatchNoteClick

	private void dispatchNoteSelect(final Note note) {
		if (noteSelectListener != null) {
			noteSelectListener.onNoteSelected(note);
		}
	} // void dispatchNoteSelect

	/**
	 * cellViews holds 16 cells in row-major order (index r*4+c) and rowViews the 4 rows;
	 * onBindViewHolder depends on this order.
	 */
	public static class SectorHolder extends RecyclerView.ViewHolder {
		public ArrayList<View> rowViews;
		public ArrayList<View> cellViews;

		public SectorHolder(View itemView) {
			super(itemView);
			rowViews = new ArrayList<View>();
			cellViews = new ArrayList<View>();
		}
	} // class SectorHolder

	public interface NoteClickListener {
		void onNoteClick(View view, Note note);
	} // interface NoteClickListener

	/**
	 * Two passes: measure every row and keep the tallest, then give every row new params with that
	 * fixed height. For example, rows measuring 120, 150, 130 and 140 all become 150. The new
	 * params replace the row's earlier ones, with width WRAP_CONTENT.
	 */
	private void equalizeHeights(ArrayList<View> rowViews) {
		int maxHeight = 0;
		if (rowViews != null) {
			for (int i = 0; i < rowViews.size(); i++) {
				View view = rowViews.get(i);
				view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final int measuredHeight = view.getMeasuredHeight();
				if (measuredHeight > maxHeight) {
					maxHeight = measuredHeight;
				}
			}
		}
		// A positive maximum also means rowViews was non-null and non-empty, so the second loop is
		// reached only when the first ran.
		if (maxHeight > 0) {
			for (int i = 0; i < rowViews.size(); i++) {
				View view = rowViews.get(i);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layoutParams.height = maxHeight;
				view.setLayoutParams(layoutParams);
			}
		}
	} //void equalizeHeights

	public void refresh(List<PageItem> sectors, ViewPager2 viewPager2) {
		// The identity check matters: if the adapter's own list were passed in, clear() would
		// empty it before addAll copied from it, leaving no pages.
		if (sectors != null && sectors != this.sectors) {
			this.sectors.clear();
			this.sectors.addAll(sectors);
		}
		// Every refresh rebinds all pages, whether or not the list changed.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return sectors.size();
	} // int getItemCount

	/** pages (sectors) of the desktop, for the page dots */
	public int getPageCount() {
		return sectors == null ? 0 : sectors.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder == null || !(holder instanceof SectorHolder)) {
			return;
		}
		if (sectors == null || sectors.size() == 0) {
			return;
		}
		if (position < 0 || position >= sectors.size()) {
			return;
		}
		final SectorHolder sectorHolder = (SectorHolder) holder;
		final PageItem pageItem = sectors.get(position);
		// Runs 0..15 across both loops, in the same row-major order used to fill cellViews.
		int cell_index = 0;
		boolean need_idle;
		// Each PageItem must have at least 4 rows, and each row at least 4 notes.
		for (int r = 0; r < 4; r++) {
			final PageRow pageRow = pageItem.rows[r];
			for (int c = 0; c < 4; c++) {
				final View cellView = sectorHolder.cellViews.get(cell_index++);
				final Note note = (Note) pageRow.notes[c];
				// Tag for an empty cell, e.g. sector 2, row 1, column 3 gives
				// "sector=2;row=1;column=3;". The long-click handler recognises empty cells by the
				// "sector" prefix.
				String tag = String.format("sector=%d;row=%d;column=%d;", pageItem.sectorIndex, r, c);
				final ImageView noteImage = (ImageView) cellView.findViewById(R.id.sectorNoteImage);
				final ImageView animationView = (ImageView) cellView.findViewById(R.id.sectorNoteAnimation);
				final TextView nameView = cellView.findViewById(R.id.sectorNoteName);
				need_idle = true;
				if (note != null) {
					need_idle = false;
					// A filled cell's tag becomes e.g. "note_id=42;", which the long-click handler
					// parses back to 42.
					tag = String.format("note_id=%d;", note.id);
					Element.LinkElement le = note.linkElement;
					if (le != null) {
						int state = 0;
						// Any linked entry of type 7 turns on the alarm overlay for this cell.
						boolean isClockNote = le.countLinked(7) > 0;
						if (isClockNote) {
							state = AnimationHelper.updateTarget(111, animationView, true, "oldNotes", activity);
							// A negative state leaves the overlay as it was. A positive one also
							// sets the alarm image before it is shown.
							if (state >= 0) {
								if (state > 0) {
									animationView.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_alarm"));
								}
								BaseActivity.showAlarm(animationView);
								animationView.setVisibility(View.VISIBLE);
							}
						} else {
							state = AnimationHelper.updateTarget(111, animationView, false, "oldNotes", activity);
							// A state of 0 resets pivot and rotation to zero, so a reused cell
							// does not keep an earlier rotated pose.
							if (state == 0) {
								animationView.setPivotX(0f);
								animationView.setPivotY(0f);
								animationView.setRotation(0f);
							}
							animationView.setVisibility(View.GONE);
						}
					} else {
						int state = AnimationHelper.updateTarget(111, animationView, false, "oldNotes", activity);
						if (state == 0) {
							animationView.setPivotX(0f);
							animationView.setPivotY(0f);
							animationView.setRotation(0f);
						}
						animationView.setVisibility(View.GONE);
					}
					noteImage.setImageDrawable(ResourceUtils.getDrawableByRef(note.getDrawableRef()));
					nameView.setText(note.text);
					nameView.setTypeface(TextScaler.getFont(activity));
					TextScaler.applyStyle(nameView, activity, TextScaler.dpToPx(5.0f, activity));
					// The id is stored on the name view, because the click handler finds that view
					// and reads the id with -1 as its default.
					nameView.setTag(note.id);
					cellView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final TextView nameView = (TextView) v.findViewById(R.id.sectorNoteName);
							final int note_id = TextUtils2.readTagInt(nameView, -1);
							if (note_id >= 0) {
								dispatchNoteSelect(noteAt(note_id));
							}
						}
					});
				}
				cellView.setTag(tag);
				// Empty cells also lose their click listener, so one set in an earlier bind of
				// this reused cell cannot fire.
				if (need_idle) {
					noteImage.setImageDrawable(null);
					int state = AnimationHelper.updateTarget(111, animationView, false, "oldNotes", activity);
					if (state == 0) {
						animationView.setPivotX(0f);
						animationView.setPivotY(0f);
						animationView.setRotation(0f);
					}
					animationView.setVisibility(View.GONE);
					nameView.setText("");
					cellView.setOnClickListener(null);
				}
				// Registered on every cell, empty or filled. Returning true always consumes the
				// long press.
				cellView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (v != null) {
							String tag = (String) v.getTag();
							if (tag != null) {
								if (tag.startsWith("sector")) {
									// An empty cell reports a click with a null note, which
									// carries the view so the listener can tell where it was.
									dispatchNoteClick(v, null);
								} else if (tag.startsWith("note_id")) {
									// "note_id=42;" is read up to ";" to give "note_id=42", then
									// the prefix is stripped to leave "42". Text that does not
									// parse gives -1, and nothing is dispatched.
									tag = new TextUtils2.StringScanner(tag).readUntilString(";").replace("note_id=", "");
									final int note_id = TextUtils2.parseIntOrDefault(tag, -1);
									if (note_id >= 0) {
										dispatchNoteClick(v, noteAt(note_id));
									}
								}
							}
						}
						return true;
					}
				});
			}
		}
		// Runs after all 16 cells are bound, since new text and images change the rows' heights.
		equalizeHeights(sectorHolder.rowViews);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Uses the activity's inflater when BaseActivity reports it available, otherwise the
		// parent's context.
		LayoutInflater inflater = BaseActivity.isAvailable(activity) ? BaseActivity.inflaterFor(activity) : LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.one_desktop_sector_layout, parent, false);
		SectorHolder sectorHolder = new SectorHolder(view);
		LinearLayout mainSectorLayout = (LinearLayout) view.findViewById(R.id.noteDesktopSectorMainLayout);
		// These sizes must match the fixed 4x4 loops and cell_index in onBindViewHolder.
		final int rowsInSector = 4;
		final int columnsInRow = 4;
		final int rowSpace = TextScaler.dpToPx(10.0f, activity);
		for (int r = 0; r < rowsInSector; r++) {
			final View rowView = inflater.inflate(R.layout.one_desktop_row_layout, (ViewGroup) mainSectorLayout, false);
			final LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.noteDesktopRowLayout);
			// The first row gets no extra space. Later rows add 10dp to their existing top
			// padding, once, at creation.
			final int topSpace = (r == 0) ? 0 : rowSpace;
			rowLayout.setPadding(rowLayout.getPaddingLeft(), rowLayout.getPaddingTop() + topSpace, rowLayout.getPaddingRight(), rowLayout.getPaddingBottom());
			for (int c = 0; c < columnsInRow; c++) {
				final View cellView = inflater.inflate(R.layout.one_note_for_sector_layout, (ViewGroup) rowLayout, false);
				final LinearLayout mainNoteLayout = (LinearLayout) cellView.findViewById(R.id.sectorNoteMainLayout);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mainNoteLayout.setLayoutParams(lp);
				rowLayout.addView(cellView);
				sectorHolder.cellViews.add(cellView);
			}
			mainSectorLayout.addView(rowView);
			sectorHolder.rowViews.add(rowView);
		}
		return sectorHolder;
	} // RecyclerView.ViewHolder onCreateViewHolder

} // class SectorNoteAdapter
