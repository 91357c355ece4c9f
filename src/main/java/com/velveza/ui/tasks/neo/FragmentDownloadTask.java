/*
 * Lists download tasks in a RecyclerView and switches between the task list and a per-task detail
 * adapter, driven by broadcasts on the DOWNLOAD_HELPER action. onCreateView inflates the layout,
 * registers the receiver, attaches the list adapter filled from mTaskDBHelper, and then broadcasts
 * DOWNLOAD_START. The receiver acts only on intents whose "package" extra names this app. It
 * handles progress updates with throttled refreshes, opening a task's detail view, back
 * navigation, title refresh and clearing finished tasks. isDetail, mTaskDetailAdapter and
 * lastUpdateTime carry the mode and the throttle state between broadcasts.
 */
package com.velveza.ui.tasks.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;

import java.util.ArrayList;

public class FragmentDownloadTask extends FragmentTaskRoot {
    private View mFragmentView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView download_task_recycler_view;
    /**
     * Set only by the one-argument constructor, so it is null when the system recreates the
     * fragment.
     */
    Context mContext;
    private boolean isDetail = false;
    /**
     * Zero means no refresh has happened yet, so the first progress update always passes the
     * throttle.
     */
    private long lastUpdateTime = 0;

    /**
     * The system recreates the fragment through this constructor after a configuration change or
     * a process restore.
     */
    public FragmentDownloadTask() {
    }

    /**
     * Keeps the given context in mContext.
     */
    public FragmentDownloadTask(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_download, container, false);

        findView(mFragmentView);
        setReceiver();
        setRecyclerManager();
        setListView();

        // This start request carries no "package" extra, so the receiver registered above ignores
        // it.
        Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
        intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
        getActivity().sendBroadcast(intent);

        return mFragmentView;
    }

    private void findView(View view) {
        download_task_recycler_view = (RecyclerView) view.findViewById(R.id.download_task_recycler_view);
    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        download_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        // The true flag selects download tasks, both in the database query and in the adapter.
        mTaskAdapter = new TaskAdapter(mTaskDBHelper.getTaskInfo(true), true);
        download_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Without change animations, the frequent notifyDataSetChanged progress refreshes redraw
        // rows in place instead of cross-fading them.
        animator.setSupportsChangeAnimations(false);
        download_task_recycler_view.setItemAnimator(animator);
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<TaskInfo> list;
                String fromPackage = intent.getStringExtra("package");

                // The package name is compared case-insensitively; an intent without the extra is
                // ignored completely, including back and clear actions.
                if (fromPackage != null && fromPackage.equalsIgnoreCase(context.getPackageName())) {
                    // A missing progress extra reads as 0, which is throttled like any partial
                    // update.
                    int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                    String action = intent.getStringExtra(TaskDefine.ACTION);
                    list = new ArrayList<>();

                    // The action checks below are separate ifs rather than an else chain, but each
                    // action string matches at most one of them.
                    if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);
                        String path;
                        // lastUpdateTime is shared by detail and list modes. Detail refreshes at
                        // most every 2000 ms and the list every 5000 ms, but a progress of exactly
                        // 100, or -1 (finished), always passes. For example, an update at 40%
                        // arriving 1500 ms after the last refresh is dropped in both modes.
                        if (mTaskDetailAdapter != null && isDetail) {
                            // throttle detail refreshes unless the file has finished
                            if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) < 2000 && progress != 100 && progress != -1) {
                                return;
                            } else {
                                lastUpdateTime = System.currentTimeMillis();
                            }
                            // The throttle window was already restarted above, so an update for
                            // another task still delays the next refresh of this one.
                            if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId)) return;

                            path = intent.getStringExtra(TaskDefine.PATH);
                            // The rows are reread from the database, and only the row whose path
                            // matches gets the broadcast progress patched in before display.
                            list = mTaskDBHelper.getTaskDetailInfo(true, taskId);
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getPath().equalsIgnoreCase(path)) {
                                    // A progress of -1 marks the file as finished and is shown as
                                    // 100.
                                    if (progress == -1) {
                                        list.get(i).setProgress(100);
                                    } else {
                                        list.get(i).setProgress(progress);
                                    }
                                    break;
                                }
                            }
                            TaskInfo currentDetail = null;
                            // The current item is the first row of this task still marked "false",
                            // as when the detail view opened.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                    currentDetail = list.get(i);
                                    break;
                                }
                            }

                            // currentDetail stays null when no row is still "false".
                            mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                            mTaskDetailAdapter.setIsDownloadTask(true);
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        } else {
                            // Also taken in detail mode while no detail adapter exists; it then
                            // refreshes the list adapter even though that adapter is not attached.
                            if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) < 5000 && progress != 100 && progress != -1) {
                                return;
                            } else {
                                lastUpdateTime = System.currentTimeMillis();
                            }
                            // The whole list is reloaded from the database, not only the changed
                            // task.
                            mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                            mTaskAdapter.notifyDataSetChanged();
                        }
                    }

                    if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                        // Set first, so progress updates from here on take the detail branch.
                        isDetail = true;
                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);
                        // Defaults to 1 when the intent has no position.
                        mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                        list = mTaskDBHelper.getTaskDetailInfo(true, taskId);
                        if (list == null)
                            list = new ArrayList<>();
                        // The task id passed here is what later updates are matched against
                        // through getTaskId.
                        mTaskDetailAdapter = new TaskDetailAdapter(list, true, taskId);
                        TaskInfo currentDetail = null;

                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                                currentDetail = list.get(i);
                                break;
                            }
                        }
                        mTaskDetailAdapter.setCurrentDetailItem(currentDetail);
                        // The list adapter stays in mTaskAdapter, so back navigation can reattach
                        // it without rebuilding it.
                        download_task_recycler_view.setAdapter(mTaskDetailAdapter);
                    }

                    if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                        if (isDetail) {
                            // Slides the toolbar back to its resting position with a decelerating
                            // curve of factor 2 when leaving the detail view.
                            TaskUIContainer.task_toolbar_container.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                            mTaskDetailAdapter = null;
                            isDetail = false;
                            // The list is refreshed before reattaching because updates were not
                            // applied to it while the detail view was shown.
                            mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                            download_task_recycler_view.setAdapter(mTaskAdapter);
                        } else {
                            // Back pressed on the task list closes the hosting activity.
                            getActivity().finish();
                        }
                    }


                    if (action.equalsIgnoreCase("update_task_title")) {
                        if (isDetail) {
                            ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                            mTaskDetailAdapter.setIsDownloadTask(true);
                            // Marks the adapter as a download adapter and passes its own list back
                            // to setList.
                            mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                        } else {
                            ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                            // Sends the "title_update" broadcast with isDownload true; it carries
                            // no "package" extra.
                            Intent titleIntent = new Intent("title_update");
                            titleIntent.putExtra("isDownload", true);
                            getActivity().sendBroadcast(titleIntent);
                        }
                    }

                    if (action.equalsIgnoreCase("clear_task")) {
                        // Runs in detail mode too, acting on the list adapter even when that
                        // adapter is not shown.
                        mTaskAdapter.clearFinishedTask();
                    }
                }
            }
        };

        // Registered as not exported, so broadcasts sent by other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
