/*
 * Lists upload tasks from the shared UploadHelper and switches between the task list and a
 * per-task detail adapter, driven by broadcasts on the UPLOAD_HELPER action. onCreateView gets the
 * helper, registers the receiver and attaches the list adapter, in that order. Opening a detail
 * view starts a TaskGoDetail AsyncTask, which loads that task's files off the main thread and
 * installs the detail adapter when done. Progress updates are dropped while that load runs.
 * Otherwise they are throttled, and they skip refreshes while the detail adapter is deleting or
 * removing a row. Upload errors mark the matching file's row as "error".
 */
package com.velveza.ui.tasks.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class FragmentUploadTask extends FragmentTaskRoot {
    private View mFragmentView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView upload_task_recycler_view;
    /**
     * Obtained from UploadHelper.getInstance, so every caller shares the same helper.
     */
    private UploadHelper mUploadHelper;

    /**
     * At most one detail load runs at a time; a new one starts only when this is null or no longer
     * RUNNING.
     */
    private TaskGoDetail mTaskGoDetail;
    Context mContext;

    private boolean isDetail = false;
    /**
     * Zero means no refresh has happened yet, so the first progress update always passes the
     * throttle.
     */
    long lastUpdateTime = 0;

    /**
     * The system recreates the fragment through this constructor after a configuration change or
     * a process restore.
     */
    public FragmentUploadTask() {
    }

    public FragmentUploadTask(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_upload, container, false);

        // Must run before setListView, which reads mUploadHelper.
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
        // The false flag makes the adapter treat its rows as uploads.
        mTaskAdapter = new TaskAdapter(mUploadHelper.getTaskInfo(), false);
        upload_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        upload_task_recycler_view.setItemAnimator(animator);
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path;
                ArrayList<TaskInfo> list;
                // The action is read before any filtering, and only the progress-update branch
                // checks the sender's package.
                String action = intent.getStringExtra(TaskDefine.ACTION);
                // This empty list is what a TaskDetail request passes to TaskGoDetail, which
                // replaces it in the background.
                list = new ArrayList<TaskInfo>();

                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    String taskId;
                    String fromPackage = intent.getStringExtra("package");
                    int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);

                    // Updates with a missing or different "package" extra are dropped.
                    if (fromPackage == null || !fromPackage.equalsIgnoreCase(context.getPackageName())) {
                        return;
                    }

                    taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                    // While the detail list is loading, mTaskDetailAdapter is null or belongs to a
                    // task that was closed, so updates are dropped rather than routed to the list
                    // branch.
                    if (mTaskGoDetail != null && mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        return;
                    }

                    // This is the same throttle as in the list branch, sharing lastUpdateTime: at
                    // most one detail refresh per 2000 ms and one list refresh per 5000 ms, while
                    // progress 100 or -1 (finished) always passes.
                    if (mTaskDetailAdapter != null && isDetail) {
                        // throttle detail refreshes unless the file has finished
                        if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) < 2000 && progress != 100 && progress != -1) {
                            return;
                        } else {
                            lastUpdateTime = System.currentTimeMillis();
                        }
                        // The throttle window was already restarted, so an update for another task
                        // still delays the next refresh of this one.
                        if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId)) return;

                        path = intent.getStringExtra(TaskDefine.PATH);
                        // The task's files are reread from the helper, and only the row matching
                        // both path and task id gets the broadcast progress, with -1 shown as 100.
                        list = mUploadHelper.getUploadList(taskId);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getPath().equalsIgnoreCase(path) && list.get(i).getTaskId().equalsIgnoreCase(taskId)) {
                                if (progress == -1) {
                                    list.get(i).setProgress(100);
                                } else {
                                    list.get(i).setProgress(progress);
                                }
                                break;
                            }
                        }

                        TaskInfo currentDetail = null;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                currentDetail = list.get(i);
                                break;
                            }
                        }

                        if (mTaskDetailAdapter != null && mTaskDetailAdapter.getDeletePath() != null && mTaskDetailAdapter.getDeletePath().equalsIgnoreCase(path)) {
                            // the item being deleted is not refreshed
                        } else {
                            // When the adapter is removing a row, the refresh is skipped and the
                            // progress computed above is discarded; a later update reloads it.
                            if (mTaskDetailAdapter.isRemoving) return;
                            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Also taken in detail mode while no detail adapter exists, refreshing the
                        // list adapter even though it is not attached.
                        if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) < 5000 && progress != 100 && progress != -1) {
                            return;
                        } else {
                            lastUpdateTime = System.currentTimeMillis();
                        }
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        mTaskAdapter.notifyDataSetChanged();
                    }
                }


                // Errors are handled only while a detail view is shown; in list mode the broadcast
                // has no effect here.
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR) && mTaskDetailAdapter != null && isDetail) {
                    String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                    if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId)) return;

                    path = intent.getStringExtra(TaskDefine.PATH);
                    list = mUploadHelper.getUploadList(taskId);
                    // Stays 0 when no path matches, so row 0 is re-bound with unchanged data.
                    int errorPosition = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getPath().equalsIgnoreCase(path)) {
                            // A row marked "error" is no longer "false", so later updates do not
                            // pick it as the current item.
                            list.get(i).setIsComplete("error");
                            errorPosition = i;
                            break;
                        }
                    }
                    mTaskDetailAdapter.setList(list);
                    // Only the failed row is re-bound instead of the whole list.
                    mTaskDetailAdapter.notifyItemChanged(errorPosition);
                }

                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                    isDetail = true;
                    // Defaults to 1 when the intent has no position.
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                    String taskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    // A second detail request while a load runs is dropped after isDetail and
                    // mTaskPosition are already updated, so the running load's task is the one
                    // shown.
                    if (mTaskGoDetail == null || !mTaskGoDetail.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        mTaskGoDetail = new TaskGoDetail(list, taskId);
                        mTaskGoDetail.execute();
                    }

                }

                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail) {
                        // Dropping the detail adapter here lets a running TaskGoDetail see
                        // isDetail false and skip installing its result.
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        // The list is refreshed before reattaching because updates were not
                        // applied to it while the detail view was shown.
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        upload_task_recycler_view.setAdapter(mTaskAdapter);
                    } else {
                        // Back pressed on the task list closes the hosting activity.
                        getActivity().finish();
                    }
                }

                if (action.equalsIgnoreCase("update_task_title")) {
                    if (isDetail) {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        // While TaskGoDetail still loads there is no detail adapter yet; it sends
                        // the title itself once installed.
                        if (mTaskDetailAdapter != null) {
                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        }
                    } else {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                        // Sends the "title_update" broadcast with isDownload false; it carries no
                        // "package" extra.
                        Intent titleIntent = new Intent("title_update");
                        titleIntent.putExtra("isDownload", false);
                        getActivity().sendBroadcast(titleIntent);
                    }
                }

                if (action.equalsIgnoreCase("clear_task")) {
                    // Runs in detail mode too, acting on the list adapter even when that adapter
                    // is not shown.
                    mTaskAdapter.clearFinishedTask();
                }
            }
        };

        // Registered as not exported, so broadcasts sent by other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * doInBackground reads the task's upload list off the main thread and picks the first row
     * still "false" as the current item; onPostExecute, on the main thread, turns them into the
     * detail adapter.
     */
    private class TaskGoDetail extends AsyncTask<Void, Void, Void> {
        ArrayList<TaskInfo> list;
        String mId;
        TaskInfo currentDetail = null;

        public TaskGoDetail(ArrayList<TaskInfo> list, String id) {
            this.list = list;
            this.mId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the list passed to the constructor, so that argument's contents are never
            // used.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Back pressed during the load has returned to the task list, which stays.
            if (!isDetail) return;
            // The false flag marks this as an upload detail view, and mId is the task id that
            // later updates and errors are matched against.
            mTaskDetailAdapter = new TaskDetailAdapter(list, false, mId);
            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
            upload_task_recycler_view.setAdapter(mTaskDetailAdapter);
        }
    }
}
