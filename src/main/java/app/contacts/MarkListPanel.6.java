package app.contacts;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.FilterItem;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.forum.BaseFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries.MarkQueryBuilder;
import app.apps.MarkManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.ListenerRegistry;
import app.ui.TextScaler;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class MarkListPanel implements View.OnClickListener
{
    private BaseActivity activity;

    private ArrayList<SearchItem> marks2; // результирующий список закладок
    private ArrayList<SearchItem> marks; // список служебных закладок
    private ImageView iconView;
    private ArrayList<FilterItem> filters; // фильтры
    private MarkListAdapter adapter;
    private BaseFragment appContext;
    private AnchorProvider listener;

    private LinearLayout header;
        private Spinner filterSpinner;
        private LinearLayout alarmLayout;
        private LinearLayout counterLayout;
            private TextView counterText2;
            private ImageView downArrow;
            private ImageView addIcon;
        private ImageView addButton2;
    private LinearLayout bodyRow;
    private TextView flagText;
    private TextView countView;
    private LinearLayout markLayout;
    private FlowLayout flowLayout;

    public int parentId;
    public int elementId;

    private Element.ParentedElement currentParent = null;
    private int maxPriority = -1;
    private int flagId = -1;
    private String filterText = null;

    private int activeFlag;
    private int activeSortFilter;
    private boolean flagSpinnerBusy = false;
    private boolean favoritesOnly = false; // отображать ли только "избранное"?
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    private PopupWindow popup = null; // всплывающее окно
    private int activeMenuId = -1;
    private String elementLabel = "";
    private MarkRow actionRow = null;

    public Runnable pendingAction = null;
    private boolean isRunning = false;
    private boolean autoHide = true;

    // обновить счетчик позиции и стрелки перехода к предыдущей/следующей закладке
    public void updateNavigation()
    {
        if (alarmLayout == null)
            return;
        if (marks2.size() > 0 && activeMenuId >= 0)
        {
            String pos1 = String.valueOf(activeMenuId + 1);
            String pos2 = String.valueOf(marks2.size());
            counterText2.setText(String.format("%s из %s", pos1, pos2));
            TextScaler.scaleText(counterText2);
            counterLayout.setVisibility(View.VISIBLE);
            boolean nextExists = activeMenuId >= 0 && marks2.size() - activeMenuId > 1;
            boolean priorExists = activeMenuId > 0;
            if (downArrow != null)
            {
                int iconDown = nextExists
                    ? R.drawable.vmg_search_round_down
                    : R.drawable.vmg_search_round_down_dark;
                Drawable icon = ImageUtils.getDrawable(activity, iconDown);
                if (icon != null)
                {
                    Drawable bckGround = (Drawable) icon.getConstantState().newDrawable().mutate();
                    DrawableUtils.setImage(downArrow, bckGround);
                }
            }
            if (addIcon != null)
            {
                int iconUp = priorExists
                    ? R.drawable.vmg_search_round_up
                    : R.drawable.vmg_search_round_up_dark;
                Drawable icon = ImageUtils.getDrawable(activity, iconUp);
                if (icon != null)
                {
                    Drawable bckGround = (Drawable) icon.getConstantState().newDrawable().mutate();
                    DrawableUtils.setImage(addIcon, bckGround);
                }
            }
        }
        else
            counterLayout.setVisibility(View.GONE);
    }

    private int lastQueryHash;

    // информация об одной строке списка
    public static class MarkRow
    {
        public MarkRow(boolean isClipboard, boolean isMark, Element element, String text, int flagId, int tabId, int typeId, int docId, int priority, String copyTime)
        {
            this.isClipboard = isClipboard;
            this.isMark = isMark;
            this.element = element;
            this.text = text;
            this.flagId = flagId;
            this.tabId = tabId;
            this.typeId = typeId;
            this.docId = docId;
            this.priority = priority;
            this.copyTime = copyTime;
        }
        public boolean isClipboard;
        public boolean isMark;
        public Element element;
        public String text;
        public int flagId;
        public int tabId;
        public int typeId;
        public int docId;
        public int priority;
        public String copyTime;
    }

    // порядок закладок в списке
    public static final class MarkComparator implements Comparator<SearchItem>
    {
        @Override
        public int compare(SearchItem a, SearchItem b)
        {
            if (a == null && b == null)
                return 0;
            if (b == null)
                return -1;
            if (a == null)
                return 1;
            if (a.isCurrent && !b.isCurrent)
                return -1;
            if (b.isCurrent && !a.isCurrent)
                return 1;
            if (a.isGroup != b.isGroup)
                return a.isGroup ? -1 : 1;
            if (a.isGroup && b.isGroup)
                return a.groupOrder - b.groupOrder;
            else
                return b.weight() - a.weight();
        }
    }

    public static class MarkLoadTask2 extends BaseTask
    {
        private List<SearchItem> resultMarks; // результат выборки
        private List<SearchItem> serviceMarks; // список служебных закладок
        private int interrupts; // счетчик прерываний

        private MarkListPanel panel;
        // параметры для восстановления текущего состояния
        private Element.ParentedElement currentParent;
        private int parentId, elementId, activeFlag, activeSortFilter;
        private boolean favoritesOnly;
        private int maxPriority, flagId;
        private String elementLabel;
        private SearchItem nodeMark; // искусственная закладка для текущего узла
        private String markIdsFilter;
        private String reminderFilter;
        private boolean noMarks;
        private String ownerTag;
        private MarkRow actionRow;

        public MarkLoadTask2(MarkListPanel carrier)
        {
            super();
            resultMarks = new ArrayList<SearchItem>();
            serviceMarks = new ArrayList<SearchItem>();
            markIdsFilter = null;
            reminderFilter = null;
            noMarks = false;
            ownerTag = null;
            nodeMark = null;
            actionRow = null;
            panel = carrier;
            if (panel.marks2 != null)
                resultMarks.addAll(panel.marks2);
            if (panel.marks != null)
                serviceMarks.addAll(panel.marks);

            currentParent = panel.currentParent;
            parentId = panel.parentId;
            elementId = panel.elementId;
            activeFlag = panel.activeFlag;
            activeSortFilter = panel.activeSortFilter;
            favoritesOnly = panel.favoritesOnly;
            maxPriority = panel.maxPriority;
            flagId = panel.flagId;
            elementLabel = panel.elementLabel;

            nodeMark = null;
            if (carrier.appContext != null)
                ownerTag = carrier.appContext.describe();
            actionRow = panel.actionRow;
        }

        private void clearResults()
        {
            currentParent = null;
            maxPriority = -1;
            flagId = -1;
            serviceMarks.clear();
            resultMarks.clear();
        }

        private String buildMarkIds()
        {
            Cursor marksCursor = null;
            ArrayList<Integer> filter = new ArrayList<Integer>();
            filter.add(0);
            try
            {
                marksCursor = DatabaseHelper.rawQuery2(MarkQueryBuilder.markIdsQuery(parentId, elementId));
                if (marksCursor != null && marksCursor.getCount() > 0)
                {
                    if (marksCursor.moveToFirst())
                    {
                        final int idColumn = 0;
                        do
                        {
                            if (interrupts > 0)
                                break;
                            int markId = marksCursor.getInt(idColumn);
                            if (markId > 0)
                                filter.add(markId);
                        }
                        while (marksCursor.moveToNext());
                    }
                }
            }
            finally
            {
                if (marksCursor != null)
                    marksCursor.close();
            }
            return MarkListPanel.buildFilterParams(filter);
        }

        // возвратить первый из списка закладок с указанным id
        private SearchItem findMarkById(int markId)
        {
            if (interrupts > 0)
                return null;

            if (markId < 0)
                return null;

            if (interrupts > 0)
                return null;

            SearchItem result = null;
            for (int j = 0; j < resultMarks.size(); j++)
            {
                final SearchItem mark = resultMarks.get(j);
                if (interrupts > 0)
                    return null;
                if (mark != null && mark.id == markId)
                {
                    result = mark;
                    break;
                }
            }
            return result;
        }

        private void reloadMarks(boolean blank)
        {
            if (interrupts > 0)
                return;

            boolean header = false;
            if (blank)
            {
                flagId = -1;
                maxPriority = -1;
                header = true;
                resultMarks.clear();
            }
            Element root = ElementFactory.findElement(parentId, elementId);
            resultMarks.removeAll(serviceMarks);
            if (interrupts > 0)
                return;
            serviceMarks.clear();
            int grand = 0;
            int markTypeId = 0;
            Element mark = root;
            Element fake = null;
            boolean found = false;
            if (currentParent != null && !currentParent.isHidden())
            {
                mark = currentParent;
                markTypeId = mark.getId();
                fake = mark.getParent();
                if (fake instanceof Element.ParentedElement)
                    grand = fake.getId();
                found = true;
            }
            if (interrupts > 0)
                return;
            if (mark != null)
            {
                int typeId;
                String caption;
                SearchItem nextMark;
                for (Element child : mark.getChildren().items())
                {
                    if (child instanceof Element.ParentedElement && !child.isHidden())
                    {
                        if (interrupts > 0)
                            return;
                        typeId = child.getId();
                        caption = MarkListAdapter.captionOf(child);
                        nextMark = new SearchItem(root, -1, caption, -1, -1, 0, 0, 0, typeId, markTypeId, true, false, -1, -1);
                        serviceMarks.add(nextMark);
                    }
                }
            }

            if (found)
            {
                if (interrupts > 0)
                    return;

                nodeMark = new SearchItem(root, 0, currentParent.getCaption(), 0, 0, 0, 0, 0, grand, grand, true, true, -1, -1);
            }

            if (interrupts > 0)
                return;

            MarkManager.appendMarks(mark, serviceMarks);

            if (interrupts > 0)
                return;

            if (interrupts > 0)
                return;

            int maxEnd = -1;
            int maxFlag = -1;
            String query = MarkQueryBuilder.changedMarksQuery(root, flagId, maxPriority, header);
            Cursor marksCursor = null;
            try
            {
                marksCursor = DatabaseHelper.rawQuery2(query);
                if (marksCursor != null && marksCursor.getCount() > 0)
                {
                    if (marksCursor.moveToFirst())
                    {
                        final int idColumn = 0, startColumn = 1, endColumn = 2, priorityColumn = 3, tkindColumn = 4,
                            alarmColumn = 5, captionColumn = 6, hotIdColumn = 7, tabIdColumn = 8, parentIdColumn = 9;

                        do
                        {
                            if (interrupts > 0)
                                return;
                            final int nextFlagId = marksCursor.getInt(idColumn);

                            int diapStart = marksCursor.getInt(startColumn);
                            int diapEnd = marksCursor.getInt(endColumn);
                            int priority = marksCursor.getInt(priorityColumn);
                            int kindId = marksCursor.getInt(tkindColumn);
                            int alarmId = marksCursor.getInt(alarmColumn);
                            String caption = marksCursor.getString(captionColumn);
                            int hotId = marksCursor.getInt(hotIdColumn);
                            int query2TabId = marksCursor.getInt(tabIdColumn);
                            int markParentId = marksCursor.getInt(parentIdColumn);

                            SearchItem oldMark = findMarkById(nextFlagId);

                            boolean needCreate = priority >= 0 && oldMark == null && markParentId == markTypeId;

                            boolean volatileTemp = false;
                            if (needCreate)
                            {
                                if (interrupts > 0)
                                    return;
                                SearchItem volatileMark = new SearchItem(root, nextFlagId, caption, kindId, alarmId, priority,
                                    diapStart, diapEnd, markTypeId, -1, false, false, hotId, query2TabId);
                                resultMarks.add(volatileMark);
                                volatileTemp = true;
                            }
                            else
                            {
                                if (interrupts > 0)
                                    return;
                                if (oldMark != null)
                                {
                                    if (interrupts > 0)
                                        return;
                                    if (priority > -1 && oldMark.parentId == markParentId)
                                    {
                                        oldMark.rangeStart = diapStart;
                                        oldMark.rangeEnd = diapEnd;
                                        oldMark.priority = priority;
                                        oldMark.kind = kindId;
                                        oldMark.alarm = alarmId;
                                        oldMark.caption = caption;
                                        volatileTemp = true;
                                    }
                                    else
                                    {
                                        // удаляем его из указателей
                                        resultMarks.remove(oldMark);
                                    }
                                }
                                else
                                {
                                    AppLog.warn("EMRC", elementLabel + "!!! not found changed mark with id=" +
                                        String.valueOf(nextFlagId));
                                }
                            }
                            if (volatileTemp)
                            {
                                if (nextFlagId > maxFlag)
                                    maxFlag = nextFlagId;
                                if (diapEnd > maxEnd)
                                    maxEnd = diapEnd;
                            }
                        }
                        while (marksCursor.moveToNext());
                    }
                }

            }
            finally
            {
                if (marksCursor != null)
                    marksCursor.close();
            }
            if (interrupts > 0)
                return;
            if (maxFlag > flagId)
                flagId = maxFlag;
            if (interrupts > 0)
                return;
            if (maxEnd > maxPriority)
                maxPriority = maxEnd;
            if (interrupts > 0)
                return;
            resultMarks.addAll(serviceMarks);
            if (interrupts > 0)
                return;
            Collections.sort(resultMarks, new MarkComparator());
            if (interrupts > 0)
                return;
            Collections.sort(serviceMarks, new MarkComparator());
            if (interrupts > 0)
                return;
            noMarks = MarkQueryBuilder.countMarks(elementId, parentId) == 0;
        }

        private void saveState()
        {
            if (panel == null)
                return;
            panel.currentParent = currentParent;
            panel.maxPriority = maxPriority;
            panel.flagId = flagId;
        }

        @Override
        public boolean isContextAlive()
        {
            return panel != null && BaseActivity.isAlive(panel.activity);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isContextAlive())
                return null;

            if (interrupts > 0)
                return null;

            Void result = null;
            Element root = ElementFactory.findElement(parentId, elementId);

            if (activeFlag > 0 || activeSortFilter > 0 || favoritesOnly)
            {
                Cursor marksCursor = null;
                String query = MarkQueryBuilder.filteredMarksQuery(root, maxPriority, flagId, activeFlag, activeSortFilter, false);
                int maxPrior = -1;
                int maxFlag = -1;
                try
                {
                    marksCursor = DatabaseHelper.rawQuery2(query);
                    if (marksCursor != null && marksCursor.getCount() > 0)
                    {
                        if (marksCursor.moveToFirst())
                        {
                            final int flagIdColumn = 0, startColumn = 1, endColumn = 2, priorityColumn = 3, tkindColumn = 4,
                                alarmColumn = 5, captionColumn = 6, hotIdColumn = 7, tabIdColumn = 8, parentIdColumn = 9;

                            do
                            {
                                if (interrupts > 0)
                                    return null;

                                int markId = marksCursor.getInt(flagIdColumn);
                                int diapStart = marksCursor.getInt(startColumn);
                                int diapEnd = marksCursor.getInt(endColumn);
                                int priority = marksCursor.getInt(priorityColumn);
                                int kindId = marksCursor.getInt(tkindColumn);
                                int alarmId = marksCursor.getInt(alarmColumn);
                                String caption = marksCursor.getString(captionColumn);
                                int hotId = marksCursor.getInt(hotIdColumn);
                                int query2TabId = marksCursor.getInt(tabIdColumn);
                                int markParentId = marksCursor.getInt(parentIdColumn);

                                if (favoritesOnly)
                                {
                                    // пропустить, если этот пункт не избранный
                                    if (!MarkManager.isFavorite(query2TabId, markParentId))
                                        continue;
                                }

                                SearchItem oldMark = findMarkById(markId);
                                boolean result2 = false;
                                boolean needCreate = priority >= 0 && oldMark == null;
                                if (needCreate)
                                {
                                    if (interrupts > 0)
                                        return null;
                                    SearchItem volatileMark = new SearchItem(root, markId, caption,
                                        kindId, alarmId, priority, diapStart, diapEnd, hotId, -1, false, false, query2TabId, markParentId);
                                    resultMarks.add(volatileMark);
                                    result2 = true;
                                }
                                else
                                {
                                    if (interrupts > 0)
                                        return null;

                                    if (oldMark != null)
                                    {
                                        if (priority > -1)
                                        {
                                            oldMark.rangeStart = diapStart;
                                            oldMark.rangeEnd = diapEnd;
                                            oldMark.priority = priority;
                                            oldMark.kind = kindId;
                                            oldMark.alarm = alarmId;
                                            oldMark.caption = caption;
                                            oldMark.hotId = hotId;
                                            result2 = true;
                                        }
                                        else
                                        {
                                            // удаляем его из указателей
                                            resultMarks.remove(oldMark);
                                        }
                                    }
                                    else
                                    {
                                        AppLog.warn("EMRC", elementLabel + "!!! not found changed mark with id=" +
                                            String.valueOf(markId));
                                    }
                                }
                                if (result2)
                                {
                                    if (diapEnd > maxPrior)
                                        maxPrior = diapEnd;
                                    if (markId > maxFlag)
                                        maxFlag = markId;
                                }
                            }
                            while (marksCursor.moveToNext());
                        }
                    }
                }
                finally
                {
                    if (marksCursor != null)
                        marksCursor.close();
                }

                if (interrupts > 0)
                    return null;

                if (maxPrior > this.maxPriority)
                    this.maxPriority = maxPrior;
                if (interrupts > 0)
                    return null;

                if (maxFlag > this.flagId)
                    this.flagId = maxFlag;
                if (interrupts > 0)
                    return null;

                Collections.sort(resultMarks, new MarkComparator());
            }
            else
            {
                if (interrupts > 0)
                    return null;

                reloadMarks(false);
            }

            if (interrupts > 0)
                return null;

            markIdsFilter = buildMarkIds();
            reminderFilter = MarkListPanel.buildReminderFilter(elementId, parentId);

            return result;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // если объект закладок уже недоступен
                if (!isContextAlive())
                    return;

                if (interrupts > 0)
                    clearResults();

                saveState();

                panel.marks2.clear();
                panel.marks2.addAll(resultMarks);

                panel.marks.clear();
                panel.marks.addAll(serviceMarks);
                if (panel.adapter != null)
                    panel.adapter.notifyDataSetChanged();

                panel.refreshEmptyState();
                panel.updateHeaderTexts(this.markIdsFilter, this.reminderFilter);

                panel.showMarkRow(this.nodeMark);

                panel.showClipboardRow(actionRow);
            }
            finally
            {
                ListenerRegistry.onTaskEnd(ownerTag);
            }
        }

        @Override
        protected void onPreExecute()
        {
            this.interrupts = 0;
            ListenerRegistry.onTaskStart(ownerTag);
            AppLog.debug("EMRC", toString() + " onPreExecute");
        }
    }
}
