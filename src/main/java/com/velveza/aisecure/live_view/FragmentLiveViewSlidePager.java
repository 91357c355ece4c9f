/*
 * Shows the camera list as swipeable pages of live video, two cameras per page in portrait and
 * four in landscape. A background task fetches the list as JSON while a loading dialog blocks the
 * screen. Its callback sizes a page list of null slots and installs an adapter that builds each
 * page fragment on demand and stores it in its slot. Page changes stop the decode threads of the
 * page being left and start those of the new one. The first camera of the shown page is kept as
 * "idxCamera" in shared preferences, so a rotation lands on the page holding that camera.
 */
package com.velveza.aisecure.live_view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.navi_drawer.FragmentLiveView;
import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.library.login.LoginTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentLiveViewSlidePager extends Fragment {

    private SharedPreferences mPref;
    /**
     * Page whose fragment is treated as current; it is read before being replaced so that page's
     * threads can be stopped.
     */
    private int mCurrentPageIndex;
    /**
     * One slot per page, null until the adapter first builds that page; slots are replaced by
     * index, so its size must match mPageNumber.
     */
    private ArrayList<FragmentLiveView> mLiveViewMulFragmentList;
    private ViewPager mViewPager;
    private JSONArray mLiveViewCamList;
    private Context context;
    /**
     * Page count for the current orientation, set by calculatePageCount and returned by the
     * adapter's getCount.
     */
    private int mPageNumber;
    private ProgressDialog mLoading;
    private LoginTool mLoginTool;
    private LiveViewCommonObject.combinePrivAndCamListAsyncTask combinePrivAndCamListAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
        // Replaces whatever listener the activity's static field held; a granted audio permission
        // reloads the camera list and rebuilds the pages.
        NaviDrawerActivity.IAudioPermissionListener = new NaviDrawerActivity.IOnAudioPermission() {
            @Override
            public void onPermissionChecked(boolean isValidate) {
                if (isValidate) {
                    initLiveViewPage();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpager_1ch, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists, because the fetch result ends by setting an adapter on
        // mViewPager.
        initLiveViewPage();
    }

    private void initLiveViewPage() {
        // Stays up until startLiveViewPage dismisses it or the user presses Cancel.
        mLoading.show();
        combinePrivAndCamListAsyncTask = new LiveViewCommonObject.combinePrivAndCamListAsyncTask(new LiveViewCommonObject.onFinishCallback() {
            @Override
            public void onReceive(String LiveViewListResult) {
                startLiveViewPage(LiveViewListResult);
            }

        });
        // On its own cached pool the fetch does not queue behind AsyncTask's default serial
        // executor; context and mLoginTool are the task's parameters.
        combinePrivAndCamListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), context, mLoginTool);
    }

    private void initVariables() {
        context = getActivity();
        // Same preferences file as the single-channel pager, so both read and write the same
        // "idxCamera" value.
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mLiveViewCamList = new JSONArray();
        mLiveViewMulFragmentList = new ArrayList<>();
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
        // Back and outside taps cannot close the dialog; the Cancel button is the only way, and it
        // also cancels the list fetch.
        this.mLoading.setCancelable(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

         // Stops the old page's threads before the list is cleared, since after that its fragment
         // can no longer be reached through the list.
         stopPageDecodeThread(mCurrentPageIndex);

        calculatePageCount();
        mLiveViewMulFragmentList.clear();
        // Fresh null slots make every page be rebuilt with the camera offsets of the new
        // orientation.
        mLiveViewMulFragmentList = new ArrayList<>(Collections.nCopies(mPageNumber, (FragmentLiveView) null));
        // Example: a saved idxCamera of 8 is page 2 in landscape and becomes page 4 after rotating
        // to portrait.
        setCurrentPageIndex();

        SharedPreferences.Editor editor;
        editor = mPref.edit();
        editor.putInt("currentPage" , mCurrentPageIndex);
        editor.apply();

        // Removes the old listener so setPageAdapter leaves exactly one attached.
        mViewPager.clearOnPageChangeListeners();
        setPageAdapter();
    }

    private void setCurrentPageIndex(){
        // Maps the saved first camera to a page for the current orientation; with nothing saved it
        // is camera 0, page 0.
        mCurrentPageIndex = pageFromCameraIndex(this.mPref.getInt("idxCamera", 0));
    }

    private void setPageAdapter(){
        PagerAdapter pagerAdapter = new SlidePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // The listener is added only after this jump, so restoring the page does not reach
        // onPageSelected through this listener.
        mViewPager.setCurrentItem(mCurrentPageIndex);
        mViewPager.addOnPageChangeListener(new onViewPageChangeListener());
        pagerAdapter.notifyDataSetChanged();
    }

    private void startPageDecodeThread(int page, int chn) {
        // Does nothing for a page whose fragment has not been built yet.
        if (isPageIndexValid(page)) {
            mLiveViewMulFragmentList.get(page).createVideoThreadOfPage();
            // chn is the first camera index of the page, as computed in onPageSelected.
            mLiveViewMulFragmentList.get(page).selectAudioChannel(chn);
        }
    }

    private void stopPageDecodeThread(int page) {
        if (isPageIndexValid(page)) {
            mLiveViewMulFragmentList.get(page).killAllThread();
        }
    }

    private boolean isPageIndexValid(int page) {
        // A slot that exists but is still null means the adapter has not built that page, so it
        // counts as invalid.
        if ((mLiveViewMulFragmentList != null && !mLiveViewMulFragmentList.isEmpty())
                && (mLiveViewMulFragmentList.size() > page && mLiveViewMulFragmentList.get(page) != null))
            return true;

        return false;
    }

    private int pageFromCameraIndex(int cameraIndex) {
        // Integer division: camera 5 is on page 2 in portrait and on page 1 in landscape.
        if (GeneralObject.isOrientationProtrait(context))
            return cameraIndex / 2;
        else
            return cameraIndex / 4;
    }

    // Portrait shows 2 cameras per page, landscape shows 4
    private void calculatePageCount() {
        // Rounds up: 5 cameras give (5-1)/2+1 = 3 pages in portrait and (5-1)/4+1 = 2 in
        // landscape; an empty list gives 0.
        if (mLiveViewCamList != null) {
            if (GeneralObject.isOrientationProtrait(context))
                mPageNumber = (mLiveViewCamList.length() == 0) ? 0 : (mLiveViewCamList.length() - 1) / 2 + 1;
            else
                mPageNumber = (mLiveViewCamList.length() == 0) ? 0 : (mLiveViewCamList.length() - 1) / 4 + 1;
        }
    }

    /**
     * Stops the decode threads and audio of the current page.
     */
    public void stopVideoAndAudio(){
        stopPageDecodeThread(mCurrentPageIndex);
    }

    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        private SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int page) {
            // Reuses the cached fragment if there is one, otherwise createFragment builds one and
            // caches it in this slot.
            if(mLiveViewMulFragmentList.get(page) != null)
                return mLiveViewMulFragmentList.get(page);
            else
                return createFragment(page);
        }

        @Override
        public int getCount() {
            // Zero until the camera list has loaded, so the pager shows no pages before then.
            return mPageNumber;
        }
    }

    private Fragment createFragment(int page){
        FragmentLiveView mMulFragment = new FragmentLiveView();
        Bundle mBundle = new Bundle();
        // Page 1 starts at camera 2 in portrait and at camera 4 in landscape.
        int multiplier = (GeneralObject.isOrientationProtrait(context)) ? 2 : 4;

        mBundle.putInt("idxCamera", page * multiplier);
        mMulFragment.setArguments(mBundle);

        // Remove then add swaps the fragment into the existing slot and keeps the list size at
        // mPageNumber; the slot must exist, which the nCopies fill provides for every index below
        // getCount.
        mLiveViewMulFragmentList.remove(page);
        mLiveViewMulFragmentList.add(page, mMulFragment);

        return mMulFragment;
    }

    private class onViewPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // mCurrentPageIndex still names the page being left at this point.
            stopPageDecodeThread(mCurrentPageIndex);

            int multiplier = (GeneralObject.isOrientationProtrait(context)) ? 2 : 4;
            // Example: landscape page 2 gives index 8.
            int index = position * multiplier;

            SharedPreferences.Editor editor;
            editor = mPref.edit();
            // The first camera of the page is saved so that a later rotation maps back to a page
            // through pageFromCameraIndex.
            editor.putInt("idxCamera", index);
            editor.putInt("currentPage" , position);
            editor.apply();

            // Change index to new selected
            mCurrentPageIndex = position;
            // Starts the new page's video and selects its first camera's audio channel; does
            // nothing if that page has not been built yet.
            startPageDecodeThread(mCurrentPageIndex, index);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * Called through the fetch callback with the camera list as a JSON array string, or null when
     * the fetch failed.
     */
    private void startLiveViewPage(String LiveViewListResult) {
        try {
            if (LiveViewListResult != null) {

                mLiveViewCamList = new JSONArray(LiveViewListResult);
                if (mLiveViewCamList.length() > 0) {
                    calculatePageCount();
                    // Sized before the adapter exists so getItem and createFragment can index
                    // every page.
                    mLiveViewMulFragmentList = new ArrayList<>(Collections.nCopies(mPageNumber, (FragmentLiveView) null));

                    // Skips adapter setup if the fragment is no longer attached to its activity.
                    if (isAdded() && mLiveViewMulFragmentList.size() > 0) {
                        setCurrentPageIndex();
                        // Page 0 is already the pager's default, so only another page is set here;
                        // setPageAdapter sets it again on the new adapter.
                        if (this.mCurrentPageIndex != 0) {
                            mViewPager.setCurrentItem(mCurrentPageIndex);
                        }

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

        // Reached on every path above, so the dialog closes whether or not pages were built.
        if (this.mLoading != null && mLoading.isShowing())
            this.mLoading.dismiss();
    }

    private void cancelAsyncTasks(){
        // Only a task that has not finished is cancelled; cancel(true) may interrupt a running
        // fetch.
        if (combinePrivAndCamListAsyncTask != null
                &&combinePrivAndCamListAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
            combinePrivAndCamListAsyncTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so page changes on the destroyed view no longer start or stop
        // decode threads.
        this.mViewPager.clearOnPageChangeListeners();
        cancelAsyncTasks();
        if(mLoading!=null && mLoading.isShowing()) {
            // Closes the dialog if the view goes away while the list is still loading.
            mLoading.cancel();
        }
    }
}
