package com.gartador.stocktrader.ui.isl.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Drawer menu of the main screen: the main_menu rows are the groups and each group's sub_menu rows
 * its children. It keeps the selected group and child, and shows the unread alert count on the
 * mailbox menu, polled from the server by a timer.
 */
public class MenuListAdapter extends BaseExpandableListAdapter {

    /**
     * The mailbox menu, which carries the unread alert badge.
     */
    private static final String MAILBOX_MENU_ID = "73";

    private final FragmentActivity activity;
    private ArrayList<Menu> groups = new ArrayList<>();
    private ArrayList<ArrayList<Menu>> children = new ArrayList<>();
    /**
     * -1 means nothing is selected. A group without children is selected as (group, group).
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    private Timer timer;

    public MenuListAdapter(FragmentActivity activity) {
        this.activity = activity;
        loadMenus();
    }

    /**
     * Children are read only for groups that have sub-menus. Each child names its group as its
     * abstract view, so opening it also brings the group's views.
     */
    private void loadMenus() {
        ArrayList<Menu> mainMenus = LocalSettingsStore.getInstance().getMainMenus();
        ArrayList<ArrayList<Menu>> subMenus = new ArrayList<>();
        for (Menu group : mainMenus) {
            // The login's e-statement offer (show_enroll_estm) names its menu until the user enrols
            if (group.getMenuID().equals("43") && SLEnvironment.getInstance().getUserSettings().isEnabled()) {
                group.setDescription(activity.getString(R.string.menu_enrollESTM));
            }
            ArrayList<Menu> list = group.getHasSubMenu() == 0 ? new ArrayList<Menu>() : LocalSettingsStore.getInstance().getSubMenusByMain(group.getMenuID());
            for (Menu child : list) {
                child.setAbstractViewID(group.getMenuID());
                child.setAbstractViewName(group.getDescription());
            }
            subMenus.add(list);
        }
        groups = mainMenus;
        children = subMenus;
    }

    /**
     * Reads the menus again, keeping the selected menu selected by its id.
     */
    public void reloadMenu() {
        Menu selected = getSelectedMenu();
        loadMenus();
        selectedGroup = -1;
        selectedChild = -1;
        if (selected != null) {
            setSelectedByMenuId(selected.getMenuID());
        }
        notifyDataSetChanged();
    }

    private Menu getSelectedMenu() {
        if (selectedGroup < 0 || selectedGroup >= groups.size()) {
            return null;
        }
        ArrayList<Menu> list = children.get(selectedGroup);
        if (list.size() == 0) {
            return groups.get(selectedGroup);
        }
        return (selectedChild >= 0 && selectedChild < list.size()) ? list.get(selectedChild) : null;
    }

    public void setSelectedIndices(int groupIndex, int childIndex) {
        selectedGroup = groupIndex;
        selectedChild = childIndex;
        notifyDataSetChanged();
    }

    public int getSelectedGroupIndex() {
        return selectedGroup;
    }

    /**
     * Selects the group or child with this id and returns it. An id that is in no drawer row (the
     * dashboard from the bottom bar, for one) clears the selection and returns a menu of that id
     * with an empty description.
     */
    public Menu setSelectedByMenuId(String menuID) {
        for (int g = 0; g < groups.size(); g++) {
            if (groups.get(g).getMenuID().equals(menuID)) {
                setSelectedIndices(g, g);
                return groups.get(g);
            }
            ArrayList<Menu> list = children.get(g);
            for (int c = 0; c < list.size(); c++) {
                if (list.get(c).getMenuID().equals(menuID)) {
                    setSelectedIndices(g, c);
                    return list.get(c);
                }
            }
        }
        setSelectedIndices(-1, -1);
        Menu menu = new Menu(menuID);
        menu.setDescription("");
        return menu;
    }

    /**
     * Asks the server for the unread alert count; the reply is stored in SLEnvironment and shown.
     */
    public void queryForUnreadAlertCount() {
        HttpController.getInstance().sendRequest(Trading.unreadAlertCountUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                if (ServerError.parse(data) != null) {
                    return;
                }
                try {
                    SLEnvironment.getInstance().setUnreadAlertCount(Integer.parseInt(new JSONObject(data).getString("data")));
                    updateAlertCount();
                } catch (JSONException | NumberFormatException e) {
                    // An unreadable count keeps the badge as it is.
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
            }
        }, null, null, WatchListItem.getMainHandler());
    }

    /**
     * Redraws the badge with the count last stored in SLEnvironment.
     */
    public void updateAlertCount() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Queries the count now and then every int_ref_unreadAlert seconds from the login; without
     * that interval only once.
     */
    public void starttimer() {
        stoptimer();
        Integer interval = SLEnvironment.getInstance().getUnreadAlert();
        timer = new Timer("Unread alert count");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                queryForUnreadAlertCount();
            }
        };
        if (interval != null && interval > 0) {
            timer.schedule(task, 0, interval * 1000L);
        } else {
            timer.schedule(task, 0);
        }
    }

    public void stoptimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.view_menu_group, parent, false);
        Menu menu = groups.get(groupPosition);
        boolean selected = groupPosition == selectedGroup && children.get(groupPosition).size() == 0;

        ImageView icon = (ImageView) row.findViewById(R.id.menu_icon);
        int iconID = drawableID(selected ? menu.getMenuIcon_Selected() : menu.getMenuIcon());
        icon.setImageResource(iconID);
        icon.setVisibility(iconID == 0 ? View.INVISIBLE : View.VISIBLE);

        bindText(row, menu, selected);

        ImageView indicator = (ImageView) row.findViewById(R.id.menu_indicator);
        indicator.setVisibility(children.get(groupPosition).size() == 0 ? View.GONE : View.VISIBLE);
        indicator.setRotation(isExpanded ? 180 : 0);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.view_menu_child, parent, false);
        bindText(row, children.get(groupPosition).get(childPosition), groupPosition == selectedGroup && childPosition == selectedChild);
        return row;
    }

    /**
     * Title, selection colour and, on the mailbox menu, the unread count when it is above zero.
     */
    private void bindText(View row, Menu menu, boolean selected) {
        row.setBackgroundColor(activity.getResources().getColor(selected ? R.color.colorMGrey : R.color.colorLGrey));
        ((TextView) row.findViewById(R.id.menu_text)).setText(menu.getDescription());
        TextView badge = (TextView) row.findViewById(R.id.menu_badge);
        Integer count = SLEnvironment.getInstance().getUnreadAlertCount();
        if (MAILBOX_MENU_ID.equals(menu.getMenuID()) && count != null && count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Menu icons are stored by drawable name; 0 when no drawable has that name.
     */
    private int drawableID(String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }
}
