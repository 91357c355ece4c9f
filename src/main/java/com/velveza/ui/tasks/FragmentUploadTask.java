/*
 * Shows upload tasks in a RecyclerView that switches between a list of all tasks and a detail list
 * of one task's files, driven entirely by broadcasts on the UPLOAD_HELPER action. onCreateView
 * builds the helper, views, receiver and adapter, and the receiver then handles progress, error,
 * detail, back, title and clear requests. Progress redraws are throttled by the shared
 * lastUpdateTime, and the isDetail flag together with mTaskDetailAdapter decides which list a
 * broadcast refreshes. TaskGoDetail loads a task's file list in the background and installs the
 * detail adapter only if the view is still in detail mode.
 */
package com.velveza.ui.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class FragmentUploadTask extends FragmentTaskRoot {
    private View mFragmentView;

    private RecyclerView upload_task_recycler_view;
    private UploadHelper mUploadHelper;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * True from a TASK_DETAIL request until NAVIGATION_BACK; it is set before the detail adapter
     * exists, so code must not assume mTaskDetailAdapter is non-null while it is true.
     */
    private boolean isDetail = false;
    TaskGoDetail mTaskGoDetail;
    /**
     * Time in milliseconds of the last progress redraw, shared by the detail and overview
     * throttles; 0 means no redraw yet, so the first update always passes.
     */
    long lastUpdateTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_upload, container, false);
        // initial must run before setListView, which reads task info from mUploadHelper, and
        // findView must run before setRecyclerManager and setListView, which use the RecyclerView
        // it finds.
        initial();
        findView(mFragmentView);
        setReceiver();
        setRecyclerManager();
        setListView();

        return mFragmentView;
    }

    private void initial() {
        mUploadHelper = UploadHelper.getInstance(getActivity());
    }

    private void findView(View view) {
        upload_task_recycler_view = (RecyclerView) view.findViewById(R.id.upload_task_recycler_view);
    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        upload_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        mTaskAdapter = new TaskAdapter(mUploadHelper.getTaskInfo(), false);
        upload_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // With change animations off, the frequent progress notifications redraw rows in place
        // instead of cross-fading them.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        upload_task_recycler_view.setItemAnimator(defaultItemAnimator);
        upload_task_recycler_view.addOnScrollListener(new FragmentTaskRoot.HidingScrollListener(getActivity()) {

            @Override
            public void onMoved(int distance) {
                // Follows the scroll distance directly by shifting the activity's static toolbar
                // container upward.
                TaskUIContainer.task_toolbar_container.setTranslationY(-distance);
            }

            @Override
            public void onShow() {
                TaskUIContainer.task_toolbar_container.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void onHide() {
                // Slides the toolbar fully out of view by its own height.
                TaskUIContainer.task_toolbar_container.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });
    }

    private void setReceiver() {
        IntentFilter intentFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(TaskDefine.ACTION);
                ArrayList<TaskInfo> list = new ArrayList<>();
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    String fromPackage = intent.getStringExtra("package");
                    int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);

                    // Progress is accepted only when the sender's "package" extra names this app;
                    // a missing extra drops the update.
                    if (fromPackage != null && fromPackage.equalsIgnoreCase(context.getPackageName())) {
                        String id = intent.getStringExtra(TaskDefine.TASK_ID);
                        // While the detail list is still loading, progress is ignored because
                        // TaskGoDetail will read a fresh list anyway.
                        if (mTaskGoDetail != null && mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            //do nothing.
                            return;
                        } else if (mTaskDetailAdapter != null && isDetail) {

              /*
               * Refresh the UI at most every 2 sec.
               * But if the item has finished uploading, update it immediately.
               * */
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 2000 && progress != 100 && progress != -1)
                                return;

                            // The timestamp is taken before the task-id check, so an update for a
                            // different task also starts a new 2-second window.
                            lastUpdateTime = System.currentTimeMillis();

                            //if detail adapter task id is not the uploading task, it won't do any updating.
                            if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(id))
                                return;

                            String uploadingPath = intent.getStringExtra(TaskDefine.PATH);
                            // Example of the throttle above: last redraw at 10000 ms, broadcast at
                            // 11500 ms with progress 40 is dropped, but the same broadcast with
                            // progress 100 or -1 redraws at once.
                            list = mUploadHelper.getUploadList(id);

                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getPath().equalsIgnoreCase(uploadingPath) && list.get(i).getTaskId().equalsIgnoreCase(id)) {
                                    // A progress of -1 is treated as finished and shown as 100.
                                    if (progress == -1)
                                        list.get(i).setProgress(100);
                                    else
                                        list.get(i).setProgress(progress);
                                    break;
                                }
                            }

                            // The first entry still marked "false" becomes the current item; it
                            // stays null when every file is complete or errored.
                            TaskInfo currentDetailItem = null;
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                    currentDetailItem = list.get(i);
                                    break;
                                }
                            }

                            // Skipped while the adapter is deleting the same path or removing
                            // rows, so the reloaded list does not bring back an item that is being
                            // removed.
                            if (mTaskDetailAdapter != null && mTaskDetailAdapter.getDeletePath() != null && mTaskDetailAdapter.getDeletePath().equalsIgnoreCase(uploadingPath))
                                return;

                            if (mTaskDetailAdapter.isRemoving)
                                return;

                            mTaskDetailAdapter.setCurrentDetailItem(currentDetailItem);
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        } else {

              /*
               * Refresh the UI at most every 5 sec.
               * But if the item has finished uploading, update it immediately.
               * */
                            if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 5000 && progress != 100 && progress != -1)
                                return;

                            lastUpdateTime = System.currentTimeMillis();

                            mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                            mTaskAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Marks the first file with the reported path as "error" in the open detail list;
                // errors for other tasks or for the overview are ignored.
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR) && mTaskDetailAdapter != null && isDetail) {
                    String id = intent.getStringExtra(TaskDefine.TASK_ID);
                    if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(id))
                        return;

                    // Stays 0 when no path matches, so row 0 is the one notified in that case.
                    int row = 0;
                    String uploadingPath = intent.getStringExtra(TaskDefine.PATH);
                    list = mUploadHelper.getUploadList(id);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getPath().equalsIgnoreCase(uploadingPath)) {
                            list.get(i).setIsComplete("error");
                            row = i;
                            break;
                        }
                    }

                    mTaskDetailAdapter.setList(list);
                    mTaskDetailAdapter.notifyItemChanged(row);
                }

                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                    isDetail = true;
                    // Reads the tapped position, defaulting to 1, and enters detail mode at once
                    // so later progress and back broadcasts act on the detail view.
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                    String id = intent.getStringExtra(TaskDefine.TASK_ID);
                    if (mTaskGoDetail == null || !mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // The empty list passed here is replaced by doInBackground, and a second
                        // request while one load is running is ignored.
                        mTaskGoDetail = new TaskGoDetail(list, id);
                        mTaskGoDetail.execute();
                    }
                }

                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail) {
                        // Dropping the detail adapter and reloading task info returns to a current
                        // overview; outside detail mode, back closes the hosting activity.
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        upload_task_recycler_view.setAdapter(mTaskAdapter);
                    } else {
                        getActivity().finish();
                    }
                }

                if (action.equalsIgnoreCase("update_task_title")) {
                    if (isDetail) {
                        if (getActivity() != null)
                            ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        // While the detail list still loads there is no detail adapter yet; it
                        // sends the title itself once TaskGoDetail installs it.
                        if (mTaskDetailAdapter != null) {
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            // Re-setting the adapter's own list hands the title work to the detail
                            // adapter.
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        }
                    } else if (getActivity() != null) {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                        // Sent without a "title" extra, so the container resets the toolbar to its
                        // default tasks title.
                        Intent updateTitleIntent = new Intent("title_update");
                        updateTitleIntent.putExtra("isDownload", false);
                        getActivity().sendBroadcast(updateTitleIntent);

                    }
                }

                if (action.equalsIgnoreCase("clear_task")) {
                    // Clear acts on the overview adapter only, even while a detail list is shown.
                    mTaskAdapter.clearFinishedTask();
                }
            }

        };
        // Registered as not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Loads one task's upload list off the main thread, then swaps the RecyclerView to a detail
     * adapter on the main thread, unless back has left the detail view meanwhile.
     */
    private class TaskGoDetail extends AbstractAsyncTask<Void, Void, Void> {

        /**
         * Replaced in doInBackground by the task's upload list and handed to the detail adapter on
         * the main thread.
         */
        ArrayList<TaskInfo> list;
        String mId;
        /**
         * First file not yet complete, or null if all are done; it becomes the detail adapter's
         * current item.
         */
        TaskInfo currentDetail = null;

        public TaskGoDetail(ArrayList<TaskInfo> list, String id) {
            this.list = list;
            this.mId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so only the list and currentDetail fields are touched
            // here, never views or adapters.
            list = mUploadHelper.getUploadList(mId);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                    currentDetail = list.get(i);
                    break;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Back pressed during the load has returned to the overview, which stays.
            if (!isDetail)
                return;
            mTaskDetailAdapter = new TaskDetailAdapter(list, false, mId);
            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
            upload_task_recycler_view.setAdapter(mTaskDetailAdapter);
        }
    }
}
