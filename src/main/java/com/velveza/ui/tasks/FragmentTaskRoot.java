/*
 * Shows download or upload tasks in two RecyclerView lists: a task list where each row sums up one
 * task's files, and a detail list of one task's files. Both adapters read and write rows through
 * the fragment's TaskDBHelper, which init() fetches during onCreateView. They also drive the
 * DownloadHelper or UploadHelper singleton chosen by the isDownloadTask flag. Each adapter's
 * setList broadcasts a "title_update" intent with total and complete counts. Writes to the
 * database are always followed by startTransaction() before rows are read back or a transfer is
 * started. The fragment never assigns mReceiver or the adapter fields itself; it only reads them.
 */
package com.velveza.ui.tasks;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.utilities.UITool;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;

public class FragmentTaskRoot extends Fragment {
    /**
     * Unregistered in onDestroyView. No code here registers or assigns it, so any failure from
     * unregistering, such as a receiver that was never registered, is caught and printed there.
     */
    protected BroadcastReceiver mReceiver;
    /**
     * Mirrors setUserVisibleHint: true only while the fragment was last reported visible to the
     * user.
     */
    protected boolean isViewShown = false;
    /**
     * Null until onCreateView has run init(); every adapter query, insert and delete below goes
     * through it.
     */
    protected TaskDBHelper mTaskDBHelper;
	protected TaskAdapter mTaskAdapter;
	/**
	 * Written by each HidingScrollListener constructor and shared by all of them, so the most
	 * recently built listener sets the bound for every listener's offset.
	 */
	protected int mToolbarHeight;
	/**
	 * The detail adapter that TaskRemove refreshes after a file is removed; TaskRemove calls
	 * setList on this field, not on the adapter that started it.
	 */
	protected TaskDetailAdapter mTaskDetailAdapter;
    /**
     * Zero-based task row index used for the detail title: TaskAdapter titles rows with position +
     * 1, and the detail title uses mTaskPosition + 1, so the default 1 gives the TASKS string
     * followed by 2.
     */
    protected int mTaskPosition = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The helper has to exist before any adapter binds or handles a click, so it is fetched
        // before the view is built; the view itself comes from the base implementation.
        init();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void init(){
        mTaskDBHelper = TaskDBHelper.getInstance(getActivity());
        // Requests a writable database once up front, so it is opened here rather than during the
        // first adapter query.
        mTaskDBHelper.getWritableDatabase();
    }
    
    /**
     * Tracks how far the list has scrolled, kept within 0..mToolbarHeight. Subclasses supply
     * onMoved, onShow and onHide.
     */
    public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
                private int mToolbarOffset = 0;


        public HidingScrollListener(Context context) {
            // Writes the fragment's shared field rather than a per-listener one, so the height
            // from the latest context applies to all listeners.
            mToolbarHeight = UITool.getToolbarHeight(context);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The offset is clipped before this event's dy is added, so it can overshoot by one
            // event until the next call. For example, with height 100, offset 90 and dy 30, the
            // offset becomes 120, and the next onScrolled clips it back to 100.
            clipToolbarOffset();

            // dy is added only when it moves the offset toward an end it hasn't reached: positive
            // dy (scrolling down) while below the height, negative dy while above zero.
            if((mToolbarOffset < mToolbarHeight && dy>0) || (mToolbarOffset > 0 && dy<0)) {
                mToolbarOffset += dy;
            }
        }

        /**
         * Keeps mToolbarOffset within 0..mToolbarHeight, inclusive at both ends.
         */
        private void clipToolbarOffset() {
            if(mToolbarOffset > mToolbarHeight) {
                mToolbarOffset = mToolbarHeight;
            } else if(mToolbarOffset < 0) {
                mToolbarOffset = 0;
            }
        }

        public abstract void onMoved(int distance);

        public abstract void onShow();

