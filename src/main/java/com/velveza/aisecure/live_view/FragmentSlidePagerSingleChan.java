/*
 * Shows one camera per page of a swipeable pager, so the page index and the camera index are the
 * same number. When the activity is created, a background task fetches the camera list as JSON
 * under a loading dialog. Its callback fills one null slot per camera and installs an adapter that
 * builds each page fragment and stores it in its slot. Switching pages stops the old camera's
 * threads, resets its buttons and starts the new one's. The position is saved as "idxCamera", the
 * key and preferences file the multi-camera pager also uses.
 */
package com.velveza.aisecure.live_view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velveza.aisecure.R;
import com.velveza.aisecure.navi_drawer.FragmentLiveViewSingleChan;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentSlidePagerSingleChan extends Fragment {
    /**
     * Static: set in onCreateView, it holds the pager of the most recently created view of this
     * class.
     */
    public static ExtendViewPagerOnChannel mViewPager;
    private SharedPreferences mPref;
    /**
     * Camera, and so page, whose fragment is treated as current; restored from "idxCamera" on
     * creation.
     */
    private int mCameraIndex;
    /**
     * One slot per camera, null until the adapter builds that page.
     */
    private ArrayList<FragmentLiveViewSingleChan> mLiveViewSingFragmentList;
    private JSONArray mLiveViewCamList;
    private Context context;
    private ProgressDialog mLoading;
    private String mSID;
    private LoginTool mLoginTool;
    private LiveViewCommonObject.combinePrivAndCamListAsyncTask combinePrivAndCamListAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
    }

    private void initVariables() {
        context = getActivity();
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID = User.sid;
        mLiveViewCamList = new JSONArray();
        mLiveViewSingFragmentList = new ArrayList<>();
        // Holds whichever camera index either pager saved last.
        mCameraIndex = mPref.getInt("idxCamera", 0);
        mLoginTool = new LoginTool(getActivity());
        initProgressDialog();
    }

    private void initProgressDialog() {
        this.mLoading = new ProgressDialog(getActivity());
        this.mLoading.setMessage(getActivity().getString(R.string.LOADING));
        this.mLoading.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelAsyncTasks();
                    }
                });
        // Only the Cancel button can close the dialog, and pressing it cancels the list fetch.
        this.mLoading.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpager_1ch, container, false);
        mViewPager = (ExtendViewPagerOnChannel) view.findViewById(R.id.view_pager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dismissed by startLiveViewPage or by the Cancel button.
        mLoading.show();
        combinePrivAndCamListAsyncTask = new LiveViewCommonObject.combinePrivAndCamListAsyncTask(new LiveViewCommonObject.onFinishCallback() {
            @Override
            public void onReceive(String LiveViewListResult) {
                startLiveViewPage(LiveViewListResult);
            }
        });
        // Each call gets its own cached pool, so the fetch does not queue on AsyncTask's serial
        // executor.
        combinePrivAndCamListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), context, mLoginTool);
    }

    private  FragmentLiveViewSingleChan createFragment(int index){
        FragmentLiveViewSingleChan mFragment = new FragmentLiveViewSingleChan();
        // The listener keeps this camera index so it can find the neighbouring pages later.
        mFragment.setHidePanelListener(new hidePanelListener(index));
        Bundle mBundle = new Bundle();
        mBundle.putInt("idxCamera", index);
        mFragment.setArguments(mBundle);

        // Slots exist only after the camera list loads; before that the fragment is returned
        // without being stored.
        if(mLiveViewSingFragmentList.size() > index) {
            mLiveViewSingFragmentList.remove(index);
            mLiveViewSingFragmentList.add(index, mFragment);
        }

        return  mFragment;
    }

    public void stopVideoAndAudio() {
        stopPageElements();
    }

    private void stopPageElements() {
        if (isPageIndexValid()) {
            // mCameraIndex must still name the camera being left here.
            mLiveViewSingFragmentList.get(mCameraIndex).killAllThread();
            resetLiveviewButtons();
        }
    }

    private boolean isPageIndexValid() {
        // Valid only when the slot exists and already holds a fragment; an unbuilt page is
        // skipped.
        if ((mLiveViewSingFragmentList != null && !mLiveViewSingFragmentList.isEmpty()) && (mLiveViewSingFragmentList.size()
                > mCameraIndex
                && mLiveViewSingFragmentList.get(mCameraIndex) != null))
            return true;

        return false;
    }

    private void startPageDecodeThread() {
        if (isPageIndexValid())
            mLiveViewSingFragmentList.get(mCameraIndex).startAllThread();
    }

    private void resetLiveviewButtons() {
        // Reached only after isPageIndexValid has passed, so the slot holds a fragment.
        mLiveViewSingFragmentList.get(mCameraIndex).ResetScreenButton();
    }

    private class slidePagerAdapter extends FragmentStatePagerAdapter {
        private slidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Always builds a new fragment and overwrites the slot, even when one was stored
            // earlier.
            return createFragment(index);
        }

        @Override
        public int getCount() {
            // Zero pages until the fetched list replaces the empty array.
            return mLiveViewCamList.length();
        }
    }

    // Lets the neighbouring pages re-check their panel visibility
    private class hidePanelListener implements FragmentLiveViewSingleChan.HidePanelListener {
        int index;

        hidePanelListener(int index) {
            this.index = index;
        }

        @Override
        public void HidePanel() {
            // Bounds and null checks skip neighbours that are off the list or not built yet; for
            // camera 0 only page 1 is checked.
            if (index - 1 >= 0) {
                if (mLiveViewSingFragmentList.get(index - 1) != null)
                    mLiveViewSingFragmentList.get(index - 1).CheckPanelVisibity();
            }

            if (index + 1 < mLiveViewSingFragmentList.size()) {
                if (mLiveViewSingFragmentList.get(index + 1) != null)
                    mLiveViewSingFragmentList.get(index + 1).CheckPanelVisibity();
            }
        }

    }

    private class onViewPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Runs while mCameraIndex still names the camera being left, so its threads stop and
            // its buttons reset.
            stopPageElements();
            mCameraIndex = position;
            // Does nothing if the adapter has not built the new page yet.
            startPageDecodeThread();

            SharedPreferences.Editor editor = mPref.edit();
            // The page is the camera itself here, whereas the multi-camera pager saves the first
            // camera of a page.
            editor.putInt("idxCamera", position);
            editor.apply();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Called through the fetch callback with the JSON camera list, or null on failure; the dialog
     * closes on every path.
     */
    private void startLiveViewPage(String LiveViewListResult) {
        try {
            if (LiveViewListResult != null) {

                mLiveViewCamList = new JSONArray(LiveViewListResult);
                if (mLiveViewCamList.length() > 0) {
                    // Sized before the adapter exists so createFragment can store into each index.
                    mLiveViewSingFragmentList = new ArrayList<>(
                            Collections.nCopies(
                                    mLiveViewCamList.length()
                                    , (FragmentLiveViewSingleChan) null));
                    // Skips adapter setup if the fragment is no longer attached to its activity.
                    if (isAdded() && mLiveViewSingFragmentList.size() > 0) {
                        setPageAdapter();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.LIVEVIEW_NO_CAMERA, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.GET_LIVEVIEW_INFOS_ERROR, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.mLoading != null && mLoading.isShowing())
            this.mLoading.dismiss();
    }

    private void setPageAdapter(){
        PagerAdapter pagerAdapter = new slidePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new onViewPageChangeListener());
        // false jumps straight to the restored camera without the scroll animation.
        mViewPager.setCurrentItem(mCameraIndex, false);
        pagerAdapter.notifyDataSetChanged();
    }

    private void cancelAsyncTasks() {
        if (combinePrivAndCamListAsyncTask != null
                && combinePrivAndCamListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            combinePrivAndCamListAsyncTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops page changes on the torn-down view from starting or stopping threads.
        mViewPager.clearOnPageChangeListeners();
        cancelAsyncTasks();
        if(mLoading!=null && mLoading.isShowing()) {
            // Closes the dialog if the view is destroyed while the list is still loading.
            mLoading.cancel();
        }
    }
}
