/*
 * Edits a single mark, which is a note with text, a flag, a reminder, image attachments and an
 * optional link to a message. The constructor stores the saved values as a baseline. bindViews
 * then stores the views and runs initViews, which wires the listeners and pushes the baseline into
 * the views. Every save path (save button, back key, saveThen) calls buildState to compare the
 * views with the baseline, then creates, updates or deletes the mark through MarkManager,
 * sometimes after a confirmation dialog. Text search keeps match offsets in a list shared with the
 * editor widget, and updateSearchNavigation recomputes the "N из M" counter and arrows whenever
 * the text scrolls or changes. The host must forward handleMessage, onActivityResult,
 * onRequestPermissionsResult and lifecycle calls, and must call bindLabels and
 * setBindingDone(true) before refreshLabels has any effect.
 */
package app.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapter.ChatMessage;
import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.SearchItem;
import app.apps.ChannelStorage;
import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.model.Element;
import app.model.ElementFactory;
import app.session.ImageBuffer;
import app.session.SessionManager;
import app.tabs.SizeProvider;
import app.text.ImageUrlUtils;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.DisplayUtils;
import app.ui.DrawableUtils;
import app.ui.ImageResults;
import app.ui.ImageUtils;
import app.ui.LinkClickHandler;
import app.ui.OutboxQueue;
import app.ui.AlarmTimes;
import app.ui.ReminderDialog;
import app.ui.TextScaler;
import app.ui.UrlClickMovement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.WebAppUrlActivity;
import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

/**
 * Редактирование пометки: текст, флаг, напоминание, вложения, поиск по тексту.
 */
public class MarkEditView implements View.OnClickListener {

    /**
     * Host activity. It serves as the context for inflating views, showing dialogs and toasts,
     * requesting permissions and starting other activities.
     */
    private BaseActivity activity;

    /**
     * Callbacks supplied by the host. Each one is null-checked where it is used, so any of them
     * may be null.
     */
    private OnTextActionListener textListener;
    private MarkEditView.OnAlarmChangedListener alarmListener;
    private MarkEditView.OnDoneListener doneListener;
    private MarkEditView.OnCancelListener closeListener;
    private MarkEditView.OnMarkModifiedListener modifyListener;

    // Данные пометки
    private SizeProvider markRecord;
    /**
     * Negative values make every save path call MarkManager.createMark, whose result is written
     * back here. While the value is negative, isMenuEnabled, getMenuTitle and onMenuAction all
     * refuse menu ids, and notifyMarkModified reports only when the value is above zero.
     */
    private int markId = -1;         // _id пометки (-1 для новой)
    /**
     * ownerType and ownerId form the IntPair key used to look up the linked message record, save
     * the alarm schedule link and update the favorite link.
     */
    private int ownerType = -1;
    private int ownerId = -1;
    /**
     * Both values must be non-negative for the constructor to build mark through ElementFactory.
     * They also prefix image links and identify the message checked in the favorites stores.
     */
    private int elementId = -1;
    private int elementKind = -1;
    /**
     * Despite the name, positive values are used as a catalog id: as the parent of a newly created
     * mark, as the folder opened by menu 10022, and in the category path shown by refreshLabels.
     */
    private int alarmId = -1;        // папка пометки
    /**
     * Stays null when elementId or elementKind is negative. It is passed as is to every
     * MarkManager call.
     */
    private Element mark = null;
    /**
     * Baseline flag value, clamped to zero or more. setRemindIndex updates it on every call, so a
     * flag picked in the UI and already written to the database no longer counts as a change in
     * buildState.
     */
    private int remindIndex = 0;     // флаг
    /**
     * Compared with System.currentTimeMillis() / 1000, so the value is in Unix seconds. When it is
     * positive, the alarm spinner tag carries this number and alarmText is treated as absent by
     * buildState.
     */
    private int alarmTime = 0;       // напоминание (timestamp, 0 = не задано)
    private String alarmText = null; // строка периодичности
    /**
     * handleMessage compares the database change date against this value; only a newer date,
     * together with different text, offers to reload the mark.
     */
    private int originalAlarm = 0;   // дата изменения пометки
    /**
     * Baseline text in stored form. setContent splits it into the attachment block and the visible
     * text, and buildState and saveChanges compare getEditedText output against it.
     */
    private String originalText = "";
    /**
     * True when getMarkStatus finds the mark linked to a message at all (status 0 or 1), not only
     * when that message is in favorites. buildState compares it with the current link status.
     */
    private boolean favorite = false;

    // Состояние UI
    private int lastRequestCode = -1;
    private String displayText = "";
    private String attachmentsText = "";
    /**
     * At most one flag popup exists, because showFlagPopup dismisses and clears this reference
     * before building a new one.
     */
    private PopupWindow flagPopup = null;
    /**
     * Counts touches on the flag spinner so that selection events caused by setSelection calls can
     * be told apart from user picks. onResume and onShow reset it to zero.
     */
    private int touchCount = 0;
    private Runnable syncTextTask = null;
    /**
     * Set by openSearch and by the first onFocusChanged gain. Once it is true, neither onShow nor
     * onFocusChanged scrolls the editor back to the top, so a jump to a search result is kept.
     */
    private boolean scrolledToTop = false;

    private int savedReminder = -1;
    private int savedAlarmIndex = -1;
    private int savedFlag = -1;

    // Views
    private LinearLayout hintLayout;
    private ImageView flagIcon;
    private TextView flagText;
    private ImageView flagArrow;
    private LinearLayout reminderLayout;
    private ImageView reminderIcon;
    private TextView reminderText;
    private ImageView reminderArrow;
    private EditTextWithKeyPrelistener noteEditor;
    private ScrollView editorScroll;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private LinearLayout alarmLayout;

    private ImageView alarmIcon;
    private TextView dateText;
    private TextView dateLabel;
    private TextView timeLabel;
    private ScrollView previewScroll;
    private FlowLayout previewFlow;
    private LinearLayout sourceLayout;
    private Spinner alarmSpinner;
    private Spinner repeatSpinner;
    private RelativeLayout searchBar = null;
    private EditText searchInput;
    private LinearLayout searchLayout;
    private ImageView searchButton;
    private LinearLayout searchNavLayout;
    private ImageView matchUpButton;
    private ImageView matchDownButton;
    private TextView matchCountText;
    private LinearLayout closeSearchLayout;
    private ImageView closeSearchButton;
    private LinearLayout searchToggleLayout;
    private ImageView attachButton;
    private ImageView submitButton;
    private TextView attachLabel;
    private LinearLayout linkLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;
    private LinearLayout goToLayout;
    private TextView goToText;
    private TextView markTitleView;
    private TextView markTextView;

    // Adapters
    private MarkFilterAdapter repeatAdapter;
    private MarkFilterAdapter alarmAdapter;
    private ArrayList<FilterItem> reminderItems;
    private ArrayList<FilterItem> alarmItems;

    // Поиск
    private int matchIndex;
    /**
     * Character offsets of matches in the editor text, in ascending order. initViews hands this
     * exact list to noteEditor.setSearchPositions, so the code clears and refills it in place and
     * never assigns a new list.
     */
    private ArrayList<Integer> searchMatches = new ArrayList<>();
    private String searchQuery = "";
    private boolean searchActive = false;
    private boolean searchOpen = false;

    /**
     * The key is the picked Uri, which is also the tag of its preview item. The containsKey check
     * in addUriPreview skips a Uri that is already shown, and buildAttachments looks up the mime
     * type here to choose the saved image format.
     */
    private LinkedHashMap<Object, String> previewUris = new LinkedHashMap<>();  // uri -> mime type
    private HashSet<String> pendingUrls = new HashSet<>();
    /**
     * URLs read from the stored [img] tags by loadAttachments. Message 86 refreshes a preview only
     * for URLs in this set.
     */
    private HashSet<String> urlSet = new HashSet<>();
    /**
     * A value of -1 means the padding has not been read yet. applyPadding reads all four from the
     * mark_bg nine-patch on its first successful call.
     */
    private int paddingTop = -1;
    private int paddingLeft = -1;
    private int paddingRight = -1;
    private int paddingBottom = -1;

    private float[] cropRect = new float[]{-1f, -1f, 0f, 0f};

    private PopupWindow alarmPopup = null;
    private String lastTextSnapshot = "";
    // Разрешает обновление заголовка в refreshLabels()
    private boolean bindingDone = false;
    private boolean showGoTo = false;
    private boolean linkMode = false;

    /**
     * Stores the saved state and callbacks only; no view is touched until bindViews. The flag,
     * alarm and schedule string are normalised here, so later comparisons in buildState start from
     * clean values.
     */
    public MarkEditView(BaseActivity activity, int incrementId, int sourceType, int sourceId,
                        int elementId, int elementKind, int flag, int alarmTime,
                        String alarmText, int originalTxMarkAlarm, String originalText,
                        int txAlarmId, OnTextActionListener textListener,
                        OnAlarmChangedListener alarmListener, OnCancelListener closeListener,
                        OnDoneListener doneListener, OnMarkModifiedListener modifyListener,
                        SizeProvider ds) {
        this.activity = activity;
        this.markId = incrementId;
        this.ownerType = sourceType;
        this.ownerId = sourceId;
        this.elementId = elementId;
        this.elementKind = elementKind;
        this.alarmId = txAlarmId;
        this.remindIndex = flag;
        this.alarmTime = alarmTime;
        this.alarmText = alarmText;
        this.originalAlarm = originalTxMarkAlarm;
        this.originalText = originalText;
        // getMarkStatus reads ownerType, ownerId, elementKind and elementId, so this line must
        // stay below the assignments of those four fields.
        this.favorite = getMarkStatus() >= 0;
        this.textListener = textListener;
        this.alarmListener = alarmListener;
        this.doneListener = doneListener;
        this.closeListener = closeListener;
        this.modifyListener = modifyListener;
        this.markRecord = ds;

        // With either id negative, mark stays null, and every MarkManager call in this class
        // receives null for the element.
        if (this.elementId >= 0 && this.elementKind >= 0) {
            this.mark = ElementFactory.create(elementId, elementKind);
        }

        // Negative inputs are normalised to 0, the value that means "no flag" and "no alarm"
        // everywhere else in this class.
        if (this.remindIndex < 0) this.remindIndex = 0;
        if (this.alarmTime < 0) this.alarmTime = 0;

        // Некорректную строку периодичности сбрасываем
        if (!AlarmTimes.isValidScheduleString(this.alarmText)) {
            this.alarmText = null;
        }
    }

    private void setBusy(boolean busy) {
    }

    /**
     * Reads the padding of the mark_bg background once and applies its left and right values to
     * the editor scroll, with a fixed top of 1.25 dp and bottom of 2.5 dp. The cast requires
     * mark_bg to load as a NinePatchDrawable.
     */
    private void applyPadding() {
        BaseActivity act = activity;
        if (act == null) return;
        if (paddingTop < 0 || paddingLeft < 0 || paddingRight < 0 || paddingBottom < 0) {
            NinePatchDrawable bg = (NinePatchDrawable) ImageUtils.loadDrawable(act, R.drawable.mark_bg);
            Rect padding = new Rect();
            // Math.abs keeps the stored values non-negative, so the -1 sentinel check above stays
            // meaningful after a successful read.
            if (bg.getPadding(padding)) {
                paddingTop = Math.abs(padding.top);
                paddingLeft = Math.abs(padding.left);
                paddingRight = Math.abs(padding.right);
                paddingBottom = Math.abs(padding.bottom);
            }
            if (editorScroll != null) {
                int pt = TextScaler.dpToPx(1.25F, activity);
                int pb = TextScaler.dpToPx(2.5F, activity);
                editorScroll.setPadding(paddingLeft, pt, paddingRight, pb);
            }
        }
    }

