package app.contacts;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.s1_2;

import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.apps.MarkManager;
import app.forum.BaseFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.DisplayUtils;
import app.ui.ImageUtils;
import ui.Logger2;
import app.ui.OutboxQueue;
import app.ui.TextScaler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class MarkListPanel  implements View.OnClickListener {

    private RelativeLayout relativeLayout;

    private MarkListAdapter adapter;

    private MarkFilterAdapter adapterHelper;

    private ArrayList<SearchItem> marks;

    private ArrayList<FilterItem> filters;

    private ArrayList<FilterItem> folders;

    private MarkFilterAdapter itemSelector;

    private MarkFilterAdapter dataSource3;

    private LinearLayout emojiRow = null;

    private LinearLayout addLayout = null;

    private TextView flagText = null;

    private LinearLayout actionLayout = null;

    private LinearLayout actionLayout2 = null;

    private ImageButton addButton = null;

    private ImageButton filterButton = null;

    private EditTextWithKeyPrelistener messageInput = null;

    private FlowLayout flowLayout = null;

    private RelativeLayout bottomPanel = null;

    private ImageView iconImage = null;

    private LinearLayout bottomLayout = null;

    private ImageView favoriteStar = null;

    private Element.ParentedElement currentParent = null;

    private int maxPriority = -1;

    private boolean ignoreTypeEvent = false;

    private boolean favoritesOnly = false;

    private BaseFragment appContext;

    public int elementId;

    public int parentId;

    private MarkListAdapter.OnMarkClickListener markActionCallback;

    private MarkListAdapter.OnMarkClickListener copyAction;

    private View.OnClickListener clickListener;

    private AnchorProvider listener;

    private DoneCallback callback;

    private PopupWindow popup = null;

    private BaseActivity activity;

    private boolean filterEnabled = false;

    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();

    private boolean isRunning = false;

    public Runnable pendingAction = null;

    private View.OnTouchListener touchListener;

    private View.OnLongClickListener longClickListener;

    private View.OnDragListener dragListener;

    // Число с русским окончанием: "ок" для 0, 5-20 и т.п., "ка" для 1, "ки" для 2-4
    public static String formatCountWithEnding(String stem, int count) {
        if (count <= 0) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
        }

        int lastDigit = count % 10;
        if (count % 100 / 10 == 1) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
        }

        if (lastDigit == 1) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ка";
        }

        if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4) {
            return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ки";
        }

        return String.valueOf(count) + " " + TextUtils2.defaultIfNull(stem, "") + "ок";
    }

    private void showMarkRow(SearchItem mark) {

        boolean isCreateMode = (mark != null);

        if (actionLayout2 == null) {
            return;
        }

        if (isCreateMode) {
            actionLayout2.removeAllViews();
            
            View view = activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            actionLayout2.addView(view);

            MarkListAdapter.ViewHolder holder = MarkListAdapter.createViewHolder (view);
            MarkListAdapter.fillViewForMark(activity, mark, holder, 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            copyAction.onMarkClick(mark);
                        }
                    }, null, touchListener, dragListener, longClickListener, clickListener,
                    appContext, false, false);
       }
        actionLayout2.setVisibility(isCreateMode ?  View.VISIBLE : View.GONE);
    }

    private Element buildElement() {

        Element element = null;
        if (elementId > 0 && parentId > 0) {

            element = ElementFactory.getElement (parentId, elementId);
        }
        return element;
    }

     public static String getFlagName(int flagValue) {
        switch (flagValue) {
            case 0: return "Не установлен";
            case 1: return "Синий";
            case 2: return "Черный";
            case 3: return "Желтый";
            case 4: return "Не забыть!";
            case 5: return "Зеленый";
            default: return "Не установлен";
        }
    }

    public static String getFilterName(int flagValue) {
        switch (flagValue) {
            case 0: return "Все";
            case 1: return "Синие";
            case 2: return "Черные";
            case 3: return "Желтые";
            case 4: return "Не забыть!";
            case 5: return "Зеленые";
            default: return "Все";
        }
    }

    public static String buildFilterImageUrl( int filterMode, boolean grayColor) {
        return "$user_image;@drawable;vmg_empty_scale=1.25f;" +
                getFlagIconName(filterMode, grayColor) +
                "*scale=2f";
    }

    public static String buildFilterParams(ArrayList<Integer> types) {

        StringBuilder sb = new StringBuilder();
        sb.append("$filter_image;base=0,flag;");

        if (types == null || types.size() == 0) {
            return sb.toString();
        }

        Collections.sort(types, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Обработка null значений
                if (a == null && b == null) return 0;
                if (a == null) return 1;      // null в конец
                if (b == null) return -1;

                // Если элементы равны
                if (a.intValue() == b.intValue()) return 0;

                // 5 идет после 1, но перед значениями от 2 и выше
                if (a.intValue() == 5) {
                    return (b.intValue() >= 2) ? -1 : 1;
                }
                if (b.intValue() == 5) {
                    return (a.intValue() >= 2) ? 1 : -1;
                }

                // Обычное сравнение по возрастанию для всех остальных
                return a.intValue() - b.intValue();
            }
        });

        for (int i = 0; i < types.size(); i++) {
            int type = types.get(i).intValue();
            if (type > 0) {
                sb.append(String.format("next=%d,flag;", (int) type));
            }
        }
        return sb.toString();
    }

    public static void startMarkEditActivityForIds (BaseActivity activity, int type, int ownerId, int chatId,
            int flagStyle, int reminderAt, int endTime, String text, int parentId,
            int objectId, int mino, String reason, String searchText) {

        if (activity == null) {
            return;
        }

        // Создаем Intent для открытия MarkEditActivity
        Intent intent = new Intent(activity, MarkEditActivity.class);

        BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(mino, objectId));

        String msg = "(none)";

        if (type >= 0) {

            msg = String.valueOf(type);
            String periodicReminder = MarkManager.getMarkPeriod(ownerId, chatId);
            BundleUtils.putInt(intent, "mark_ser_id", ownerId);
            BundleUtils.putInt(intent, "mark_num_id", chatId);
            BundleUtils.putInt(intent, "mark_increment_id", type);
            BundleUtils.putInt(intent, "mark_flag", flagStyle);
            BundleUtils.putInt(intent, "mark_reminder", reminderAt);
            BundleUtils.putString(intent, "mark_periodic_reminder", TextUtils2.defaultIfNull(periodicReminder, ""));
            BundleUtils.putInt(intent, "mark_date_modify", endTime);
            BundleUtils.putString(intent, "mark_text", text);
            BundleUtils.putInt(intent, "mark_folder_id", parentId);

            if (!TextUtils2.isBlank(searchText)) {

                BundleUtils.putString(intent, "mark_search_text", searchText);
            }
        }

        // Открываем MarkEditActivity
        BaseActivity.launchForResult(activity, intent, 3113, String.format("emrc:mark_edit e=%d:%d incr=%s r=%s",
                        (int) mino, (int) objectId, msg, TextUtils2.defaultIfNull(reason, "(null)")));
    }

     public static String getFlagIconName( int flag, boolean grayColor) {

        String iconName = grayColor ? ("vmg_flag_outline_gray") :

                ("vmg_flag_outline_white");

        switch (flag) {
            case 1: iconName = "vmg_atton_blue"; break;
            case 2: iconName = "vmg_atton_black"; break;
            case 3: iconName = "vmg_atton_yellow"; break;
            case 4: iconName = "vmg_atton_red"; break;
            case 5: iconName = "vmg_atton_green"; break;
        }
        return iconName;

    }

    public static void startMarkEditForElement(BaseActivity activity, SearchItem mark, int objId, int mino, String reason) {

        startMarkEditActivity(activity, mark, objId, mino, reason, null);
    }

    private Element.ParentedElement findSelectedElement(int parentId) {

        if (parentId <= 0) {
            return null;
        }

        Element.ParentedElement selectedElement = null;

        Element selEl = buildElement();

        if (selEl != null) {

            Element.ParentedElement parent13 = (Element.ParentedElement) ElementFactory.getElement(parentId, 13);
            if (isDescendantOf(parent13, selEl)) {
                selectedElement = parent13;
            }
        }

        return selectedElement;
    }

    public static void startMarkEditActivity (BaseActivity activity, SearchItem mark,
            int objId, int mino, String reason, String searchText) {

        if (activity == null) {
            return;
        }

        // Создаем Intent для открытия MarkEditActivity
        Intent intent = new Intent(activity, MarkEditActivity.class);

        BundleUtils.putString(intent, "bundle_param_element", Element.formatIdPair(mino, objId));

        String msg = "(none)";

        if (mark != null) {

            msg = String.valueOf(mark.type);
            BundleUtils.putInt(intent, "mark_ser_id", mark.ownerId);
            BundleUtils.putInt(intent, "mark_num_id", mark.chatId);
            BundleUtils.putInt(intent, "mark_increment_id", mark.type);
            BundleUtils.putInt(intent, "mark_flag", mark.flagStyle);
            BundleUtils.putInt(intent, "mark_reminder", mark.reminderAt);
            BundleUtils.putString(intent, "mark_periodic_reminder",
                    TextUtils2.defaultIfNull(MarkManager.getMarkPeriod(mark.ownerId, mark.chatId), ""));
            BundleUtils.putInt(intent, "mark_date_modify", mark.endTime);
            BundleUtils.putString(intent, "mark_text", mark.text);
            BundleUtils.putInt(intent, "mark_folder_id", mark.parentId);

            if (!TextUtils2.isBlank(searchText)) {

                BundleUtils.putString(intent, "mark_search_text", searchText);
            }
        }

        // Открываем MarkEditActivity
        BaseActivity.launchForResult(activity, intent, 3113, String.format("emrc:mark_edit e=%d:%d incr=%s r=%s",
                        (int) mino, (int) objId, msg, TextUtils2.defaultIfNull(reason, "(null)")));
    }

    public static void showMarkEditActivity( BaseActivity activity, SearchItem mark, Element element, String reason) {

        if (element == null) {

            Logger2.logError("EMRC", "showMarkEditActivity no element");
            return;
        }

        startMarkEditActivity(activity, mark, element.getId(), element.getType(), reason, null);
    }

    private String buildAttachmentsData() {

        String text = messageInput.getText().toString();

        int filterCount = getFilterCount();
        OutboxQueue outboxQueue = OutboxQueue.create();

        if (filterCount > 0) { // если фильтров нет, не заполняем аттачи

            int cur = MarkManager.nextIncrementId();
            int pn = 0;
            ContentResolver cr = null;

            for (Map.Entry<Object, String> entry : attachments.entrySet()) {

                Object obj = entry.getKey();
                if (obj == null) {
                    continue;
                }

                if (cr == null) {
                    cr = activity.getContentResolver();
                }

                if (obj instanceof Uri) {

                    Uri uri = (Uri) obj;
                    InputStream is = null;
                    String e = "";

                    try {
                        is = cr.openInputStream(uri);
                        String content = entry.getValue();
                        if (content != null) {
                            e = content.replace("image/", "");
                        }
                        if (e.length() == 0) {
                            e = "jpg";
                        }

                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if (e.toLowerCase().contains("png")) {

                            format = Bitmap.CompressFormat.PNG;
                        }

                        String cont = entry.getValue();

                        is = DisplayUtils.scaleImageStream(is, 1600, format);

                        ImageBuffer o = new ImageBuffer();

                        try {

                            o.readFrom(is);
                            o.seek(0);

                            String localUrl = BitmapLoader.storeLocalImage("MARKS", elementId, parentId, cur, pn, cont, o.getData());

                            pn++;

                            outboxQueue.put(localUrl, localUrl);

                        } catch (Exception ex) {

                            Logger2.logException(ex);

                            Logger2.logError("EMRC", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                            uri.getPath(), e, TextUtils2.defaultIfNull(cont, "(null)")));

                        }

                    } catch (Exception ex) {

                        Logger2.logException(ex);

                        Logger2.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                        obj.toString(), TextUtils2.defaultIfNull(entry.getValue(), "(null)")));
                    }
                }

            }
        }

        outboxQueue.setText(text);

        String attachmentsData = outboxQueue.build();

        return attachmentsData;
    }

    private void showFilterPopup(boolean shown) {

        if (popup != null) {

            BaseActivity.dismissPopup(popup);
            popup = null;
        }

        if (!shown) { // попап не нужен

            return;
        }

        if (addButton != null) {

            LinearLayout popupLayout = null;
            popupLayout = new LinearLayout(activity);
            popupLayout.setOrientation(LinearLayout.VERTICAL);

            s1_2.a_2 lp = new s1_2.a_2(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            popupLayout.setLayoutParams(lp);

            final BaseActivity host = activity;
            addFilterItem(host, popupLayout, 0);
            addFilterItem(host, popupLayout, 1);
            addFilterItem(host, popupLayout, 5);
            addFilterItem(host, popupLayout, 2);
            addFilterItem(host, popupLayout, 3);
            addFilterItem(host, popupLayout, 4);

            // Получаем координаты кнопки на экране
            int[] buttonLocation = new int[2];
            addButton.getLocationOnScreen(buttonLocation);
            int x = buttonLocation[0]; // координата X кнопки
            int y = buttonLocation[1]; // координата Y кнопки

            // Получаем размеры кнопки
            addButton.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int buttonWidth = addButton.getMeasuredWidth();
            int buttonHeight = addButton.getMeasuredHeight();

            Point p = getAnchorPoint();
            int rootWidth = p.x;
            int rootHeight = p.y;

            int adjustedX = x;
            if (x + buttonWidth > rootWidth) {
                adjustedX = rootWidth - buttonWidth;
            }

            int adjustedY = y;
            if (y + buttonHeight > rootHeight) {
                adjustedY = rootHeight - buttonHeight;
            }

            popup = new PopupWindow(activity);

            // Настраиваем PopupWindow
            popup.setContentView(popupLayout); // Устанавливаем макет
            popup.setBackgroundDrawable(ImageUtils.loadDrawable(activity, android.R.color.white)); // Устанавливаем фон
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT); // Ширина
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // Высота
            popup.setOutsideTouchable(true); // Закрыть при нажатии вне поп-апа

            // Измеряем размеры layout
            popupLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), // Ширина
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)  // Высота
            );

            // Получаем размеры содержимого
            int popupHeight = popupLayout.getMeasuredHeight();

            // Показываем попап над кнопкой
            int dyOffset = -(buttonHeight + popupHeight);
            popup.showAsDropDown(addButton, 0, dyOffset);

        }

    }

    public static String buildReminderFilter(int objId, int mino) {

        final ArrayList<Integer> types = new ArrayList<>();
        types.add(0);

        boolean isRpv = false;
        boolean isOverdue = false;

        Cursor cursor = null;
        try {

            String query = DbQueries.MarkQueryBuilder.selectReminders(mino, objId);

            cursor = DatabaseHelper.rawQuery2(query);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                boolean found = false;
                boolean foundOverdue = false;

                do {

                    int reminderAt = cursor.getInt(0);
                    int endTime = cursor.getInt(1);

                    if (endTime > 0) {

                        int now = (int) (System.currentTimeMillis() / 1000L);

                        if (endTime <= now) { // просрочка

                            foundOverdue = true;

                        } else {

                            if (reminderAt > 0 && reminderAt <= now) { // напоминание уже наступило

                                foundOverdue = true;
                            }

                            found = true;
                        }
                    }

                } while (cursor.moveToNext());

                isRpv = found;
                isOverdue = foundOverdue;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String elementId = Element.buildTalvovanId(objId, mino);
        if (!isRpv) {

            int count = DbQueries.MarkEntrySql.countForElement(elementId);
            isRpv = count > 0;
        }

        if (!isOverdue) {

            NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {

                if (SessionManager.isSdkAtLeast(23)) { // Android 6.0+

                    StatusBarNotification[] notifications = nm.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification == null) {
                                continue;
                            }

                            String tag = notification.getTag();
                            if (tag != null) {
                                boolean isMiniTel = tag.contains("minitel=") &&
                                        tag.contains(",objid=") &&
                                        tag.contains(",objtype=");

                                if (isMiniTel) {

                                    TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tag);
                                    scanner.readUntilString("minitel=");
                                    String id = scanner.readUntilString(",objid=");

                                    isOverdue = id.equals(elementId);
                                    if (isOverdue) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (isRpv) {

            types.add(1);
        }

        if (isOverdue) {

            types.add(2);
        }

        String filter = buildAlarmFilter (types);

        return filter;
    }

    public static String getClockImageUrl(boolean isEnabled, boolean isElement) {
        return buildClockImageUrl(isEnabled, isElement, false);
    }

    public static String buildClockImageUrl( boolean isEnabled, boolean isElement, boolean isFormatted) {
        String url = "$user_image;@drawable;vmg_empty_scale=" + (!isFormatted ? "1.25f;" : "2.75f;");

        if (!isEnabled) {

            url += !isElement ? ("vmg_clock_outline_white") :
                    ("vmg_clock_outline_gray");
        } else {
            url += "vmg_clock_color";
        }

        url += !isFormatted ? ("*scale=2f") :
                ("");

        return url;
    }

    private int getFilterTagId() {

        int typeFilter = 0;
        if (addButton != null) {

            String tag = (String) addButton.getTag();
            if (tag != null) {
                typeFilter = TextUtils2.parseIntOrDefault(tag, 0);
            }
        }
        return typeFilter;
    }

    // Функция для получения значения фильтра из тега кнопки
    private String getFolderTag() {
        String folderTag = null;

        if (filterButton != null) {
            Object tag = filterButton.getTag();
            if (tag != null && tag instanceof String) {
                folderTag = (String) tag;
            }
        }

        return folderTag;
    }

    public static void goToMarkFolder(BaseActivity activity, SearchItem mark) {

        if (activity == null || mark == null) {
            Logger2.logError("EMRC", "goToMarkFolder input error");
            return;
        }

        if (mark.isOwned || mark.isSystem) {
            Logger2.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        Element element = mark.category;
        if (element == null) {
            Logger2.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        BaseActivity.openFolder(activity, element, mark.parentId, false);
    }

    private boolean isFirstMarkFolder() {
        if (marks == null || marks.size() == 0) {
            return false;
        }

        SearchItem item = marks.get(0);
        if (item == null) {
            return false;
        }

        return item.isSystem;
    }

    private void addFilterItem(Context context, LinearLayout dlg, int flag) {

        if (dlg == null || context == null) {
            return;
        }

        BaseActivity host = activity;

        if (BaseActivity.isActive(host)) {

            LayoutInflater inflater = BaseActivity.getInflater(host);
            View dlgContent = inflater.inflate(R.layout.mark_filter_item_layout, null, false);

            // Получаем ссылки на компоненты интерфейса
            ImageView imgView = dlgContent.findViewById(R.id.markFilterImg);
            ImageView animatedImgView = dlgContent.findViewById(R.id.markFilterAnimatedImg);
            TextView textView = dlgContent.findViewById(R.id.markFilterText);
            LinearLayout dlgLayout = dlgContent.findViewById(R.id.markFilterTotalLayout);

            String flagImageUrl = MarkListPanel.buildFilterImageUrl(flag, false);
            imgView.setImageDrawable(ImageUtils.drawableFromRef(flagImageUrl));
            animatedImgView.setVisibility(View.GONE);

            TextScaler.setTextSize(textView, context, TextScaler.baseTextSize * 1.5F);
            String clarification = MarkListPanel.getFlagName(flag);
            textView.setText(clarification);
            textView.setPadding(0, 0, TextScaler.dpToPx(5.0F, context), 0);

            dlgLayout.setTag(String.valueOf(flag));
            dlgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    int newix = 0;
                    if (tag != null) {
                        newix = TextUtils2.parseIntOrDefault(tag, 0);
                    }

                    setAlarmFilter(newix);

                    showFilterPopup(false);
                }
            });

            dlg.addView(dlgContent);
        }
    }

}
