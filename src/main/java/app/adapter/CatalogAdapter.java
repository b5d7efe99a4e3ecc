package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

import app.model.UserContact;
import app.ui.CatalogNodes;

import ru.talvovan.app_288000054297.BaseActivity;

/**
 * The user directory in the new catalog mode (CatalogBrowser): top-level nodes (organisations, departments,
 * groups) with their loaded children (users, sub-groups, "more" rows), each row tagged with its
 * CatalogNodes.CatalogGroup. Row parts: name/photo -> clickListener, in-contacts button -> addClickListener,
 * menu button -> menuClickListener, long press -> longClickListener.
 */
public class CatalogAdapter extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<CatalogNodes.CatalogGroup> nodes;
    private final View.OnClickListener menuClickListener;
    private final View.OnClickListener clickListener;
    private final View.OnClickListener addClickListener;
    private final View.OnLongClickListener longClickListener;
    private final LayoutInflater inflater;

    public CatalogAdapter(BaseActivity activity, ArrayList<CatalogNodes.CatalogGroup> nodes,
                          View.OnClickListener menuClickListener, View.OnClickListener clickListener,
                          View.OnClickListener addClickListener, View.OnLongClickListener longClickListener) {
        this.activity = activity;
        this.nodes = nodes;
        this.menuClickListener = menuClickListener;
        this.clickListener = clickListener;
        this.addClickListener = addClickListener;
        this.longClickListener = longClickListener;
        this.inflater = LayoutInflater.from(activity);
    }

    private ArrayList<CatalogNodes.CatalogGroup> childrenOf(int groupPosition) {
        CatalogNodes.CatalogGroup node = (CatalogNodes.CatalogGroup) getGroup(groupPosition);
        ArrayList<CatalogNodes.CatalogGroup> result = new ArrayList<>();
        if (node != null && node.children != null) {
            for (CatalogNodes.CatalogGroup child : node.children) {
                if (child != null && !child.hidden)
                    result.add(child);
            }
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (nodes != null && groupPosition >= 0 && groupPosition < nodes.size()) ? nodes.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<CatalogNodes.CatalogGroup> children = childrenOf(groupPosition);
        return (childPosition >= 0 && childPosition < children.size()) ? children.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        CatalogNodes.CatalogGroup node = (CatalogNodes.CatalogGroup) getGroup(groupPosition);
        return node == null ? groupPosition : (((long) node.getType()) << 32) | (node.getId() & 0xffffffffL);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        CatalogNodes.CatalogGroup node = (CatalogNodes.CatalogGroup) getChild(groupPosition, childPosition);
        return node == null ? childPosition : (((long) node.getType()) << 32) | (node.getId() & 0xffffffffL);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private View bind(CatalogNodes.CatalogGroup node, boolean isGroup, boolean expanded, View convertView, ViewGroup parent) {
        View row = CatalogAdapter2.inflateRow(inflater, convertView, parent);
        if (node == null) {
            row.setVisibility(View.GONE);
            return row;
        }
        row.setVisibility(View.VISIBLE);
        String name = node.isMore ? "Еще..." : String.valueOf(node.name);
        Boolean inContacts = null;
        if (!node.isMore && node.isUser)
            inContacts = Boolean.valueOf(UserContact.isContact(node.getId()));
        else if (!node.isMore && isGroup)
            inContacts = Boolean.FALSE;
        boolean expandable = !node.isUser && !node.isMore;
        CatalogAdapter2.bindRow(row, name, null, null, inContacts, expandable, expanded, node, node,
                clickListener, addClickListener, node.isMore ? null : menuClickListener, longClickListener);
        return row;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind((CatalogNodes.CatalogGroup) getGroup(groupPosition), true, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bind((CatalogNodes.CatalogGroup) getChild(groupPosition, childPosition), false, false, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
