/*
 * Shows the contact list as an expandable list of groups and contacts, plus two panels above it:
 * one for alarms and one for important notifications. The list is fed from a ContactsCache that is
 * copied into the shared contacts list. The adapter reads that same list, so a rebuild followed by
 * notifyDataSetChanged updates the screen. Handler messages and lifecycle calls decide how much is
 * rebuilt: a full cache reload, only a redraw of the visible rows, or only the panels. Each
 * group's expanded or collapsed state is stored in preferences, keyed by group id, on pause and
 * stop, and is reapplied on start, resume and every position-restoring refresh. onCreateView
 * inflates the layout once and caches it, and initViews must run before the panel and list fields
 * are usable.
 */
package app.forum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ContactActions;
import app.model.ContactsCache;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;

import app.contacts.ElementTabsController;
import app.contacts.FontSettingsPanel;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;

import app.adapter.AlarmPanelHolder;
import app.adapter.ContactlistExpandableListAdapter;

import app.session.ContactInfo;
import app.session.Job;
import app.session.SessionManager;

import app.text.CursorUtils;
import app.text.TextUtils2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.AlarmPanelHelper;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.DialogFactory;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.FeatureFlags;
import app.ui.ImageUtils;
import app.ui.PositionChecks;
import app.ui.PrefsCache;
import app.ui.RenameGroupDialog;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.TalvovanNotificationsActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.UsersCatalogActivity;

