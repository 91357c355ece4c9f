/*
 * Shows download tasks in one RecyclerView that switches between a task-list adapter and a
 * per-task detail adapter, all driven by broadcasts on TaskDefine.DOWNLOAD_HELPER. onCreateView
 * registers the receiver before broadcasting DOWNLOAD_START, so status replies sent in answer can
 * be caught. The receiver updates progress, opens and closes the detail view, refreshes the title,
 * clears finished tasks and shows errors. isDetail and lastUpdateTime are shared across these
 * actions. The adapters, database helper and receiver are inherited fields that this class
 * assigns.
 */
package com.velveza.ui.tasks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDownloadTask extends FragmentTaskRoot {
    private View mFragmentView;
    private RecyclerView download_task_recycler_view;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * True only while the detail adapter is attached; update, back and title actions branch on it.
     */
    private boolean isDetail = false;
    /**
     * One timestamp serves both throttles, and 0 means no update has passed yet. After switching
     * between list and detail, the first update can still be held back by the other view's last
     * refresh.
     */
    long lastUpdateTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_download, parent, false);
        findView(mFragmentView);
        setReceiver();
        setRecyclerManager();
        setListView();

        // Inform download task to scan store, and send download status.
        Intent it = new Intent(TaskDefine.DOWNLOAD_HELPER);
        it.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
        // Sent after setReceiver, because replies that arrive before registration would be lost.
        getActivity().sendBroadcast(it);
        return mFragmentView;
    }

    private void findView(View fragmentView) {
        download_task_recycler_view = (RecyclerView) fragmentView.findViewById(R.id.download_task_recycler_view);
    }

    private void setRecyclerManager() {
        mLayoutManager = new VelvezaLinearLayoutManager(getActivity());
        download_task_recycler_view.setLayoutManager(mLayoutManager);
    }

    private void setListView() {
        mTaskAdapter = new TaskAdapter(mTaskDBHelper.getTaskInfo(true), true);
        download_task_recycler_view.setAdapter(mTaskAdapter);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off so the frequent notifyDataSetChanged calls on progress do not
        // cross-fade every row.
        itemAnimator.setSupportsChangeAnimations(false);
        download_task_recycler_view.setItemAnimator(itemAnimator);

        // Moves the activity's shared toolbar with scrolling. onMoved offsets it by minus the
        // distance, and onShow or onHide animate it to 0 or to minus mToolbarHeight.
        download_task_recycler_view.addOnScrollListener(new HidingScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                TaskUIContainer.task_toolbar_container.setTranslationY(-distance);
            }

            @Override
            public void onShow() {
                TaskUIContainer.task_toolbar_container.animate().translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2))
                        .start();
            }

            @Override
            public void onHide() {
                TaskUIContainer.task_toolbar_container.animate().translationY(-mToolbarHeight)
                        .setInterpolator(new AccelerateInterpolator(2))
                        .start();
            }
        });
    }

    private void setReceiver() {
        IntentFilter intentFilter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing progress reads as 0, and -1 marks a finished file.
                int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                String action = intent.getStringExtra(TaskDefine.ACTION);

                // Actions are tested with separate ifs, not else-if; the early returns below end
                // the whole call.
                if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
                    // do not update for other pkg
                    String task_pkg = intent.getStringExtra("package");
                    // Updates sent for another package, or with no package extra, are ignored.
                    if (task_pkg != null
                            && task_pkg.equalsIgnoreCase(context.getPackageName())) {
                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                        if (mTaskDetailAdapter != null && isDetail) {
                            // The detail view refreshes at most once every 2000 ms, but the first
                            // update and any progress of 100 or -1 (finished) always pass.
                            // Example: updates at 0, 1500 and 2100 ms give a refresh at 0 and at
                            // 2100 ms.
                            if (lastUpdateTime == 0 || (System.currentTimeMillis() - lastUpdateTime) >= 2000 || (progress) == 100 || progress == -1) {
                                lastUpdateTime = System.currentTimeMillis();
                            } else {
                                return;
                            }

                            // The throttle time was already recorded, so an update for a different
                            // task still restarts the 2000 ms window.
                            if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId)) {
                                return;
                            }

                            // Details are re-read from the database for each accepted update. The
                            // first file whose path matches, ignoring case, gets the new progress,
                            // with -1 stored as 100.
                            String path = intent.getStringExtra(TaskDefine.PATH);
                            ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true, taskId);
                            for (int i = 0; i < details.size(); i++) {
                                TaskInfo detail = details.get(i);
                                if (detail.getPath().equalsIgnoreCase(path)) {
                                    // Set progress to 100 when status is completed. (for the closing screen when completed)
                                    if (progress == -1) {
                                        detail.setProgress(100);
                                    } else {
                                        detail.setProgress(progress);
                                    }
                                    break;
                                }
                            }

                            TaskInfo currentDetailItem = null;
                            for (int i = 0; i < details.size(); i++) {
                                TaskInfo taskInfo = details.get(i);
                                // The current item is the shown task's first entry whose isComplete
                                // is the string "false". If every entry is complete, it stays null.
                                if (taskInfo.getIsComplete().equalsIgnoreCase("false")) {
                                    currentDetailItem = taskInfo;
                                    break;
                                }
                            }

                            // Null here means every file in the task is complete.
                            mTaskDetailAdapter.setCurrentDetailItem(currentDetailItem);
                            mTaskDetailAdapter.setIsDownloadTask(true);
                            mTaskDetailAdapter.setList(details);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        } else {
                            // The list view refreshes at most every 5000 ms, except for progress
                            // 100 or -1. Updates at 0, 3000 and 5200 ms refresh at 0 and 5200, and
                            // each refresh re-reads every task.
                            if (lastUpdateTime == 0 || (System.currentTimeMillis() - lastUpdateTime) >= 5000 || (progress) == 100 || progress == -1) {
                                lastUpdateTime = System.currentTimeMillis();
                            } else {
                                return;
                            }
                            mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                            mTaskAdapter.notifyDataSetChanged();
                        }
                    }
                }
                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                    isDetail = true;
                    String taskId = intent.getStringExtra(TaskDefine.TASK_ID);
                    // Defaults to 1 when the intent carries no position.
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);

                    ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true, taskId);
                    // A null result becomes an empty list so the search below and the adapter
                    // still work.
                    if(details==null)
                        details = new ArrayList<>();
                    // A fresh detail adapter replaces the list adapter on the view; mTaskAdapter
                    // is kept for returning.
                    mTaskDetailAdapter = new TaskDetailAdapter(details, true, taskId);

                    TaskInfo currentDetailItem = null;
                    for (int i = 0; i < details.size(); i++) {
                        TaskInfo taskInfo = details.get(i);
                        if (taskInfo.getIsComplete().equalsIgnoreCase("false")) {
                            currentDetailItem = taskInfo;
                            break;
                        }
                    }
                    mTaskDetailAdapter.setCurrentDetailItem(currentDetailItem);
                    download_task_recycler_view.setAdapter(mTaskDetailAdapter);
                }

                // From the detail view, back slides the toolbar into view, drops the detail
                // adapter and restores a re-read task list. From the list, it finishes the
                // activity.
                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail) {
                        TaskUIContainer.task_toolbar_container.animate().translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2))
                                .start();
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                        download_task_recycler_view.setAdapter(mTaskAdapter);
                    } else {
                        getActivity().finish();
                    }
                }

                if (action.equalsIgnoreCase("update_task_title")) {
                    // The casts require the hosting activity to be a TaskUIContainer. The clear
                    // menu shows only in the list view, which also broadcasts title_update marked
                    // as download.
                    if (isDetail) {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        mTaskDetailAdapter.setIsDownloadTask(true);
                        mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                    } else {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                        Intent titleIntent = new Intent("title_update");
                        titleIntent.putExtra("isDownload", true);
                        getActivity().sendBroadcast(titleIntent);
                    }
                }

                if (action.equalsIgnoreCase("clear_task")) {
                    mTaskAdapter.clearFinishedTask();
                }

                if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_ERROR)) {
                    String errorMessage = intent.getStringExtra(TaskDefine.ERROR_MESSAGE);
                    String fileName = intent.getStringExtra(TaskDefine.FILE_NAME);
                    if (errorMessage != null) {
                        // error handle
                        errorHandle(errorMessage, fileName);
                    }
                }
            }
        };
        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A missing success reads as "false" and a missing error_code as "0000". Only code "5041"
     * shows a dialog; for example, {"success":"false","error_code":"5041"} shows it. Any other
     * code, or any success value other than "false", shows nothing, and malformed JSON only prints
     * a stack trace.
     */
    private void errorHandle(String responseStr, String fileName) {
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            String sucessOrFail = jsonObject.optString("success", "false");
            if (sucessOrFail.equals("false")) {
                String code = jsonObject.optString("error_code", "0000");
                switch (code) {
                    case "5041":
                        // Show Dialog
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.error_message_of_download)).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
