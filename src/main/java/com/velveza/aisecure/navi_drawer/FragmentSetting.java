/*
 * Shows the settings screen as one list: Init builds the ordered row ids and gives them, together
 * with the host activity's window, to SettingListAdapter, which draws each row and handles its
 * clicks.
 */
package com.velveza.aisecure.navi_drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velveza.aisecure.R;

public class FragmentSetting extends Fragment {
    public SettingListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_setting, container, false);
        Init(mView);

        return mView;
    }

    public void Init(View inflatedView) {
        // The adapter draws the header ids as section titles and every other id as a row. The
        // window is passed so the screen-lock toggle can set keep-screen-on.
        int mSettingsList[] = {
                R.string.header_general,

                R.string.push_video,
                R.string.keep_aspect_ratio,
                R.string.screen_locked,

                R.string.header_osd,
                R.string.camera_name,
                R.string.frame_rate,

                R.string.HEADER_ADVANCED,
                R.string.TRANSCODING,

                R.string.about,
                R.string.INFORMATION,
        };

        ListView mListView = (ListView) inflatedView.findViewById(R.id.setting_list);
        mAdapter = new SettingListAdapter(getActivity(), mSettingsList, getActivity().getWindow());
        mListView.setAdapter(mAdapter);
    }
}