/**
 * Implements View.OnClickListener only for the contactlistButtonTest button, which initViews wires
 * up when the layout contains it.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener{
	
	// контрол списка контактов
	private ExpandableListView contactsListView;
	// адаптер списка контактов
	private ContactlistExpandableListAdapter contactsAdapter;
	
	/**
	 * Alarm panel views, looked up in initViews and handed to AlarmPanelHelper.bindAlarmsPanel on
	 * every updateAlarms call.
	 */
	private LinearLayout alarmsLayout;
	private ImageView alarmImage;
	private TextView alarmCaption;	
	/**
	 * Null until the first updateAlarms call. After that it holds whatever bindAlarmsPanel
	 * returned, and it is passed back into the next call so panel state carries across updates.
	 */
	private AlarmPanelHolder alarmBlinkState;
	private RelativeLayout alarmAnimationLayout;
	private TextView alarmCountText;
	
	/**
	 * Important-notifications panel views. Until initViews has set all five of them,
	 * updateTalvovanNotifications returns early.
	 */
	private LinearLayout talvovanNotificationsLayout;
	private ImageView talvovanNotificationsImage;
	private TextView talvovanNotificationsCaption;
	
	/**
	 * Created lazily by the first updateTalvovanNotifications call and reused afterwards. Only its
	 * view and activity fields are refreshed each time.
	 */
	private AlarmPanelHolder talvovanNotificationsBlinkState;
	private RelativeLayout talvovanNotificationsAnimationLayout;
	private TextView talvovanNotificationsCountText;
	
	// прелоадер
	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;
	
	// кеш контактов
	private ContactsCache contactsCache;
	
	/**
	 * Static, so it outlives any one fragment instance. Each showPublicNoteToast call dismisses
	 * the dialog stored here before it builds a new one, and every close path sets this field back
	 * to null.
	 */
	private static Dialog liveMessageDialog;
	
	/**
	 * The adapter is given this same instance, so it must never be reassigned.
	 * invalidateContactsCache clears and refills it in place. Its index order is also what
	 * showContactGroupMenu uses to decide which moves a group allows.
	 */
	private ArrayList<Element> contacts = new ArrayList<Element>();
	
	/**
	 * Soft references to the ContactInfo returned by the last move or delete command.
	 * handleMessage compares the result job against them. If the GC clears a reference under
	 * memory pressure, the result no longer matches and the message falls through as unconsumed.
	 */
	static SoftReference<ContactInfo> lastMovedContactRef;
	static SoftReference<ContactInfo> lastDeletedContactRef;
	private static SoftReference<ContactInfo> lastMovedGroupRef;
	static SoftReference<ContactInfo> lastDeletedGroupRef;
	
	/**
	 * Read from the "tab_name" argument or saved state, and passed to invalidateTab from the
	 * lifecycle methods.
	 */
	private String tabName;
	
	/**
	 * Makes initViews run once per inflated view. onCreateView resets it to false only when it
	 * inflates a fresh view.
	 */
	private boolean viewCreated=false;
	
	@Override
	public String getTabName(){
		// Returns the fixed contacts tag, not the tabName field.
		return ContactListFragment.getContactsTag();	
	}
	
	public static String getContactsTag(){
		return "main:contacts";
	}
	
	/**
	 * Saves the first visible flat position and its pixel offset, rebuilds the cache and notifies
	 * the adapter. When restorePosition is set, it also posts a UI task that notifies again,
	 * reapplies the expanded groups and scrolls back. Example: first visible row 5 with getTop -20
	 * and top padding 8 gives offset -28, so setSelectionFromTop(5, -28) restores the same partly
	 * scrolled row.
	 */
	private void refreshContacts(boolean restorePosition, String who){
		int firstPosition = -1;
		int top = 0;
		
		// With no child row, for example an empty or not yet attached list, firstPosition stays -1
		// and the scroll restore is skipped.
		if(contactsListView != null && contactsListView.getChildAt(0)!=null){
			View v = contactsListView.getChildAt(0);
		
			if(v!=null){
				firstPosition = contactsListView.getFirstVisiblePosition();
				top = v.getTop() - contactsListView.getPaddingTop();
			}
		}
		
		// Before the adapter exists, as on the first call from initViews, nothing is reloaded
		// here. initViews fills the list with its own invalidateContactsCache call.
		if(contactsAdapter != null){
			invalidateContactsCache("CLA.initCatalogs>"+TextUtils2.defaultIfNull(who, "(null)"));
			contactsAdapter.notifyDataSetChanged();
		}
		
		if(restorePosition){
			final int savedPos = firstPosition;
			final int savedOffset = top;
			
			// The saved position and offset are copied into final locals because the runnable may
			// run after this method has returned.
			BaseActivity.runOnUi(this, new Runnable(){
				//всегда главный поток
				@Override
				public void run() {
					if(contactsAdapter != null){
						contactsAdapter.notifyDataSetChanged();
						
						// Reapplied after the notify because reloaded data can change which group
						// sits at each position.
						restoreExpandedGroups();
					}
	                
	                if(savedPos>=0 && contactsListView!=null){
	        			contactsListView.setSelectionFromTop(savedPos, savedOffset);
	                }
	            }
			});

		}
	}
	
	/**
	 * Creates the cache on first use, invalidates it, and copies its getAll result into contacts.
	 * The who string is only used for logging and for the label passed to invalidate.
	 */
	private void invalidateContactsCache(String who){
		SessionManager.logEvent("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", TextUtils2.defaultIfNull(who, "(null)")));
		
		if(contactsCache==null){
			contactsCache = new ContactsCache();
		}
		contactsCache.invalidate("CLA.invalidateContactsCache>"+TextUtils2.defaultIfNull(who, "(null)"));
		
		// Clearing and refilling, rather than assigning a new list, keeps the adapter pointing at
		// current data.
		contacts.clear();
		contacts.addAll(contactsCache.getAll());
	}

	/**
	 * Stores the tag under "tab_name", the key that initViews, onRestoreState and saveState all
	 * use.
	 */
	public static ContactListFragment newInstance(String contactsTag) {
		Bundle bundle = new Bundle();
		bundle.putString("tab_name", contactsTag);

		ContactListFragment ca = new ContactListFragment();
		ca.setArguments(bundle);
		
		return ca;
	}
	
	// if onlyMySelf, the list is refreshed only when one of the visible items matches o
	private void refreshVisibleItems(final boolean onlyMySelf, final Object o){

		BaseActivity.runOnUi(this, new Runnable(){
			//всегда главный поток
			@Override
			public void run() {
	            if(contactsListView!=null){
	            	int firstPost=contactsListView.getFirstVisiblePosition();
	            	int lastPos=contactsListView.getLastVisiblePosition();
	            	
	            	boolean needUpdateMySelf = !onlyMySelf;
	            	
	            	if(onlyMySelf){
	            		for(int i=firstPost;i<=lastPos;i++){
	            			// Flat positions cover both group and child rows, and the cast assumes
	            			// every visible item is an Element.
	            			Element item = (Element) contactsListView.getItemAtPosition(i);
	            			if(o!=null && Element.containsOrEquals(o, item) ){
	            				needUpdateMySelf=true;
	            				break;
	            			}
	            		}
	            	}
	            	
	            	if(needUpdateMySelf && contactsAdapter!=null){
	                	contactsAdapter.notifyDataSetChanged();
	                }
	            	
	            }
	        }
		});
	}
	
	/**
	 * Reads the string written by storeExpandedGroups. Each group is collapsed only when its exact
	 * "|id=false|" entry is present and expanded otherwise. Groups missing from the string, such
	 * as new ones or all groups when the string is empty, come out expanded. Groups with id -1000
	 * keep whatever state they already have.
	 */
	private void restoreExpandedGroups(){
		String val = PrefsCache.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);
		
		SessionManager.logEvent("CLA", "restore:expand>"+val);
		
		// Position 0 is expanded up front. storeExpandedGroups skips that position, so the first
		// group usually has no saved entry and stays open.
		contactsListView.expandGroup(0);
		
		if(contactsListView!=null && contactsAdapter!=null){
			int scount = contactsAdapter.getGroupCount();
			SessionManager.logEvent("CLA", "restore:expand>count="+scount);
			for(int i=0;i<scount;i++){
				Element serObj_i = (Element)contactsAdapter.getGroup(i);
				
				if(serObj_i!=null){
					int groupId = serObj_i.getId();
					
					if(groupId==-1000){
						continue;
					}
					
					// The pipes on both sides keep ids from matching inside longer ids. Example:
					// the trigger "|1=false|" is not found in "|11=false|".
					String groupTrigger =  String.format("|%d=%s|", groupId, String.valueOf(false));
					
					boolean r = true;
					if( val.length()>0 && val.contains(groupTrigger) ){
						// !true is false, so a saved false entry leads to collapseGroup below.
						r=!true;
					}
					
					if(r){
						SessionManager.logEvent("CLA", "restore:expand>group_"+i);
						contactsListView.expandGroup(i);
					}
					else{
						SessionManager.logEvent("CLA", "restore:collapse>group_"+i);
						contactsListView.collapseGroup(i);
					}
					
				}

			}
			
			
		}
		else{
			SessionManager.logEvent("CLA", "restore:!!!no lv or adapter");
		}
	}
	
	/**
	 * Returns true only when a dialog was actually shown, and that becomes the long-click result.
	 * A non-positive id, an element with no live message, an empty message or an empty formatted
	 * start date all return false without showing anything.
	 */
	@SuppressWarnings("deprecation")
	private boolean showPublicNoteToast(int elementId){
		//перед показом удаляем предыдущий
		BaseActivity.dismissDialog(liveMessageDialog);
		liveMessageDialog=null;
		
		if(elementId>0){
			// Looks the element up by id with kind 2 and casts it to UserContact.
			UserContact uc = (UserContact)ElementFactory.findElement(elementId, 2);
			if(uc!=null && uc.hasLiveMessage()){
				String msg = uc.liveMessage.message;
				String startDate = TextUtils2.formatDate(uc.liveMessage.startTime);
				
				if(msg!=null && msg.length()>0 && startDate.length()>0){
					BaseActivity activity = getMainActivity();

					LayoutInflater inflater = BaseActivity.getInflater(activity);
					
					LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.livemsg_toast_layout, null);
						
					liveMessageDialog=DialogFactory.createDialog(activity, dialogLayout);
					liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// A transparent window background leaves the nine-patch frame pieces set below
					// as the only visible outline of the dialog.
					liveMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					
					//top
					DrawableUtils.setBackground(
							(LinearLayout)dialogLayout.findViewById(R.id.liveMsgToastTopLayout),
							(NinePatchDrawable)ImageUtils.getNinePatch(activity,  R.mipmap.login_top)
							);
					
					// The caption part gets 15dp of bottom padding, and extPadding is then reused
					// for 10dp on the sides and bottom of the message part. dpToPx converts these
					// to pixels for the current activity.
					int extPadding = TextScaler.dpToPx(15f,activity);
					LinearLayout captionLayout = (LinearLayout)dialogLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);
					DrawableUtils.setBackground(
							captionLayout,
							(NinePatchDrawable)ImageUtils.getNinePatch(activity,  R.mipmap.login_top_content)
							);
					captionLayout.setPadding(0, 0, 0, extPadding);
					
					extPadding = TextScaler.dpToPx(10f,activity);
					LinearLayout middleLayout = (LinearLayout)dialogLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);
					DrawableUtils.setBackground(
							middleLayout,
							(NinePatchDrawable)ImageUtils.getNinePatch(activity,  R.mipmap.login_bottom_content)
							);
					middleLayout.setPadding(extPadding, 0, extPadding, extPadding);
							
					//bottom
					DrawableUtils.setBackground(
						(LinearLayout)dialogLayout.findViewById(R.id.liveMsgToastBottomLayout),
						(NinePatchDrawable)ImageUtils.getNinePatch(activity,  R.mipmap.login_bottom)
						);
					
					TextView tv = (TextView)dialogLayout.findViewById(R.id.liveMsgToastCaptionText);
					TextScaler.applyDialogFont(tv,activity);
					tv.setText("Публичная заметка");
					
					tv = (TextView)dialogLayout.findViewById(R.id.liveMsgToastDateText);
					TextScaler.applyDialogFont(tv,activity);
					tv.setText(startDate);
					
					ImageView iv = (ImageView)dialogLayout.findViewById(R.id.liveMsgToastImg);
					// newDrawable().mutate() gives this ImageView its own drawable, so any state
					// change here stays out of other users of the same constant state.
					iv.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());
					
					tv = (TextView)dialogLayout.findViewById(R.id.liveMsgToastText);
					TextScaler.applyDialogFont(tv,activity);
					tv.setText(msg);
					tv.setMovementMethod(new ScrollingMovementMethod());

					// The OK button and the caption close button share one listener. Both dismiss
					// the dialog and clear the static field.
					View.OnClickListener okListener = new View.OnClickListener() {
	  	 				@Override
	  	 				public void onClick(View v) {
	  	 					BaseActivity.dismissDialog(liveMessageDialog);
	  	 					liveMessageDialog=null;
	  	 				}
  	 				};
  	 				
					((ImageButton)dialogLayout.findViewById(R.id.liveMsgToastBtnOk)).setOnClickListener(okListener);
					
					((ImageButton)dialogLayout.findViewById(R.id.liveMsgToastCaptionBtnClose)).setOnClickListener(okListener);
					
					((LinearLayout)dialogLayout.findViewById(R.id.liveMsgToastBtnsLayout)).setVisibility(View.GONE);

					// Also clears the field when the dialog is dismissed by other means, such as
					// the back key. Without this, the next call would try to dismiss a stale
					// dialog.
					liveMessageDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
	 					//чтобы очищалась переменная
	 					@Override
	 					public void onDismiss(DialogInterface dialog) {
	 						BaseActivity.dismissDialog(liveMessageDialog);
	 						liveMessageDialog=null;
	 					}
	 				});
					
					liveMessageDialog.show();
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Writes "|id=true|" or "|id=false|" for group positions 1 to count-1, skipping id -1000,
	 * under the same preference keys that restoreExpandedGroups reads. Example: groups with ids 3,
	 * 12 and 15, where 12 is collapsed, give "|12=false||15=true|". Without a list or adapter, an
	 * empty string is written, which makes the next restore expand every group.
	 */
	private void storeExpandedGroups(){
		StringBuilder v = new StringBuilder();
		
		if( contactsListView!=null && contactsAdapter!=null ){
			int scount = contactsAdapter.getGroupCount();
			for(int i=1;i<scount;i++){
				Element serObj_i = (Element)contactsAdapter.getGroup(i);
				
				if(serObj_i!=null){
					int groupId = serObj_i.getId();
					
					if(groupId==-1000){
						continue;
					}
					
					v.append( String.format("|%d=%s|", groupId, String.valueOf(contactsListView.isGroupExpanded(i))) );
				}
				
			}
		}
		
		String value = v.toString();
		SessionManager.logEvent("CLA", "store:expand>"+value);
		PrefsCache.putString("ini_section_contacts", "ini_expanded_groups_value", value, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Only the hide-offline menu item is handled here; every other item goes to the
		// superclass.
		if(item.getItemId()!=R.id.action_hide_offline){
			return super.onOptionsItemSelected(item);
		}
		
		boolean isChecked = item.isChecked();
		
		// The new state is the opposite of the current check state. It goes to the adapter and is
		// saved under the key that initViews reads. It is saved only while an adapter exists, but
		// the checkmark flips either way.
		if(contactsAdapter!=null){
			contactsAdapter.setMultiSelect(!isChecked);
			
			PrefsCache.putBoolean("contact_list_settings", "hide_offline_contacts", !isChecked, true);
		}

		item.setChecked(!isChecked);
		return true;
	}
	
	@Override
	public void onPause(){
		 super.onPause();
		 
		 // Stored on both pause and stop, so the saved state is current whichever of the two comes
		 // last.
		 storeExpandedGroups();
	}
	
	/**
	 * Reads column 1 of the first important-notification row. If a second row exists, count
	 * becomes 2 and the loop stops, so count is only ever 0, 1 or 2. The result is empty for none,
	 * the first row's plain text (or the no-text placeholder when it is null) for one, and a fixed
	 * phrase for several.
	 */
	public String getLatestNotificationText(){
		String msgTxt = null;
		int count=0;
		Cursor c = null;
		try{
			c = DatabaseHelper.rawQuery(DbQueries.ImportantNotifications.selectQuery());
            if(c!=null && c.getCount()>0 && c.moveToFirst()){
            	do{
            		// a second row only marks that there are several notifications
            		if(count!=0){
            			count++;
            			break;
            		}
            		
            		msgTxt=c.getString(1);
            		count++;
            	}while (c.moveToNext());
            }   
            
		}
		finally{
			// Closing in finally releases the cursor even when reading a row throws.
			if(c!=null){
				c.close();
			}
		}
		
		if(count>0){
			msgTxt=( count==1 ? TextUtils2.defaultIfNull(CursorUtils.toPlainText(msgTxt),"<без текста>") : "Есть важные уведомления");
		}
		else{
			msgTxt="";
		}

		return msgTxt;
	}

	
	/**
	 * Returns false when there is no anchor view, when the group id is -1000, or when
	 * contacts.indexOf finds no equal element. Otherwise it builds the menu items in order and
	 * shows the popup at the activity's menu anchor, returning true.
	 */
	private boolean showContactGroupMenu(final Element elem, View v){
		if(v==null){
			return false;
		}
		
		// у группы ГЗ меню не нужно
		if(elem.getId()==-1000){
			return false;
		}
		
		int index = contacts.indexOf(elem);
		if(index<0){
			return false;
		}
		
		// The group at index 0 never gets the move submenu. The start and higher moves also need
		// index > 1, so the group at index 1 cannot move above index 0. Lower and end moves are
		// left to PositionChecks with the list size. Example: in five groups, index 1 allows at
		// most lower and end.
		boolean notFirst = index!=0;
		final boolean canMoveToStart = index>1;
		final boolean canMoveHigher = index>1;
		final boolean canMoveLower = PositionChecks.canMoveLower(index, contacts.size());
		final boolean canMoveToEnd = PositionChecks.canMoveToEnd(index, contacts.size());
		
		boolean canMoveGroup = notFirst && (canMoveToStart||canMoveHigher||canMoveLower||canMoveToEnd);
		
	  	ArrayList<ContextMenuPopup.ContextMenuItem> cmlist = new ArrayList<ContextMenuPopup.ContextMenuItem>();
	  	
	  	Element parentalElement=null;
	  	
	  	// Commands for a parent are added only when elem is a BindingElement whose parent has a
	  	// positive type or a positive id. A null parent leaves parentalElement null, so that block
	  	// is skipped.
	  	if(elem instanceof Element.BindingElement){
			Element.BindingElement bi = (Element.BindingElement)elem;
			Element parent = bi.parentElement;
			
			if(parent==null || parent.getType()>0 || parent.getId()>0){
				parentalElement = parent;
			}
		}
	  	
	  	//+ parental commands: Main, Channel, Marks, Files
	  	boolean hasTopDivider;
	  	
	  	// Info, channel, marks and, when files are enabled, files all act on the parent element,
	  	// not on the group. The files entry starts a new section with no divider.
	  	if(parentalElement!=null){
	  		final String elemTitle = ElementTabsController.getElementTitle(parentalElement);
	  		final Element _parentalElement = parentalElement;
	  		
		  	cmlist.add(new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info"
					, String.format("Информация о %s",elemTitle)
					, new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					if(_parentalElement==null){
						return;
					}
					BaseActivity.showElementInfo(((ContactsMainMenuActivity)getActivity()), _parentalElement);
 	  			}
		    }));
		  	
		  	cmlist.add(new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white"
					, String.format("Канал %s",elemTitle)
					, new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					if(_parentalElement==null){
						return;
					}
					BaseActivity.openElementChannel(((ContactsMainMenuActivity)getActivity()), _parentalElement);
 	  			}
		    }));
		  	
		  	cmlist.add(new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group"
					, String.format("Пометки к %s",elemTitle)
					, new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					if(_parentalElement==null){
						return;
					}
					BaseActivity.openElementMarks(((ContactsMainMenuActivity)getActivity()), _parentalElement, false);
 	  			}
		    }));
		  	
			if(FeatureFlags.isFilesEnabled()){
				ContextMenuPopup.ContextMenuItem bcmi = new  ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty;vmg_context_menu_common_files_lowered"
						, String.format("Файлы %s",elemTitle)
						, new View.OnClickListener() {
			  			@Override
			  			public void onClick(View v) {
	 						if(_parentalElement==null){
	 							return;
	 						}
	 						BaseActivity.openElementFiles(((ContactsMainMenuActivity)getActivity()), _parentalElement, 1, null, null);
	 	  			}
				    });
				bcmi.startsGroup=true;
				bcmi.hasTopDivider=false;
				
			  	cmlist.add(bcmi);
			}
		  	
			// hasTopDivider decides how the next item is separated: false makes it start a new
			// section, true draws a divider. After the parent commands the next item starts a
			// section; with no parent commands it gets a divider.
			hasTopDivider=false;
		}
	  	else{
	  		hasTopDivider=true;
	  	}
		
		if(canMoveGroup){
			// The move items are collected into their own list, which the listener of the single
			// move entry captures and shows as a second popup.
			final ArrayList<ContextMenuPopup.ContextMenuItem> moveGroupCMList = new ArrayList<ContextMenuPopup.ContextMenuItem>();
			
			if(canMoveToStart){
				moveGroupCMList.add(new  ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty"
						, TextUtils2.getResString(R.string.action_move_item_to_list_start)
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(elem==null){
									return;
								}
								
								if(!canMoveToStart){
									return;
								}
								
								// Keeps the returned ContactInfo so that the result message
								// handled in handleMessage can be matched to this move. A null
								// return leaves the previous reference in place.
								ContactInfo lastMovedGroup=ContactActions.moveGroup(elem, true, true, getHandler(), null);
								if(lastMovedGroup!=null){
									lastMovedGroupRef = new SoftReference<ContactInfo>(lastMovedGroup);
								}
							}
						}));
			}
			
			if(canMoveHigher){
				moveGroupCMList.add(new  ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty"
						, TextUtils2.getResString(R.string.action_move_item_in_list_higher)
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(elem==null){
									return;
								}
								
								if(!canMoveHigher){
									return;
								}
								
								ContactInfo lastMovedGroup=ContactActions.moveGroup(elem, true, false, getHandler(), null);
								if(lastMovedGroup!=null){
									lastMovedGroupRef = new SoftReference<ContactInfo>(lastMovedGroup);
								}
							}
						}));
			}
			
			if(canMoveLower){
				moveGroupCMList.add(new  ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty"
						, TextUtils2.getResString(R.string.action_move_item_in_list_lower)
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(elem==null){
									return;
								}
								
								if(!canMoveLower){
									return;
								}
								
								ContactInfo lastMovedGroup=ContactActions.moveGroup(elem, false, false, getHandler(), null);
								if(lastMovedGroup!=null){
									lastMovedGroupRef = new SoftReference<ContactInfo>(lastMovedGroup);
								}
							}
						}));
			}
			
			if(canMoveToEnd){
				moveGroupCMList.add(new  ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty"
						, TextUtils2.getResString(R.string.action_move_item_to_list_end)
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(elem==null){
									return;
								}
								
								if(!canMoveToEnd){
									return;
								}
								
								ContactInfo lastMovedGroup=ContactActions.moveGroup(elem, false, true, getHandler(), null);
								if(lastMovedGroup!=null){
									lastMovedGroupRef = new SoftReference<ContactInfo>(lastMovedGroup);
								}
							}
						}));
			}
			
		 	ContextMenuPopup.ContextMenuItem bcmi = new  ContextMenuPopup.ContextMenuItem(
					 "@drawable;vmg_empty"
					 , TextUtils2.getResString(R.string.action_move_contacts_group_in_list)
					 , false, false, true, false, false, false
					, new View.OnClickListener() {
				 			@Override
				 			public void onClick(View v) {
				 				if (elem == null) {
				 					return;
				 				}

				 				if (v == null) {
				 					return;
				 				}

				 				// When the tapped view is not the item's total layout, its parent
				 				// is used as the submenu anchor. Either way it is cast to
				 				// LinearLayout.
				 				LinearLayout layout = (LinearLayout) (v.getId() != R.id.contextMenuItemLayoutTotalLayout ? v.getParent() : v);

				 				BaseActivity a = getMainActivity();

				 				Point pt = a.getMenuAnchor();

				 				// submenu with the move commands
				 				ContextMenuPopup.show(moveGroupCMList, a, layout, pt.x, pt.y, a.getMenuWidth(), a.getMenuHeight(), true);
				 	  		}
			}); 	  		  		
		 	
		  	// The move entry either starts a section or draws a divider, never both. Afterwards
		  	// every following item gets a divider.
		  	bcmi.startsGroup=!hasTopDivider;
			bcmi.hasTopDivider=hasTopDivider;
		  	
		  	cmlist.add(bcmi);
		  	hasTopDivider=true;
	  	}
	  	
	 	ContextMenuPopup.ContextMenuItem renameItem = new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty"
					, TextUtils2.getResString(R.string.action_rename_contact_group_name)
					, new View.OnClickListener() {
			  			@Override
			  			public void onClick(View v) {
			  				if(elem==null){
			  					return;
			  				}
			  				
			  				RenameGroupDialog.show(getMainActivity(), elem, null);
			  	  		}
		    });
	 	
		// Follows the same rule as the move entry: no divider at the top of a new section.
		renameItem.hasTopDivider=hasTopDivider;
 	  	renameItem.startsGroup=!hasTopDivider;
  	
		cmlist.add(renameItem);
		
 		ContextMenuPopup.ContextMenuItem addUserItem = new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty"
					, TextUtils2.getResString(R.string.action_add_user_contact_to_group_name)
					, new View.OnClickListener() {
		  			@Override
		  			public void onClick(View v) {
		  				if(elem==null){
		  					return;
		  				}
		  				
		  				BaseActivity a = getMainActivity();
		  				// The catalog opens only when BaseActivity.checkAccess passes and the host
		  				// is a ContactsMainMenuActivity.
		  				if(BaseActivity.checkAccess(a) && a instanceof ContactsMainMenuActivity){
		  					((ContactsMainMenuActivity)a).openCatalogWithElement(false, elem);
		  				}
		  	  		}
			    });
 		
 		addUserItem.hasTopDivider=true;
 	  	addUserItem.startsGroup=false;
  	
  		cmlist.add(addUserItem);

		ContextMenuPopup.ContextMenuItem deleteItem = new  ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete"
				, TextUtils2.getResString(R.string.action_delete_contacts_group_name)
				, new DeleteGroupClickListener(this, elem) );
		deleteItem.hasTopDivider=true;
		deleteItem.startsGroup=false;
	    cmlist.add(deleteItem);

	 	ContextMenuPopup.ContextMenuItem newGroupItem = new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_plus_white",
	 				"Новая группа контактов",new View.OnClickListener() {
				  			@Override
				  			public void onClick(View v) {
				  			}
			});
	 	newGroupItem.hasTopDivider=true;
	 	newGroupItem.startsGroup=false;
	 	cmlist.add(newGroupItem);
	 	
		// Added only when the user catalog is enabled. Taps are ignored while the catalog is
		// locked.
		if(SectionSeeder.isUserCatalogEnabled()){
		 	ContextMenuPopup.ContextMenuItem bcmi0 = new ContextMenuPopup.ContextMenuItem(
		 			"@drawable;vmg_empty;vmg_com_app_icon_inverted"
		 			, "Справочник и добавление контактов"
		 			, new View.OnClickListener() {
				  			@Override
				  			public void onClick(View v) {
				  				if(SectionSeeder.isUserCatalogLocked()){
				  					return;
				  				}
			  		 			Intent intent = new Intent( ((ContactsMainMenuActivity)getActivity()) , UsersCatalogActivity.class);
				  				BaseActivity.startActivityTracked(((ContactsMainMenuActivity)getActivity()), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
				  	  		}
		   			}
				);
	 			
	 			bcmi0.hasTopDivider = false;
	 			bcmi0.startsGroup = true;
	 			
	 			cmlist.add(bcmi0);
	 	}
	    
		BaseActivity a = getMainActivity();

		Point pt = a.getMenuAnchor();

		ContextMenuPopup.show(cmlist, a, v, pt.x, pt.y, a.getMenuWidth(), a.getMenuHeight(), false);
		
    	return true;
	}
	  	
	/**
	 * Returns at once when already run or when view is null. In order, it restores tabName, fills
	 * contacts, builds the adapter with its click callbacks, configures the list, sets up both
	 * panels hidden, invalidates the tab, and only then marks the view as created.
	 */
	public void initViews(View view, Bundle savedInstanceState){
		if(viewCreated){
			return;
		}
		
		if(view==null){
			return;
		}
		
		Bundle bundle = resolveArguments(savedInstanceState);
		if(bundle!=null){
			tabName = BundleUtils.getString(bundle, "tab_name", "");
		}
		
		// On the first pass both the adapter and the list view are still null, so this call only
		// logs nothing and changes nothing. The next line does the actual fill.
		this.refreshContacts(false, "CLA.onCreateView");
		
		// Fills contacts before the adapter is built so the adapter starts with current data.
		invalidateContactsCache("CLA.onCreateView");
		
	      // инициализируем адаптер
		contactsAdapter = new ContactlistExpandableListAdapter(
	      		(BaseActivity)getActivity(), 
      			contacts,
      			new ContactContextMenuListener(this),
      			
      			new View.OnClickListener() {
							// Opens the group menu for the tapped view. Views without a tag, or
							// with a tag that is not an Element, are ignored.
							@Override
							public void onClick(View v) {
								if(v==null){
									return;
								}
								
								Object _tag = v.getTag();
								if(_tag==null){
									return;
								}
								
								if(!(_tag instanceof Element)){
									return;
								}
								
								showContactGroupMenu((Element)_tag, v);
							}
	      		},
	      	  // если public note 
	      				new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// The element id is read from the view tag, defaulting to -1.
									// The long click is consumed only when showPublicNoteToast
									// returns true.
									int elementId = TextUtils2.readTagInt(v, -1);
									
									return showPublicNoteToast(elementId);
								}
		      		},
		      		
              new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v==null){
							return;
						}
						
						// Only a positive id from the tag opens the message thread. The default -1
						// does nothing.
						int elementId = TextUtils2.readTagInt(v, -1);
						if(elementId>0){
							((ContactsMainMenuActivity)getActivity()).openMessagesWithUser(elementId, true);
						}
						
					}
          		},
          		
          		new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same tag rule as the message click, but opens the user info screen.
							int elementId = TextUtils2.readTagInt(v, -1);
							if(elementId>0){
								((ContactsMainMenuActivity)getActivity()).openUserInfo(elementId, true);
							}
							
						}
	          		},
	          		
	                false,
			  			null,
			  			null,
			  			
			  			this);
      
      // Reapplies the saved hide-offline choice, false by default, the same value the options menu
      // toggles.
      contactsAdapter.setMultiSelect(PrefsCache.getBoolean(
    		  	"contact_list_settings", 
    		  	"hide_offline_contacts", 
    		  	false, 
    		  	true)
    		  	);
  	
    contactsListView = (ExpandableListView) view.findViewById(R.id.contactsListView);
  	// Removes the default expand arrow and the row dividers from the list.
  	contactsListView.setGroupIndicator(null);
  	contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  	contactsListView.setAdapter(contactsAdapter);
  	contactsListView.setDividerHeight(0);
  	
	contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener (){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,long id) {
			
			// The flat position is turned into a packed position so that group rows can be told
			// apart from child rows. Child rows return false.
			long packedPosition = contactsListView.getExpandableListPosition(position);
			int itemType = ExpandableListView.getPackedPositionType(packedPosition);
            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            
            if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP
            		&& groupPosition>=0 && groupPosition<=contacts.size()) {
            	
            	// Assumes group positions follow the order of contacts.
            	final Element elem = contacts.get(groupPosition);
            	if(elem==null){
					return false;
				}
            	
            	// The menu is anchored at the group row's menu button layout. If the row has no
            	// such view, showContactGroupMenu gets null and returns false.
            	return showContactGroupMenu(elem, v.findViewById(ru.talvovan.app_288000054297.R.id.contactListGroupLayoutMenuImgBtnLayout));
            }
            
			return false;
		}});

    preloaderLayout = (LinearLayout)view.findViewById(ru.talvovan.app_288000054297.R.id.contactListActivityPreloaderLayout);
    preloaderImage = (ImageView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactListActivityPreloaderImageView);
    
	// Hidden until setLoading(true) is called.
	preloaderLayout.setVisibility(View.GONE);
	BaseActivity.initLoaderImage(preloaderImage);
    
	alarmsLayout = (LinearLayout)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistAlarmsLayout);
	alarmImage = (ImageView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistAlarmImage);
	alarmCaption = (TextView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistAlarmCaption);
	alarmAnimationLayout = (RelativeLayout)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistAlarmAnimationLayout);
	alarmCountText = (TextView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistAlarmAnimationCountText);
			
	TextScaler.applyCaptionFont(alarmCaption, getMainActivity());
	alarmCaption.setIncludeFontPadding(false);
	// Text sizes are derived from the font settings panel: the alarm caption at full caption size,
	// both count texts at 5/6 of the count size, and the notification caption at 0.75. Example: a
	// count size of 18 gives 15.
	TextScaler.setTextSize(alarmCaption, FontSettingsPanel.getCaptionTextSize()*1f);
	
	TextScaler.applyCaptionFont(alarmCountText, getMainActivity());
	alarmCountText.setIncludeFontPadding(false);
	TextScaler.setTextSize(alarmCountText, FontSettingsPanel.getCountTextSize()*5f/6f);
	TextScaler.applyCountStyle(alarmCountText, getMainActivity());
	alarmCountText.setText("0");
	
	// Both panels start hidden; updateAlarms and updateTalvovanNotifications decide when they
	// show.
	alarmsLayout.setVisibility(View.GONE);
	
	talvovanNotificationsLayout = (LinearLayout)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistTalvovanNotificationsLayout);
	talvovanNotificationsImage = (ImageView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistTalvovanNotificationsImage);
	talvovanNotificationsCaption = (TextView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistTalvovanNotificationsCaption);
	talvovanNotificationsAnimationLayout = (RelativeLayout)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistTalvovanNotificationsAnimationLayout);
	talvovanNotificationsCountText = (TextView)view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistTalvovanNotificationsCountText);
			
	TextScaler.applyCaptionFont(talvovanNotificationsCaption, getMainActivity());
	talvovanNotificationsCaption.setIncludeFontPadding(false);
	TextScaler.setTextSize(talvovanNotificationsCaption, FontSettingsPanel.getCaptionTextSize()*0.75f);
	
	TextScaler.applyCaptionFont(talvovanNotificationsCountText, getMainActivity());
	talvovanNotificationsCountText.setIncludeFontPadding(false);
	TextScaler.setTextSize(talvovanNotificationsCountText, FontSettingsPanel.getCountTextSize()*5f/6f);
	TextScaler.applyCountStyle(talvovanNotificationsCountText, getMainActivity());
	talvovanNotificationsCountText.setText("0");
	
	talvovanNotificationsLayout.setVisibility(View.GONE);
	
	// The button is optional in the layout, and clicks on it go to this fragment's onClick.
	View kkButton = (Button) view.findViewById(ru.talvovan.app_288000054297.R.id.contactlistButtonTest);
	if(kkButton!=null){
		kkButton.setOnClickListener(this);
	}
	
	((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "contactListActivity_create");
	
	// Set only after every step above has finished.
	viewCreated=true;
	}
	
	/** Tapping the contacts tab's title brings the list back to its top. */
	public void handleTitleAction() {
		if (contactsListView != null) {
			// Scrolls to flat position 0 with no offset.
			contactsListView.setSelectionFromTop(0, 0);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Rebuilds with the scroll restore, then reapplies the expanded groups synchronously as
		// well. The posted restore inside refreshContacts may run later.
		refreshContacts(true, "CLA.onResume");
		
		((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "contactListActivity_resume");
	     
	    restoreExpandedGroups();
			  	
	    refreshVisibleItems(false, null);

	    updateAlarms();
	    
	    updateTalvovanNotifications();
	}
	
	public void updateAlarms(){
		  // Stores the returned holder for the next call. A click on the panel opens the active
		  // alarms.
		  alarmBlinkState = AlarmPanelHelper.bindAlarmsPanel(this, null, alarmsLayout, alarmImage, alarmCaption, alarmBlinkState, alarmAnimationLayout, alarmCountText, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlarmPanelHelper.openActiveAlarms(ContactListFragment.this);
			}
		  });
	}
	
	/**
	 * Takes the count from BaseActivity and returns early while any panel view is missing. It
	 * fills the blink holder, sets the count text, turns blinking on when the count is positive
	 * and its formatted text is not empty, sets the caption from the database, shows the panel
	 * only for a positive count, and gives all five views one click listener.
	 */
	public void updateTalvovanNotifications(){
		getMainActivity();
		int allSize = BaseActivity.getImportantNotificationsCount();
		
		if(talvovanNotificationsLayout==null){
			return;
		}
		if(talvovanNotificationsImage==null){
			return;
		}
		if(talvovanNotificationsCaption==null){
			return;
		}
		if(talvovanNotificationsAnimationLayout==null){
			return;
		}
		if(talvovanNotificationsCountText==null){
			return;
		}
		
		if(talvovanNotificationsBlinkState==null){
			talvovanNotificationsBlinkState=new AlarmPanelHolder();
		}
		talvovanNotificationsBlinkState.animationLayout = talvovanNotificationsAnimationLayout;
		talvovanNotificationsBlinkState.countText = talvovanNotificationsCountText;
		talvovanNotificationsBlinkState.visibilityTag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
		talvovanNotificationsBlinkState.activity = getMainActivity();
		
		// Example: a count of 3 sets the formatted count text, starts blinking and shows the
		// panel. A count of 0 stops blinking and hides both the count area and the panel.
		boolean visible = allSize>0;
		  
		if(visible){
			String titled = TextUtils2.formatCount(allSize);
			talvovanNotificationsCountText.setText(titled);
			
			// An empty formatted count turns blinking off and hides the count area, even though
			// the panel itself stays visible.
			if(titled.length()!=0){
				AnimationHelper.updateTarget(333,talvovanNotificationsBlinkState,true, "talvovanNotifCountBlinnk", this);
			}
			else{
				AnimationHelper.updateTarget(333,talvovanNotificationsBlinkState,false, "talvovanNotifCountBlinnk", this);
				talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
			}
			
		}
		else{
			AnimationHelper.updateTarget(333,talvovanNotificationsBlinkState,false, "talvovanNotifCountBlinnk", this);
			talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
		}
		
		talvovanNotificationsCaption.setText(getLatestNotificationText());
		
		talvovanNotificationsImage.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_menu_warning_yellow"));

		talvovanNotificationsLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
		
		View.OnClickListener okListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openTalvovanNotifications();
			}
		};
		
		talvovanNotificationsLayout.setOnClickListener(okListener);
		talvovanNotificationsImage.setOnClickListener(okListener);
		talvovanNotificationsCaption.setOnClickListener(okListener);
		talvovanNotificationsAnimationLayout.setOnClickListener(okListener);
		talvovanNotificationsCountText.setOnClickListener(okListener);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "contactListActivity_start");
		
		// Reapplies the groups that onStop stored.
		restoreExpandedGroups();
	}
	
	@Override
	public void onStop(){
		super.onStop();

		storeExpandedGroups();
	}
	
	/**
	 * Opens the notifications screen only when the query returns at least one row. The id of the
	 * first row is passed only when it is the sole row. With no rows, nothing is opened.
	 */
	public void openTalvovanNotifications(){
		Intent intent = null;
		
		int latestId = -1;
		
		Cursor c = null;
		boolean hasItems = false;
		boolean hasLatest = false;
		try{
			c = DatabaseHelper.rawQuery(DbQueries.ImportantNotifications.selectQuery());
            if(c!=null && c.getCount()>0 && c.moveToFirst()){
            	do{
            		hasItems=true;
            		
            		// the id is passed only when there is exactly one notification
            		if(!hasLatest){
            			latestId=c.getInt(0);
            			hasLatest=true;
            		}
            		else{
            			// Once a first row has been seen, every later row sets latestId to -1.
            			// Example: with two rows, latestId ends as -1, so no id extra is added.
            			latestId=-1;
            		}
            	}while (c.moveToNext());
            }
		}
		finally{
			if(c!=null){
				c.close();
			}
		}
		
		if(hasItems){
			intent = new Intent( getMainActivity(), TalvovanNotificationsActivity.class);
  			BundleUtils.putStringExtra(intent, "talvovan_notification_type", "Важные");  
  			// Also leaves out the id when the single row's id is negative.
  			if(hasLatest && latestId>=0){
  				BundleUtils.putIntExtra(intent, "talvovan_notification_id", latestId);
  			}
		}
		
		if(intent!=null){
			BaseActivity.startActivityForFragment(this, intent, "cla:talvovan_notifications id="+latestId);
		}
	}
	
	@Override
	protected void onRestoreState(Bundle state){
		super.onRestoreState(state);
		
		if(state==null){
			return;
		}
		
		// Keeps the current tabName unless the key was actually present in the state.
		BundleUtils.BundleValue str = BundleUtils.readString(state, "tab_name", tabName);
		if(str!=null && str.found){
			tabName=str.value;
		}
	}
	
	@Override
	public void onClick(View v) {
		// For the contactlistButtonTest button, it loads new fields into two elements found
		// through ElementFactory and posts them together through EventBus.
		if(v.getId() == R.id.contactlistButtonTest){
			List notificationContainer = new ArrayList();
			
			Element su = ElementFactory.findElement(0, -1);
			su.loadFields("gr 0 changed", "", 0);
			
			Element su2 = ElementFactory.findElement(7, 2);
			su2.loadFields("user 7 changed", "", 0);
			
			notificationContainer.add(su);
			notificationContainer.add(su2);
			
			EventBus.post(9, 0, 2, notificationContainer);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg){
		
		// The base class handles messages first. If it reports the message as handled, this switch
		// is skipped.
		if (super.handleMessage(msg)) {
			return true;
		}
		
		switch (msg.what) {
			// каталоги загружены
			case 1:
				// Rebuilds the list only when the loaded id array contains -1. Any other payload
				// is ignored.
				if(msg.obj!=null && msg.obj instanceof int[]){
					int[] loadedCatalogIds = (int[])msg.obj;
					for(int i=0;i<loadedCatalogIds.length;i++){
						if(loadedCatalogIds[i] == -1){
							refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
							break;
						}
					}
				}
				return false;
				
			case 3:
				refreshVisibleItems(false, msg.obj);
				return false;
				
			// статус пользователя изменен
			case 9:
				System.out.println("RM_USER_STATUS_CHANGED");
				AppLog.logError("STATUSES", "RM_USER_STATUS_CHANGED");
			
				// Redraws only when the changed object is visible, then passes it to canSelect and
				// notifies the adapter again regardless.
				refreshVisibleItems(true, msg.obj);
				if(contactsAdapter!=null){
					contactsAdapter.canSelect(msg.obj);
					contactsAdapter.notifyDataSetChanged();
				}
				return false;
				
			// результат операции над контактом или группой
			case 15:
				Job lt = msg.obj instanceof Job ? (Job)msg.obj : null;
				
				// Only jobs aimed at this fragment's handler are checked, and a result of 0 counts
				// as success. A job that matches one of the stored references consumes the
				// message. A toast appears only on failure.
				if(lt!=null && lt.getTargetHandler()==this.getHandler()){
					boolean commandResult = lt.result==0;
					
					if(lastMovedContactRef!=null && lastMovedContactRef.get()!=null && lastMovedContactRef.get().equals(lt)){
						if(!commandResult){
							Toast.makeText(getActivity(), String.format("Контакт %s",commandResult?"перемещен":"не перемещен"),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					
					if(lastDeletedContactRef!=null && lastDeletedContactRef.get()!=null && lastDeletedContactRef.get().equals(lt)){
						if(!commandResult){
							Toast.makeText(getActivity(), String.format("Контакт %s",commandResult?"удален":"не удален"),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					
					if(lastMovedGroupRef!=null && lastMovedGroupRef.get()!=null && lastMovedGroupRef.get().equals(lt)){
						if(!commandResult){
							Toast.makeText(getActivity(), String.format("Группа %s",commandResult?"перемещена":"не перемещена"),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					
					if(lastDeletedGroupRef!=null && lastDeletedGroupRef.get()!=null && lastDeletedGroupRef.get().equals(lt)){
						if(!commandResult){
							Toast.makeText(getActivity(), String.format("Группа %s",commandResult?"удалена":"не удалена"),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				}
				return false;
				
			case 56:
			case 64:
			case 67:
				refreshVisibleItems(false, null);
				
				// All three codes redraw the visible rows; only 64 also refreshes the alarm panel.
				if(msg.what==64){
					updateAlarms();
				}
				return false;
				
			case 60:
				updateAlarms();
				return false;
				
			// список контактов изменен
			case 63:
				System.out.println("contactlist changed");
				refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
				return false;
				
			case 65:
				refreshVisibleItems(false, null);
				updateAlarms();
				return false;
				
			case 66:
				// For this code, only arg1 values 36 and 37 trigger a redraw.
				if(msg.arg1 == 36 || msg.arg1 == 37){
					refreshVisibleItems(false, null);
				}
				return false;
				
			case 78:
				updateTalvovanNotifications();
				return false;
				
			case 86:
				refreshVisibleItems(false, msg.obj);
				return false;
				
	  		default:
	  			return false;
		}
	}

	@Override
	public void setLoading(boolean loading){
		// Does nothing before initViews has found both preloader views. Otherwise it starts or
		// stops the preloader animation and shows or hides its layout to match.
		if(preloaderLayout!=null && preloaderImage!=null){
			if(loading){
				AnimationHelper.updateTarget(
						444,
						preloaderImage,
						true,
						"cla.load->show",
						this
					);
			}
			else{
				AnimationHelper.updateTarget(
						444,
						preloaderImage,
						false,
						"cla.load->hide",
						this
					);
			}
			
			preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    	}
    }  

	@Override
	public String describe() {
		return "ContactListActivity";
	}

	@Override
	public String getFragmentKey() {
		return "Актуализация данных";
	}

	@Override
	public void saveState(Bundle outState) {
		// Saves tabName, with null stored as an empty string, under the key that onRestoreState
		// reads. Any exception while writing is ignored.
		if(outState==null){
			return;
		}
		
		try{
			BundleUtils.putString(outState, "tab_name",TextUtils2.defaultIfNull(tabName, ""));
		}
		catch(Exception e){
			
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stores 0 under the first key, then stores the value returned by that call under the
		// second key.
		SessionManager.setStoredLong("CLA.onActivityCreated<", SessionManager.setStoredLong("CLA.onActivityCreated>", 0L));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected would not receive the hide-offline item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and initializes only when no cached view exists. Later calls call detachView
		// and return the same view, so the fields set by initViews remain valid.
		if(getCachedView()==null){
			View view = inflater.inflate(R.layout.activity_contactlist, container, false);
			viewCreated=false;
			setCachedView(view);
			initViews(view, savedInstanceState);
		}
		else{
			detachView();
		}
		return getCachedView();
	}

}
