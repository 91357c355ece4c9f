/*
 * Feeds the navigation drawer list. Positions before mDrawerItemNumber are drawn as plain drawer
 * entries. Later items with icon 0 become a non-selectable server-list header with an up or down
 * arrow, and the rest are server rows with a title, subtext and icon. Each getView inflates a new
 * view and ignores convertView.
 */
package com.velveza.aisecure.navi_drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.R;

import java.util.ArrayList;

public class NaviDrawerListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<NaviDrawerItem> mListInDrawer;
    private LayoutInflater mInflater;
    private boolean isDrawerServerShown;
    /**
     * The number of leading plain entries; it comes from the constructor's
     * positionContainingDivider.
     */
    private int mDrawerItemNumber;

    public NaviDrawerListAdapter(Context context, ArrayList<NaviDrawerItem> navDrawerItems, int positionContainingDivider, boolean isDrawerServerShown) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mListInDrawer = navDrawerItems;
        this.isDrawerServerShown = isDrawerServerShown;
        this.mDrawerItemNumber = positionContainingDivider;
    }

    @Override
    public int getCount() {
        return mListInDrawer.size();
    }

    @Override
    public Object getItem(int position) {
        return mListInDrawer.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Any item with icon 0, before or after the divider position, can't be selected.
        return mListInDrawer.get(position).getIconR() == 0? false : true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Example: with mDrawerItemNumber 4, positions 0 to 3 are drawer entries, and position 4
        // becomes the header if its icon is 0 or a server row otherwise.
        if(position < mDrawerItemNumber)
            return setDrawerItemLayout(position);
        else {
            if (mListInDrawer.get(position).getIconR() == 0)
                return setServerListHeader(position);
            else
                return setDrawerServerLayout(position);
        }
    }

    private View setDrawerItemLayout(int position) {
        // Inflating with a null parent gives a new view on every call, so recycled views are never
        // reused.
        View convertView = mInflater.inflate(R.layout.navi_drawer_item, null);
        TextView mTxtTitle = (TextView) convertView.findViewById(R.id.navi_drawer_name);
        ImageView mImgIcon = (ImageView) convertView.findViewById(R.id.navi_drawer_icon);
        mTxtTitle.setText(mListInDrawer.get(position).getTitle());
        mImgIcon.setBackgroundResource(mListInDrawer.get(position).getIconR());

        return convertView;
    }

    private View setServerListHeader(int position) {
        View convertView = mInflater.inflate(R.layout.navi_drawer_item_header, null);
        convertView.setClickable(false);
        TextView mTxtTitle = (TextView) convertView.findViewById(R.id.navi_drawer_header_title);
        ImageView mImgIcon = (ImageView) convertView.findViewById(R.id.navi_drawer_header_btn);
        mTxtTitle.setText(mListInDrawer.get(position).getTitle());
        // isDrawerServerShown is fixed when the adapter is built, so the arrow changes only with a
        // new adapter.
        mImgIcon.setBackgroundResource(isDrawerServerShown ? R.drawable.group_icon_up : R.drawable.group_icon_down);

        return convertView;
    }

    private View setDrawerServerLayout(int position) {
        View convertView = mInflater.inflate(R.layout.navi_drawer_server_item, null);
        TextView mTxtTitle = (TextView) convertView.findViewById(R.id.navi_drawer_server_title);
        TextView mTxtDescription = (TextView) convertView.findViewById(R.id.navi_drawer_server_description);
        ImageView mImgIcon = (ImageView) convertView.findViewById(R.id.navi_drawer_icon);
        mTxtTitle.setText(mListInDrawer.get(position).getTitle());
        mTxtDescription.setText(mListInDrawer.get(position).getSubText());
        mImgIcon.setBackgroundResource(mListInDrawer.get(position).getIconR());

        return convertView;
    }
}