    /**
     * Показывает ссылку «Перейти к источнику», если у пометки есть действующее сообщение.
     */
    private void updateSourceLink() {
        // Shows the "go to source" row only while the owner pair has a message record that reports
        // itself valid. The label text is set only in that case, but the visibility is updated in
        // both cases.
        MarkManager.MarkRecord ms = MarkManager.getMsgRecForMark(
                new SessionManager.IntPair(ownerType, ownerId));
        boolean hasSource = ms != null ? ms.isValid() : false;
        if (hasSource) {
            TextView textView = this.goToText;
            if (textView != null) {
                textView.setText("Перейти к источнику");
            }
        }
        View layout = this.goToLayout;
        if (layout != null) {
            layout.setVisibility(hasSource ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 — пометка не привязана к сообщению, 1 — привязанное сообщение в избранном, иначе 0.
     */
    private int getMarkStatus() {
        // An unlinked mark returns -1 before any record lookup. A linked mark whose record is
        // missing returns 0.
        if (!MarkManager.isLinkedMark(ownerType, ownerId, elementKind, elementId)) {
            return -1;
        }
        MarkManager.MarkRecord ms = MarkManager.getMsgRecForMark(
                new SessionManager.IntPair(ownerType, ownerId));
        int status = 0;
        if (ms == null) {
            return 0;
        }
        // The record type picks the store that is checked: "feed_msgs" asks ChannelStorage about
        // the message in this element, and "msgs_with_user" asks FavoriteStore's favorites folder.
        // Any other type leaves the status at 0.
        String type = ms.type;
        if (type.equals("feed_msgs")) {
            status = ChannelStorage.isFavoriteMessage(elementKind, elementId,
                    ms.markKey.major, ms.markKey.minor) ? 1 : 0;
        } else if (type.equals("msgs_with_user")) {
            status = FavoriteStore.contains(ChatMessage.FAVORITES_FOLDER, ms.markKey.major, ms.markKey.minor) ? 1 : 0;
        }
        return status;
    }

    private void attachFromCamera() {
        CameraUtils.openCameraForActivity(activity, "MEAct", "Пометка");
    }

    /**
     * Request code 114 is the value that resultCodeFor maps to 1 (gallery) when the picker
     * returns.
     */
    private void attachFromGallery() {
        CameraUtils.openGalleryActivity(activity, 114, "MEAct");
    }

    /**
     * Обновляет счётчик «N из M» и стрелки перехода по результатам поиска.
     */
    private void updateSearchNavigation() {
        // While search is inactive this returns without touching the views, so callers that close
        // search must hide the navigation row themselves, as setSearchMode does.
        if (!searchActive) return;
        if (noteEditor == null) return;

        // With no matches or an empty query, control falls through to the end and hides the
        // navigation row.
        if (searchMatches.size() != 0 && searchQuery != null && searchQuery.length() != 0) {
            Layout layout = noteEditor.getLayout();
            // The editor has no Layout before its first layout pass; in that case nothing is
            // updated.
            if (layout == null) return;

            Rect visibleRect = new Rect();
            // getLocalVisibleRect gives the part of the editor currently visible inside
            // editorScroll, in the editor's own coordinates, so the line lookups below follow
            // scrolling.
            noteEditor.getLocalVisibleRect(visibleRect);

            int firstVisibleLine = layout.getLineForVertical(visibleRect.top);
            int lastVisibleLine = layout.getLineForVertical(visibleRect.bottom);

            // Учитываем только полностью видимые строки
            if (layout.getLineTop(firstVisibleLine) < visibleRect.top) {
                firstVisibleLine++;
            }
            if (layout.getLineBottom(lastVisibleLine) > visibleRect.bottom) {
                lastVisibleLine--;
            }

            if (firstVisibleLine >= 0 && lastVisibleLine >= 0) {
                int visibleStart = layout.getLineStart(firstVisibleLine);
                // A match that starts anywhere from visibleStart to visibleEnd, both ends
                // included, counts as on screen in the checks below.
                int visibleEnd = layout.getLineEnd(lastVisibleLine);

                int foundIdx = -1;
                // Текущий результат остаётся, если он ещё виден
                if (matchIndex >= 0 && matchIndex < searchMatches.size()) {
                    int pos = searchMatches.get(matchIndex);
                    if (pos >= visibleStart && pos <= visibleEnd) {
                        foundIdx = matchIndex;
                    }
                }
                if (foundIdx < 0) {
                    // Видимый результат, иначе ближайший выше, иначе ближайший ниже
                    int aboveMatch = -1;
                    int belowMatch = -1;
                    int visibleMatch = -1;
                    // Offsets are ascending, so the loop stops at the first visible match.
                    // Otherwise aboveMatch ends as the last match above the screen and belowMatch
                    // as the first below it. Example with matches [5, 120, 300] and a visible span
                    // of 150 to 250: above is index 1 and below is index 2, so index 1 is chosen.
                    for (int i = 0; i < searchMatches.size(); ++i) {
                        int pos = searchMatches.get(i);
                        if (pos >= visibleStart && pos <= visibleEnd) {
                            visibleMatch = i;
                            break;
                        }
                        if (pos < visibleStart) {
                            aboveMatch = i;
                        } else if (pos > visibleEnd && belowMatch < 0) {
                            belowMatch = i;
                        }
                    }
                    if (visibleMatch >= 0) {
                        foundIdx = visibleMatch;
                    } else if (aboveMatch >= 0) {
                        foundIdx = aboveMatch;
                    } else {
                        foundIdx = belowMatch;
                    }
                }

                matchIndex = foundIdx;
                int total = searchMatches.size();
                // The counter shows a 1-based index, for example index 1 of 3 matches gives "2 из
                // 3". A matchIndex of -1 shows "?".
                String currentStr = matchIndex >= 0 ? String.valueOf(matchIndex + 1) : "?";
                String totalStr = String.valueOf(total);
                matchCountText.setText(String.format("%s из %s", currentStr, totalStr));
                TextScaler.applyFont(matchCountText);

                searchNavLayout.setVisibility(View.VISIBLE);

                // Down is enabled only when at least one match follows the current one: with 3
                // matches, index 1 gives 3 - 1 = 2 > 1 (enabled) and index 2 gives 1 (disabled).
                // Up needs an index above 0.
                boolean enableDown = matchIndex >= 0 && total - matchIndex > 1;
                boolean enableUp = matchIndex > 0;
                boolean single = searchMatches.size() == 1;
                if (!enableDown && !enableUp && single) {
                    // Единственный результат: стрелка в его сторону, если он вне экрана
                    int pos0 = searchMatches.get(0);
                    int dir;
                    // When the single match is inside the visible span, dir is 0 and both arrows
                    // stay disabled.
                    if (pos0 > visibleEnd) dir = 1;
                    else if (pos0 < visibleStart) dir = -1;
                    else dir = 0;
                    enableDown = dir == 1;
                    enableUp = dir == -1;
                }

                if (matchDownButton != null) {
                    int resId = enableDown ? R.drawable.vmg_search_round_down
                            : R.drawable.vmg_search_round_down_dark;
                    Drawable drawable = ImageUtils.loadDrawable(activity, resId);
                    if (drawable != null) {
                        // Drawables loaded from one resource share their constant state, so each
                        // button gets its own mutated copy before being used as a background.
                        Drawable copy = drawable.getConstantState().newDrawable().mutate();
                        DrawableUtils.setBackground(matchDownButton, copy);
                    }
                    // The click listeners set up in initViews read this tag and navigate only when
                    // it is "true", so a dark (disabled) arrow ignores taps.
                    matchDownButton.setTag(enableDown ? "true" : "false");
                }
                if (matchUpButton != null) {
                    int resId = enableUp ? R.drawable.vmg_search_round_up
                            : R.drawable.vmg_search_round_up_dark;
                    Drawable drawable = ImageUtils.loadDrawable(activity, resId);
                    if (drawable != null) {
                        Drawable copy = drawable.getConstantState().newDrawable().mutate();
                        DrawableUtils.setBackground(matchUpButton, copy);
                    }
                    matchUpButton.setTag(enableUp ? "true" : "false");
                }
            }
            return;
        }
        searchNavLayout.setVisibility(View.GONE);
    }

    /**
     * Добавляет один пункт в popup выбора флага.
     */
    private void addFlagItem(Context context, LinearLayout layout, int flag) {
        if (layout == null || context == null) return;
        BaseActivity act = activity;
        if (!BaseActivity.isAlive(act)) return;
        View item = BaseActivity.getInflater(act).inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView img = (ImageView) item.findViewById(R.id.markFilterImg);
        ImageView animatedImg = (ImageView) item.findViewById(R.id.markFilterAnimatedImg);
        TextView text = (TextView) item.findViewById(R.id.markFilterText);
        View totalLayout = (LinearLayout) item.findViewById(R.id.markFilterTotalLayout);

        img.setImageDrawable(ImageUtils.getDrawableByRef(MarkListPanel.buildFilterImageUrl(flag, false)));
        animatedImg.setVisibility(View.GONE);
        TextScaler.setTextSize(text, context, TextScaler.defaultTextSize * 1.5F);
        text.setText(MarkListPanel.getFlagName(flag));
        text.setPadding(0, 0, TextScaler.dpToPx(5.0F, context), 0);

        totalLayout.setTag(String.valueOf(flag));
        totalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tagStr = (String) view.getTag();
                // A missing or non-numeric tag falls back to flag 0.
                int selectedFlag = tagStr != null ? TextUtils2.parseIntOrDefault(tagStr, 0) : 0;
                setRemindIndex(selectedFlag, true);
                showFlagPopup(false);
            }
        });

        layout.addView(item);
    }