        public abstract void onHide();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isViewShown simply follows the hint passed in, true or false.
        if(isVisibleToUser){
            isViewShown = true;
        }else{
            isViewShown = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            // getActivity() is still attached at this stage of the lifecycle; the try block covers
            // the unregister call failing.
            getActivity().unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * One row per task. Each bind queries file rows to work out the row's progress and status
     * icon, and clicks turn into broadcasts or database writes followed by helper calls.
     */
    public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
        ArrayList<TaskInfo> detail_list = new ArrayList<>();
        TaskInfo currentTaskDetail;
        /**
         * May be null: getItemCount then reports 0 and onBindViewHolder returns early.
         */
        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;
        private DownloadHelper mDownloadHelper;
        private UploadHelper mUploadHelper;

        public TaskAdapter(ArrayList<TaskInfo>list, boolean isDownloadTask) {
            // setList runs before isDownloadTask is assigned on the next line, so its broadcast
            // reads the field's default false.
            setList(list);
            this.isDownloadTask = isDownloadTask;
            // Only the helper for this adapter's direction is fetched; the other stays null, so
            // each branch below touches only its own helper.
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else{
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }

        }

        /**
         * Deletes every task whose isComplete is "true" (any case), file rows first and then the
         * task row. It then commits, reloads the task list and redraws. The loading dialog is
         * shown and dismissed within this same main-thread call.
         */
        public void clearFinishedTask(){
            if (null == list) return;

            final ProgressDialog removeProgressDialog = new ProgressDialog(getActivity());
            removeProgressDialog.setMessage(getActivity().getString(R.string.LOADING));
            removeProgressDialog.setCancelable(false);
            removeProgressDialog.show();

            if(isDownloadTask){
                for (int i = list.size() -1; i>=0;i--) {
                    // A null isComplete counts as not finished, so that task is kept.
                    if (null != list.get(i).getIsComplete() && list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                        // Download file rows come straight from the database; a null result skips
                        // only the file deletes, and the task row is still removed.
                        ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, list.get(i).getTaskId());
                        if (null != detail_list) {
                            for (int j = 0; j < detail_list.size(); j++) {
                                TaskInfo taskDetail = detail_list.get(j);
                                mTaskDBHelper.deleteTaskDetailInfo(taskDetail.getPath(), taskDetail.getTaskId());
                            }
                        }
                        mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                    }
                }
                // The same order appears everywhere in this file: deletes or inserts first, then
                // startTransaction(), then reads or transfer calls.
                mTaskDBHelper.startTransaction();
                // The download helper is asked to check again only after the finished tasks are
                // gone from the database.
                mDownloadHelper.checkDownloadAvailable();
                list = mTaskDBHelper.getTaskInfo(true);
                // Going through setList recounts completed tasks and broadcasts the new totals for
                // the title.
                setList(list);
                if (removeProgressDialog.isShowing()) {
                    removeProgressDialog.dismiss();
                }
                notifyDataSetChanged();
            }else{
                ArrayList<TaskInfo> detail_list;
                for(int i=list.size()-1;i>=0;i--) {
                    if (null != list.get(i).getIsComplete() && list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                        // Upload file rows come from the upload helper instead of the database,
                        // and the result is used without a null check.
                        detail_list = mUploadHelper.getUploadList(list.get(i).getTaskId());
                        for(int k=0;k<detail_list.size();k++){
                            mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(k).getPath(), detail_list.get(k).getTaskId());
                        }
                        mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                    }
                }
                mTaskDBHelper.startTransaction();
                // The reloaded upload task list comes from the helper, not from
                // mTaskDBHelper.getTaskInfo as in the download branch.
                list = mUploadHelper.getTaskInfo();
                setList(list);
                if (removeProgressDialog.isShowing()) {
                    removeProgressDialog.dismiss();
                }
                notifyDataSetChanged();
            }
        }

        public ArrayList<TaskInfo> getList() {
            return list;
        }

        /**
         * A null list is stored, but no broadcast is sent. Otherwise the tasks whose isComplete is
         * "true" (any case) are counted. For example, three tasks with one "true" broadcast total
         * 3 and complete 1.
         */
        public void setList(ArrayList<TaskInfo> list) {
            this.list = list;
            if(null == list){
                return;
            }
            int complete_count =0;
            TaskInfo taskInfo;
            for(int i=0;i<list.size();i++){
                taskInfo = list.get(i);
                if(null != taskInfo.getIsComplete() && taskInfo.getIsComplete().equalsIgnoreCase("true")){
                    complete_count += 1;
                }
            }
            // "title_update" is a plain action string; the receiver reads isDownload, total and
            // complete from the extras.
            Intent intent = new Intent("title_update");
            intent.putExtra("isDownload", isDownloadTask);
            intent.putExtra("total", list.size());
            intent.putExtra("complete", complete_count);
            getActivity().sendBroadcast(intent);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_task, parent, false);
            // Each listener reads the holder's adapter position when clicked, so a recycled row
            // always acts on the item it currently shows. NO_POSITION, for a row being removed or
            // not yet laid out, is ignored.
            final ViewHolder vhTask = new ViewHolder(v, viewType);
            vhTask.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vhTask.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                    TaskInfo item = list.get(pos);
                    Intent intent;
                    // A row tap opens nothing directly. It broadcasts a TASK_DETAIL request with
                    // the task id and row position on the helper's action, and whoever receives it
                    // opens the detail list.
                    if (isDownloadTask) {
                        intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                    } else {
                        intent = new Intent(TaskDefine.UPLOAD_HELPER);
                    }
                    intent.putExtra(TaskDefine.ACTION, TaskDefine.TASK_DETAIL);
                    intent.putExtra(TaskDefine.TASK_ID, item.getTaskId());
                    intent.putExtra(TaskDefine.POSITION, pos);
                    getActivity().sendBroadcast(intent);
                }
            });
            // Status icon tap. For downloads, an "error" task is reset and restarted after a
            // delay, and any other state toggles pause and resume. For uploads, only an "error"
            // task does anything.
            vhTask.mStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vhTask.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    TaskInfo item = list.get(pos);
                    if (isDownloadTask) {
                        // Checks the in-memory task, which onBindViewHolder marks "error" when any
                        // of its files has that state.
                        if (null != item.getIsComplete() && item.getIsComplete().equalsIgnoreCase("error")) {
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                            TaskInfo taskDetail;
                            item.setIsComplete("false");
                            for (int i = 0; i < detail_list.size(); i++) {
                                taskDetail = detail_list.get(i);
                                // Only failed files go back to "false"; finished files keep
                                // "true", so the restart skips them.
                                if (taskDetail.getIsComplete().equalsIgnoreCase("error")) {
                                    taskDetail.setIsComplete("false");
                                    // The existing row is written again with insertTaskDetailInfo
                                    // using the changed state; progress is passed as text via +
                                    // "".
                                    mTaskDBHelper.insertTaskDetailInfo(taskDetail.getTaskId(), taskDetail.getIsDownload(), taskDetail.getPath()
                                            , taskDetail.getFileName(), taskDetail.getTargetPath(), taskDetail.getIsComplete(), taskDetail.getProgress() + "", taskDetail.getMTime(), taskDetail.getThumbnail(), taskDetail.getMac(), taskDetail.getAccount(), taskDetail.getTaskType());
                                }
                            }
                            mTaskDBHelper.startTransaction();
                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            // The restart waits three seconds on the main looper, so the screen
                            // keeps responding meanwhile; the icon takes no second tap till then.
                            vhTask.mStatusIcon.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vhTask.mStatusIcon.setEnabled(true);
                                    // The delayed restart names only this task's id; the icon is
                                    // re-enabled at the same moment.
                                    mDownloadHelper.checkDownloadAvailable(item.getTaskId());
                                }
                            }, 3000);
                        } else {
                            // Pause and resume act on the download helper as a whole, with no task
                            // id, and the icon swaps to the opposite action.
                            if (mDownloadHelper.isDownloading()) {
                                mDownloadHelper.pauseDownload();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                            } else {
                                mDownloadHelper.checkDownloadAvailable();
                                vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            }
                        }
                    } else {
                        // The icon is hidden and disabled right away, which prevents a second
                        // retry until a rebind shows it again.
                        if (item.getIsComplete().equalsIgnoreCase("error")) {
                            vhTask.mStatusIcon.setVisibility(View.INVISIBLE);
                            vhTask.mStatusIcon.setEnabled(false);
                            item.setIsComplete("false");
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(false, item.getTaskId());
                            if (null != detail_list) {
                                for (int i = 0; i < detail_list.size(); i++) {
                                    // Every file not yet "true" is written back as "false",
                                    // including ones already "false", so both kinds are picked up
                                    // again.
                                    if (!detail_list.get(i).getIsComplete().equalsIgnoreCase("true")) {
                                        detail_list.get(i).setIsComplete("false");
                                        mTaskDBHelper.insertTaskDetailInfo(detail_list.get(i).getTaskId(), detail_list.get(i).getIsDownload(), detail_list.get(i).getPath()
                                                , detail_list.get(i).getFileName(), detail_list.get(i).getTargetPath(), detail_list.get(i).getIsComplete(), detail_list.get(i).getProgress() + "", detail_list.get(i).getMTime(), detail_list.get(i).getThumbnail(), detail_list.get(i).getMac(), detail_list.get(i).getAccount(), detail_list.get(i).getTaskType());
                                    }
                                }
                                mTaskDBHelper.startTransaction();
                            }
                            // A new upload is only started when none is running; a running upload
                            // is left to continue.
                            if (!mUploadHelper.isUploading()) {
                                mUploadHelper.checkNextUpload();
                            }
                        }
                    }
                }
            });
            // Delete icon tap: removes the task's file rows and then the task row, commits, and
            // reloads the task list.
            vhTask.mDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vhTask.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    TaskInfo item = list.get(pos);
                    ArrayList<TaskInfo> detail_list;
                    if(isDownloadTask){
                        // The download is paused before its rows are deleted, and
                        // checkDownloadAvailable is called only after the commit.
                        mDownloadHelper.pauseDownload();
                        detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                        if (null != detail_list){
                            for(int i=0;i<detail_list.size();i++){
                                TaskInfo taskInfo = detail_list.get(i);
                                mTaskDBHelper.deleteTaskDetailInfo(taskInfo.getPath(),taskInfo.getTaskId());
                            }
                        }
                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();
                        mDownloadHelper.checkDownloadAvailable();
                        list = mTaskDBHelper.getTaskInfo(true);
                    }else{
                        // The dialog is shown and dismissed within this one main-thread call,
                        // around the database work.
                        final ProgressDialog mDialog = new ProgressDialog(getActivity());
                        mDialog.setMessage("removing...");
                        mDialog.setCancelable(false);
                        mDialog.show();
                        // As in clearFinishedTask, the upload file list is used without a null
                        // check.
                        detail_list = mUploadHelper.getUploadList(item.getTaskId());
                        for(int i=0;i<detail_list.size();i++){
                            mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(i).getPath(), detail_list.get(i).getTaskId());
                        }
                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // list is assigned directly rather than through setList, so a single
                        // delete sends no title_update broadcast.
                        list = mUploadHelper.getTaskInfo();
                    }
                    // A full redraw also renumbers the remaining rows, because titles come from
                    // position + 1.
                    notifyDataSetChanged();
                }


            });
            return vhTask;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(null == list) return;
            if(isDownloadTask){
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            }else {
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            }
            int complete_count =0;
            boolean isError = false;
            final TaskInfo taskInfo = list.get(position);
            // Row titles come from the position, not from the task, so the same task can show a
            // different number after rows above it are removed.
            holder.mTitle.setText(getString(R.string.TASKS)+" "+(position+1));
            TaskInfo detailItem = null;
            ArrayList<TaskInfo> detail_list;
            if(isDownloadTask){
                // The first query spans every task's files. It is used only to find which task
                // holds the first unfinished file, treated as the one in progress.
                detail_list = mTaskDBHelper.getTaskDetailInfo(true);
            }else{
                detail_list = mUploadHelper.getUploadList();
            }
            // first unfinished detail item across all tasks
            if(null != detail_list) {
                for (int i = 0; i < detail_list.size(); i++) {
                    // The search matches "false" only; "error" and "true" files are passed over.
                    if (detail_list.get(i).getIsComplete().equalsIgnoreCase("false")) {
                        detailItem = detail_list.get(i);
                        break;
                    }
                }
            }

            if(isDownloadTask) {
                // The second query holds only this task's files; it gives the completed count and
                // the error flag.
                detail_list = mTaskDBHelper.getTaskDetailInfo(true, taskInfo.getTaskId());
            }else {
                detail_list = mUploadHelper.getUploadList(taskInfo.getTaskId());
            }
            holder.mDeleteIcon.setEnabled(true);
            holder.mDeleteIcon.setVisibility(View.VISIBLE);
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);

            if(null != detail_list){
                TaskInfo detail_item;
                for(int i=0;i<detail_list.size();i++){
                    detail_item = detail_list.get(i);
                    if(detail_item.getIsComplete().equalsIgnoreCase("true")) {
                        complete_count += 1;
                    }
                    if(detail_item.getIsComplete().equalsIgnoreCase("error")){
                        // The in-memory task is marked "error" so that the status-icon click above
                        // takes its retry branch.
                        taskInfo.setIsComplete("error");
                        isError = true;
                    }
                }
            }


            holder.mProgressBar.setVisibility(View.VISIBLE);
            // The bar counts files, not percent: max is the file count (0 when there are no rows)
            // and progress is the number of completed files.
            holder.mProgressBar.setMax(null == detail_list?0:detail_list.size());
            // A row that doesn't hold the first unfinished file shows complete, reload or nothing.
            // For example, 4 files with 2 "true" and 1 "error" give an enabled reload icon and a
            // bar at 2 of 4.
            if(null == detailItem || !detailItem.getTaskId().equalsIgnoreCase(taskInfo.getTaskId())){
                holder.mStatusIcon.setEnabled(false);
                // A null or empty file list counts as finished, since 0 equals 0 and the task is
                // set to "true".
                if(null == detail_list || complete_count==detail_list.size()){
                    taskInfo.setIsComplete("true");
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                }else{
                    if (isError){
                        holder.mStatusIcon.setVisibility(View.VISIBLE);
                        holder.mStatusIcon.setEnabled(true);
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                    }else{
                        holder.mStatusIcon.setEnabled(false);
                        holder.mStatusIcon.setVisibility(View.INVISIBLE);
                    }

                }
                holder.mProgressBar.setProgress(complete_count);

            } else {
                // The download row holding the active file gets a clickable icon that shows pause
                // while downloading and continue otherwise.
                if(isDownloadTask) {
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    if (mDownloadHelper.isDownloading()) {
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                    } else {
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                    }
                }else{
                    // An active upload row never gets a clickable icon here; it shows complete
                    // only once all its files are "true".
                    holder.mStatusIcon.setEnabled(false);
                    if( null == detail_list || complete_count==detail_list.size()){
                        taskInfo.setIsComplete("true");
                        holder.mStatusIcon.setVisibility(View.VISIBLE);
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                    }else {
                        holder.mStatusIcon.setVisibility(View.INVISIBLE);
                    }

                }
                holder.mProgressBar.setProgress(complete_count);
            }
        }

        public void setDetailList(ArrayList<TaskInfo> detail_list){
            this.detail_list = detail_list;
        }

        public void setCurrentTaskDetail(TaskInfo taskInfo){
            currentTaskDetail = taskInfo;
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty adapter instead of a crash.
            return list == null ? 0 : list.size();
        }


        /**
         * Holds the child views of list_item_task; both adapters inflate the same row layout.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mMsg;
            public TextView mTitle;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon, mDeleteIcon, mIcon;
            public RelativeLayout mItemLayout;

            public ViewHolder(View view, int type) {
                super(view);
                mMsg = (TextView) view.findViewById(R.id.taskMsg);
                mTitle = (TextView) view.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView) view.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);
                mItemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
                mIcon = (ImageView) view.findViewById(R.id.icon);
            }
        }
    }

    /**
     * One row per file of the task in taskId. currentDetail, set from outside, marks the file
     * being transferred. Deletes run in TaskRemove, off the main thread.
     */
    public class TaskDetailAdapter  extends RecyclerView.Adapter<TaskDetailAdapter.ViewHolder>{
        TaskInfo currentDetail;
        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;
        private DownloadHelper mDownloadHelper ;
        private String taskId;
        private String delete_path;
        private UploadHelper mUploadHelper;
        /**
         * True from the start of TaskRemove's background step until its onPostExecute runs;
         * written from both threads.
         */
        boolean isRemoving = false;

        public TaskDetailAdapter(ArrayList<TaskInfo> list, boolean isDownloadTask, String taskId){
            // Assigned before setList, so the broadcast from the constructor carries the right
            // direction.
            this.isDownloadTask = isDownloadTask;
            setList(list);
            this.taskId = taskId;
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else {
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }
        }

        public void setIsDownloadTask(boolean isDownloadTask){
            this.isDownloadTask = isDownloadTask;
        }

        public ArrayList<TaskInfo> getList(){
            return list;
        }
        /**
         * Unlike TaskAdapter.setList, a null list returns early and keeps the current list.
         */
        public void setList(ArrayList<TaskInfo> list){
            if(null == list){
                return;
            }
            this.list = list;
            int complete_count =0;
            TaskInfo taskInfo;
            for(int i=0;i<list.size();i++){
                taskInfo = list.get(i);
                if(null != taskInfo.getIsComplete() && taskInfo.getIsComplete().equalsIgnoreCase("true")){
                    complete_count += 1;
                }
            }
            Intent intent = new Intent("title_update");
            intent.putExtra("isDownload", isDownloadTask);
            // The title repeats the task row's numbering: with mTaskPosition 0, it is the TASKS
            // string followed by 1.
            intent.putExtra("title", getString(R.string.TASKS) + " " + (mTaskPosition + 1));
            intent.putExtra("total",list.size());
            intent.putExtra("complete",complete_count);
            getActivity().sendBroadcast(intent);
        }

        public void setTaskId(String taskId){
            this.taskId = taskId;
        }

        public String getTaskId(){
            return taskId;
        }

        /**
         * Holds the path of the file being removed in a download removal, from the background step
         * until the refreshed list is shown. It is then set to an empty string, but is left
         * unchanged when the removal empties the task.
         */
        public void setDeletePath(String path){
            delete_path = path;
        }

        public String getDeletePath(){
            return delete_path;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_task, parent, false);
            final ViewHolder vhTask = new ViewHolder(v, viewType);
            vhTask.mDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vhTask.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    TaskInfo item = list.get(pos);
                    // Each tap starts its own TaskRemove with the item and the position read at
                    // tap time.
                    new TaskRemove(item, pos).execute();
                }

            });
            vhTask.mStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vhTask.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    TaskInfo item = list.get(pos);
                    if(isDownloadTask){
                        // Download retry: the file goes back to "false" in memory, and the row is
                        // redrawn before the same state is written to the database and committed.
                        // Only then is this task restarted by id.
                        if (item.getIsComplete().equalsIgnoreCase("error")) {
                            item.setIsComplete("false");
                            mDownloadHelper.pauseDownload();
                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            notifyDataSetChanged();
                            mTaskDBHelper.insertTaskDetailInfo(item.getTaskId(), item.getIsDownload(), item.getPath()
                                    , item.getFileName(), item.getTargetPath(), item.getIsComplete(), item.getProgress() + "", item.getMTime(), item.getThumbnail(), item.getMac(), item.getAccount(), item.getTaskType());
                            mTaskDBHelper.startTransaction();
                            mDownloadHelper.checkDownloadAvailable(item.getTaskId());
                        }else if(mDownloadHelper.isDownloading()){
                            mDownloadHelper.pauseDownload();
                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                        }else {
                            mDownloadHelper.checkDownloadAvailable();
                            vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                        }
                    }else{
                        // Upload retry hands the changed item to the helper, and a new upload
                        // starts only if none is running.
                        if (item.getIsComplete().equalsIgnoreCase("error")) {
                            item.setIsComplete("false");
                            mUploadHelper.updateDetailList(item);
                            if (!mUploadHelper.isUploading()) {
                                mUploadHelper.checkNextUpload();
                            }
                        }
                    }
                }
            });
            return vhTask;
        }

        public void setCurrentDetailItem(TaskInfo taskInfo){
            currentDetail = taskInfo;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            if(null == list)return;
            if(isDownloadTask){
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            }else {
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            }

            TaskInfo taskInfo = list.get(position);
            int progress = 0;
            // The bar is reset to 0 of 100 on every bind, so a recycled holder never keeps an
            // earlier file's value.
            holder.mProgressBar.setProgress(0);
            holder.mProgressBar.setMax(100);
            if (null != taskInfo.getIsComplete()) {
                if(taskInfo.getIsComplete().equalsIgnoreCase("true")) {
                    // A finished file shows 100; any other state uses the stored percentage.
                    progress = 100;
                }else {
                    progress = taskInfo.getProgress();
                }
                // Because the bar was just set to 0, this only lifts a value at or below the bar's
                // reading, so a negative stored progress is drawn as 0.
                if(progress<= holder.mProgressBar.getProgress()){
                    progress = holder.mProgressBar.getProgress();
                }
                holder.mProgressBar.setProgress(progress);
            }else{
                holder.mProgressBar.setProgress(0);
            }

            // A finished file always shows a disabled complete icon, whatever currentDetail holds.
            if(null != taskInfo.getIsComplete() && taskInfo.getIsComplete().equalsIgnoreCase("true")){
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setEnabled(false);
                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
            }else {
                // With no current file set, every unfinished row gets an enabled reload icon.
                if(null != currentDetail ) {
                    if (isDownloadTask){
                        // Paths are matched ignoring case. Only the matching download row gets a
                        // clickable pause or continue icon, or a complete icon once its progress
                        // reaches 100.
                        if (currentDetail.getPath().equalsIgnoreCase(taskInfo.getPath())) {
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            if (progress == 100) {
                                holder.mStatusIcon.setEnabled(false);
                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                            } else {
                                holder.mStatusIcon.setEnabled(true);
                                if (mDownloadHelper.isDownloading()) {
                                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                } else {
                                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                                }
                            }
                        } else {
                            holder.mStatusIcon.setEnabled(false);
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                        }
                    }else{
                        // Upload rows don't use the current file for their icon; an enabled reload
                        // shows only on files in "error".
                        if (null != taskInfo.getIsComplete() && taskInfo.getIsComplete().equalsIgnoreCase("error")) {
                            holder.mStatusIcon.setEnabled(true);
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                        } else {
                            holder.mStatusIcon.setEnabled(false);
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                        }
                    }
                }else{
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                }
            }

            // Detail rows are titled by file name, unlike task rows, which are numbered.
            holder.mTitle.setText(taskInfo.getFileName());
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);
        }

        @Override
        public int getItemCount() {
            return list == null? 0:list.size();
        }


        public class ViewHolder  extends RecyclerView.ViewHolder {
            public TextView mMsg, mTitle;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon, mDeleteIcon, mIcon;

            public ViewHolder(View v, int type) {
                super(v);
                mMsg = (TextView)v.findViewById(R.id.taskMsg);
                mTitle = (TextView)v.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar)v.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView)v.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView)v.findViewById(R.id.deleteIcon);
                mIcon = (ImageView) v.findViewById(R.id.icon);
            }
        }

        /**
         * Removes one file off the main thread. Before: show a dialog. Background: delete the
         * file's rows and reload the task's files. After: swap the list in, then either drop an
         * emptied task or refresh the rows.
         */
        private class TaskRemove extends AsyncTask<Void, Void, Void> {
            TaskInfo item;
            int mPos;
            ProgressDialog mDialog;
            boolean shouldCheckNextUpload;
            ArrayList<TaskInfo> mList;

            public TaskRemove(TaskInfo item, int pos){
                this.item = item;
                mPos = pos;
                shouldCheckNextUpload =false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the main thread before the background step starts, and dismissed in
                // onPostExecute.
                mDialog = ProgressDialog.show(getActivity(),"",getActivity().getString(R.string.LOADING));
            }

            @Override
            protected Void doInBackground(Void... params) {
                isRemoving = true;
                if(isDownloadTask){
                    // Records the path before deleting, so it is already set while the background
                    // step runs.
                    setDeletePath(item.getPath());
                    mDownloadHelper.deleteTaskDetailInfo(getActivity(),item.getTaskId(),item.getPath());
                    // Download deletion goes through the download helper, but the reload reads the
                    // database directly.
                    mList = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
                }else {
                    // The upload helper reports whether the next upload should be started; the
                    // call itself waits for onPostExecute, on the main thread.
                    shouldCheckNextUpload = mUploadHelper.deleteDetail(item.getTaskId(), item.getPath());
                    mList = mUploadHelper.getUploadList(item.getTaskId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                isRemoving = false;
                // The reloaded list replaces the adapter's here, on the main thread that binds it.
                list = mList;
                if(null != mDialog && mDialog.isShowing()){
                    mDialog.dismiss();
                }

                // No files left: remove the task row itself and return to the previous screen.
                // A fragment detached meanwhile (the screen was left or recreated) has no screen to
                // refresh.
                if(null == list || list.size() == 0){
                    TaskDBHelper.getInstance(getActivity()).deleteTaskInfo(item.getTaskId());
                    TaskDBHelper.getInstance(getActivity()).startTransaction();
                    if(null != getActivity())
                        getActivity().onBackPressed();
                }else if(null != getActivity()) {
                    // setList re-broadcasts the title with the new file count and completed count.
                    mTaskDetailAdapter.setList(list);
                    mTaskDetailAdapter.notifyDataSetChanged();
                    // Cleared only after the refreshed rows are in place; the emptied-task branch
                    // leaves it unchanged.
                    setDeletePath("");
                }

                // Runs in both branches above, including when the task was removed and the screen
                // went back.
                if(shouldCheckNextUpload)
                {
                    mUploadHelper.checkNextUpload();
                }

            }
        }

    }


}
