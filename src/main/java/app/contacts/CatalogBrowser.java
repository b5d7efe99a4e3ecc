package app.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogEntry;
import app.adapter.CatalogRow;
import app.adapter.CatalogUser;
import app.adapter.ContactListAdapter;
import app.adapter.UserCatalogExpandableAdapter;
import app.cache.CachedResource;
import app.model.CatalogItem;
import app.model.Element;
import app.ui.CatalogNodes;
import ru.talvovan.app_288000054297.BaseActivity;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CatalogBrowser implements View.OnClickListener
{
	private static SoftReference<CachedResource> thirdCachedResource;
	private static SoftReference<CachedResource> fourthCachedResource;
	private static boolean treeMode = true;
	private static SoftReference<CachedResource> firstCachedResource;
	private static SoftReference<CachedResource> secondCachedResource;

	public interface Callback
	{
	}

	private BaseActivity activity;
	private Callback callback;

	private LinearLayout rootLayout;
	private LinearLayout contentLayout = null;
	private TextView titleView = null;
	private ExpandableListView groupList = null;
	private ExpandableListView childList = null;
	private ListView hitList = null;
	private ImageView arrowView = null;
	private EditText searchField = null;
	private ImageView clearIcon = null;
	private LinearLayout bottomBar = null;
	private ImageView backButton = null;

	private HorizontalScrollView breadcrumbScroll;

	private HashMap<String, Drawable> drawableCache = new HashMap();
	private ArrayList<CatalogRow> items = new ArrayList();
	private CatalogAdapter2 baseAdapter = null;

	private HashSet<Element> selectedGroups = null;
	private HashMap<Integer, CheckBox> checkBoxes;
	private boolean filterActive = false;

	private LinearLayout emptyStateLayout;
	private ArrayList<CatalogItem> groupItems = new ArrayList();
	private CatalogAdapter groupAdapter = null;

	private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList();
	private ContactListAdapter contactAdapter = null;

	private ArrayList<CatalogEntry> contactItems = (treeMode ? new ArrayList() : null);
	private boolean dirty;
	private ImageView filterIcon;
	private LinearLayout checkBoxContainer;
	private UserCatalogExpandableAdapter contactListAdapter = null;
	private HashMap<String, Drawable> avatarCache = new HashMap();
	private HashSet<String> visibleKeys = new HashSet<String>();
	private Element contactGroup = null;

	private Element currentGroup = null;
	private int pendingPage = -1;

	private HashSet<String> names = new HashSet<String>();
	int activeRequests = 0;
	private ForumLoadTask currentUsersTask = null;
	private GroupLoadTask currentSubgroupTask = null;

	public CatalogBrowser(BaseActivity activity, Callback callback, Element contactGroup, Element currentGroup, int pendingPage)
	{
		this.activity = activity;
		this.callback = callback;
		this.contactGroup = contactGroup;
		this.currentGroup = currentGroup;
		this.pendingPage = pendingPage;
	}

	// Collects the names of the entry's users of kind 2 that have a positive id.
	private static HashSet<String> collectNames(CatalogEntry contactGroup)
	{
		HashSet<String> names = new HashSet<String>();
		if (contactGroup != null)
		{
			boolean isEmptyType = contactGroup.getType() == 0;
			if (isEmptyType) return names;

			Iterator<CatalogUser> ite = contactGroup.userIterator();
			while (ite.hasNext())
			{
				CatalogUser user = ite.next();
				if (user != null)
				{
					boolean isContact = user.getKind() == 2 && user.getId() > 0;
					if (isContact) names.add(user.getName());
				}
			}
		}
		return names;
	}
}
