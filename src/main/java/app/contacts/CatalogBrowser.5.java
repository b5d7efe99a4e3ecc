package app.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogEntry;
import app.adapter.CatalogRow;
import app.adapter.CatalogUser;
import app.adapter.ContactListAdapter;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.CatalogItem;
import app.model.ContactActions;
import app.model.Element;
import app.session.ContactInfo;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.CatalogNodes;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class CatalogBrowser implements View.OnClickListener
{
    private static boolean contactsMode = true;
    private static SoftReference<ContactInfo> sessionCache = null;

    private LinearLayout rootLayout = null;
    private HorizontalScrollView breadcrumbScroll = null;
    private LinearLayout contentLayout = null;
    private TextView titleView = null;
    private ExpandableListView groupList = null;
    private ExpandableListView childList = null;
    private ListView hitList = null;
    private ImageView arrowView = null;
    private LinearLayout bottomBar = null;
    private ImageView backButton = null;
    private BaseActivity activity;
    private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

    private ArrayList<CatalogRow> items = new ArrayList<CatalogRow>();
    private ContactListAdapter baseAdapter = null;
    private HashSet<Element> selectedGroups = null;
    private boolean filterActive = false;

    private ArrayList<CatalogItem> groupItems = new ArrayList<CatalogItem>();
    private CatalogAdapter2 groupAdapter = null;
    private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList<CatalogNodes.CatalogGroup>();
    private CatalogAdapter contactAdapter = null;

    private ArrayList<CatalogEntry> contactItems = contactsMode ? new ArrayList<CatalogEntry>() : null;
    private UserCatalogExpandableAdapter contactListAdapter = null;

    /** Поисковые запросы, ответы на которые ещё ожидаются. */
    private HashSet<String> names = new HashSet<String>();

    int activeRequests = 0;

    private SubgroupUsersTask currentSubgroupTask = null;

    public void addGroupToContacts(CatalogEntry group, MemberSelection state)
    {
    	if (!NetClient.isOnline())
    	{
    		if (BaseActivity.isActive(activity))
    		{
                Toast.makeText(activity,
                               "Нельзя выполнить действие, нет связи с сетью",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroup nclient not online");
    		}
    		return;
    	}

    	if (state == null)
    		state = splitGroupMembers(group);

        String reason = null;

	    // Невозможно вычислить участников группы.
	    if (state == null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity,
                               "Нельзя выполнить действие, неизвестная ошибка",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroupToContacts no state");
    	    }
            return;
        }

    	// В группе нет пользователей.
        if (!state.hasPendingMembers())
        {
        	reason = "Нельзя выполнить действие, в группе нет пользователей";
        }
        else
        // В группе все пользователи уже имеются в контактах.
	    if (!state.hasAddedMembers())
        {
        	reason = "Нельзя выполнить действие, все пользователи уже добавлены";
        }

        if (reason != null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", String.format("addGroup no add reason=\"%s\"", reason));
            }
            return;
        }

        ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник",
			String.format("Добавить пользователей группы" +
					      " \"%s\" в соответствующую группу контактов?",
					      group.getName()),
			2,
			-1);

        final CatalogEntry selectedGroup = group;
        final MemberSelection selectionCopy = state;
        DialogActivity.showDialog(activity,
                                  dialog,
                                  new ComplaintDialogButton.ChoiceListener()
        {
            @Override
            public void onChoiceSelected(ComplaintDialogButton sender,int button_id)
            {
            	if (button_id == 2)
            	{
                    ArrayList<Integer> groupMembers = new ArrayList<Integer>();
                    if (selectionCopy.pendingMembers != null)
                    {
                    	for (CatalogUser user : selectionCopy.pendingMembers)
                    		if (user != null)
                    			groupMembers.add(user.getUserId());
                    }

                    // Добавление группы в контакты.
                    SessionManager.IntPair groupId = selectedGroup.getGroupId();
                    ContactInfo contact = ContactActions.createContactGroup(selectedGroup.getName(),
                                                                            groupId,
                                                                            groupMembers,
                                                                            activity.getAccountInfo(),
                                                                            null);
                    if (contact != null)
                        sessionCache = new SoftReference<ContactInfo>(contact);
            	}
            }
        },
        false);
    }

    /**
     * Помещает в контакты пользователей группы/подгруппы.
     */
    public void addGroupEntryToContacts(CatalogNodes.CatalogGroup group, MemberSelection state)
    {
    	if (!NetClient.isOnline())
    	{
    		if (BaseActivity.isActive(activity))
    		{
                Toast.makeText(activity,
                               "Нельзя выполнить действие, нет связи с сетью",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroup nclient not online");
    		}
    		return;
    	}

    	if (state == null)
    	{
    		ArrayList<String> unknownSubgroups = new ArrayList<String>();
    		boolean includeSubgroups = true;

    		// Собираем идентификаторы подгрупп; скрытая подгруппа сбрасывает флаг включения.
    		for (int i = 0; i < group.children.size(); i++)
    		{
    			CatalogNodes.CatalogGroup subgroup = group.children.get(i);
                if (subgroup == null)
                    continue;

                if (subgroup.hidden)
                {
                    includeSubgroups = false;
                    continue;
                }

                unknownSubgroups.add(subgroup.id);
    		}

            state = splitSelectedMembers(group.getUserCount(),
                                         group.getContactCount(),
                                         group.name,
                                         group.hidden,
    		                             includeSubgroups,
    		                             unknownSubgroups);
    	}

        String reason = null;

	    // Невозможно вычислить участников группы.
	    if (state == null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity,
                               "Нельзя выполнить действие, неизвестная ошибка",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroupToContacts no state");
    	    }
            return;
        }

    	// В группе нет пользователей.
        if (!state.hasPendingMembers())
        {
        	reason = "Нельзя выполнить действие, в группе нет пользователей";
        }
        else
        // В группе все пользователи уже имеются в контактах.
	    if (!state.hasAddedMembers())
        {
        	reason = "Нельзя выполнить действие, все пользователи уже добавлены";
        }

        if (reason != null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", String.format("addGroup no add reason=\"%s\"", reason));
            }
            return;
        }

        ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник",
			String.format("Добавить пользователей группы" +
					      " \"%s\" в соответствующую группу контактов?",
					      group.name),
			2,
			-1);

        final CatalogNodes.CatalogGroup selectedGroup = group;
        final MemberSelection selectionCopy = state;
        DialogActivity.showDialog(activity,
                                  dialog,
                                  new ComplaintDialogButton.ChoiceListener()
        {
            @Override
            public void onChoiceSelected(ComplaintDialogButton sender,int button_id)
            {
            	if (button_id == 2)
            	{
                    ArrayList<Integer> groupMembers = new ArrayList<Integer>();
                    if (selectionCopy.pendingIds != null)
                    {
                    	for (String memberId : selectionCopy.pendingIds)
                    	{
                            if (memberId == null)
                                continue;

                            SessionManager.IntPair pair = Element.parseId(memberId);
                    		if (pair != null && pair.minor > 0)
                    			groupMembers.add(pair.minor);
                    	}
                    }

                    // Добавление группы в контакты.
                    SessionManager.IntPair groupId = Element.parseId(selectedGroup.id);
                    ContactInfo contact = ContactActions.createContactGroup(selectedGroup.name,
                                                                            groupId,
                                                                            groupMembers,
                                                                            activity.getAccountInfo(),
                                                                            null);
                    if (contact != null)
                        sessionCache = new SoftReference<ContactInfo>(contact);
            	}
            }
        },
        false);
    }
    
    public void updateResults(ArrayList<CatalogRow> items, String query)
    {
        updateResultsForQuery(items, query, true);
    }

    /**
     * Добавляет пришедшие записи поиска к списку результатов.
     * 
     * @param newItems список записей соответствующих поисковому запросу.
     * @param query поисковый запрос.
     * @param pruneList принимать ли записи только для ожидаемого запроса.
     */
    public void updateResultsForQuery(ArrayList<CatalogRow> newItems,
                                      String query,
                                      boolean pruneList)
    {
    	// Результат запроса, которого нет среди ожидаемых, отбрасывается.
    	if (pruneList)
    	{
	    	if (!names.remove(query))
	            return;
    	}

        // Нет своего представления результатов - выходим.
        if (hitList == null)
            return;
        
        BaseActivity.runOnUi(activity, new Runnable()
        {
            public void run() 
            {
                int max = items.size();
                if (max > 0)
                {
                	// Последняя строка-заглушка заменяется новыми записями.
                	CatalogRow last = items.get(max - 1);
                	if (last != null && last.placeholder)
                		items.remove(max - 1);
                }
                if (newItems != null)
                	items.addAll(newItems);
                
                if (baseAdapter != null)
                {
                	baseAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ищет запрос по указанной строке запроса.
     * 
     * @param searchString строка поискового запроса.
     */
    public void search(String searchString)
    {
    	// Очищается список ожидающих ответов на отправленные запросы.
    	names.clear();
    	
        final String solrQuery = getSearchParams(searchString, 0);
        
        // Пустой запрос: сбрасываем выделение и возвращаемся к исходному списку.
        if (solrQuery.length() == 0)
        {
        	selectedGroups = null;
        	
        	if (contactsMode)
            {
        		final View view = hitList;
        		if (view != null && view.getVisibility() == View.VISIBLE)
        		{
	                reloadCatalog();
        		}
        		return;
            }

        	showResultsList(false, false, this.items, reloadOwnCatalog(null), true);
        	return;
        }

        if (CatalogNodes.getNodeCount() > 0)
        {
            ArrayList<CatalogRow> newItems = new ArrayList<CatalogRow>();
            ArrayList<CatalogRow> foundItems = CatalogNodes.findUsers(searchString, 0, 30);
            if (foundItems != null)
                newItems.addAll(foundItems);

            showResultsWithGroups(true, true, newItems, null, false, -1);
        }
        else
        {
            final String url = SessionManager.fillTemplate(AppConfig.getSearchUrl()) + solrQuery;
            AppLog.debug("UCRC", "solr=" + url);
            filterActive = true;

	        // Запуск поиска на сервере.
	        BaseTask task = new UserListLoadTask(url,
	                                             "Поиск",
	                                             "search params=" + solrQuery,
	                                             activity,
	                                             searchString, this);
	        task.execute();
        }
    }

    public void showMessage(boolean enable, String message)
    {
        if (contentLayout == null)
            return;

        if (titleView == null)
            return;

        // Изменение заголовка.
        titleView.setText(message);

        // Переключение между представлениями.
        contentLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable)
            return;

        if (groupList != null)
            groupList.setVisibility(View.GONE);

        if (childList != null)
            childList.setVisibility(View.GONE);

        if (hitList != null)
            hitList.setVisibility(View.GONE);
    }

    /**
     * Задает список пришедших записей соответствующих поисковому запросу
     * и отображает его в списке или дереве в зависимости от текущего режима.
     *
     * @param searchMode показывать ли результаты поиска.
     * @param postpone обновлять ли списки через основной поток.
     * @param items список записей соответствующих поисковому запросу.
     * @param groups список групп для дерева.
     * @param collapseNodes сбросить ли свернутые группы вместо их сохранения.
     */
    public void showResultsList(boolean searchMode,
                                boolean postpone,
                                final ArrayList<CatalogRow> items,
                                final ArrayList<CatalogItem> groups,
                                boolean collapseNodes)
    {
        // Представление не создано.
        if (groupList == null || this.childList == null || this.hitList == null)
        {
            return;
        }

        if (collapseNodes)
        {
            clearCollapsedGroups();
        }
        else
        {
            saveCollapsedGroups();
        }

        boolean contentAvailable = false;

        String text = "Не найдено ни одного пользователя";
        if (searchMode)
        {
        	if (items != null && items.size() > 0)
        		contentAvailable = true;

            if (hasAnyPermission())
            {
                // Дерево групп показывается только при пустом выделении.
                if (selectedGroups != null && selectedGroups.size() == 0)
                	contentAvailable = true;
                else
                	contentAvailable = false;

                hitList.setVisibility(View.GONE);
		        groupList.setVisibility(contentAvailable ? View.VISIBLE : View.GONE);

		        if (postpone)
		        {
	                BaseActivity.runOnUi(activity, new Runnable()
                    {
                        public void run() 
                        {
                            // Обновление списка групп дерева.
                            groupItems.clear();
                            groupItems.addAll(groups);
                            if (groupAdapter != null)
                            {
                            	groupAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                        }
                    });
                }
            }
            else
            {
                groupList.setVisibility(View.GONE);
                childList.setVisibility(View.GONE);
                hitList.setVisibility(View.VISIBLE);

                if (postpone)
                {
                    BaseActivity.runOnUi(activity, new Runnable()
                    {
                        public void run() 
                        {
                            // Обновление списка пользователей.
                            CatalogBrowser.this.items.clear();
                            if (items != null)
                            	CatalogBrowser.this.items.addAll(items);
                            if (baseAdapter != null)
                            {
                            	baseAdapter.notifyDataSetChanged();
                            }
                            CatalogBrowser.this.hitList.setSelection(0);
                        }
                    });
                }
                else
                {
                	this.items.clear();
                    if (items != null)
                    	this.items.addAll(items);
                }
            }
        }
        else
        {
        	boolean treeMode = expandableItems != null && expandableItems.size() > 0;
            if (groups != null && groups.size() > 0 || treeMode)
            {
                contentAvailable = true;
            }

            hitList.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);

            if (postpone)
            {
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run()
                    {
                        // Обновление списка групп дерева.
                        groupItems.clear();
                        groupItems.addAll(groups);
                        if (groupAdapter != null)
                        {
                            groupAdapter.notifyDataSetChanged();
                            restoreCollapsedGroups();
                        }
                    }
                });
            }
            text = "Нет пользователей";
        }
        
        showMessage(!contentAvailable, text);
    }

    /**
     * Задает список пришедших записей соответствующих поисковому запросу
     * и отображает его в списке или дереве в зависимости от текущего режима.
     * 
     * @param search показывать ли результаты поиска.
     * @param update обновлять ли списки через основной поток.
     * @param items список записей соответствующих поисковому запросу.
     * @param groups список групп отображаемых в дереве (или {@code null}).
     * @param collapse сбросить ли свернутые группы вместо их сохранения.
     * @param expandNodePosition позиция, к которой прокручивается дерево (отрицательная - без прокрутки).
     */
    public void showResultsWithGroups(boolean search,
                                      boolean update,
                                      final ArrayList<CatalogRow> items,
                                      final ArrayList<CatalogEntry> groups,
                                      boolean collapse,
                                      final int expandNodePosition)
    {
        // Представление не создано.
        if (this.groupList == null || this.childList == null || this.hitList == null)
        {
            return;
        }

        if (collapse)
        {
            clearCollapsedGroups();
        }
        else
        {
            saveCollapsedGroups();
        }

        boolean contentVisible = false;
        String contentText = "Не найдено ни одного пользователя";

        if (search)
        {
            this.filterActive = true;
            contentVisible = (items != null && items.size() > 0);

            this.groupList.setVisibility(View.GONE);
            this.childList.setVisibility(View.GONE);
            this.hitList.setVisibility(View.VISIBLE);
                
            if (update)
            {
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run() 
                    {
                        // Обновление списка пользователей.
                        CatalogBrowser.this.items.clear();
                        if (items != null)
                        	CatalogBrowser.this.items.addAll(items);
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                        CatalogBrowser.this.hitList.setSelection(0);
                    }
                });
            }
            else
            {
                this.items.clear();
                if (items != null)
                	this.items.addAll(items);
            }
        }
        else
        {
            boolean treeMode = (expandableItems != null && expandableItems.size() > 0);
            contentVisible = treeMode || (groups != null && groups.size() > 0);

            this.hitList.setVisibility(View.GONE);
            this.groupList.setVisibility(treeMode ? View.GONE : View.VISIBLE);
            this.childList.setVisibility(treeMode ? View.VISIBLE : View.GONE);
		        
            if (update)
            {
            	final boolean treeItems = treeMode;
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run()
                    {
                        final AbsListView list;
                        if (treeItems)
                        {
                            // Обновление дерева.
                            if (contactAdapter != null)
                            {
                                contactAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }

                            if (expandNodePosition < 0)
                                return;

                            list = childList;
                        }
                        else
                        {
                            // Обновление списка групп.
                            if (contactItems != null)
                            {
                                synchronized (contactItems)
                                {
                                    contactItems.clear();

                                    if (groups != null)
                                        contactItems.addAll(groups);
                                }
                            }

                            if (contactListAdapter != null)
                            {
                                contactListAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }

                            if (expandNodePosition < 0)
                                return;

                            list = groupList;
                        }

                        // Прокрутка к заданной позиции.
                        list.smoothScrollToPositionFromTop(expandNodePosition, 0);
                    }
                });
            }
            else
            {
                contactItems.clear();
                if (groups != null)
            	    contactItems.addAll(groups);
            }
            contentText = "Нет пользователей";
        }
        
        showMessage(!contentVisible, contentText);
    }

    public void showSelectedContacts(List<CatalogRow> items, HashSet<Element> groups)
    {
        ArrayList<CatalogRow> newItems = new ArrayList<CatalogRow>(); 
        if (items != null)
        	newItems.addAll(items);
        selectedGroups = groups;

        if (contactsMode)
        {
            showResultsWithGroups(true, true, newItems, null, false, -1);
        }
        else
        if (hasAnyPermission())
        {
            ArrayList<CatalogItem> catalogItems = reloadOwnCatalog(groups);
            showResultsList(true, true, null, catalogItems, false);
        }
        else
        {
		    showResultsList(true, true, newItems, this.groupItems, false);
        }
    }

}
