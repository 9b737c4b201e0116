/*
 * Feeds an ExpandableListView with group header strings and, under each, the child strings stored
 * for that header in the map. Views come from Android's stock one-line layouts and are reused when
 * convertView is given. A child is dimmed to 40 % alpha when the app is not upgraded and its
 * position is a paid position, while every child stays selectable.
 */
package velvitra.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The drawer's menu: the group headers and, under each, its child items. While the app is not
 * upgraded the paid items (Views > Show palette, Settings > Set color shift and the Layout items)
 * are shown dimmed; they stay clickable, so MainActivity can answer them.
 */
public class MenuListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final boolean upgraded;
    private final List<String> groupHeaders;
    /**
     * The map is keyed by header text, so two groups with the same header share one child list.
     */
    private final HashMap<String, List<String>> childItems;

    public MenuListAdapter(Context context, boolean upgraded, List<String> groupHeaders,
                           HashMap<String, List<String>> childItems) {
        this.context = context;
        this.upgraded = upgraded;
        this.groupHeaders = groupHeaders;
        this.childItems = childItems;
    }

    @Override
    public int getGroupCount() {
        return groupHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = childItems.get(groupHeaders.get(groupPosition));
        // A header with no map entry shows as an empty group instead of failing.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childItems.get(groupHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; with hasStableIds false the list view does not rely on
        // them being unique.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so every setting below, alpha included, must be
        // applied on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText((String) getChild(groupPosition, childPosition));
        // Alpha is set in both cases because a recycled view may still carry the dimming from a
        // paid item.
        textView.setAlpha(!upgraded && isPaidItem(groupPosition, childPosition) ? 0.4f : 1f);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Paid children are selectable too, so the click reaches the host, which decides what to
        // do with it.
        return true;
    }

    /**
     * Positions as MainActivity builds the lists: group 1 Views, 3 Settings, 4 Layout.
     */
    private static boolean isPaidItem(int groupPosition, int childPosition) {
        // The positions are fixed numbers, not text: for example child 4 of group 3 is dimmed
        // whatever its label. Reordering the lists built elsewhere means changing these numbers
        // too.
        return (groupPosition == 1 && childPosition == 0) || (groupPosition == 3 && childPosition == 4)
                || groupPosition == 4;
    }
}