    /**
     * Сохранение при закрытии.
     *
     * @return true, если можно закрыть сразу; false — показан диалог, который закроет сам.
     */
    private boolean saveChanges() {
        // Used by the back-key paths. Every branch that shows a dialog returns false, and the
        // dialog's listener calls onDismiss itself, except when the user picks a choice that the
        // listener ignores.
        final boolean isExistingMark = markId >= 0;
        final PendingChange state = buildState();
        int action = state.action;
        // Nothing set at all: a mark never saved just closes, while a stored mark asks whether to
        // delete. Any answer closes through onDismiss, but only choice 2 deletes.
        if (action == -1) {
            if (!isExistingMark) {
                return true;
            }
            ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка",
                    "Не задано ни одно из полей, удалить заметку?", 2, -3);
            DialogActivity.showDialog(activity, dlg,
                    new ComplaintDialogButton.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                            if (ii == 2) {
                                MarkManager.deleteMarkByIncrement(mark, markId);
                            }
                            onDismiss();
                        }
                    }, false);
            return false;
        }
        // Action 0 means the views match the baseline, so the screen closes without any write.
        if (action != 1) {
            return true;
        }
        String newText;
        boolean unchanged;
        // A new mark always counts as changed here, so the confirmation dialog is shown. For a
        // stored mark, equal text with action 1 means the difference lies in the flag, alarm or
        // favorite link.
        if (isExistingMark) {
            newText = state.text;
            unchanged = originalText.equals(newText);
        } else {
            newText = "";
            unchanged = false;
        }
        // Unchanged text is written back together with the flag, alarm, schedule link and favorite
        // link without asking, and the screen closes.
        if (unchanged) {
            if (isExistingMark) {
                MarkManager.updateMarkState(mark, markId, newText, state.flag, state.alarm);
                MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, state.alarmText);
                MarkManager.addFavoriteForElement(mark, ownerType, ownerId, favorite,
                        null, null, null, null, null);
                notifyMarkModified();
                onDismiss();
            }
        } else {
            // Choice -3 closes without saving, and choice 2 saves and then closes. Any other
            // choice, such as -1, returns early and leaves the screen open.
            ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка",
                    "Сохранить изменения в тексте пометки?", 2, -3, -1);
            DialogActivity.showDialog(activity, dlg,
                    new ComplaintDialogButton.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                            if (ii != -3) {
                                if (ii != 2) {
                                    return;
                                }
                                // A new mark gets its parent from the catalog entry with id
                                // alarmId when that id is positive. The id returned by createMark
                                // becomes markId.
                                if (!isExistingMark) {
                                    Element.ParentedElement parent = alarmId > 0
                                            ? (Element.ParentedElement) MarkManager.getElementCatalog().findById(alarmId)
                                            : null;
                                    // getEditedText(true) makes buildAttachments scale and save
                                    // each picked Uri image locally before the stored text is put
                                    // together.
                                    markId = MarkManager.createMark(mark, getEditedText(true),
                                            state.flag, state.alarm, parent, "", false, null, null, null);
                                } else {
                                    MarkManager.updateMarkState(mark, markId, getEditedText(true),
                                            state.flag, state.alarm);
                                    MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, state.alarmText);
                                    MarkManager.addFavoriteForElement(mark, ownerType, ownerId,
                                            favorite, null, null, null, null, null);
                                }
                                // For a new mark this reports only when createMark returned an id
                                // above zero, since notifyMarkModified checks markId > 0.
                                notifyMarkModified();
                            }
                            onDismiss();
                        }
                    }, false);
        }
        return false;
    }

    /**
     * The spinner tag stores the flag as a decimal string, and getSelectedFlag reads that tag
     * back, so the tag, not the spinner position, is the source of truth.
     */
    private void setRemindIndex(int flag, boolean selected) {
        View spinner = repeatSpinner;
        if (spinner == null) return;
        if (flag < 0) flag = 0;

        spinner.setTag(String.valueOf(flag));

        // Позиция в списке не совпадает со значением флага
        int position = MarkManager.getFlagPosition(flag);
        // setSelection fires onItemSelected, but the listener in initViews drops it unless a touch
        // was counted first, so this call cannot loop back into a database write.
        repeatSpinner.setSelection(position);
        boolean changed = remindIndex != flag;
        remindIndex = flag;
        // With selected true and a different value, only the flag is written; null text and null
        // alarm leave those columns to updateMarkState.
        if (selected && changed) {
            MarkManager.updateMarkState(mark, markId, null, flag, null);
            notifyMarkModified();
        }
    }

    /**
     * Changes only the in-memory flag and the star icon: "vmg_favorites_star" when set, with
     * "_standard" appended when not. The database is written by the save paths and the link
     * dialogs.
     */
    private void setFavorite(boolean fav) {
        favorite = fav;
        ImageView icon = this.favoriteIcon;
        if (icon != null) {
            icon.setImageDrawable(ImageUtils.getDrawableByRef(
                    String.format("@drawable;vmg_favorites_star%s", fav ? "" : "_standard")));
        }
        updateSourceLink();
    }

    private void setAlarm(int alarm, String alarmStr, boolean updateDb) {
        if (alarmSpinner == null) return;

        // Example: alarm -1 with a null string is "not set" and shows "Не установлен". Alarm 0
        // with a schedule string is set and shows "Периодически". A positive alarm shows its
        // formatted date.
        boolean isSet = !(alarm <= 0 && alarmStr == null);
        // A positive time goes into the tag as a number; otherwise the tag is the schedule string
        // or null. getRemindTag and buildState parse it back the same way.
        String tagValue = alarm > 0 ? String.valueOf(alarm) : alarmStr;

        // The list is reduced to one entry that describes the current state; notifyDataSetChanged
        // makes the spinner redraw it.
        alarmItems.clear();
        if (!isSet) {
            alarmItems.add(new FilterItem("Не установлен",
                    MarkListPanel.getClockImageUrl(false, false), false,
                    MarkListPanel.getClockImageUrl(false, false), false));
        } else {
            String alarmtxt = alarm > 0 ? SearchItem.formatDate(alarm, true) : "Периодически";
            alarmItems.add(new FilterItem(alarmtxt,
                    MarkListPanel.getClockImageUrl(true, true), false,
                    MarkListPanel.getClockImageUrl(true, true), false));
        }
        BaseAdapter adapter = alarmAdapter;
        if (adapter != null) adapter.notifyDataSetChanged();

        alarmSpinner.setTag(tagValue);
        // The indicator shows only for a time that has already been reached: a positive alarm that
        // is at most the current Unix second.
        setAlarmVisible(alarm > 0 && alarm <= System.currentTimeMillis() / 1000L);

        // The comparison runs before -1 is clamped to 0, so clearing with -1 while alarmTime is
        // already 0 still counts as a change and writes 0.
        boolean changed = !(alarmTime == alarm && TextUtils2.stringsEqual(alarmText, alarmStr));
        if (alarm <= 0) alarm = 0;
        alarmTime = alarm;
        alarmText = alarmStr;
        // The alarm time and the schedule link are written in one step. With updateDb false only
        // the view and the fields change, which is how initial values and database reloads are
        // shown.
        if (updateDb && changed) {
            MarkManager.updateMarkState(mark, markId, null, null, alarm);
            MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, alarmText);
            notifyMarkModified();
        }
    }

    /**
     * Открывает (visible = true) или закрывает popup выбора флага.
     */
    private void showFlagPopup(boolean visible) {
        // Any open popup is dismissed first, so calling with false simply closes it.
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if (!visible) return;
        if (flagIcon != null) {
            BaseActivity act = activity;
            LinearLayout innerLayout = new LinearLayout(act);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            innerLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Rows are added in the display order 0, 1, 5, 2, 3, 4, not in flag-value order.
            addFlagItem(act, innerLayout, 0);
            addFlagItem(act, innerLayout, 1);
            addFlagItem(act, innerLayout, 5);
            addFlagItem(act, innerLayout, 2);
            addFlagItem(act, innerLayout, 3);
            addFlagItem(act, innerLayout, 4);

            int[] loc = new int[2];
            flagIcon.getLocationOnScreen(loc);
            flagIcon.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            flagPopup = new PopupWindow(act);
            flagPopup.setContentView(innerLayout);
            flagPopup.setBackgroundDrawable(ImageUtils.loadDrawable(activity, android.R.color.white));
            flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // setOutsideTouchable lets a tap outside the popup close it.
            flagPopup.setOutsideTouchable(true);
            flagPopup.showAsDropDown(flagIcon);
        }
    }

    private void toggleFavorite() {
        setFavorite(!favorite);
    }

    private void notifyMarkModified() {
        // A new or unsaved mark (id 0 or below) reports nothing.
        if (markId > 0) {
            SessionManager.logEvent("MARKINCRID", "setModifyResult");
            OnMarkModifiedListener listener = this.modifyListener;
            if (listener != null) {
                listener.onMarkModified(markId);
            }
        }
    }

    /**
     * Меню быстрого переноса напоминания.
     */
    private void showProlongMenu() {
        // Menu item ids are indexes into PROLONG_TITLES, and the click handler uses the same index
        // into PROLONG_STEPS.
        PopupMenu popup = new PopupMenu(activity, dateLabel, Gravity.END);
        Menu menu = popup.getMenu();
        for (int i = 0; i < ReminderDialog.PROLONG_TITLES.length; i++) {
            menu.add(0, i, 0, ReminderDialog.PROLONG_TITLES[i]);
        }
        TextScaler.styleMenu(popup.getMenu(), activity);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item != null) {
                    int itemId = item.getItemId();
                    if (itemId >= 0 && itemId < ReminderDialog.PROLONG_STEPS.length) {
                        // In each step, x is a Calendar field and y an amount. Example: a step of
                        // (HOUR_OF_DAY, 2) at 15:42 gives 17:42:00. A step of (DAY_OF_MONTH, -1)
                        // adds one day and then sets the default hour and minute.
                        Point step = ReminderDialog.PROLONG_STEPS[itemId];
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // Отрицательный шаг — перенос на время по умолчанию
                        boolean atDefaultTime = step.y < 0;
                        calendar.add(step.x, Math.abs(step.y));
                        if (atDefaultTime) {
                            calendar.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultHour());
                            calendar.set(Calendar.MINUTE, ReminderDialog.getDefaultMinute());
                        }
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Seconds and milliseconds are zeroed before converting to Unix seconds.
                        // Passing a null string replaces any schedule string with this single
                        // time.
                        int time = (int) (calendar.getTimeInMillis() / 1000L);
                        setAlarm(time, null, true);
                        return true;
                    }
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * True only when the owner pair has a record that reports itself valid; this is the same test
     * updateSourceLink uses for showing its row.
     */
    private boolean isLinkedToFavorite() {
        MarkManager.MarkRecord ms = MarkManager.getMsgRecForMark(
                new SessionManager.IntPair(ownerType, ownerId));
        if (ms != null) {
            return ms.isValid();
        }
        return false;
    }

    private void initViews() {
        // When run, this copies the current text, with files left as references, into the
        // originalText baseline.
        syncTextTask = new Runnable() {
            @Override
            public void run() {
                String text = getEditedText(false);
                if (!text.equals(originalText)) {
                    originalText = text;
                }
            }
        };
        applyPadding();
        TextScaler.setTextSize(flagText, activity, TextScaler.defaultTextSize * 1.5F);
        flagArrow.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));
        TextScaler.setTextSize(reminderText, activity, TextScaler.defaultTextSize * 1.5F);
        reminderArrow.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));
        configureEditor(noteEditor, false);
        DrawableUtils.setBackground(noteEditor, null);
        TextScaler.applyInputStyle(searchInput);
        searchInput.setSingleLine(true);

        // Handing over the shared list lets the editor draw highlights at the offsets this class
        // updates in place.
        noteEditor.setSearchPositions(searchMatches);
        noteEditor.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
            @Override
            public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
                // Back pressed while the keyboard is shown clears the editor selection. Returning
                // false lets the normal back handling go on.
                if (v != null && v == noteEditor && keyCode == KeyEvent.KEYCODE_BACK
                        && activity != null && activity.keyboardShown) {
                    noteEditor.resetSelection();
                }
                return false;
            }
        });
        noteEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppLog.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });
        noteEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is linkified again, so typed addresses become links.
                TextUtils2.linkifyEditableOptional(s, true);
                // Only while a search with results exists, the matches are recomputed on the
                // edited text so the highlights follow the edits. If no match is left,
                // highlighting is turned off and the list keeps its previous offsets.
                if (searchQuery != null && searchQuery.length() != 0
                        && searchMatches != null && searchMatches.size() != 0
                        && noteEditor != null && s != null) {
                    ArrayList<Integer> newMatches = findMatches(searchQuery, s);
                    noteEditor.setShowSelection(false);
                    if (newMatches.size() > 0) {
                        noteEditor.setSearchStr(searchQuery);
                        if (searchMatches != null) {
                            // The list is shared with the editor, so it is swapped under its own
                            // lock.
                            synchronized (searchMatches) {
                                searchMatches.clear();
                                searchMatches.addAll(newMatches);
                            }
                        }
                        noteEditor.setShowSelection(true);
                    }
                    updateSearchNavigation();
                }
            }
        });

        applyTextSize();

        searchToggleLayout.setVisibility(View.VISIBLE);

        View.OnClickListener toggleSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(!searchActive, null);
            }
        };

        // Builds a two-item menu, camera and gallery. The gallery item asks for
        // READ_EXTERNAL_STORAGE with request code 19 when it is not granted, and
        // onRequestPermissionsResult opens the gallery once it is.
        View.OnClickListener attachClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContextMenuPopup.ContextMenuItem> itemsList = new ArrayList<>();
                itemsList.add(new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_photo",
                        TextUtils2.getAppString(R.string.action_camera_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attachFromCamera();
                            }
                        }
                ));
                itemsList.add(new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_picture",
                        TextUtils2.getAppString(R.string.action_gallery_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(activity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        AppLog.info("OMRC", "need get permissions");
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                                    } else {
                                        attachFromGallery();
                                    }
                                }
                            }
                        }
                ));
                // The menu is bounded by the display size and the activity's top and bottom
                // insets.
                Point displaySize = activity.getDisplaySize();
                int maxWidth = displaySize.x;
                int maxHeight = displaySize.y;
                ContextMenuPopup.show(itemsList, activity, v, maxWidth, maxHeight,
                        activity.getTopInset(), activity.getBottomInset(), false);
            }
        };
        // Both the search toggle row and the attach button open the attach menu.
        searchToggleLayout.setOnClickListener(attachClick);
        attachButton.setOnClickListener(attachClick);

        View.OnClickListener closeSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false, null);
            }
        };
        closeSearchButton.setOnClickListener(closeSearchClick);
        closeSearchLayout.setOnClickListener(closeSearchClick);

        matchUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) {
                    navigateSearch(false);
                }
            }
        });
        matchDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) {
                    navigateSearch(true);
                }
            }
        });

        searchLayout.setVisibility(View.GONE);

        // Hands the search input text to textListener.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textListener != null) textListener.onTextAction(searchInput.getText().toString());
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        });

        editorScroll.setSmoothScrollingEnabled(true);
        editorScroll.setScrollbarFadingEnabled(false);
        // Every scroll of the editor recomputes the current result and the arrow states from the
        // newly visible lines.
        editorScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateSearchNavigation();
            }
        });

        hintLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        previewScroll.setSmoothScrollingEnabled(true);
        previewScroll.setScrollbarFadingEnabled(false);
        // Each time the flow of previews is measured, the preview scroll height is fitted to it.
        previewFlow.setMeasuredListener(new FlowLayout.MeasuredListener() {
            @Override
            public void onMeasured(View v) {
                if (v != null && v == previewFlow) {
                    updateAttachmentHeight();
                }
            }
        });
        previewFlow.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);
        TextScaler.setTextSize(attachLabel, activity, TextScaler.labelTextSize);
        // Opens the same camera/gallery menu as the attach button.
        attachLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContextMenuPopup.ContextMenuItem> itemsList = new ArrayList<>();
                itemsList.add(new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_photo",
                        TextUtils2.getAppString(R.string.action_camera_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attachFromCamera();
                            }
                        }
                ));
                itemsList.add(new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_picture",
                        TextUtils2.getAppString(R.string.action_gallery_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(activity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        AppLog.info("OMRC", "need get permissions");
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                                    } else {
                                        attachFromGallery();
                                    }
                                }
                            }
                        }
                ));
                Point displaySize = activity.getDisplaySize();
                int maxWidth = displaySize.x;
                int maxHeight = displaySize.y;
                ContextMenuPopup.show(itemsList, activity, v, maxWidth, maxHeight,
                        activity.getTopInset(), activity.getBottomInset(), false);
            }
        });

        dateText.setIncludeFontPadding(false);
        TextScaler.applyFont(dateText);
        dateLabel.setIncludeFontPadding(false);
        TextScaler.applyFont(dateLabel);
        timeLabel.setIncludeFontPadding(false);
        TextScaler.applyFont(timeLabel);
        alarmLayout.setVisibility(View.GONE);
        dateLabel.setOnClickListener(this);
        timeLabel.setOnClickListener(this);
        linkLayout.setVisibility(View.GONE);
        updateSourceLink();
        TextView goTo = this.goToText;
        if (goTo != null) {
            goTo.setIncludeFontPadding(false);
            TextScaler.applyFont(goToText);
            // Opens the linked message. For "feed_msgs", an elementKind of 2 opens
            // OtherUserActivity and any other kind opens OneElementActivity, with kind 10 passed
            // on as 4. For "msgs_with_user", elementId is passed as the other user with kind 2.
            // The message key goes into the extras so the target scrolls to it.
            goToText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarkManager.MarkRecord ms = MarkManager.getMsgRecForMark(
                            new SessionManager.IntPair(ownerType, ownerId));
                    if (ms != null && ms.isValid()) {
                        String type = ms.type;
                        if (type.equals("feed_msgs")) {
                            int elKind = elementKind;
                            int elId = elementId;
                            boolean isChat = elKind == 2;
                            Class<?> activityClass = isChat ? OtherUserActivity.class : OneElementActivity.class;
                            int kind = elKind == 10 ? 4 : elKind;
                            Intent intent = new Intent(activity, activityClass);
                            BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(kind, elId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BaseActivity actTmp = activity;
                            if (isChat) {
                                BundleUtils.putString(intent, "user_activity",
                                        TextUtils2.getStringFromContext(actTmp, R.string.action_forum_with_user));
                            } else {
                                BundleUtils.putString(intent, "one_element_start_fragment",
                                        TextUtils2.getStringFromContext(actTmp, R.string.action_element_forums));
                            }
                            BundleUtils.putInt(intent, "forum_msg_ser_id", ms.markKey.major);
                            BundleUtils.putInt(intent, "forum_msg_num_id", ms.markKey.minor);
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_corresponding_mark", true);
                            BaseActivity.startActivitySafe(activity, intent,
                                    String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s",
                                            elementKind, elementId, ms.markKey.toString()));
                        } else if (type.equals("msgs_with_user")) {
                            int otherUserId = elementId;
                            Intent intent = new Intent(activity, OtherUserActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(2, otherUserId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BundleUtils.putString(intent, "user_activity",
                                    TextUtils2.getStringFromContext(activity, R.string.action_messages_with_user));
                            BundleUtils.putString(intent, "msg_to_scroll_to_on_start", ms.markKey.toString());
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
                            BaseActivity.startActivitySafe(activity, intent,
                                    String.format("favorite_mark:user_msgs > u=%d msg=%s",
                                            otherUserId, ms.markKey.toString()));
                        }
                    } else {
                        // Shown when there is no valid record to open.
                        Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // All of these route through onClick, which switches on the view id.
        hintLayout.setOnClickListener(this);
        flagIcon.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagArrow.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderArrow.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setBusy(false);

        // Список флагов
        reminderItems = new ArrayList<>();
        for (int i = 0; i < 6; ++i) {
            int flag = MarkManager.getFlagAt(i);
            String imgUrl = MarkListPanel.buildFilterImageUrl(flag, false);
            reminderItems.add(new FilterItem(MarkListPanel.getFlagName(flag),
                    imgUrl, false, imgUrl, false));
        }
        repeatAdapter = new MarkFilterAdapter(activity, reminderItems, activity);
        repeatSpinner.setAdapter(repeatAdapter);
        // Выбор обрабатывается только после касания пользователем
        repeatSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false keeps the spinner's own touch handling.
                touchCount += 1;
                return false;
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection with no prior touch comes from setSelection and is ignored.
                // Resetting to 0 after a real pick makes the next programmatic selection ignored
                // too.
                if (touchCount <= 0) return;
                touchCount = 0;
                int flag = MarkManager.getFlagAt(position);
                setRemindIndex(flag, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        repeatSpinner.setVisibility(View.VISIBLE);

        // All three entries exist only for the height measurement below; the setAlarm call further
        // down replaces them with one entry.
        alarmItems = new ArrayList<>();
        alarmItems.add(new FilterItem("Не установлен",
                MarkListPanel.getClockImageUrl(false, true), false,
                MarkListPanel.getClockImageUrl(false, true), false));
        alarmItems.add(new FilterItem("Установлен",
                MarkListPanel.getClockImageUrl(true, true), false,
                MarkListPanel.getClockImageUrl(true, true), false));
        alarmItems.add(new FilterItem("Активен",
                MarkListPanel.getClockImageUrl(true, true), true,
                MarkListPanel.getClockImageUrl(true, true), true));
        alarmAdapter = new MarkFilterAdapter(activity, alarmItems, activity);
        alarmSpinner.setAdapter(alarmAdapter);
        alarmSpinner.setVisibility(View.VISIBLE);
        alarmSpinner.setClickable(false);

        // Вместо выпадающего списка открывается диалог напоминания
        alarmSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_UP, a positive numeric tag opens the dialog with that time and no
                // string; any other tag is passed as the schedule string. Returning true consumes
                // every touch, so the spinner's own dropdown never opens.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String showAlarmText = getRemindTag();
                    int showAlarm = 0;
                    int currentAlarmVal = TextUtils2.parseIntOrDefault(showAlarmText, 0);
                    if (currentAlarmVal > 0) {
                        showAlarm = currentAlarmVal;
                        showAlarmText = null;
                    }
                    ReminderDialog.show(activity, showAlarm, showAlarmText, true, new ReminderDialog.ReminderListener() {
                        @Override
                        public void onResult(int mode, int value, String str) {
                            // Result 0 sets the chosen time and string, and result 1 clears the
                            // alarm (-1 is saved as 0). Any other result leaves the alarm as it
                            // is.
                            if (mode == 0) {
                                setAlarm(value, str, true);
                            } else if (mode == 1) {
                                setAlarm(-1, null, true);
                            }
                        }
                    });
                }
                return true;
            }
        });

        // Одинаковая высота обоих спиннеров
        Point maxRepeatSize = MarkFilterAdapter.measureMaxSize(reminderItems, activity, true, activity);
        Point maxAlarmSize = MarkFilterAdapter.measureMaxSize(alarmItems, activity, true, activity);
        // The tallest item of either list sets the height of both spinners, and both get weight 1.
        int maxH = Math.max(maxRepeatSize.y, maxAlarmSize.y);

        LinearLayout.LayoutParams repeatLp = (LinearLayout.LayoutParams) repeatSpinner.getLayoutParams();
        repeatLp.height = maxH;
        repeatLp.weight = 1.0F;
        repeatSpinner.setLayoutParams(repeatLp);

        LinearLayout.LayoutParams alarmLp = (LinearLayout.LayoutParams) alarmSpinner.getLayoutParams();
        alarmLp.height = maxH;
        alarmLp.weight = 1.0F;
        alarmSpinner.setLayoutParams(alarmLp);

        // The baseline values are shown with updateDb false, so binding the views writes nothing
        // to the database.
        setRemindIndex(remindIndex, false);
        setAlarm(alarmTime, alarmText, false);

        if (noteEditor != null) {
            // Splits the baseline into the attachment previews and the visible text.
            setContent(originalText, true);
            noteEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false keeps the default handling of the IME action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onEditorDone(false);
                    }
                    return false;
                }
            });
        }

        noteEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                AppLog.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                        l, t, r, b, ol, ot, or, ob));
            }
        });

        noteEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Shows the star for the link status computed in the constructor.
        setFavorite(favorite);

        // Снятие или восстановление привязки сообщения к избранному
        View.OnClickListener linkClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a valid record, "exists" tells whether the linked message is currently a
                // favorite. For any other record type the URL opens in WebAppUrlActivity when it
                // is set, and exists is false, so the restore dialog below is shown as well.
                if (isLinkedToFavorite()) {
                    final MarkManager.MarkRecord ms = MarkManager.getMsgRecForMark(
                            new SessionManager.IntPair(ownerType, ownerId));
                    boolean exists;
                    if (ms != null && ms.isValid()) {
                        String type = ms.type;
                        if (type.equals("feed_msgs")) {
                            exists = ChannelStorage.isFavoriteMessage(elementKind, elementId,
                                    ms.markKey.major, ms.markKey.minor);
                        } else if (type.equals("msgs_with_user")) {
                            exists = FavoriteStore.contains(ChatMessage.FAVORITES_FOLDER, ms.markKey.major, ms.markKey.minor);
                        } else {
                            // Прочие типы открываются по ссылке
                            String url = ms.url;
                            if (TextUtils2.isBlank(url)) {
                                Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(activity, WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
                                BundleUtils.putString(intent, "web_app_start_url_param",
                                        TextUtils2.defaultIfNull(url, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                BaseActivity.startActivitySafe(activity, intent, "mark:goToUrl");
                            }
                            exists = false;
                        }
                    } else {
                        exists = false;
                    }
                    ComplaintDialogButton dlg;
                    ComplaintDialogButton.ChoiceListener listener;
                    // A message in favorites can be removed from them, and then toggleFavorite
                    // flips the local flag. Otherwise the link can be restored, and
                    // setFavorite(true) sets it. Both dialogs act only on choice 2 and only when
                    // the record is still valid.
                    if (exists) {
                        dlg = new ComplaintDialogButton("Пометка",
                                "Убрать привязанное сообщение из избранных?", 2, -3);
                        listener = new ComplaintDialogButton.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                if (ii == 2 && ms != null && ms.isValid()) {
                                    MarkManager.addFavoriteForElement(mark, ownerType, ownerId,
                                            false, ms.markKey, null, ms.type, null, null);
                                    toggleFavorite();
                                }
                            }
                        };
                    } else {
                        dlg = new ComplaintDialogButton("Пометка",
                                "Восстановить привязку к избранному?", 2, -3);
                        listener = new ComplaintDialogButton.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                if (ii == 2 && ms != null && ms.isValid()) {
                                    MarkManager.addFavoriteForElement(mark, ownerType, ownerId,
                                            true, ms.markKey, null, ms.type, null, null);
                                    setFavorite(true);
                                }
                            }
                        };
                    }
                    DialogActivity.showDialog(activity, dlg, listener, false);
                } else if (!favorite) {
                    ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка",
                            "Нельзя восстановить привязку к избранному, ранее привязки не было.", 0);
                    DialogActivity.showDialog(activity, dlg,
                            new ComplaintDialogButton.ChoiceListener() {
                                @Override
                                public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                }
                            }, false);
                }
            }
        };

        View layout = this.favoriteLayout;
        if (layout != null) {
            layout.setOnClickListener(linkClick);
        }
        View icon = this.favoriteIcon;
        if (icon != null) {
            icon.setOnClickListener(linkClick);
        }
    }

    /**
     * Stores every view and immediately runs initViews, which uses most of these views without
     * null checks. initViews adds text watchers and a scroll listener with add calls, so each
     * further call stacks another set.
     */
    public void bindViews(LinearLayout hintLayout, ImageView flagIcon, TextView flagText, ImageView flagArrow,
                          LinearLayout reminderLayout, ImageView reminderIcon, TextView reminderText, ImageView reminderArrow,
                          EditTextWithKeyPrelistener noteEditor, ScrollView editorScroll,
                          Button saveButton, Button deleteButton, Button cancelButton,
                          LinearLayout alarmLayout, ImageView alarmIcon, TextView dateText,
                          TextView dateLabel, TextView timeLabel,
                          ScrollView previewScroll, FlowLayout previewFlow,
                          LinearLayout sourceLayout, Spinner alarmSpinner, Spinner repeatSpinner,
                          RelativeLayout searchBar,
                          EditText searchInput, LinearLayout searchLayout,
                          ImageView searchButton,
                          LinearLayout searchNavLayout, ImageView matchUpButton, ImageView matchDownButton,
                          TextView matchCountText, LinearLayout closeSearchLayout, ImageView closeSearchButton,
                          LinearLayout searchToggleLayout, ImageView attachButton, ImageView submitButton,
                          TextView attachLabel,
                          LinearLayout linkLayout,
                          LinearLayout favoriteLayout, ImageView favoriteIcon,
                          LinearLayout goToLayout, TextView goToText) {
        this.hintLayout = hintLayout;
        this.flagIcon = flagIcon;
        this.flagText = flagText;
        this.flagArrow = flagArrow;
        this.reminderLayout = reminderLayout;
        this.reminderIcon = reminderIcon;
        this.reminderText = reminderText;
        this.reminderArrow = reminderArrow;
        this.noteEditor = noteEditor;
        this.editorScroll = editorScroll;
        this.saveButton = saveButton;
        this.deleteButton = deleteButton;
        this.cancelButton = cancelButton;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.dateText = dateText;
        this.dateLabel = dateLabel;
        this.timeLabel = timeLabel;
        this.previewScroll = previewScroll;
        this.previewFlow = previewFlow;
        this.sourceLayout = sourceLayout;
        this.alarmSpinner = alarmSpinner;
        this.repeatSpinner = repeatSpinner;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.searchLayout = searchLayout;
        this.searchButton = searchButton;
        this.searchNavLayout = searchNavLayout;
        this.matchUpButton = matchUpButton;
        this.matchDownButton = matchDownButton;
        this.matchCountText = matchCountText;
        this.closeSearchLayout = closeSearchLayout;
        this.closeSearchButton = closeSearchButton;
        this.searchToggleLayout = searchToggleLayout;
        this.attachButton = attachButton;
        this.submitButton = submitButton;
        this.attachLabel = attachLabel;
        this.linkLayout = linkLayout;
        this.favoriteLayout = favoriteLayout;
        this.favoriteIcon = favoriteIcon;
        this.goToLayout = goToLayout;
        this.goToText = goToText;
        initViews();
    }

    /**
     * Обновляет заголовок «Пометка» и строку папки.
     */
    public void refreshLabels() {
        // Returns until setBindingDone(true) has been called. The views come from bindLabels and
        // are null-checked, so an unbound label is skipped.
        if (!bindingDone) return;
        View.OnClickListener openOrigin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openElementMarks(activity, mark, false);
            }
        };
        TextView view = markTitleView;
        if (view != null) {
            // The " >" suffix marks that the owner pair points to a marked user message. The
            // title, its LinearLayout parent and the path line all open the element's marks list.
            String titleText = MarkManager.isUserMessageMarked(ownerType, ownerId)
                    ? String.format("%s >", "Пометка")
                    : "Пометка";
            markTitleView.setText(titleText);
            markTitleView.setVisibility(View.VISIBLE);
            markTitleView.setOnClickListener(openOrigin);
            ViewParent parent = markTitleView.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                ((LinearLayout) parent).setOnClickListener(openOrigin);
            }
        }
        if (markTextView != null) {
            // The path is built from the element and the alarmId catalog entry. Middle ellipsizing
            // keeps both ends of a long path visible, and an empty path hides the line.
            String snippetText = SearchItem.buildCategoryPath(mark, alarmId);
            markTextView.setText(snippetText);
            markTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            markTextView.setVisibility(snippetText.length() <= 0 ? View.GONE : View.VISIBLE);
            markTextView.setOnClickListener(openOrigin);
        }
    }

    /**
     * Подгоняет высоту области превью под FlowLayout.
     */
    public void updateAttachmentHeight() {
        FlowLayout flow = previewFlow;
        if (flow != null && previewScroll != null) {
            // A hidden flow or a non-positive height gives WRAP_CONTENT, which collapses the
            // scroll around a gone child. A positive height, such as 240 px, fixes the scroll to
            // exactly that.
            int rowHeight = flow.getMaxAvailableHeight();
            if (previewFlow.getVisibility() == View.GONE) {
                rowHeight = 0;
            }
            previewScroll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : rowHeight));
        }
    }

    /**
     * Применяет настройки размера текста и межстрочного интервала.
     */
    public void applyTextSize() {
        // Runs at init and on resume, so text size and line spacing changed in the font settings
        // apply when the screen returns.
        EditTextWithKeyPrelistener editor = noteEditor;
        if (editor != null) {
            TextScaler.applyTextSize(editor, FontSettingsPanel.getMarksTextSize());
            float extraSpacing = TextScaler.lineSpacingFor(FontSettingsPanel.getMarksLineSpacingSize(), activity);
            TextScaler.setLineSpacing(noteEditor, extraSpacing);
        }
    }

    /**
     * Заменяет картинку превью для url. Возвращает количество замен.
     */
    public int setPreviewImage(String url) {
        ViewGroup flow = previewFlow;
        // Only items tagged with this exact URL are searched, and inside them only children tagged
        // "PREVIEW_IMG_TAG", the tag addImagePreview gives its image. The drawable is loaded
        // again, so a bitmap cached after download replaces the loading placeholder.
        if (flow != null && flow.getChildCount() != 0 && url != null && url.length() != 0) {
            int childCount = previewFlow.getChildCount();
            int replaced = 0;
            for (int i = 0; i < childCount; ++i) {
                View root = previewFlow.getChildAt(i);
                if (root != null) {
                    Object tag = root.getTag();
                    if (tag != null && tag instanceof String && ((String) tag).equals(url)
                            && root instanceof ViewGroup) {
                        ViewGroup itemLayout = (ViewGroup) root;
                        for (int j = 0; j < itemLayout.getChildCount(); ++j) {
                            View child = itemLayout.getChildAt(j);
                            if (child != null && child.getTag() != null
                                    && child.getTag().equals("PREVIEW_IMG_TAG")) {
                                ((ImageView) child).setImageDrawable(loadPreviewDrawable(url));
                                replaced++;
                            }
                        }
                    }
                }
            }
            return replaced;
        }
        return 0;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void configureEditor(EditText et, boolean isDialog) {
    }

    /**
     * Отличается ли текст от исходного.
     */
    public boolean isTextChanged(String txt) {
        // Null and "" are treated as equal, so a null baseline against an empty text counts as
        // unchanged.
        return !TextUtils2.defaultIfNull(originalText, "").equals(TextUtils2.defaultIfNull(txt, ""));
    }

    /**
     * Добавляет превью картинки по url.
     */
    public boolean addImagePreview(String url) {
        // Returns true only when a drawable was produced and the item was added. Each item holds
        // the image and a delete button, and is tagged with its URL so buildAttachments,
        // buildImageUrls and setPreviewImage can find it.
        if (url != null && url.length() != 0) {
            final BaseActivity act = activity;
            if (!BaseActivity.isAlive(act)) return false;
            Drawable sd = loadPreviewDrawable(url);
            if (sd != null) {
                // The child count is read before the item is added, so it equals the index this
                // item will get.
                String deleteTag = ImageUrlUtils.withIndex(
                        ImageUrlUtils.build(null, elementKind, elementId), previewFlow.getChildCount());
                // Item height is the larger base dimension plus padding on both sides: a base of
                // 100 px and 20 px padding give 140 px.
                int baseSize = Math.max(
                        ImageUtils.getInstance().baseWidth,
                        ImageUtils.getInstance().baseHeight);
                int itemPad = TextScaler.dpToPx(10.0F, act);

                final LinearLayout itemLayout = new LinearLayout(act);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, baseSize + itemPad * 2));
                itemLayout.setTag(url);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setGravity(Gravity.CENTER_VERTICAL);
                itemLayout.setPadding(itemPad, itemPad, itemPad, itemPad);

                ImageView previewImg = new ImageView(act);
                previewImg.setImageDrawable(sd);
                previewImg.setTag("PREVIEW_IMG_TAG");
                previewImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            ViewParent parent = v.getParent();
                            if (parent != null && parent instanceof View) {
                                // The index is looked up at tap time, so it stays correct after
                                // earlier previews have been deleted.
                                int idx = previewFlow.indexOfChild((ViewGroup) parent);
                                if (idx >= 0) {
                                    LinkClickHandler.open(ImageUrlUtils.withIndex(
                                            ImageUrlUtils.build(null, elementKind, elementId), idx),
                                            act, null, -1, -1, false);
                                }
                            }
                        }
                    }
                });

                ImageView delBtn = new ImageView(act);
                delBtn.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_talvovan_delete_email"));
                delBtn.setPadding(itemPad, 0, 0, 0);
                delBtn.setTag(deleteTag);
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            ComplaintDialogButton dlg = new ComplaintDialogButton(
                                    "Пометка", "Удалить изображение?", 2, -1);
                            DialogActivity.showDialog(act, dlg,
                                    new ComplaintDialogButton.ChoiceListener() {
                                        @Override
                                        public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                            if (ii == 2) {
                                                // Removes the item after confirmation and hides the
                                                // flow once it is empty.
                                                previewFlow.removeView(itemLayout);
                                                hidePreviewsIfEmpty();
                                            }
                                        }
                                    }, false);
                        }
                    }
                });
                itemLayout.addView(previewImg);
                itemLayout.addView(delBtn);

                ViewGroup flow = previewFlow;
                if (flow != null) {
                    flow.addView(itemLayout);
                    previewFlow.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Добавляет превью выбранной картинки (Uri) с её mime-типом.
     */
    public void addUriPreview(Object uri, String type) {
        // Only a Uri not already previewed is accepted. Any exception while opening, decoding or
        // scaling is caught and logged, and the Uri is not recorded.
        if (uri != null && type != null && !previewUris.containsKey(uri) && uri instanceof Uri) {
            final BaseActivity act = activity;
            if (!BaseActivity.isAlive(act)) return;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(
                        act.getContentResolver().openInputStream((Uri) uri));
                int baseSize = Math.max(
                        ImageUtils.getInstance().baseWidth,
                        ImageUtils.getInstance().baseHeight);
                int bh = bitmap.getHeight();
                int bw = bitmap.getWidth();
                if (Math.max(bh, bw) > baseSize) {
                    int nbw, nbh;
                    if (bw > bh) {
                        // The longer side is scaled down to baseSize and the aspect ratio kept
                        // with integer arithmetic: 4000 by 3000 with a base of 200 gives 200 by
                        // 150.
                        nbh = bh * baseSize / bw;
                        nbw = baseSize;
                    } else {
                        nbw = bw * baseSize / bh;
                        nbh = baseSize;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, nbw, nbh, true);
                }
                if (bitmap != null) {
                    BitmapDrawable sd = new BitmapDrawable(act.getResources(), bitmap);
                    int itemPad = TextScaler.dpToPx(10.0F, act);
                    final LinearLayout itemLayout = new LinearLayout(act);
                    itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, baseSize + itemPad * 2));
                    itemLayout.setTag(uri);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setGravity(Gravity.CENTER_VERTICAL);
                    itemLayout.setPadding(itemPad, itemPad, itemPad, itemPad);

                    ImageView previewImg = new ImageView(act);
                    previewImg.setImageDrawable(sd);
                    previewImg.setTag("PREVIEW_IMG_TAG");
                    previewImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v != null) {
                                ViewParent parent = v.getParent();
                                if (parent != null && parent instanceof View) {
                                    int idx = previewFlow.indexOfChild((ViewGroup) parent);
                                    if (idx >= 0) {
                                        LinkClickHandler.open(ImageUrlUtils.withIndex(
                                                ImageUrlUtils.build(null, elementKind, elementId), idx),
                                                act, null, -1, -1, false);
                                    }
                                }
                            }
                        }
                    });

                    ImageView delBtn = new ImageView(act);
                    delBtn.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_talvovan_delete_email"));
                    delBtn.setPadding(itemPad, 0, 0, 0);
                    // Unlike URL previews, the delete button of a Uri preview carries no tag.
                    delBtn.setTag(null);
                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v != null) {
                                ComplaintDialogButton dlg = new ComplaintDialogButton(
                                        "Пометка", "Удалить изображение?", 2, -1);
                                DialogActivity.showDialog(act, dlg,
                                        new ComplaintDialogButton.ChoiceListener() {
                                            @Override
                                            public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                                if (ii == 2) {
                                                    previewFlow.removeView(itemLayout);
                                                    hidePreviewsIfEmpty();
                                                }
                                            }
                                        }, false);
                            }
                        }
                    });
                    itemLayout.addView(previewImg);
                    itemLayout.addView(delBtn);
                    ViewGroup flow = previewFlow;
                    if (flow != null) {
                        flow.addView(itemLayout);
                        previewFlow.setVisibility(View.VISIBLE);
                    }
                    // The Uri is recorded only after its item is added, so a Uri that failed to
                    // load can be picked again.
                    previewUris.put(uri, type);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
                AppLog.warn("OUMARKSF", String.format(
                        "error when adding preview for uri=%s type=%s", uri.toString(), type));
            }
        }
    }

    /**
     * Открывает поиск с заданной строкой.
     */
    public void openSearch(String query) {
        // Setting scrolledToTop first stops onShow and onFocusChanged from scrolling back to the
        // top over the jump to the first result.
        if (query != null && query.length() > 0) {
            scrolledToTop = true;
            setSearchMode(true, query);
        }
    }

    /**
     * Загружает картинки вложений ([img]url[/img]) в область превью.
     */
    public void loadAttachments(String attachments) {
        ViewGroup flow = previewFlow;
        if (flow == null) return;
        // Previews and the URL set are rebuilt from scratch on every call.
        flow.removeAllViews();
        urlSet.clear();
        int count;
        if (attachments != null && attachments.length() > 0) {
            TextUtils2.StringScanner images = new TextUtils2.StringScanner(attachments);
            count = 0;
            while (!images.isEnd()) {
                // Text before each "[img]" is skipped, and the text up to "[/img]" is taken as the
                // URL. For "[img]a[/img][img]b[/img]", previews for a and b are added in that
                // order.
                images.readUntil("[img]");
                String url = images.readUntil("[/img]");
                if (addImagePreview(url)) {
                    urlSet.add(url);
                    count++;
                }
            }
        } else {
            count = 0;
        }
        // With no preview added, the flow is hidden and the scroll height reset.
        if (count == 0) {
            previewFlow.setVisibility(View.GONE);
            updateAttachmentHeight();
        } else {
            previewFlow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ищет текст из строки поиска в тексте пометки.
     */
    public void runSearch() {
        TextView input = searchInput;
        Editable editable;
        String query;
        // An empty or missing query does nothing, and the previous results stay.
        if (input != null && (editable = input.getEditableText()) != null) {
            query = editable.toString();
        } else {
            query = null;
        }
        if (query != null && query.length() != 0) {
            // Highlighting is turned off before the shared list is replaced, then back on only
            // when matches exist.
            noteEditor.setShowSelection(false);
            searchQuery = query;
            ArrayList<Integer> matches = this.searchMatches;
            if (matches != null) {
                synchronized (matches) {
                    searchMatches.clear();
                    searchMatches.addAll(findMatches(searchQuery, noteEditor.getText()));
                }
            }
            // With no match, the toast is shown and updateSearchNavigation hides the navigation
            // row, because the list is empty.
            if (searchMatches.size() == 0) {
                Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
                updateSearchNavigation();
            } else {
                BaseActivity.hideKeyboard(activity, noteEditor);
                noteEditor.setSearchStr(searchQuery);
                noteEditor.setShowSelection(true);
                // The first match, index 0, is scrolled to and becomes current.
                goToSearchResult(0);
            }
        }
    }

    /**
     * Прокручивает к результату поиска с индексом index.
     */
    public boolean goToSearchResult(int index) {
        if (searchMatches.size() == 0) return false;
        if (index >= 0 && index < searchMatches.size()) {
            int pos = -1;
            try {
                pos = searchMatches.get(index);
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            if (pos < 0) return false;
            // The character offset is converted into a vertical scroll position; a negative result
            // means it could not be computed, and nothing moves.
            int offset = noteEditor.getScrollYForOffset(pos);
            if (offset < 0) return false;
            editorScroll.scrollTo(0, offset);
            // matchIndex is set before updateSearchNavigation, which keeps it because the scroll
            // has just made it visible.
            matchIndex = index;
            updateSearchNavigation();
            return true;
        }
        return false;
    }

    /**
     * Сохранение перед уходом с экрана; afterSave выполняется после закрытия диалога.
     *
     * @return true, если можно продолжить сразу
     */
    public boolean saveThen(final Runnable afterSave) {
        // Makes the same decisions as saveChanges, but runs afterSave instead of onDismiss. A
        // silent write of unchanged text returns true so the caller proceeds at once.
        final boolean isExistingMark = markId >= 0;
        final PendingChange state = buildState();
        int action = state.action;
        if (action == -1) {
            if (!isExistingMark) {
                return true;
            }
            ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка",
                    "Не задано ни одно из полей, удалить заметку?", 2, -3);
            DialogActivity.showDialog(activity, dlg,
                    new ComplaintDialogButton.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                            if (ii == 2) {
                                MarkManager.deleteMarkByIncrement(mark, markId);
                            }
                            if (afterSave != null) {
                                afterSave.run();
                            }
                        }
                    }, false);
            return false;
        }
        if (action != 1) {
            return true;
        }
        String oldText;
        boolean unchanged;
        if (isExistingMark) {
            oldText = state.text;
            unchanged = originalText.equals(oldText);
        } else {
            oldText = "";
            unchanged = false;
        }
        if (unchanged) {
            if (isExistingMark) {
                MarkManager.updateMarkState(mark, markId, oldText, state.flag, state.alarm);
                MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, state.alarmText);
                MarkManager.addFavoriteForElement(mark, ownerType, ownerId, favorite,
                        null, null, null, null, null);
                return true;
            }
        } else {
            ComplaintDialogButton saveDlg = new ComplaintDialogButton("Пометка",
                    "Сохранить изменения в тексте пометки?", 2, -3, -1);
            DialogActivity.showDialog(activity, saveDlg,
                    new ComplaintDialogButton.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                            // Choice -3 skips saving but still runs afterSave. Any choice other
                            // than 2 or -3 returns without running afterSave.
                            if (ii != -3) {
                                if (ii != 2) {
                                    return;
                                }
                                if (!isExistingMark) {
                                    Element.ParentedElement parent = alarmId > 0
                                            ? (Element.ParentedElement) MarkManager.getElementCatalog().findById(alarmId)
                                            : null;
                                    String newText = getEditedText(true);
                                    markId = MarkManager.createMark(mark, newText,
                                            state.flag, state.alarm, parent, "", false, null, null, null);
                                    // After a save the baseline fields take the written values, so
                                    // a following buildState returns action 0.
                                    originalText = newText;
                                    remindIndex = state.flag;
                                    alarmTime = state.alarm;
                                    favorite = false;
                                } else {
                                    String newText = getEditedText(true);
                                    MarkManager.updateMarkState(mark, markId, newText, state.flag, state.alarm);
                                    MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, state.alarmText);
                                    MarkManager.addFavoriteForElement(mark, ownerType, ownerId,
                                            favorite, null, null, null, null, null);
                                    originalText = newText;
                                    remindIndex = state.flag;
                                    alarmTime = state.alarm;
                                }
                                alarmText = state.alarmText;
                            }
                            if (afterSave != null) {
                                afterSave.run();
                            }
                        }
                    }, false);
        }
        return false;
    }

    /**
     * Переход к следующему (directionDown) или предыдущему результату поиска.
     */
    public boolean navigateSearch(boolean directionDown) {
        // Needs a current match. With a single match, curr is unchanged and the call scrolls back
        // to it, which is what its arrow does when the match is off screen.
        if (matchIndex >= 0 && searchMatches.size() != 0) {
            int curr = matchIndex;
            if (searchMatches.size() != 1) {
                if (directionDown) {
                    ++curr;
                } else {
                    --curr;
                }
                // Moving past either end returns false: with 3 matches, down from index 2 gives 3,
                // which is out of range.
                if (curr < 0 || curr >= searchMatches.size()) {
                    return false;
                }
            }
            return goToSearchResult(curr);
        }
        return false;
    }

    /**
     * Собирает текущее состояние редактора и сравнивает с сохранённым.
     * action: -1 — ничего не задано, 1 — есть изменения, 0 — без изменений.
     */
    public PendingChange buildState() {
        int flag = getSelectedFlag();
        String alarmStr = getRemindTag();
        int action = 0;
        String noteText = getEditedText(false);
        // A status of 0 or more means the mark is linked to a message. It decides whether the mark
        // is empty, and a difference from favorite counts as a change.
        boolean statusIsFavoriteOrNoChat = getMarkStatus() >= 0;

        // A positive numeric tag is a single alarm time and clears the string; any other tag is
        // kept as a schedule string. Example: tag "1700000000" gives alarmLong 1700000000 and a
        // null alarmS.
        int alarmLong = TextUtils2.parseIntOrDefault(alarmStr, 0);
        String alarmS = alarmLong > 0 ? null : alarmStr;

        // noteText starts with the attachment string, so a mark with images but no text is not
        // treated as empty.
        if (flag == 0 && alarmLong == 0 && alarmS == null && noteText.equals("") && !statusIsFavoriteOrNoChat) {
            // Flag and alarm picks in the UI update remindIndex and alarmTime right away, so a
            // difference here mostly comes from text or link status.
            action = -1;
        } else if (flag != remindIndex
                || alarmLong != alarmTime
                || !TextUtils2.stringsEqual(alarmS, alarmText)
                || !noteText.equals(originalText)
                || favorite != statusIsFavoriteOrNoChat) {
            action = 1;
        }

        return new PendingChange(action, flag, alarmLong, alarmS, noteText);
    }

    public void setBindingDone(boolean bindingDone) {
        // refreshLabels returns early until this is true.
        this.bindingDone = bindingDone;
    }

    public void notifyMarkChanged() {
        OnAlarmChangedListener listener = this.alarmListener;
        if (listener != null) {
            // The alarm is reported as a long with mode 3; a negative alarmTime would be reported
            // as 0.
            listener.onAlarmChanged(ownerType, ownerId, 3, alarmTime < 0 ? 0L : alarmTime);
        }
    }

    public void onEditorDone(boolean keyboardIsHidden) {
    }

    /**
     * Used after the save button, after a deletion and by the cancel button; onDismiss is used by
     * the back-key paths. Both only forward to the host's listener.
     */
    public void onDone() {
        OnDoneListener listener = this.doneListener;
        if (listener != null) listener.onDone();
    }

    public void onDismiss() {
        OnCancelListener listener = this.closeListener;
        if (listener != null) listener.onCancel();
    }

    /**
     * Данные картинок для сообщения elementKind/elementId, иначе null.
     */
    public String getMessageText(SessionManager.IntPair ref) {
        // The pair matches when major equals elementKind and minor equals elementId; any other
        // pair, or null, gives null.
        if (ref != null && ref.major == elementKind && ref.minor == elementId) {
            return buildImageUrls();
        }
        return null;
    }

    public boolean isMenuEnabled(int menuId) {
        // An unsaved mark enables nothing. Each id's condition matches the check onMenuAction
        // makes before acting.
        if (markId < 0) return false;
        switch (menuId) {
            case 10022:
                return alarmId > 0;
            case 10023:
                return mark != null;
            case 10024:
            case 10025:
                return true;
            default:
                return false;
        }
    }

    /**
     * Разбирает сохранённый текст пометки: блок [attachments] и сам текст.
     */
    public void setContent(String contentWithAttachments, boolean firstShow) {
        if (noteEditor == null) return;
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(
                TextUtils2.defaultIfNull(contentWithAttachments, ""));
        String attachmentsVal;
        // The block is split off only when the text begins with "[attachments]"; otherwise the
        // whole string is shown as text and no previews are loaded from it.
        if (contentWithAttachments != null && contentWithAttachments.startsWith("[attachments]")) {
            scanner.readUntil("[attachments]");
            attachmentsVal = scanner.readUntil("[/attachments]");
        } else {
            attachmentsVal = "";
        }
        displayText = scanner.remaining();
        attachmentsText = attachmentsVal;
        lastTextSnapshot = "";
        noteEditor.setText(displayText);
        loadAttachments(attachmentsVal);
        // The movement method, link color and linkify are applied after setText, so links in the
        // loaded text are clickable at once.
        noteEditor.setMovementMethod(UrlClickMovement.getInstance(activity));
        noteEditor.setLinkTextColor(Color.parseColor("#002880"));
        TextUtils2.linkifyEditableOptional(noteEditor.getText(), true);
        noteEditor.resetSelection();
        View layout = sourceLayout;
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public String getMenuTitle(int menuId) {
        // Titles exist only for a stored mark. For 10023 the element's default title is used when
        // mark is set.
        if (markId < 0) return null;
        switch (menuId) {
            case 10022:
                return "В папку пометки";
            case 10023:
                if (mark != null) {
                    return "Пометки к " + mark.getDefaultTitle();
                }
                return "Пометки к элементу";
            case 10024:
                return "Добавить изображение";
            case 10025:
                return "Удалить пометку";
            default:
                return null;
        }
    }

    /**
     * Показывает или скрывает индикатор сработавшего напоминания.
     */
    public void setAlarmVisible(boolean visible) {
        // Nothing happens only when both views are null.
        if (this.alarmLayout == null && this.alarmIcon == null) return;
        ImageView target = this.alarmIcon;
        if (visible) {
            // A negative code from AnimationHelper leaves the icon untouched. A positive code also
            // swaps in the clock image before the icon is shown and animated.
            int rc = AnimationHelper.updateTarget(111, target, true, "oneMarkAlarm", activity);
            if (rc >= 0) {
                if (rc > 0) {
                    this.alarmIcon.setImageDrawable(ImageUtils.getDrawableByRef(
                            "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                this.alarmIcon.setVisibility(View.VISIBLE);
                BaseActivity.startAlarmAnimation(this.alarmIcon);
            }
        } else {
            // A code of 0 when hiding resets the pivot and rotation, so the icon is upright the
            // next time it is shown.
            if (AnimationHelper.updateTarget(111, target, false, "oneMarkAlarm", activity) == 0) {
                this.alarmIcon.setPivotX(0.0F);
                this.alarmIcon.setPivotY(0.0F);
                this.alarmIcon.setRotation(0.0F);
            }
            this.alarmIcon.setVisibility(View.GONE);
        }
        this.alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 64 — пометка изменилась в базе, 65/67 — обновились флаг и напоминание,
     * 86 — загрузилась картинка вложения.
     */
    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 64) {
            int date = -1;
            String text = "";
            int flag = 0;
            int alarm = 0;
            String alarmStr = null;
            boolean found = false;
            boolean deleted = false;
            Cursor cursor = null;
            try {
                // Reads this mark's row; the column positions below follow the select("*") row
                // layout.
                cursor = DatabaseHelper.query(DbQueries.Marks.select("*", markId));
                if (cursor != null && cursor.moveToFirst()) {
                    found = true;
                    alarmStr = MarkManager.getAlarmText(cursor.getInt(0), cursor.getInt(1));
                    date = cursor.getInt(8);
                    flag = cursor.getInt(11);
                    alarm = cursor.getInt(12);
                    text = cursor.getString(13);
                    deleted = cursor.getInt(10) < 0;
                }
            } catch (Exception ignored) {
                // при ошибке чтения остаются уже прочитанные значения
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A missing or deleted row only logs and toasts; the editor stays open and unchanged.
            if (!found || deleted) {
                AppLog.warn("OMRC",
                        String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                                markId, String.valueOf(found), String.valueOf(deleted)));
                Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                return false;
            }
            // The reload is offered only when both the change date is newer and the text differs.
            // For example, originalAlarm 500 with date 600 but the same text shows no dialog.
            boolean dateChanged = date > originalAlarm;
            boolean textChanged = isTextChanged(text);
            if (dateChanged && textChanged) {
                String dateLog = dateChanged ? String.format("old=%d -> new=%d", originalAlarm, date) : "";
                String textLog = textChanged
                        ? String.format("old=\"%s\" -> new=\"%s\"", TextUtils2.defaultIfNull(originalText, "(null)"),
                        TextUtils2.defaultIfNull(text, "(null)")) : "";
                AppLog.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", markId, dateLog, textLog));
                ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка",
                        "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
                        2, -1);
                final int newFlag = flag;
                final int newAlarm = alarm;
                final String newAlarmText = alarmStr;
                final String newText = text;
                final int newDate = date;
                DialogActivity.showDialog(activity, dlg, new ComplaintDialogButton.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                        // Accepting closes search, shows the database values without writing them
                        // back, and resets the baseline, so local unsaved edits are lost.
                        if (ii == 2) {
                            setSearchMode(false, null);
                            setRemindIndex(newFlag, false);
                            setAlarm(newAlarm, newAlarmText, false);
                            setContent(newText, false);
                            remindIndex = newFlag;
                            alarmTime = newAlarm;
                            alarmText = newAlarmText;
                            originalAlarm = newDate;
                            originalText = newText;
                        }
                    }
                }, false);
            }
        } else if (what == 65 || what == 67) {
            // Re-reads flag and alarm into the views without writing, refreshes the favorite link
            // from MarkManager, and updates the labels even when the read fails.
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.query(DbQueries.Marks.select("*", markId));
                if (cursor != null && cursor.moveToFirst()) {
                    int flag = cursor.getInt(11);
                    int alarm = cursor.getInt(12);
                    setRemindIndex(flag, false);
                    setAlarm(alarm, MarkManager.getAlarmText(ownerType, ownerId), false);
                    setFavorite(getMarkStatus() >= 0);
                }
            } catch (Exception ignored) {
                // ошибка чтения не мешает обновить заголовок
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            refreshLabels();
        } else if (what == 86) {
            Object obj = message.obj;
            // Only URLs loaded from the stored attachments are refreshed; true means at least one
            // preview image was replaced.
            if (obj instanceof String) {
                String url = (String) obj;
                if (urlSet.contains(url)) {
                    return setPreviewImage(url) > 0;
                }
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results that resultCodeFor accepts continue. Camera results use source 2.
        int source = resultCodeFor(requestCode, resultCode);
        if (source <= 0) return;
        LinkedHashMap<Object, String> map = new LinkedHashMap<>();
        boolean fromCamera = source == 2;
        String error = ImageResults.getErrorText(ImageResults.collect(activity, map, intent, fromCamera, 12));
        // A non-empty error text is shown and no picked image is added; otherwise each Uri is
        // added with its mime type, and Uris already shown are skipped by addUriPreview.
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        } else {
            for (Map.Entry<Object, String> entry : map.entrySet()) {
                addUriPreview(entry.getKey(), entry.getValue());
            }
        }
    }

    public void onBackPressed() {
        // A false result means a dialog is open, and that dialog closes the screen.
        if (saveChanges()) {
            onDismiss();
        }
    }

    /**
     * Включает или выключает режим поиска; pendingQuery сразу ищется.
     */
    public void setSearchMode(boolean active, final String pendingQuery) {
        searchActive = active;
        EditTextWithKeyPrelistener editor = noteEditor;
        if (editor != null) {
            editor.setShowSelection(false);
            noteEditor.setSearchStr(null);
        }
        // Query and matches are reset both when opening and when closing search.
        searchQuery = "";
        searchMatches.clear();
        updateSearchNavigation();
        View navLayout = searchNavLayout;
        // updateSearchNavigation returns early while search is inactive, so the navigation row is
        // hidden here explicitly.
        if (navLayout != null) navLayout.setVisibility(View.GONE);
        if (searchLayout != null) {
            if (searchActive && searchInput != null) {
                if (pendingQuery != null && pendingQuery.length() != 0) {
                    searchInput.setText(pendingQuery);
                } else {
                    searchInput.setText("");
                }
            }
            searchLayout.setVisibility(searchActive ? View.VISIBLE : View.GONE);
            // Focus, keyboard and the pending search run in a Runnable posted 100 ms later on the
            // search layout. It reads searchActive again, so a quick toggle uses the latest state.
            searchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchInput != null) {
                        if (searchActive) {
                            if (pendingQuery != null && pendingQuery.length() != 0) {
                                searchInput.setSelection(pendingQuery.length());
                                runSearch();
                            } else {
                                searchInput.requestFocus();
                                BaseActivity.showKeyboard(activity, searchInput);
                            }
                        } else {
                            BaseActivity.hideKeyboard(activity, searchInput);
                        }
                    }
                }
            }, 100L);
        }
    }

    public void onKeyBack() {
        // While search is open, back goes to onEditorDone instead of the save checks.
        if (isSearchOpen()) {
            onEditorDone(false);
            return;
        }
        if (saveChanges()) {
            onDismiss();
        }
    }

    public void onResumeAction(int code) {
    }

    public void onPauseAction(int code) {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.info("MEAct", "onRequestPermissionsResult");
        // Code 19 is the one the gallery menu items request with; once permission is granted the
        // gallery opens, otherwise a toast is shown.
        if (requestCode == 19) {
            AppLog.info("OUMF", "onRequestPermissionsResult code is ok");
            if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    attachFromGallery();
                } else {
                    AppLog.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
                    Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Resets the touch guard, applies font settings again, and redraws the alarm, so the indicator
     * appears if the alarm time passed while the screen was paused.
     */
    public void onResume() {
        touchCount = 0;
        applyTextSize();
        setAlarm(alarmTime, alarmText, false);
    }

    public void onShow() {
        touchCount = 0;
        if (!scrolledToTop) {
            View view = editorScroll;
            if (view != null) {
                // Posting delays the scroll until after the pending layout pass.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (editorScroll != null) {
                            editorScroll.scrollTo(0, 0);
                        }
                    }
                });
            }
        }
    }

    public void onFocusChanged(boolean gainedFocus) {
        if (gainedFocus && !scrolledToTop) {
            // The scroll is posted twice, to the UI thread and then to the editor, so it runs
            // after the editor's layout. Setting scrolledToTop limits this to the first focus
            // gain.
            BaseActivity.postToUi(activity, new Runnable() {
                @Override
                public void run() {
                    if (noteEditor != null && editorScroll != null) {
                        noteEditor.post(new Runnable() {
                            @Override
                            public void run() {
                                if (editorScroll != null) {
                                    editorScroll.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Обрабатывает пункт меню.
     *
     * @return true если действие обработано
     */
    public boolean onMenuAction(int menuId) {
        if (markId < 0) return false;
        switch (menuId) {
            case 10022: {
                int folderId = alarmId;
                if (folderId > 0) {
                    BaseActivity.openMarksFolder(activity, mark, folderId, false);
                    return true;
                }
                break;
            }
            case 10023: {
                Element element = mark;
                if (element != null) {
                    BaseActivity.openElementMarks(activity, element, false);
                    return true;
                }
                break;
            }
            case 10024: {
                View button = attachButton;
                if (button != null) {
                    // Reuses the attach button's click, which opens the camera/gallery menu.
                    button.performClick();
                    return true;
                }
                break;
            }
            case 10025: {
                ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка", "Удалить пометку?", 2, -1);
                DialogActivity.showDialog(activity, dlg,
                        new ComplaintDialogButton.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                if (ii == 2) {
                                    MarkManager.deleteMarkByIncrement(mark, markId);
                                    onDone();
                                }
                            }
                        }, false);
                // Returns true as soon as the dialog is shown; the deletion and onDone happen only
                // on choice 2.
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Строка вложений для сохранения. includeFiles — сохранить выбранные файлы локально.
     */
    public String buildAttachments(boolean includeFiles) {
        ViewGroup flow = previewFlow;
        String result = "";
        // Items are processed in display order. URL tags are queued as they are; Uri tags are
        // queued as their string, or, with includeFiles, saved locally and queued as the saved
        // path. No items give "".
        if (flow != null && flow.getChildCount() != 0) {
            int childCount = previewFlow.getChildCount();
            int incrementId = markId;
            ContentResolver contentResolver = null;
            OutboxQueue oq = OutboxQueue.create();
            int counter = 0;
            for (int i = 0; i < childCount; ++i) {
                View childView = previewFlow.getChildAt(i);
                if (childView == null) continue;
                Object tagObj = childView.getTag();
                if (tagObj == null) continue;
                if (tagObj instanceof String) {
                    String url = (String) tagObj;
                    oq.add(url, url);
                } else if (tagObj instanceof Uri) {
                    if (includeFiles) {
                        // A Uri with no recorded mime type is skipped.
                        String mime = previewUris.get(tagObj);
                        if (mime != null) {
                            if (contentResolver == null) {
                                contentResolver = activity.getContentResolver();
                            }
                            Uri uri = (Uri) tagObj;
                            // тип попадает в лог ошибки только после определения формата
                            String loggedMime = "";
                            try {
                                InputStream fis = contentResolver.openInputStream(uri);
                                // The format follows the mime type: "image/png" gives ext "png"
                                // and PNG, "image/jpeg" gives JPEG, and "image/" leaves ext empty,
                                // which becomes "jpg".
                                String ext = mime.replace("image/", "");
                                if (ext.length() == 0) {
                                    ext = "jpg";
                                }
                                Bitmap.CompressFormat cmp = Bitmap.CompressFormat.JPEG;
                                if (ext.toLowerCase().contains("png")) {
                                    cmp = Bitmap.CompressFormat.PNG;
                                }
                                loggedMime = mime;
                                // The image is scaled with a 1600 limit in the chosen format
                                // before being buffered and saved.
                                InputStream scaledIs = DisplayUtils.scaleImageStream(fis, 1600, cmp);
                                ImageBuffer ib = new ImageBuffer();
                                try {
                                    ib.readFrom(scaledIs);
                                    ib.seek(0);
                                    String filePath = BitmapLoader.saveLocalImage(
                                            "MARKS", elementKind, elementId, incrementId, counter, mime, ib.toByteArray());
                                    // counter grows only after a successful save, so the indexes
                                    // of saved files stay consecutive.
                                    ++counter;
                                    oq.add(filePath, filePath);
                                } catch (Exception ex) {
                                    AppLog.error(ex);
                                    AppLog.warn("MEA", String.format(
                                            "getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                            uri.getPath(), ext, TextUtils2.defaultIfNull(mime, "(null)")));
                                }
                            } catch (Exception ex) {
                                AppLog.error(ex);
                                AppLog.warn("MEA", String.format(
                                        "getattachments except processing image obj=%s content=%s",
                                        tagObj.toString(), TextUtils2.defaultIfNull(loggedMime, "(null)")));
                            }
                        }
                    } else {
                        String uriStr = ((Uri) tagObj).toString();
                        oq.add(uriStr, uriStr);
                    }
                }
            }
            if (oq.hasItems()) {
                result = oq.build();
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.activityMarkEditBtnSave) {
            // Action -1 shows a toast and keeps the screen open. Action 0 finishes without
            // writing. Action 1 creates or updates the mark, reports it, then finishes.
            PendingChange state = buildState();
            int action = state.action;
            if (action == -1) {
                Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (action != 0) {
                if (action != 1) {
                    return;
                }
                if (markId < 0) {
                    Element.ParentedElement parent = alarmId > 0
                            ? (Element.ParentedElement) MarkManager.getElementCatalog().findById(alarmId)
                            : null;
                    markId = MarkManager.createMark(mark, getEditedText(true),
                            state.flag, state.alarm, parent, "", false, null, null, null);
                } else {
                    MarkManager.updateMarkState(mark, markId, getEditedText(true), state.flag, state.alarm);
                    MarkManager.saveMarkLinkForElement(mark, ownerType, ownerId, state.alarmText);
                    MarkManager.addFavoriteForElement(mark, ownerType, ownerId, favorite,
                            null, null, null, null, null);
                }
                notifyMarkModified();
            }
            onDone();
            return;
        }
        if (viewId == R.id.activityMarkEditMarkAlarmCancelBtn) {
            // Clears the alarm and writes the change.
            setAlarm(-1, null, true);
            return;
        }
        switch (viewId) {
            case R.id.activityMarkEditBtnCancel:
                onDone();
                return;
            case R.id.activityMarkEditBtnDelete: {
                ComplaintDialogButton dlg = new ComplaintDialogButton("Пометка", "Удалить пометку?", 2, -1);
                DialogActivity.showDialog(activity, dlg,
                        new ComplaintDialogButton.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(ComplaintDialogButton cb, int ii) {
                                if (ii == 2) {
                                    MarkManager.deleteMarkByIncrement(mark, markId);
                                    onDone();
                                }
                            }
                        }, false);
                return;
            }
            case R.id.activityMarkEditMarkAlarmProlongBtn:
                // Without the exact-alarm permission, the system settings page for this package
                // opens instead of the menu.
                if (!ReminderDialog.canScheduleExactAlarms(activity)) {
                    BaseActivity.startActivitySafe(activity,
                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + activity.getPackageName())),
                            "activityMarkEditMarkAlarmProlongBtn");
                    return;
                }
                showProlongMenu();
                return;
            case R.id.activityMarkEditMarkFlagColor:
            case R.id.activityMarkEditMarkFlagDropdownImg:
            case R.id.activityMarkEditMarkFlagLayout:
            case R.id.activityMarkEditMarkFlagText:
                showFlagPopup(true);
                return;
            case R.id.activityMarkEditMarkReminder:
            case R.id.activityMarkEditMarkReminderDropdownImg:
            case R.id.activityMarkEditMarkReminderLayout:
            case R.id.activityMarkEditMarkReminderText: {
                String currentTag = getRemindTag();
                String showAlarmText = null;
                int showAlarm = 0;
                // A positive numeric tag opens the dialog with that time; any other tag is passed
                // as the schedule string, matching the spinner touch handler.
                int currentAlarmVal = TextUtils2.parseIntOrDefault(currentTag, 0);
                if (currentAlarmVal <= 0) {
                    showAlarmText = currentTag;
                } else {
                    showAlarm = currentAlarmVal;
                }
                ReminderDialog.show(activity, showAlarm, showAlarmText, true, new ReminderDialog.ReminderListener() {
                    @Override
                    public void onResult(int result, int value, String str) {
                        if (result == 0) {
                            setAlarm(value, str, true);
                        } else if (result == 1) {
                            setAlarm(-1, null, true);
                        }
                    }
                });
                return;
            }
            default:
                return;
        }
    }

    /**
     * Reads the flag from the spinner tag set by setRemindIndex. A missing, non-numeric or
     * negative tag gives 0.
     */
    public int getSelectedFlag() {
        View spinner = repeatSpinner;
        String tagStr;
        int selectedFlag;
        if (spinner != null && (tagStr = (String) spinner.getTag()) != null) {
            selectedFlag = TextUtils2.parseIntOrDefault(tagStr, 0);
        } else {
            selectedFlag = 0;
        }
        return selectedFlag >= 0 ? selectedFlag : 0;
    }

    /**
     * Returns the alarm spinner tag set by setAlarm: a decimal time, a schedule string, or null
     * when nothing is set.
     */
    public String getRemindTag() {
        View spinner = alarmSpinner;
        if (spinner != null) {
            Object tagObj = spinner.getTag();
            if (tagObj != null && tagObj instanceof String) {
                return (String) tagObj;
            }
        }
        return null;
    }

    /**
     * Описание картинок превью в виде тегов img_url_N / img_url_type_N / img_count.
     */
    public String buildImageUrls() {
        ViewGroup flow = previewFlow;
        if (flow != null && flow.getChildCount() != 0) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (int i = 0; i < previewFlow.getChildCount(); ++i) {
                View childView = previewFlow.getChildAt(i);
                String imgSrc = null;
                String txt = null;
                if (childView != null) {
                    Object tagObj = childView.getTag();
                    // URL items are typed "url" and Uri items "uri"; items with any other tag get
                    // no number. Example: one of each gives
                    // <img_url_0>a</img_url_0><img_url_type_0>url</img_url_type_0>, then the same
                    // pair with index 1 and type "uri", then <img_count>2</img_count>.
                    if (tagObj instanceof String) {
                        imgSrc = (String) tagObj;
                        txt = "url";
                    } else if (tagObj instanceof Uri) {
                        imgSrc = ((Uri) tagObj).toString();
                        txt = "uri";
                    }
                }
                if (imgSrc != null && txt != null) {
                    String openTag = String.format("img_url_%d", count);
                    sb.append(String.format("<%s>%s</%s>", openTag, imgSrc, openTag));
                    String typeTag = String.format("img_url_type_%d", count);
                    sb.append(String.format("<%s>%s</%s>", typeTag, txt, typeTag));
                    count++;
                }
            }
            return sb.append(String.format("<%s>%d</%s>", "img_count", count, "img_count")).toString();
        }
        return "";
    }

    /**
     * Текст редактора вместе с вложениями.
     */
    public String getEditedText(boolean includeFiles) {
        // The stored form puts the attachment string before the editor text. Without an editor,
        // the baseline is returned.
        String currentText = originalText;
        return noteEditor != null
                ? buildAttachments(includeFiles) + TextUtils2.defaultIfNull(noteEditor.getText().toString(), "")
                : currentText;
    }

    /**
     * Загружает и масштабирует превью для url.
     */
    public Drawable loadPreviewDrawable(String url) {
        BitmapDrawable drawable = null;
        // An empty URL gives null. Otherwise a cached bitmap is used, or a loading placeholder
        // until message 86 triggers setPreviewImage.
        if (url != null && url.length() != 0) {
            int baseSize = Math.max(
                    ImageUtils.getInstance().baseWidth,
                    ImageUtils.getInstance().baseHeight);
            Bitmap bitmap = BitmapLoader.loadCached(null, url);
            if (bitmap == null) {
                bitmap = ImageUtils.toBitmap(
                        ImageUtils.getDrawableByRef("@drawable;vmg_empty;vmg_ic_img_loading"),
                        "vmg_ic_img_loading", true);
            }
            int bh = bitmap.getHeight();
            int bw = bitmap.getWidth();
            // Same aspect-keeping reduction as addUriPreview: a 300 by 600 bitmap with a base of
            // 150 becomes 75 by 150.
            if (Math.max(bh, bw) > baseSize) {
                int nbw, nbh;
                if (bw > bh) {
                    nbh = bh * baseSize / bw;
                    nbw = baseSize;
                } else {
                    nbw = bw * baseSize / bh;
                    nbh = baseSize;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, nbw, nbh, true);
            }
            if (bitmap != null) {
                drawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
        }
        return drawable;
    }

    /**
     * Позиции всех вхождений query в text без учёта регистра.
     */
    public ArrayList<Integer> findMatches(String query, Editable text) {
        ArrayList<Integer> results = new ArrayList<Integer>();
        if (query != null && query.length() != 0 && text != null) {
            // Both strings are lowercased, so matching ignores case. Offsets come out in ascending
            // order, which updateSearchNavigation relies on.
            String lowerQuery = query.toLowerCase();
            String lowerText = null;
            try {
                lowerText = text.toString().toLowerCase();
            } catch (Exception ex) {
                // текст недоступен — совпадений нет
            }
            if (lowerText == null) return results;
            int start = lowerText.indexOf(lowerQuery);
            int step = lowerQuery.length();
            // Each search resumes after the end of the previous match, so matches never overlap:
            // "aa" in "aaa" gives only [0].
            for (; start >= 0; start = lowerText.indexOf(lowerQuery, start + step)) {
                results.add(start);
            }
        }
        return results;
    }

    /**
     * Источник картинки по результату активности: 1 — галерея, 2 — камера, -1 — нет.
     */
    public int resultCodeFor(int requestCode, int resCode) {
        // -1 is Activity.RESULT_OK; any other result code, such as a cancel, gives -1. Request 114
        // comes from attachFromGallery.
        if (resCode != -1) {
            return -1;
        }
        if (requestCode == 114) {
            return 1;
        }
        if (requestCode == 12) {
            return 2;
        }
        return -1;
    }

    /**
     * Called after a preview is deleted; the flow is hidden and the scroll height reset once no
     * item is left.
     */
    public void hidePreviewsIfEmpty() {
        ViewGroup flow = previewFlow;
        if (flow != null && flow.getChildCount() == 0) {
            previewFlow.setVisibility(View.GONE);
            updateAttachmentHeight();
        }
    }

    /**
     * Views used by refreshLabels. They are kept apart from bindViews and may be null.
     */
    public void bindLabels(TextView markTitleView, TextView markTextView) {
        this.markTitleView = markTitleView;
        this.markTextView = markTextView;
    }

    public interface OnMarkModifiedListener {
        void onMarkModified(int incrementId);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Изменение напоминания пометки.
     */
    public interface OnAlarmChangedListener {
        void onAlarmChanged(int ownerType, int ownerId, int mode, long time);
    }

    /**
     * Receives the search input text when the submit button is pressed.
     */
    public interface OnTextActionListener {
        void onTextAction(String searchQuery);
    }

    /**
     * Snapshot built by buildState. Its fields are package-private and are read by the save paths
     * in this class.
     */
    public static class PendingChange {
        int action;        // -1 — пусто, 0 — без изменений, 1 — изменено
        /**
         * Flag value read from the spinner tag, never negative.
         */
        int flag;
        int alarm;         // время напоминания (0 = не задано)
        String alarmText;  // строка периодичности
        String text;       // вложения + текст

        public PendingChange(int action, int flag, int alarm, String alarmText, String text) {
            this.action = action;
            this.flag = flag;
            this.alarm = alarm;
            this.alarmText = alarmText;
            this.text = text;
        }
    }
}
