/*
 * Shows events in two child tabs, push events and date events, built into a FragmentTabHost in
 * onCreateView. A tab index given earlier through setTabIndex is selected when the view is built.
 */
package com.velveza.aisecure.navi_drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.velveza.aisecure.R;
import com.velveza.aisecure.event.FragmentDateEvent;
import com.velveza.aisecure.event.FragmentPushEvent;

public class FragmentEvent extends Fragment {
	private FragmentTabHost mTabHost;
	/**
	 * -1 means no tab was requested, so the tab host keeps its default first tab.
	 */
	private int TabIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mTabHost = new FragmentTabHost(getActivity());
		mTabHost.setup(getActivity(), getChildFragmentManager(),R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec(getActivity().getString(R.string.TAB_EVENT_PUSH)).setIndicator(getActivity().getString(R.string.TAB_EVENT_PUSH)),FragmentPushEvent.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(getActivity().getString(R.string.TAB_EVENT_DATE)).setIndicator(getActivity().getString(R.string.TAB_EVENT_DATE)),FragmentDateEvent.class, null);
		mTabHost.setBackgroundResource(R.color.bg_event_tab);
		if(TabIndex != -1){
			mTabHost.setCurrentTab(TabIndex);
		}

		return mTabHost;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The tab host exists only between onCreateView and onDestroyView, and getTabIndex reads
		// from it.
		mTabHost = null;
	}

	public void setTabIndex(int index){
		TabIndex = index;
	}

	public int getTabIndex(){
		return mTabHost.getCurrentTab();
	}

}
