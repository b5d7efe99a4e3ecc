package app.contacts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import adapter.MarkSummary;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import listeners.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import ui.DrawableUtils;
import app.ui.ImageUtils;
import ui.ItemDragHelper;
import app.ui.ListViewStyler;
import ui.PanelHelper;
import app.ui.PositionChecks;
import app.ui.PrefsCache;
import app.ui.TextScaler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class MarkListPanel implements View.OnClickListener {
	private ArrayList<SearchItem> marks;
	private ArrayList<SearchItem> visibleMarks;
	private LinearLayout headerLayout;
	private ImageView iconView;
	private TextView statusText;
	private MarkSummary summary;
	private RelativeLayout rootLayout;
	private TextView counterText;
	private MarkListAdapter adapter;
	private ArrayList<FilterItem> flagFilterItems;
	private ArrayList<FilterItem> alarmFilterItems;
	private MarkFilterAdapter flagFilterAdapter;
	private MarkFilterAdapter alarmFilterAdapter;
	private ArrayList<FilterItem> sortItems;
	private MarkFilterAdapter sortAdapter;
	private View.OnClickListener clickListener;
	private MarkListAdapter.OnMarkClickListener markClickListener;
	private MarkListAdapter.OnMarkClickListener markActionCallback;
	private View.OnTouchListener touchListener;
	private View.OnLongClickListener longClickListener;
	private View.OnDragListener dragListener;
	private LinearLayout header = null;
	private LinearLayout toolbarLayout = null;
	private LinearLayout addButtonLayout = null;
	private ImageView addButtonIcon = null;
	private LinearLayout flagFilterLayout = null;
	private Spinner flagSpinner = null;
	private ImageView flagArrow = null;
	private LinearLayout alarmFilterLayout = null;
	private Spinner alarmSpinner = null;
	private ImageView alarmArrow = null;
	private LinearLayout searchOpenLayout = null;
	private ImageView searchOpenIcon = null;
	private LinearLayout searchPanel = null;
	private ImageView globalSearchIcon = null;
	private EditText searchInput = null;
	private ImageView searchStatusIcon = null;
	private LinearLayout searchApplyLayout = null;
	private ImageView searchApplyIcon = null;
	private ImageView searchDownIcon = null;
	private ImageView searchUpIcon = null;
	private LinearLayout searchCloseLayout = null;
	private ImageView searchCloseIcon = null;
	private ScrollView emptyScroll = null;
	private LinearLayout contentLayout = null;
	private LinearLayout footerLayout = null;
	private LinearLayout reminderLayout = null;
	private TextView reminderText = null;
	private TextView reminderHideButton = null;
	private TextView noMarksCaptionText = null;
	private LinearLayout noMarksCaptionLayout = null;
	private TextView noMarksAddText = null;
	private TextView emptyListCaptionText = null;
	private ListView markListView = null;
	private LinearLayout inputBar = null;
	private Spinner sortSpinner = null;
	private ImageButton sortButton = null;
	private ImageButton filterButton = null;
	private LinearLayout sendPanel = null;
	private EditTextWithKeyPrelistener messageInput = null;
	private ImageView attachButton = null;
	private LinearLayout sendLayout = null;
	private ImageView sendButton = null;
	private TextView counterLabel = null;
	private FlowLayout flowLayout = null;
	private ImageView newMarkButton = null;
	private LinearLayout extraPanel = null;
	private ImageView progressIcon = null;
	private LinearLayout favoritesLayout = null;
	private ImageView favoritesStar = null;
	private int spinnerTouchCount = 0;
	private Element.ParentedElement currentFolder = null;
	private int maxPriority = -1;
	private int flagId = -1;
	private int sortType = -1;
	private int filterState = -1;
	private String searchText = null;
	private int alarmFilterSelection = 0;
	private boolean skipFlagSelection = false;
	private boolean skipAlarmSelection = false;
	private boolean favoritesOnly = false;
	private PopupWindow popup = null;
	private int activeMenuId = -1;
	private PanelHelper panelHelper = null;
	private String elementLabel = "";
	private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
	private boolean keepSelection = false;
	private String initialSearch = null;
	private float downX = -3.4028235E38F;
	private float downY = -3.4028235E38F;
	private MarkRow actionRow = null;
	private boolean initialized = false;
	public Runnable pendingAction = null;
	private BaseActivity activity;
	private BaseFragment fragment;
	public int elementId;
	public int elementType;
	public int displayMode;
	private int savedPosition;
	private ElementSelectListener selectListener;
	private DoneCallback doneCallback;
	private MarkLoader activeTask;
	private ElementOpenListener listener2;
	public Stack<Element.ParentedElement> folderStack;

	public static class MarkRow {
		public boolean isCopy;
		public boolean isMark;
		public Element element;
		public String text;
		public int flagStyle;
		public int reminderAt;
		public int itemId;
		public int type;
		public int parentId;
		public String displayText;

		public MarkRow(boolean isCopy, boolean isMark, Element element, String text, int flagStyle, int reminderAt, int itemId, int type, int parentId, String displayText) {
			this.isCopy = isCopy;
			this.isMark = isMark;
			this.element = element;
			this.text = text;
			this.flagStyle = flagStyle;
			this.reminderAt = reminderAt;
			this.itemId = itemId;
			this.type = type;
			this.parentId = parentId;
			this.displayText = displayText;
		}
	}

	public interface DoneCallback {
		void onDone();
	}

	private void setupViews() {
		if (initialized) return;

		if (statusText != null) {
			TextScaler.setTypefaceRecursive(statusText, activity);
			statusText.setIncludeFontPadding(false);
			TextScaler.setTextSize(statusText, FontSettingsPanel.getContactGroupNameSize() * 1.0f);
		}
		if (counterText != null) {
			TextScaler.setTypefaceRecursive(counterText, activity);
			counterText.setIncludeFontPadding(false);
			TextScaler.setTextSize(counterText, FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f);
			TextScaler.setDefaultPadding(counterText, activity);
			counterText.setText("0");
		}
		if (headerLayout != null)
			headerLayout.setVisibility(View.GONE);
		notifySelection();
		visibleMarks = new ArrayList<SearchItem>();
		marks = new ArrayList<SearchItem>();
		markListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		markListView.setDivider(null);
		markListView.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(markListView, activity, true);
		elementLabel = String.format("elem %d:%d", elementType, elementId);
		if (header != null) {
			header.setBackgroundColor(Color.parseColor("#F3F4F8"));
		}

		tintIcon(flagFilterLayout, R.drawable.mark_filter);
		tintIcon(alarmFilterLayout, R.drawable.mark_filter);

		tintIcon(flagArrow, R.drawable.vmg_contact_group_down);
		tintIcon(alarmArrow, R.drawable.vmg_contact_group_down);

		searchPanel.setBackgroundColor(ImageUtils.getColor(activity, R.color.colorSearchPanel));
		searchInput.setSingleLine(true);
		tintIcon(searchDownIcon, R.drawable.vmg_search_round_down);
		tintIcon(searchUpIcon, R.drawable.vmg_search_round_up);

		tintIcon(sendPanel, R.drawable.rounded_corner_for_send_panel);
		sendButton.setBackgroundColor(ImageUtils.getColor(activity, android.R.color.transparent));

		View.OnClickListener smClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (MarkListPanel.this.hasActiveFilters())
					MarkListPanel.this.refreshOverlay();
			}
		};
		if (addButtonLayout != null)
			addButtonLayout.setOnClickListener(smClick);
		if (addButtonIcon != null)
			addButtonIcon.setOnClickListener(smClick);

		if (extraPanel != null) {
			extraPanel.setVisibility(View.GONE);
		}
		BaseActivity.styleProgressIcon(progressIcon);
		TextScaler.setMediumTextSize(searchInput);
		TextScaler.setMediumTextSize(reminderText);
		TextScaler.setMediumTextSize(reminderHideButton);
		TextScaler.setMediumTextSize(noMarksCaptionText);
		TextScaler.setMediumTextSize(noMarksAddText);
		TextScaler.setMediumTextSize(emptyListCaptionText);
		TextScaler.setMediumTextSize(messageInput);
		TextScaler.setMediumTextSize(counterLabel);

		noMarksCaptionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksCaptionLayout");
			}
		});

		noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksCaptionText");
			}
		});

		float size = FontSettingsPanel.getMessagesTextSize();
		TextScaler.setTypefaceRecursive(noMarksCaptionText, activity);
		TextScaler.setTextSize(noMarksCaptionText, size);
		TextScaler.setTypefaceRecursive(emptyListCaptionText, activity);
		TextScaler.setTextSize(emptyListCaptionText, size);

		int pad = (int) noMarksCaptionText.getTextSize();
		noMarksCaptionText.setPadding(pad, pad, pad, pad);
		ViewParent phs = emptyListCaptionText.getParent();
		if (phs != null && phs instanceof LinearLayout) {
			LinearLayout mayBeHeader = (LinearLayout) phs;
			mayBeHeader.setPadding(pad, pad, pad, pad);
		}

		TextScaler.setTypefaceRecursive(noMarksAddText, activity);
		TextScaler.setTextSize(noMarksAddText, size);
		noMarksAddText.setIncludeFontPadding(false);

		pad = (int) (noMarksAddText.getTextSize() * 0.5f);
		noMarksCaptionLayout.setPadding(pad * 2, pad, pad * 2, pad);

		View.OnClickListener addInNoMarks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.addNewMark("noMarksAdd");
			}
		};
		noMarksCaptionLayout.setOnClickListener(addInNoMarks);
		noMarksAddText.setOnClickListener(addInNoMarks);

		TextScaler.applyPadding(reminderHideButton, activity, true);

		attachButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_attach"));
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchor) {
				ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
				items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_photo", TextUtils2.getAppString(R.string.action_camera_attach), new View.OnClickListener() {
					public void onClick(View v) {
						MarkListPanel.this.takePhoto();
					}
				}));

				items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture", TextUtils2.getAppString(R.string.action_gallery_attach), new View.OnClickListener() {
					public void onClick(View v) {
						if (SessionManager.isSdkAtLeast(16)) {
							int readPerm = ContextCompat.checkSelfPermission(ImageUtils.getAppContext(), "android.permission.READ_EXTERNAL_STORAGE");
							if (readPerm != PackageManager.PERMISSION_GRANTED) {
								AppLog.logInfo("EMRC", "need get permissions");
								requestStoragePermission();
							} else {
								openGallery();
							}
						}
					}
				}));

				Point menuOffset = activity.getMenuOffset();
				int offsetX = menuOffset.x;
				int offsetY = menuOffset.y;
				ContextMenuPopup.show(items, activity, anchor, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), false);
			}
		});
		flowLayout.setMeasuredListener(new FlowLayout.MeasuredListener() {
			public void onMeasured(View v) {
				if (v != null && v == flowLayout) {
					MarkListPanel.this.updatePreviewLayout();
				}
			}
		});
		flowLayout.setVisibility(View.GONE);
		emptyScroll.setVisibility(View.GONE);
		reminderText.setText(TextUtils2.getStringFromContext(activity, R.string.no_marks_description_text));
		reminderHideButton.setText("Я понял, больше не показывать");
		StringBuilder emptyText = new StringBuilder("Нет моих пометок");
		if (elementType > 0 && elementId > 0) {
			Element ew = ElementFactory.find(elementId, elementType);
			if (ew != null) {
				emptyText.append(" к\r\n");
				emptyText.append(ew.getName());
			}
		}
		noMarksCaptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		noMarksCaptionText.setText(emptyText.toString());
		emptyListCaptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyListCaptionText.setText(emptyText.toString());
		size = FontSettingsPanel.getContactOrgNameSize();
		TextScaler.setTextSize(reminderText, size);
		TextScaler.setTextSize(reminderHideButton, size);
		TextScaler.setTypefaceRecursive(reminderText, activity);
		TextScaler.setTypefaceRecursive(noMarksCaptionText, activity);
		TextScaler.setMediumTextSize(noMarksCaptionText);
		TextScaler.setTypefaceRecursive(emptyListCaptionText, activity);
		TextScaler.setMediumTextSize(emptyListCaptionText);
		TextScaler.setTypefaceRecursive(reminderHideButton, activity);
		reminderHideButton.setTypeface(reminderHideButton.getTypeface(), Typeface.BOLD);
		reminderHideButton.setTextColor(Color.parseColor("#FFFFFF"));
		reminderText.setTextColor(Color.parseColor("#000000"));
		reminderHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reminderLayout.setVisibility(View.GONE);

				PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
			}
		});

		ItemDragHelper.register(new ItemDragHelper.CanDropPredicate() {
			@Override
			public boolean test(SearchItem source, SearchItem target) {
				return MarkListPanel.this.isDragEnabled() && ItemDragHelper.canDrop(source, target);
			}
		}, new ItemDragHelper.DragEnterCallback() {
			@Override
			public void onEnter(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isFolder)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#3300ff00"), PorterDuff.Mode.MULTIPLY);
					hovered.getBackground().setColorFilter(colorFilter);
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DragExitCallback() {
			@Override
			public void onExit(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isFolder)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					hovered.getBackground().clearColorFilter();
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DragEndCallback() {
			@Override
			public void onEnd(View hovered, SearchItem source, SearchItem target) {
				if (target != null && !target.isFolder)
					return;
				if (hovered != null && hovered.getBackground() != null) {
					hovered.getBackground().clearColorFilter();
					hovered.invalidate();
				}
			}
		}, new ItemDragHelper.DropCallback() {
			@Override
			public void onDrop(View droppedOn, final SearchItem source, final SearchItem target, String message) {
				if (source == null || target == null || message == null)
					return;
				if (!target.isFolder)
					return;
				if (source.isSystem)
					return;

				ComplaintDialogButton dialog = new ComplaintDialogButton("Пометки", message, 2, -1);

				DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
					@Override
					public void onChoiceSelected(ComplaintDialogButton button, int which) {
						if (which != 2) {
							return;
						}

						if (!source.isFolder) {
							int targetId = target.isSystem ? target.parentId : target.categoryId;
							MarkManager.setMarkFolder(ElementFactory.find(elementId, elementType), source.type, targetId);
						} else {
							int targetId = target.isSystem ? target.parentId : target.categoryId;
							Element targetElem = targetId > 0 ? ElementFactory.find(targetId, 13) : target.category;
							MarkManager.moveFolder((Element.ParentedElement) ElementFactory.find(source.categoryId, 13), targetElem);
						}
					}
				}, false);
			}
		});

		clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == null)
					return;
				final SearchItem sc = (SearchItem) v.getTag();
				if (sc == null)
					return;
				if (sc.isFolder) {
					boolean canMoveUp = false;
					boolean canMoveDown = false;
					if (!sc.isSystem) {
						int pos = marks.indexOf(sc);
						if (isFirstMarkFolder()) {
							canMoveUp = pos > 1;
						} else {
							canMoveUp = pos > 0;
						}

						canMoveDown = PositionChecks.canMoveDown(pos, marks.size());
					}
					boolean enable = false;
					if (canMoveUp || canMoveDown) {
						enable = true;
					}

					final boolean finalCanMoveUp = canMoveUp;
					final boolean finalCanMoveDown = canMoveDown;
					final boolean showPositionEdit = enable;
					ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();

					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", TextUtils2.getAppString(R.string.action_folder_mark_copy), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null) return;
							if (!sc.isFolder) return;
							if (sc.isSystem) return;
							Element.ParentedElement foundElem = MarkListPanel.this.findFolder(sc.categoryId);
							actionRow = new MarkRow(true, false, findElement(), null, -1, -1, sc.categoryId, -1, sc.parentId, MarkListAdapter.markIconText(foundElem));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", TextUtils2.getAppString(R.string.action_folder_mark_cut), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (!sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							Element.ParentedElement foundElem = MarkListPanel.this.findFolder(sc.categoryId);
							MarkListPanel.this.actionRow = new MarkListPanel.MarkRow(false, false, findElement(), null, -1, -1, sc.categoryId, -1, sc.parentId, MarkListAdapter.markIconText(foundElem));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					if (showPositionEdit) {
						final ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
						if (finalCanMoveUp) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isFolder)
										return;
									if (sc.isSystem)
										return;
									int pos = marks.indexOf(sc);
									int dst = -1;
									if (isFirstMarkFolder()) {
										if (pos > 1) dst = 1;
									} else {
										if (pos > 0) dst = 0;
									}
									if (dst >= 0) {
										marks.remove(sc);
										marks.add(dst, sc);
										MarkManager.saveMarkOrder(getCurrentNode(), marks);
									}
								}
							}));
						}
						if (finalCanMoveUp) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isFolder)
										return;
									if (sc.isSystem)
										return;
									int pos = marks.indexOf(sc);
									if (isFirstMarkFolder()) {
										if (pos <= 1) pos = -1;
									} else {
										if (pos <= 0) pos = -1;
									}
									if (pos >= 0) {
										marks.remove(sc);
										marks.add(pos - 1, sc);
										MarkManager.saveMarkOrder(getCurrentNode(), marks);
									}
								}
							}));
						}
						if (finalCanMoveDown) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isFolder)
										return;
									if (sc.isSystem)
										return;
									int pos = marks.indexOf(sc);
									int dst = pos + 1;
									if (pos >= 0 && dst <= marks.size() - 1) {
										marks.remove(sc);
										if (dst == marks.size()) {
											marks.add(sc);
										} else {
											marks.add(dst, sc);
										}
										MarkManager.saveMarkOrder(getCurrentNode(), marks);
									}
								}
							}));
						}

						if (finalCanMoveDown) {
							items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
								public void onClick(View v2) {
									if (sc == null)
										return;
									if (!sc.isFolder)
										return;
									if (sc.isSystem)
										return;
									int pos = marks.indexOf(sc);
									if (pos >= 0 && pos < marks.size() - 1) {
										marks.remove(sc);
										marks.add(sc);
										MarkManager.saveMarkOrder(getCurrentNode(), marks);
									}
								}
							}));
						}

						menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_mark_folder_move_in_list), false, false, true, false, false, false, new View.OnClickListener() {
							public void onClick(View v2) {
								if (v2 == null)
									return;
								if (sc == null)
									return;
								if (!sc.isFolder)
									return;
								if (sc.isSystem)
									return;
								// the submenu is anchored to the whole menu row
								LinearLayout oneMarkRow = (LinearLayout) (v2.getId() != R.id.contextMenuItemLayoutTotalLayout ? v2.getParent() : v2);
								Point offset = MarkListPanel.this.activity.getMenuOffset();
								int offsetX = offset.x;
								int offsetY = offset.y;
								ContextMenuPopup.show(items, activity, oneMarkRow, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), true);
							}
						}));
					}

					menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getAppString(R.string.action_folder_mark_delete), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (!sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							final Element.ParentedElement dir = (Element.ParentedElement) ElementFactory.find(sc.categoryId, 13);
							Point count = MarkManager.computeFolderSize(dir);
							String str = "Удалить папку?";
							if (count.x > 0 || count.y > 0) {
								String sub = "";
								if (count.x > 0) {
									sub = " - " + MarkListPanel.formatCountWithWord("подпап", count.x);
								}

								if (count.y > 0) {
									if (sub.length() > 0) {
										sub = sub + "\r\n";
									}

									sub = sub + " - " + MarkListPanel.formatCountWithWord("помет", count.y);
								}

								if (sub.length() > 0) {
									str = "Удалить папку?\r\n" + String.format("Также будет удалено:\r\n%s", sub);
								}
							}

							ComplaintDialogButton dialog = new ComplaintDialogButton("Пометки", str, 2, -1);
							DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
								@Override
								public void onChoiceSelected(ComplaintDialogButton button, int which) {
									if (which != 2) {
										return;
									}

									MarkManager.deleteFolder(ElementFactory.find(elementId, elementType), dir);
								}
							}, false);
						}
					}));
					Point menuOffset = activity.getMenuOffset();
					int offsetX = menuOffset.x;
					int offsetY = menuOffset.y;
					ContextMenuPopup.show(menuItems, activity, v, offsetX, offsetY, activity.getMenuWidth(), activity.getMenuHeight(), false);
				} else {
					ArrayList<ContextMenuPopup.ContextMenuItem> menuItems2 = new ArrayList<>();

					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", TextUtils2.getAppString(R.string.action_mark_copy), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							actionRow = new MarkListPanel.MarkRow(true, true, findElement(), sc.text, sc.flagStyle, sc.reminderAt, sc.categoryId, sc.type, sc.categoryId, SearchItem.stripLeadingSpaces(sc.text));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", TextUtils2.getAppString(R.string.action_mark_cut), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							actionRow = new MarkRow(false, true, findElement(), sc.text, sc.flagStyle, sc.reminderAt, sc.categoryId, sc.type, sc.categoryId, SearchItem.stripLeadingSpaces(sc.text));
							MarkListPanel.this.showClipboardRow(actionRow);
						}
					}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getAppString(R.string.action_mark_change_name), new View.OnClickListener() {
						public void onClick(View v2) {
							if (sc == null)
								return;
							if (sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							MarkListPanel.startMarkEditForElement(activity, sc, elementId, elementType, "emrc_popup:change_mark");
						}
					}));
					MarkListPanel ths = MarkListPanel.this;
					if (canGoToMarkFolder(ths.activity, sc))
						menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", TextUtils2.getAppString(R.string.action_mark_go_to_folder), new View.OnClickListener() {
							public void onClick(View v2) {
								goToMark(MarkListPanel.this.activity, sc);
							}
						}));
					menuItems2.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getAppString(R.string.action_mark_delete_name), new View.OnClickListener() {
						public void onClick(View itemView) {
							if (sc == null)
								return;
							if (sc.isFolder)
								return;
							if (sc.isSystem)
								return;
							ComplaintDialogButton dialog = new ComplaintDialogButton("Пометка", "Удалить пометку?", 2, -1);
							DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
								@Override
								public void onChoiceSelected(ComplaintDialogButton button, int which) {
									if (which != 2) {
										return;
									}

									if (sc == null) {
										AppLog.logWarning("EMRC", "MarksSubscriber.uiRemoveMark no markItem");
									} else {
										MarkManager.deleteMark(sc.category, sc.type);
									}
								}
							}, false);
						}
					}));
					Point menuOffset2 = activity.getMenuOffset();
					int offsetX2 = menuOffset2.x;
					int offsetY2 = menuOffset2.y;
					ContextMenuPopup.show(menuItems2, activity, v, offsetX2, offsetY2, activity.getMenuWidth(), activity.getMenuHeight(), false);
				}
			}
		};

		markClickListener = new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchItem item) {
				if (item == null)
					return;
				if (item.isFolder) {
					folderStack.push(currentFolder);
					int folderId = item.isSystem ? item.parentId : item.categoryId;
					if (folderId == 0)
						currentFolder = null;
					else
						currentFolder = (Element.ParentedElement) ElementFactory.find(item.categoryId, 13);
					setSearchMode(false);
					reloadMarks(true, -1, true);
				} else {
					MarkListPanel.startMarkEditForElement(activity, item, elementId, elementType, "one_element:mark_click");
				}
			}
		};

		markActionCallback = new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchItem item) {
				if (item != null && !item.isFolder && item.category != null) {
					if (listener2 == null)
						return;
					listener2.onPosition(item.category.getType(), item.category.getId());
				}
			}
		};
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						MarkListPanel.this.downX = event.getRawX();
						MarkListPanel.this.downY = event.getRawY();
					}
				}
				return false;
			}
		};
		longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v != null) {
					ImageView menuBtn = null;
					try {
						menuBtn = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
					} catch (Exception ex) {
					}
					if (menuBtn != null) {
						clickListener.onClick(menuBtn);
					}
				} else
					return false;

				return true;
			}
		};

		dragListener = ItemDragHelper.dragListener;

		adapter = new MarkListAdapter(activity, visibleMarks, clickListener, markClickListener, markActionCallback, touchListener, longClickListener, dragListener, fragment, false);

		markListView.setAdapter(adapter);
		int value = (int) (ImageUtils.getInstance().baseWidth * 1.25f);
		int h = (int) (ImageUtils.getInstance().baseHeight * 1.25f);
		TextScaler.setImageSize(newMarkButton, value, h);
		newMarkButton.setScaleType(ImageView.ScaleType.FIT_XY);

		newMarkButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_new_message"));
		newMarkButton.setOnClickListener(this);
		try {
			ViewGroup.MarginLayoutParams lpn = (RelativeLayout.LayoutParams) newMarkButton.getLayoutParams();
			if (lpn != null) {
				lpn.setMargins(0, 0, 0, TextScaler.getBaseTextPx(activity));
				newMarkButton.setLayoutParams(lpn);
			}
		} catch (Exception ignored) {
		}

		sendLayout.setBackgroundColor(0);
		int pds = TextScaler.dpToPx(2.5f, activity);
		inputBar.setPadding(pds * 2, 0, 0, pds);
		inputBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		TextScaler.setTextSize(messageInput, FontSettingsPanel.getMarksTextSize());
		messageInput.setFocusableInTouchMode(true);
		messageInput.setFocusable(true);
		DrawableUtils.setBackground(messageInput, null);

		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.showKeyboard(activity, messageInput);
			}
		});

		messageInput.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
				if (v != null && v == messageInput) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						MarkListPanel.this.setSearchMode(false);
						return true;
					}
				}
				return false;
			}
		});

		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				BaseActivity aac = activity;
				if (hasFocus) {
					BaseActivity.showKeyboard(aac, messageInput);
				} else {
					BaseActivity.hideKeyboard(aac, messageInput);
				}
			}
		});
		messageInput.setIncludeFontPadding(false);

		newMarkButton.setVisibility(View.VISIBLE);
		inputBar.setVisibility(View.GONE);

		sendButton.setImageDrawable(ImageUtils.getDrawableByRef("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
		sendButton.setOnClickListener(this);

		sendLayout.setOnClickListener(this);

		DrawableUtils.setBackground(sortButton, new PanelDrawables.CircleDrawable("#E2E6F1"));

		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sortSpinner != null) {
					spinnerTouchCount++;
					sortSpinner.performClick();
				}
			}
		});

		sortSpinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				spinnerTouchCount++;
				return false;
			}
		});

		sortItems = new ArrayList<FilterItem>();
		for (int i = 0; i < 6; i++) {
			int m = MarkManager.toSortType(i);
			final String icon = buildFilterImageUrl(m, false);
			sortItems.add(new FilterItem(getSortName(m), icon, false, icon, false));
		}

		sortAdapter = new MarkFilterAdapter(activity, sortItems, fragment);
		sortSpinner.setAdapter(sortAdapter);

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// only selections made by the user after touching the spinner count
				if (spinnerTouchCount <= 0) {
					return;
				}
				spinnerTouchCount = 0;

				int m = position >= 0 ? MarkManager.toSortType(position) : 0;
				setSortType(m);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sortButton.measure(-2, -2);
		int offsetV = sortButton.getMeasuredHeight();
		ViewGroup.MarginLayoutParams lp = (LinearLayout.LayoutParams) sortSpinner.getLayoutParams();
		lp.setMargins(0, offsetV, 0, 0);
		sortSpinner.setLayoutParams(lp);

		DrawableUtils.setBackground(filterButton, new PanelDrawables.CircleDrawable("#E2E6F1"));
		filterButton.setOnClickListener(this);

		counterLabel.setText("");

		TextScaler.setSmallTextSize(counterLabel);
		flagArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flagSpinner.performClick();
			}
		});

		flagFilterItems = new ArrayList<FilterItem>();
		for (int i = 0; i < 6; i++) {
			int m = MarkManager.toSortType(i);
			final String icon = buildFilterImageUrl(m, true);
			flagFilterItems.add(new FilterItem(getFlagFilterName(m), icon, false, icon, false));
		}

		flagFilterAdapter = new MarkFilterAdapter(activity, flagFilterItems, fragment);
		flagSpinner.setAdapter(flagFilterAdapter);

		flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int drawableId = R.drawable.mark_filter;
				if (position > 0) drawableId = R.drawable.mark_filter_selected;
				tintIcon(flagFilterLayout, drawableId);
				if (skipFlagSelection) {
					MarkListPanel.this.skipFlagSelection = false;
					return;
				}

				MarkListPanel.this.applyFilterSelection(position, true);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		alarmArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSpinner.performClick();
			}
		});

		alarmFilterItems = new ArrayList<FilterItem>();
		alarmFilterItems.add(new FilterItem("Все", getClockImageUrl(false, true), false, getClockImageUrl(false, true), false));
		alarmFilterItems.add(new FilterItem("Установлен", getClockImageUrl(true, true), false, getClockImageUrl(true, true), false));
		alarmFilterItems.add(new FilterItem("Активен", getClockImageUrl(true, true), true, getClockImageUrl(true, true), true));

		alarmFilterAdapter = new MarkFilterAdapter(activity, alarmFilterItems, fragment);
		alarmSpinner.setAdapter(alarmFilterAdapter);
		if (keepSelection) {
			if (Element.hasLinkedCount(findElement())) {
				alarmSpinner.setSelection(2, false);
				alarmFilterSelection = 2;
			}
		}

		alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int drawableId = R.drawable.mark_filter;
				if (position > 0) drawableId = R.drawable.mark_filter_selected;
				tintIcon(alarmFilterLayout, drawableId);
				if (skipAlarmSelection) {
					skipAlarmSelection = false;
					return;
				}

				applyFilterSelection(position, false);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setSortType(sortType);
		setReminderFilter(filterState, searchText);

		searchPanel.setVisibility(View.GONE);
		searchStatusIcon.setVisibility(View.GONE);

		final View.OnClickListener applyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applySearch();
			}
		};
		searchApplyIcon.setOnClickListener(applyListener);
		searchApplyLayout.setOnClickListener(applyListener);

		globalSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GlobalSearchActivity.class);
				String query = TextUtils2.defaultIfNull(searchInput.getText().toString(), "");
				BundleUtils.putInt(intent, "global_search_type", 3);
				BundleUtils.putString(intent, "global_search_string", query);
				BaseActivity.startActivityLogged(activity, intent, "emrc:global_search marks text=" + query);
			}
		});

		final View.OnClickListener openSearchClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkListPanel.this.showSearchPanel();
			}
		};
		searchOpenIcon.setOnClickListener(openSearchClick);
		searchOpenLayout.setOnClickListener(openSearchClick);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				MarkListPanel.this.applySearch();
			}
		});

		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.showKeyboard(activity, searchInput);
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				BaseActivity aac = activity;
				if (hasFocus) {
					BaseActivity.showKeyboard(aac, searchInput);
				} else {
					BaseActivity.hideKeyboard(aac, searchInput);
				}
			}
		});

		searchCloseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput();
			}
		});

		searchCloseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput();
			}
		});

		searchUpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSelection(false);
			}
		});

		searchDownIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSelection(true);
			}
		});

		if (searchInput != null && initialSearch.length() > 0) {
			setInputVisible(true, initialSearch);
		}

		View.OnClickListener starred = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStarredOnly(!favoritesOnly, true);
			}
		};
		if (favoritesStar != null) {
			DrawableUtils.setBackground(favoritesStar, ImageUtils.getDrawableByRef("@drawable;vmg_favorites_star_standard"));
			favoritesStar.setOnClickListener(starred);
		}
		if (favoritesLayout != null) {
			favoritesLayout.setOnClickListener(starred);
		}

		initialized = true;
	}

}
