package app.contacts;

import android.database.Cursor;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.FilterItem;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbContract.DbQueries;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.ListenerRegistry;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MarkListPanel implements View.OnClickListener {

    private BaseActivity activity;
    private BaseFragment appContext;
	
	public int parentId;
	public int elementId;
	private Element.ParentedElement currentParent = null;
	private int maxPriority = -1;
	private int flagId = -1;
	private int alarmValue = -1;
	private int pendingFlag = -1;
	private String searchText = null; 
	private int activeFlag = 0;
	private int activeSortFilter = 0;

	public int flagOrder = -1;
	public int lastClickedRow = -1;
	public int lastClickedFolder = -1;
	
	private boolean isRunning = false;

	private LinearLayout header = null;
	private ImageView groupArrow = null;
	private Spinner filterSpinner = null;
	private ImageView downArrow = null;
	
	private ImageView addButton;
	private ImageView addButton2 = null;

	private LinearLayout bodyRow = null;
	private TextView flagText = null;
	private TextView countView = null;
	private ArrayList<SearchItem> marks2;
	private ArrayList<SearchItem> marks;
	private LinearLayout markLayout = null;
	private FlowLayout flowLayout = null;
	private MarkListAdapter adapter;
	private ArrayList<FilterItem> filters;
	
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	
	private AnchorProvider listener;
	
	private MarkRow actionRow = null;
	
	private int lastQueryHash;
	
	private boolean flagSpinnerBusy = false;
	private boolean favoritesOnly = false;
	
	private PopupWindow popup = null;

	private String elementLabel = "";

	
	public static class MarkRow {
			public boolean isCopy;
			public boolean isFolder;
			public Element element;
			public String name;
			public int elementId;
			public int elementId2;
			public int folderId;
			public int filterId;
			public int filterKind;
			public String label;
			public MarkRow( boolean Copy, boolean Folder, Element Element, String Name, int ElementId, int ElementId2, int FolderId, int FilterId, int FilterKind, String Label) {
				isCopy = Copy;
				isFolder = Folder;
				element = Element;
				name = Name;
				elementId = ElementId;
				elementId2 = ElementId2;
				folderId = FolderId;
				filterId = FilterId;
				filterKind = FilterKind;
				label = Label;
			}

		}


	// Navigation item first, then folders by their priority, then marks by descending sort value.
	public static final class MarkComparator  implements Comparator<SearchItem> {
		@Override
		public int compare(SearchItem left, SearchItem right) {
			if (left == null && right == null)
				return 0;
			else if (right == null)
				return -1;
			else if (left == null)
				return 1;
			else if (left.isNavigationUp && !right.isNavigationUp)
				return -1;
			else if (right.isNavigationUp && !left.isNavigationUp)
				return 1;
			else if (left.isFolder != right.isFolder)
				return left.isFolder ? -1 : 1;
			else if (left.isFolder && right.isFolder)
				return left.folderPriority - right.folderPriority;
			else
				return right.sortValue() - left.sortValue();
		}
	}
	

	public interface AnchorProvider {
		Point getAnchorPoint();
	}

	public interface SelectionListener {
		void onSelect(int first, int second);
	}

	public interface ChangeListener {
		void onChange();
	}

	public interface DoneListener {
		void onDone();
	}
	

	// Loads the marks and folders of the current element, either from scratch or only the changed ones.
	public static class MarkLoadTask extends BaseTask {

		private boolean showDialog;
		private int markFilter;
		private int priority;
		private SessionManager.IntPair targetItem;
	
		private boolean hasNoMarks = false;
		private Element.ParentedElement element;
		private int maxPriority;
		private int maxMarkId;
		private int cancelFlag;
	
		private int folderFilter;
		private boolean reloadFolders;
		
		private int elementId;
		private int elementType;
		private List<SearchItem> marks = new ArrayList<SearchItem>();
		private List<SearchItem> folders = new ArrayList<SearchItem>();
		private MarkRow pendingState = null;
	
		private boolean fromStart;
		private boolean silent;
	
		private String filterLabel;
	
		private boolean needsResources;
		private String flagResource;
		private String reminderResource;
	
		private SearchItem navigationItem;
		private MarkListPanel owner;
		private String sourceKey;
	
		public MarkLoadTask( MarkListPanel Owner, boolean ShowDialog, int Priority, SessionManager.IntPair TargetItem,
				boolean Start, boolean NeedsResources, boolean Silent ) {
			owner = Owner;
			showDialog = ShowDialog;
			priority = Priority;
			targetItem = TargetItem;
			flagResource = null;
			reminderResource = null;
			sourceKey = null;
			pendingState = null;
			if( owner.marks2 != null )
				marks.addAll( owner.marks2 );
			if( owner.marks != null )
				folders.addAll( owner.marks );
			elementId = owner.parentId;
			elementType = owner.elementId;
			folderFilter = owner.activeFlag;
			markFilter = owner.activeSortFilter;
			reloadFolders = owner.favoritesOnly;
			maxPriority = owner.maxPriority;
			maxMarkId = owner.flagId;
			filterLabel = owner.elementLabel;
			element = owner.currentParent;
			fromStart = Start;
			needsResources = NeedsResources;
			navigationItem = null;
			silent = Silent;
			if( owner.appContext != null )
				sourceKey = owner.appContext.getFragmentKey();
	
			pendingState = owner.actionRow;
		}
	
		private void clearMarks() {
			element = null;
			maxPriority = -1;
			maxMarkId = -1;
			folders.clear();
			marks.clear();
		}
	
		private String loadFlagFilter() {
			ArrayList<Integer> loaded = new ArrayList<Integer>();
			loaded.add( 0 );
			
			Cursor cursor = null;
			
			
			try {
				cursor = DatabaseHelper.rawQuery2(DbQueries.getFlagsForElement( elementId, elementType ));
				if (cursor!=null && cursor.getCount()>0){
	
					if (cursor.moveToFirst()){
						do {
							if( cancelFlag > 0 )
								break;
							
							int flag = cursor.getInt( 0 );
							if( flag > 0 )
								loaded.add( flag );
							
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if( cursor != null )
					cursor.close( );
			}
	
			return MarkListPanel.buildFilterParams( loaded );
		}
	
		private SearchItem findMark(int markId) {
			if( cancelFlag > 0 )
				return null;
			if( markId < 0 )
				return null;
	
			SearchItem found = null;
			if( cancelFlag > 0 )
				return null;
			for( int i = 0; i < marks.size(); i++ ) {
				SearchItem item = marks.get( i );
				if( cancelFlag > 0 )
					return null;
				if( item != null && item.id == markId ) {
					found = item;
					break;
				}
			}
			return found;
		}
	
		private void reloadMarks( boolean reloadAll ) {
			if( cancelFlag > 0 )
				return;
	
			if( reloadAll ) {
				maxMarkId = -1;
				maxPriority = -1;
				marks.clear();
			}
	
			Element currentElement = ElementFactory.getElement( elementId, elementType );
			marks.removeAll( folders );
	
			if( cancelFlag > 0 )
				return;
			folders.clear();
	
			Element parentElement = currentElement;
			int parentId = 0;
			int parentOf = 0;
			boolean canGoUp = false;
	
			if( element != null && !element.isStateDefault() ) {
				parentElement = element;
				parentId = element.getId();
				Element grandParent = element.getParent();
				parentOf = grandParent instanceof Element.ParentedElement ? grandParent.getId() : 0;
				canGoUp = true;
			}
	
			if( cancelFlag > 0 )
				return;
			
			SessionManager.logEvent("MARKSTEST", "before ownMarkFolders" );
			if( parentElement != null ) {
				for( Element child : parentElement.getParentLinks().getItems() ) {
					if( child instanceof Element.ParentedElement && !child.isStateDefault() ) {
						if( cancelFlag > 0 )
							return;
						
						SearchItem folder = new SearchItem(
								currentElement,
								-1,
								MarkListAdapter.markIconText( child ),
								-1,
								-1,
								0,
								0,
								0,
								child.getId(),
								parentId,
								true,
								false,
								-1,
								-1 );
						folders.add( folder );
					}
				}
			}
	
			SessionManager.logEvent("MARKSTEST", "after ownMarkFolders" );
			if( canGoUp ) {
				
				if( cancelFlag > 0 )
					return;
				
				navigationItem = new SearchItem(
						currentElement,
						0,
						element.getTitle(),
						0,
						0,
						0,
						0,
						0,
						parentOf,
						parentOf,
						true,
						true,
						-1,
						-1 );
			}
	
			SessionManager.logEvent( "MARKSTEST", "after navigationFolderUpMarkItem" );
			
			if( cancelFlag > 0 )
				return;
			
			MarkManager.assignSortPositions( parentElement, folders );
			
			SessionManager.logEvent( "MARKSTEST", "after setPriorityToFolders" );
			
			if( cancelFlag > 0 )
				return;
			
			if( cancelFlag > 0 )
				return;
	
			Cursor cursor = null;
			int maxPriorityValue = -1;
			int lastMarkId = -1;
			try {
				cursor = DatabaseHelper.rawQuery2(DbQueries.getUpdatedMarksForElement( currentElement, maxMarkId, maxPriority, reloadAll ));
				SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement" );
				if( cursor != null && cursor.getCount() > 0 ) {
					if( cursor.moveToFirst() ) {
						do {
							if( cancelFlag > 0 )
								return;
							
							int id = cursor.getInt( 0 );
							int folderId = cursor.getInt( 1 );
							int type = cursor.getInt( 2 );
							int attrib = cursor.getInt( 3 );
							int c = cursor.getInt( 4 );
							int c1 = cursor.getInt( 5 );
							String elText = cursor.getString( 6 );
							int o = cursor.getInt( 7 );
							int o1 = cursor.getInt( 8 );
							int parentId2 = cursor.getInt( 9 );
	
							SearchItem mark = findMark( id );
	
							// a live mark not loaded yet and lying in the shown folder is added as new
							boolean editedDeleted = false;
							boolean processed = false;
							
							if( attrib >= 0 && mark == null && parentId2 == parentId ) {
								editedDeleted = true;
							}
							if( !editedDeleted ) {
								
								if( cancelFlag > 0 )
									return;
								
								if( mark != null ) {
									
									if( cancelFlag > 0 )
										return;
									
									if( attrib > -1 && mark.parentId == parentId2 ) {
										processed = true;
										mark.folderId = folderId;
										mark.priority = type;
										mark.state = attrib;
										mark.rangeStart = c;
										mark.rangeEnd = c1;
										mark.text = elText;
									} else {
										marks.remove( mark );
									}
								} else {
									
									AppLog.logError( "EMRC", filterLabel + "!!! not found changed mark with id=" + String.valueOf( id ) );
								}
							} else {
								
								if( cancelFlag > 0 )
									return;
								
								processed = true;
								SearchItem newMark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, parentId, -1, false, false, o, o1 );
								marks.add( newMark );
							}
	
							if( processed ) {
								if( type > maxPriorityValue )
									maxPriorityValue = type;
								if( id > lastMarkId )
									lastMarkId = id;
							}
						} while( cursor.moveToNext() );
					}
				}
				
				if( cursor != null )
					cursor.close();
				
				cursor = null;
			
			} finally {
				
				if (cursor != null)
					cursor.close();
			
			}
			SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement parse" );
			
			if( cancelFlag > 0 )
				return;
			
			if( lastMarkId > maxMarkId )
				maxMarkId = lastMarkId;
			
			if( cancelFlag > 0 )
				return;
			
			if( maxPriorityValue > maxPriority )
				maxPriority = maxPriorityValue;
	
			if( cancelFlag > 0 )
				return;
			
			marks.addAll( folders );
			
			if( cancelFlag > 0 )
				return;
			
			Collections.sort( marks, new MarkComparator() );
			SessionManager.logEvent( "MARKSTEST", "after ownMarks sort" );
			
			if( cancelFlag > 0 )
				return;
			
			Collections.sort( folders, new MarkComparator() );
			SessionManager.logEvent( "MARKSTEST", "after ownMarkFolders sort" );

			if( cancelFlag > 0 )
				return;
			if( !fromStart )
				hasNoMarks = DbQueries.getMarksCount( elementType, elementId ) == 0;

		}
	
		private void saveState() {
			if( owner == null )
				return;
			owner.currentParent = element;
			owner.maxPriority = maxPriority;
			owner.flagId = maxMarkId;
		}

		@Override
		public boolean canRun() {
			return owner != null && BaseActivity.isActive( owner.activity );
		}
	
		@Override
		protected Void doInBackground( Void... voids ) {
			if( !canRun() )
				return null;

			if( cancelFlag > 0 )
				return null;
			
			if( fromStart ) {
				
				reloadMarks( true );
			
			} else {
			
				marks.clear();
				maxPriority = -1;
				maxMarkId = -1;
				
				Element currentElement = ElementFactory.getElement( elementId, elementType );
				if( folderFilter > 0 || markFilter > 0 || reloadFolders ) {
					
					Cursor cursor = null;
					SessionManager.logEvent("MARKSTEST", "before query getAllMarksForElement no reload folder" );
					try {
			
						if( folderFilter > 0 )
							folderFilter = MarkManager.toSortType( folderFilter );
						
						cursor = DatabaseHelper.rawQuery2(DbQueries.getAllMarksForElement( currentElement, maxPriority, maxMarkId, folderFilter, markFilter, true ));
						SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder" );
						if( cursor != null && cursor.getCount() > 0 ) {
							if( cursor.moveToFirst() ) {
								do {
									if( cancelFlag > 0 )
										return null;
									
									int id = cursor.getInt( 0 );
									int folderId = cursor.getInt( 1 );
									int type = cursor.getInt( 2 );
									int attrib = cursor.getInt( 3 );
									int c = cursor.getInt( 4 );
									int c1 = cursor.getInt( 5 );
									String elText = cursor.getString( 6 );
									int o = cursor.getInt( 7 );
									int o1 = cursor.getInt( 8 );
									int parentId2 = cursor.getInt( 9 );
	
									if( !reloadFolders || MarkManager.isFavorite( o1, parentId2 ) ) {
										if( attrib >= 0 ? true : false ) {
											if( type > maxPriority )
												maxPriority = type;
											if( id > maxMarkId )
												maxMarkId = id;
											SearchItem mark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, o, -1, false, false, o1, parentId2 );
											marks.add( mark );
										} else {
											
											AppLog.logInfo( "EMRC", "deleted mark " );
										}
									}
								} while( cursor.moveToNext() );
							}
						}
						
						if(cursor != null)
							cursor.close();
						
						cursor = null;
				
					} finally {
						
						if (cursor != null)
							cursor.close();
				
					}
										
					SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder parse" );
		
					if( cancelFlag > 0 )
						return null;
					
					Collections.sort( marks, new MarkComparator() );
				
					SessionManager.logEvent( "MARKSTEST", "after no reload folder marks sort" );
					
					if( cancelFlag > 0 )
						return null;
				}
				else {
					
					
					if( cancelFlag > 0 )
						return null;
					
					reloadMarks( true );
					
					if( cancelFlag > 0 )
						return null;
				}
			}

			SessionManager.logEvent( "MARKSTEST", "after get marks and folders" );		
			if( needsResources ) {
		
				flagResource = loadFlagFilter();    
				SessionManager.logEvent( "MARKSTEST", "after getFlagResourceForFilter" );		
				reminderResource = MarkListPanel.buildReminderFilter( elementType, elementId );
				SessionManager.logEvent( "MARKSTEST", "after getReminderResourceForFilter" );		
			}
			return null;
		}
	
		@Override
		protected void onPreExecute() {
			cancelFlag = 0;
			ListenerRegistry.lock(sourceKey);
			AppLog.logInfo( "MARKSTEST", this.toString() + " onPreExecute" );		
		}
	
		@Override
		protected void onPostExecute( Void result ) {
			
			SessionManager.logEvent( "MARKSTEST", this.toString() + " onPostExecute" );		
			try {
				if( !canRun() )
					return;

				if( cancelFlag > 0 )
					clearMarks();
				
				saveState();
				boolean notify = !silent;
				
				if( fromStart ) {
					owner.marks2.clear();
					owner.marks2.addAll( marks );
					owner.marks.clear();
					owner.marks.addAll( folders );
					owner.refreshEmptyState();
					if( notify && owner.adapter != null )
						owner.adapter.notifyDataSetChanged();
				} else if( showDialog ) {
					owner.marks2.clear();
					owner.marks2.addAll( marks );
					owner.marks.clear();
					owner.marks.addAll( folders );
					owner.refreshEmptyState();
					if( notify && owner.adapter != null )
						owner.adapter.notifyDataSetChanged();
					if( owner.selectMark( priority, targetItem ) ) {
						owner.lastClickedRow = -1;
						owner.flagOrder = -1;
						owner.lastClickedFolder = -1;
					}
					
				} else {
	
					owner.marks2.clear();
					owner.marks2.addAll( marks );
					owner.marks.clear();
					owner.marks.addAll( folders );
					owner.refreshEmptyState();

				}
	
				if( needsResources )
					owner.updateHeaderTexts( flagResource, reminderResource );

				owner.showMarkRow( navigationItem );
				owner.showClipboardRow( pendingState );
				
			} finally {
				
				ListenerRegistry.unlock(sourceKey);
			}
		}
	}
	

	// Loads all live marks of the current element without folders.
	public static class FolderLoadTask extends BaseTask {

		private int elementId;
		private int elementType;
		private List<SearchItem> marks = new ArrayList<SearchItem>();
		private String flagResource = null;
		private String reminderResource = null;
		private String taskToken = null;
	
		private String filterText;
		private MarkListPanel owner;
		private int cancelFlag;
	
		public FolderLoadTask(MarkListPanel Owner) {
			owner = Owner;
			flagResource = null;
			reminderResource = null;
			taskToken = null;
			elementId = owner.parentId;
			elementType = owner.elementId;
			filterText = owner.elementLabel;
		}
	
		private void clearMarks() {
			marks.clear();
		}
	
		private String loadFlagFilter() {
			ArrayList<Integer> loaded = new ArrayList<Integer>();
			loaded.add( 0 );
			Cursor cursor = null;
	
			
			try {
				cursor = DatabaseHelper.rawQuery2(DbQueries.getFlagsForElement( elementId, elementType ));
				if (cursor!=null && cursor.getCount()>0){
	
					if (cursor.moveToFirst()){
						do {
							if( cancelFlag > 0 )
								break;
							
							int flag = cursor.getInt( 0 );
							if( flag > 0 )
								loaded.add( flag );
							
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if( cursor != null )
					cursor.close( );
			}
	
			return MarkListPanel.buildFilterParams( loaded );
		}

		@Override
		public boolean canRun() {
			return owner != null && BaseActivity.isActive( owner.activity );
		}
	
		@Override
		protected Void doInBackground( Void... voids ) {
			if( !canRun() )
				return null;
			
			marks.clear();
			Element currentElement = ElementFactory.getElement( elementId, elementType );
			
			Cursor cursor = null;
			SessionManager.logEvent( "MARKSTEST", "before query getAllMarksForElement no reload folder" );
			try {
				cursor = DatabaseHelper.rawQuery2(DbQueries.getAllMarksForElement( currentElement, -1, -1, 0, 0, true ));
				if( cursor != null && cursor.getCount() > 0 ) {
					if( cursor.moveToFirst() ) {
						do {
							if( cancelFlag > 0 )
								return null;
							
							int id = cursor.getInt( 0 );
							int folderId = cursor.getInt( 1 );
							int type = cursor.getInt( 2 );
							int attrib = cursor.getInt( 3 );
							int c = cursor.getInt( 4 );
							int c1 = cursor.getInt( 5 );
							String elText = cursor.getString( 6 );
							int o = cursor.getInt( 7 );
							int o1 = cursor.getInt( 8 );
							int parentId2 = cursor.getInt( 9 );

							if( attrib >= 0 ? true : false ) {
								
								SearchItem mark = new SearchItem( currentElement, id, elText, c, c1, attrib, folderId, type, o, -1, false, false, o1, parentId2 );
								marks.add( mark );
							}
							else{
								
								AppLog.logInfo( "EMRC", "deleted mark " );
							}
							
						} while( cursor.moveToNext() );
					}
				}
			} finally {
				if( cursor != null )
					cursor.close();
			}

			SessionManager.logEvent( "MARKSTEST", "after query getAllMarksForElement no reload folder parse" );

			if( cancelFlag > 0 )
				return null;

			Collections.sort( marks, new MarkComparator() );
		
			SessionManager.logEvent( "MARKSTEST", "after no reload folder marks sort" );
			
			if( cancelFlag > 0 )
				return null;
			
			flagResource = loadFlagFilter();    
			SessionManager.logEvent( "MARKSTEST", "after getFlagResourceForFilter" );		
			reminderResource = MarkListPanel.buildReminderFilter( elementType, elementId );
			SessionManager.logEvent( "MARKSTEST", "after getReminderResourceForFilter" );		
			
			
			return null;
		}
	
		@Override
		protected void onPostExecute( Void result ) {
			
			SessionManager.logEvent( "MARKSTEST", this.toString() + " onPostExecute" );		

			try {
			
				if( !canRun() )
					return;
				
				if( cancelFlag > 0 )
					clearMarks();
	
				owner.marks2.clear();
				owner.marks2.addAll( marks );
				owner.marks.clear();
				owner.refreshEmptyState();
				if( owner.adapter != null )
					owner.adapter.notifyDataSetChanged();

				owner.updateHeaderTexts( flagResource, reminderResource );
				owner.showMarkRow( null );
				owner.showClipboardRow( null );
			
			} finally {
				
				ListenerRegistry.unlock(taskToken);
			}
		}
	}
}
