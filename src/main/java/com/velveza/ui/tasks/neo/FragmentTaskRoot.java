/*
 * Shows the download or upload task list and the per-file details of one task, with the rows built
 * from records in a shared task database. TaskAdapter draws one row per task. It derives each
 * row's progress and status icon from the task's detail records, and its taps pause, resume, retry
 * or delete tasks through DownloadHelper or UploadHelper. TaskDetailAdapter draws one row per file
 * of a single task and deletes files on a background AsyncTask, then reloads the list. Both
 * adapters' setList send a "title_update" broadcast with total and completed counts. Both adapters
 * read mTaskDBHelper, so init must have run before either is used.
 */
package com.velveza.ui.tasks.neo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;

public class FragmentTaskRoot extends Fragment {
    /**
     * Mirrors the latest value passed to setUserVisibleHint.
     */
    protected boolean isViewShown = false;
    protected BroadcastReceiver mReceiver;
    protected TaskAdapter mTaskAdapter;
    protected TaskDetailAdapter mTaskDetailAdapter;
    protected int mToolbarHeight;
    protected TaskDBHelper mTaskDBHelper;
    /**
     * Zero-based index of the task whose details are shown. The detail title appends mTaskPosition
     * + 1, so the default of 1 yields the suffix " 2".
     */
    protected int mTaskPosition=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens the database helper before the view exists, because both adapters call
        // mTaskDBHelper as soon as they bind or handle a tap.
        init();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void init(){
        // A single shared helper instance is fetched per activity context.
        mTaskDBHelper = TaskDBHelper.getInstance(getActivity());
        // The returned database object is discarded; the call only opens it up front.
        mTaskDBHelper.getWritableDatabase();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            isViewShown=true;
        }else{
            isViewShown = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every exception from unregistering is caught and printed, so tearing down the view never
        // fails here.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the task rows. isDownloadTask fixes which helper is created, so only one of
     * mDownloadHelper and mUploadHelper is ever non-null, and every branch below picks its helper
     * by the same flag.
     */
    public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;
        private UploadHelper mUploadHelper;
        private DownloadHelper mDownloadHelper;
        ArrayList<TaskInfo> detail_list = new ArrayList<>();
        TaskInfo currentTaskDetail;

        public TaskAdapter(ArrayList<TaskInfo> list, boolean isDownloadTask){
            setList(list);
            this.isDownloadTask = isDownloadTask;
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else{
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }
        }

        /**
         * Removes every listed task whose completion flag is "true" (any case), first its detail
         * records and then the task record, and then reloads the list. The flag is read from the
         * in-memory list items, which onBindViewHolder may have set to "true" itself. All work
         * runs on the calling thread, with a non-cancelable dialog around it.
         */
        public void clearFinishedTask(){
            if(list == null)return;
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.LOADING));
            dialog.setCancelable(false);
            dialog.show();
            if(isDownloadTask){
                // Walks from the last index down, and only the database is changed inside the
                // loop; the list is replaced after it.
                for(int i=list.size()-1;i>=0;i--){
                    if(list.get(i).getIsComplete()!=null && list.get(i).getIsComplete().equalsIgnoreCase("true")){
                        // Download details come straight from the database, and a null result is
                        // skipped.
                        ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true,list.get(i).getTaskId());
                        if(details != null) {
                            for (int x=0; x<details.size(); x++) {
                                TaskInfo detail = details.get(x);
                                mTaskDBHelper.deleteTaskDetailInfo(detail.getPath(), detail.getTaskId());
                            }
                        }
                        mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                    }
                }
                // startTransaction follows the deletes here, as it does after every write path in
                // this file.
                mTaskDBHelper.startTransaction();
                // Restarts downloading with whatever tasks remain before the list is reloaded.
                mDownloadHelper.checkDownloadAvailable();
                list = mTaskDBHelper.getTaskInfo(true);
                setList(list);
                if(dialog.isShowing())
                    dialog.dismiss();
                notifyDataSetChanged();
            }else{
                for(int i=list.size()-1;i>=0;i--){
                    if(list.get(i).getIsComplete() != null && list.get(i).getIsComplete().equalsIgnoreCase("true")){
                        // Upload details come from UploadHelper instead of the database query used
                        // in the download branch.
                        ArrayList<TaskInfo> details = mUploadHelper.getUploadList(list.get(i).getTaskId());
                            for(int x=0;x<details.size();x++){
                                mTaskDBHelper.deleteTaskDetailInfo(details.get(x).getPath(),details.get(x).getTaskId());
                            }

                        mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                    }
                }
                mTaskDBHelper.startTransaction();
                list = mUploadHelper.getTaskInfo();
                setList(list);
                if(dialog.isShowing())
                    dialog.dismiss();
                notifyDataSetChanged();
            }
        }

        public ArrayList<TaskInfo> getList() {
            return list;
        }

        /**
         * Stores the list and broadcasts its counts. For example, 5 tasks of which 2 are flagged
         * "true" send total 5 and complete 2. getActivity must be non-null.
         */
        public void setList(ArrayList<TaskInfo> list) {
            this.list = list;
            // A null list is stored so that getItemCount returns 0, but no broadcast is sent.
            if(list == null) return;
            int count=0;
            for(int i=0;i<list.size();i++){
                TaskInfo taskInfo = list.get(i);
                if(taskInfo.getIsComplete()!=null && taskInfo.getIsComplete().equalsIgnoreCase("true")){
                    count++;
                }
            }
            Intent intent = new Intent("title_update");
            intent.putExtra("isDownload",isDownloadTask);
            intent.putExtra("total",list.size());
            intent.putExtra("complete",count);
            getActivity().sendBroadcast(intent);
        }

        /**
         * Caches the views of one list_item_task row; viewType is accepted but not used.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView mMsg;
            public TextView mTitle;
            public RelativeLayout mItemLayout;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public ImageView mIcon;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                mMsg = (TextView) itemView.findViewById(R.id.taskMsg);
                mTitle = (TextView) itemView.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar) itemView.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView)itemView.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView)itemView.findViewById(R.id.deleteIcon);
                mItemLayout = (RelativeLayout)itemView.findViewById(R.id.item_layout);
                mIcon = (ImageView)itemView.findViewById(R.id.icon);
            }


        }

        /**
         * Listeners are attached once per holder. Each one looks up its item with
         * getLayoutPosition at tap time, so it still acts on the right task after the holder is
         * rebound to another row.
         */
        @Override
        public TaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_task, parent, false);
            final TaskAdapter.ViewHolder vhTask = new TaskAdapter.ViewHolder(view, viewType);

            // Tapping a row hides the clear menu and broadcasts TASK_DETAIL with the task id, row
            // position and package to the download or upload helper action. The host activity must
            // implement TaskUIContainer or the cast fails.
            vhTask.mItemLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TaskUIContainer)getActivity()).setShowMenuClear(false);
                        // getLayoutPosition is read again for the POSITION extra below, so both
                        // extras give the same row.
                        int position = vhTask.getLayoutPosition();
                        TaskInfo item = list.get(position);
                        Intent intent;
                        if(isDownloadTask){
                            intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                        }else{
                            intent = new Intent(TaskDefine.UPLOAD_HELPER);
                        }
                        intent.putExtra(TaskDefine.ACTION,TaskDefine.TASK_DETAIL);
                        intent.putExtra(TaskDefine.TASK_ID,item.getTaskId());
                        intent.putExtra(TaskDefine.POSITION,vhTask.getLayoutPosition());
                        intent.putExtra("package", getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                    }
                }
            );
            // The status icon retries a failed task, or toggles pause and resume, for downloads.
            // For uploads it only retries a failed task; any other upload state does nothing on
            // tap.
            vhTask.mStatusIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = vhTask.getLayoutPosition();
                            TaskInfo item = list.get(position);
                            if(isDownloadTask){
                                // "error" is set on the in-memory item by onBindViewHolder when
                                // any of the task's details failed, so this branch runs for tasks
                                // drawn with the reload icon.
                                if(item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("error")){
                                   ArrayList<TaskInfo> items = mTaskDBHelper.getTaskDetailInfo(true,item.getTaskId());
                                    // Only detail records marked "error" are reset to "false" and
                                    // written back with all their fields. Completed and pending
                                    // records are left as stored.
                                    item.setIsComplete("false");
                                    for(int x=0;x<items.size(); x++) {
                                        TaskInfo detail = items.get(x);
                                        if(detail.getIsComplete().equalsIgnoreCase("error")){
                                            detail.setIsComplete("false");
                                            mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(),detail.getIsDownload(),detail.getPath(),detail.getFileName(),detail.getTargetPath(),detail.getIsComplete(),String.valueOf(detail.getProgress()),detail.getMTime(),detail.getThumbnail(),detail.getMac(),detail.getAccount(),detail.getTaskType());
                                        }
                                    }
                                    // Commits the rewritten records before the delayed restart
                                    // reads them.
                                    mTaskDBHelper.startTransaction();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                    // Restarts the download for this task 3 * 1000 = 3000 ms
                                    // later, posted to the main looper so the screen keeps
                                    // responding meanwhile; the icon takes no tap till then.
                                    vhTask.mStatusIcon.setEnabled(false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            vhTask.mStatusIcon.setEnabled(true);
                                            mDownloadHelper.checkDownloadAvailable(item.getTaskId());
                                        }
                                    }, 3 * 1000);
                                }else if(mDownloadHelper.isDownloading()){
                                    // The icon shows the action the next tap performs: continue
                                    // after a pause, pause while running.
                                    mDownloadHelper.pauseDownload();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                                }else{
                                    // Nothing was downloading, so this starts the next available
                                    // download, and the icon switches to pause.
                                    mDownloadHelper.checkDownloadAvailable();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                }
                            }else{
                                // The retry first hides and disables the icon so it cannot be
                                // tapped twice. The next bind redraws it from the records.
                                if( item.getIsComplete().equalsIgnoreCase("error")){
                                    vhTask.mStatusIcon.setVisibility(View.INVISIBLE);
                                    vhTask.mStatusIcon.setEnabled(false);
                                    item.setIsComplete("false");
                                    ArrayList<TaskInfo> items = mTaskDBHelper.getTaskDetailInfo(false,item.getTaskId());
                                    if(items != null){
                                        for(int i = 0;i < items.size();i++){
                                            // Details already "true" are skipped; every other
                                            // detail, failed or pending, is reset to "false" and
                                            // rewritten.
                                            if(items.get(i).getIsComplete().equalsIgnoreCase("true"))continue;
                                            items.get(i).setIsComplete("false");
                                            mTaskDBHelper.insertTaskDetailInfo(items.get(i).getTaskId(),items.get(i).getIsDownload(),items.get(i).getPath(),items.get(i).getFileName(),items.get(i).getTargetPath(),items.get(i).getIsComplete(),String.valueOf(items.get(i).getProgress()),items.get(i).getMTime(),items.get(i).getThumbnail(),items.get(i).getMac(),items.get(i).getAccount(),items.get(i).getTaskType());
                                        }
                                        mTaskDBHelper.startTransaction();
                                    }
                                    // Starts the next upload only when none is running, so an
                                    // upload in progress is not interrupted.
                                    if(!mUploadHelper.isUploading()){
                                        mUploadHelper.checkNextUpload();
                                    }
                                }
                            }

                        }
                    }
            );
            // Deletes the tapped task and all its detail records, then reloads the whole list.
            vhTask.mDeleteIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = vhTask.getLayoutPosition();
                            TaskInfo item = list.get(position);
                            if(isDownloadTask){
                                // Pauses first, so a running transfer is stopped before its
                                // records are deleted; checkDownloadAvailable then resumes with
                                // the tasks that remain.
                                mDownloadHelper.pauseDownload();
                                ArrayList<TaskInfo> items = mTaskDBHelper.getTaskDetailInfo(true,item.getTaskId());
                                if(items != null){
                                    for(int i=0;i<items.size();i++){
                                        TaskInfo detail = items.get(i);
                                        mTaskDBHelper.deleteTaskDetailInfo(detail.getPath(), detail.getTaskId());
                                    }
                                }
                                mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                                mTaskDBHelper.startTransaction();
                                mDownloadHelper.checkDownloadAvailable();
                                // The list is assigned directly rather than through setList, so no
                                // title_update broadcast is sent for this deletion.
                                list = mTaskDBHelper.getTaskInfo(true);

                            }else{
                                // For uploads, the details are listed and removed while a
                                // non-cancelable dialog is shown.
                                ProgressDialog dDialog = new ProgressDialog(getActivity());
                                dDialog.setMessage("removing...");
                                dDialog.setCancelable(false);
                                dDialog.show();
                                ArrayList<TaskInfo> items = mUploadHelper.getUploadList(item.getTaskId());
                                for(int i=0;i<items.size();i++){
                                    mTaskDBHelper.deleteTaskDetailInfo(items.get(i).getPath(),items.get(i).getTaskId());
                                }
                                mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                                mTaskDBHelper.startTransaction();
                                if(dDialog.isShowing())
                                    dDialog.dismiss();
                                // The upload list is reloaded from UploadHelper, which is the same
                                // source clearFinishedTask uses.
                                list = mUploadHelper.getTaskInfo();

                            }
                            // Redraws every row, because rows after the deleted one shift up and
                            // their "Tasks n" titles renumber.
                            notifyDataSetChanged();
                    }
                    }
            );

            return vhTask;

        }

        /**
         * Status for one task row. The task that owns the first unfinished detail among all
         * details is treated as the active task and gets the live controls. Every other row shows
         * complete, reload or nothing, based on its own details.
         */
        @Override
        public void onBindViewHolder(TaskAdapter.ViewHolder holder, int position) {
            if(list == null)return;
            if(isDownloadTask)
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            else
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            TaskInfo currentItem = list.get(position);
            // Row titles number by position, not by task id, so titles renumber after any
            // deletion.
            holder.mTitle.setText(getString(R.string.TASKS)+" "+String.valueOf(position+1));
            // Example: details in order [A:true, A:false, B:false] make A the active task, because
            // A's false record comes first.
            TaskInfo firstUnfinished = null;
            ArrayList<TaskInfo> allDetails;
            if(isDownloadTask){
                 allDetails = mTaskDBHelper.getTaskDetailInfo(true);
            }else{
                allDetails = mUploadHelper.getUploadList();
            }
            // first unfinished detail across all tasks
            if(allDetails != null){
                for(int i=0;i<allDetails.size();i++) {
                    if(allDetails.get(i).getIsComplete().equalsIgnoreCase("false")){
                        firstUnfinished = allDetails.get(i);
                        break;
                    }
                }
            }
            // Per-task details come from the same source as allDetails, so the count below matches
            // the active-task check.
            ArrayList<TaskInfo> taskDetails;
            if(isDownloadTask){
                taskDetails = mTaskDBHelper.getTaskDetailInfo(true,currentItem.getTaskId());
            }else{
                taskDetails = mUploadHelper.getUploadList(currentItem.getTaskId());
            }
            holder.mDeleteIcon.setEnabled(true);
            holder.mDeleteIcon.setVisibility(View.VISIBLE);
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);
            // count is the number of completed details; the progress bar shows count out of the
            // number of details, e.g. 3 of 4 done shows 3 with max 4.
            int count=0;
            boolean hasError = false;
            if(taskDetails != null){
                for(int i=0;i<taskDetails.size();i++){
                    TaskInfo detail = taskDetails.get(i);
                    if(detail.getIsComplete().equalsIgnoreCase("true")){
                        count++;
                    }
                    if(detail.getIsComplete().equalsIgnoreCase("error")){
                        // Marking the in-memory task "error" makes the status-icon tap take its
                        // retry branch. The flag is not written to the database here.
                        currentItem.setIsComplete("error");
                        hasError=true;
                    }
                }
            }
            holder.mProgressBar.setVisibility(View.VISIBLE);
            // With no details, the max is 0.
            holder.mProgressBar.setMax(taskDetails == null?0:taskDetails.size());
            // The task ids are compared ignoring case.
            if(firstUnfinished!= null && firstUnfinished.getTaskId().equalsIgnoreCase(currentItem.getTaskId())){
                if(isDownloadTask){
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    // While a download runs, the icon offers pause; otherwise it offers continue.
                    if(mDownloadHelper.isDownloading()){
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                    }else{
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                    }
                } else{
                    // The active upload row offers no tap action; it shows the complete icon only
                    // once every detail is "true".
                    holder.mStatusIcon.setEnabled(false);
                    // The detail list is not checked for null on this branch.
                    if(count == taskDetails.size()){
                        currentItem.setIsComplete("true");
                        holder.mStatusIcon.setVisibility(View.VISIBLE);
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                    }else{
                        holder.mStatusIcon.setVisibility(View.INVISIBLE);
                    }
                }
                holder.mProgressBar.setProgress(count);
            }else{
                // Rows that are not active take no tap unless they have a failed detail.
                holder.mStatusIcon.setEnabled(false);
                if(taskDetails == null || count == taskDetails.size()){
                    // Null details, or an empty list (0 of 0), also count as finished. Setting
                    // "true" in memory lets clearFinishedTask remove this task even if its stored
                    // flag differs.
                    currentItem.setIsComplete("true");
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                }else if(hasError){
                    // A task with any failed detail shows the enabled reload icon, which the
                    // status-icon tap handles as a retry.
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                }else{
                    // Unfinished rows without errors show no status icon.
                    holder.mStatusIcon.setEnabled(false);
                    holder.mStatusIcon.setVisibility(View.INVISIBLE);
                }
                holder.mProgressBar.setProgress(count);
            }
        }
        public void setDetailList(ArrayList<TaskInfo> list){
            this.detail_list = list;
        }

        public void setCurrentTaskDetail(TaskInfo item){
            this.currentTaskDetail = item ;
        }
        /**
         * Returns 0 for a null list, matching the early return in onBindViewHolder.
         */
        @Override
        public int getItemCount() {
            if(list == null)return 0;
            return list.size();
        }


    }
    /**
     * Adapter for the file rows of the task taskId. Taps pause, resume or retry files, and
     * deletions run through TaskRemove, which reloads the list and leaves the screen once the task
     * has no files left.
     */
    public class TaskDetailAdapter extends RecyclerView.Adapter<TaskDetailAdapter.ViewHolder>{
        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;
        private UploadHelper mUploadHelper;
        private DownloadHelper mDownloadHelper;
        private String taskId;
        private String delete_path;
        /**
         * True from the start of TaskRemove's background step until its result is applied.
         */
        boolean isRemoving = false;
        TaskInfo currentDetail;
        /**
         * isDownloadTask is assigned before setList, so the first broadcast already carries the
         * right flag. The list must be non-null, because setList reads its size without a check.
         */
        public TaskDetailAdapter(ArrayList<TaskInfo> list, boolean isDownloadTask, String taskId){
            this.isDownloadTask = isDownloadTask;
            setList(list);
            this.taskId = taskId;
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else{
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }
        }

        public void setIsDownloadTask(boolean isDownloadTask) {
            this.isDownloadTask = isDownloadTask;
        }

        public ArrayList<TaskInfo> getList() {
            return list;
        }

        /**
         * Same counting as TaskAdapter.setList, plus a title. For example, 4 files with 1 finished
         * send total 4 and complete 1.
         */
        public void setList(ArrayList<TaskInfo> list) {
            this.list = list;
            int count=0;
            for(int i=0;i<list.size();i++){
                TaskInfo taskInfo = list.get(i);
                if(taskInfo.getIsComplete()!=null && taskInfo.getIsComplete().equalsIgnoreCase("true")){
                    count++;
                }
            }
            Intent intent = new Intent("title_update");
            intent.putExtra("isDownload",isDownloadTask);
            // The title number comes from the fragment's mTaskPosition, not from this adapter's
            // taskId.
            intent.putExtra("title",getString(R.string.TASKS)+" "+(mTaskPosition+1));
            intent.putExtra("total",list.size());
            intent.putExtra("complete",count);
            getActivity().sendBroadcast(intent);
        }
        public void setTaskId(String taskId){
            this.taskId = taskId;
        }
        public  String getTaskId(){
            return taskId;
        }
        /**
         * Holds the path of the file being removed; TaskRemove sets it before deleting and clears
         * it to "" afterwards.
         */
        public void setDeletePath(String path){
            this.delete_path = path;
        }
        public String getDeletePath(){
            return delete_path;
        }
        /**
         * Same row views as the task row, without the outer layout.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView mMsg;
            public TextView mTitle;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public ImageView mIcon;


            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                mMsg = (TextView) itemView.findViewById(R.id.taskMsg);
                mTitle = (TextView) itemView.findViewById(R.id.taskName);
                mProgressBar = (NumberProgressBar) itemView.findViewById(R.id.progressBar);
                mStatusIcon = (ImageView)itemView.findViewById(R.id.statusIcon);
                mDeleteIcon = (ImageView)itemView.findViewById(R.id.deleteIcon);
                mIcon =  (ImageView)itemView.findViewById(R.id.icon);
            }


        }

        @Override
        public TaskDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_task, parent, false);
            final ViewHolder vhTask = new ViewHolder(view, viewType);
            // Each tap starts a new TaskRemove with the item and the position it had at tap time.
            vhTask.mDeleteIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = vhTask.getLayoutPosition();
                            final TaskInfo item = list.get(pos);
                            new TaskRemove(item,pos).execute();
                        }
                    }
            );
            // For downloads, a tap retries a failed file or toggles pause and resume. For uploads,
            // only a failed file is retried.
            vhTask.mStatusIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = vhTask.getLayoutPosition();
                            TaskInfo item = list.get(position);
                            if(isDownloadTask){
                                if(item.getIsComplete().equalsIgnoreCase("error")){
                                    item.setIsComplete("false");
                                    // The running download is paused before the retried file is
                                    // saved, and then restarted for this task.
                                    mDownloadHelper.pauseDownload();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                    notifyDataSetChanged();
                                    // Saves the file with status "false" so the restart picks it
                                    // up again.
                                    mTaskDBHelper.insertTaskDetailInfo(item.getTaskId(),item.getIsDownload(),item.getPath(),item.getFileName(),item.getTargetPath(),item.getIsComplete(),String.valueOf(item.getProgress()),item.getMTime(),item.getThumbnail(),item.getMac(),item.getAccount(),item.getTaskType());
                                    mTaskDBHelper.startTransaction();
                                    // Commits before restarting downloads for this task id.
                                    mDownloadHelper.checkDownloadAvailable(item.getTaskId());
                                }
                                else if(mDownloadHelper.isDownloading()){
                                    // Same toggle as the task row: the icon shows pause while
                                    // running and continue after a pause.
                                    mDownloadHelper.pauseDownload();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                                }else{
                                    mDownloadHelper.checkDownloadAvailable();
                                    vhTask.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                }
                            }else{
                                if(item.getIsComplete().equalsIgnoreCase("error")){
                                    item.setIsComplete("false");
                                    // The status change goes through UploadHelper rather than
                                    // being written to the database here.
                                    mUploadHelper.updateDetailList(item);
                                    if(!mUploadHelper.isUploading()){
                                        mUploadHelper.checkNextUpload();
                                    }

                                }
                            }
                        }
                    }
            );
            return vhTask;
        }
        /**
         * Marks the file currently being transferred. onBindViewHolder gives this row the live
         * control; with null, every unfinished row shows the reload icon.
         */
        public void setCurrentDetailItem(TaskInfo item){
            currentDetail = item;
        }

        /**
         * Draws one file row: progress in percent out of 100, and a status icon that depends on
         * completion, the current file and errors.
         */
        @Override
        public void onBindViewHolder(TaskDetailAdapter.ViewHolder holder, int position) {
            if(list == null)return;
            if(isDownloadTask)
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            else
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            final TaskInfo item = list.get(position);
            // Recycled holders keep their old progress, so the bar is reset before each bind.
            holder.mProgressBar.setProgress(0);
            holder.mProgressBar.setMax(100);
            int percent=0;
            if(item.getIsComplete() != null ) {
                if (item.getIsComplete().equalsIgnoreCase("true")) {
                    percent = 100;
                } else {
                   percent =  item.getProgress();
                }
                // The bar was just reset to 0, so this only lifts a negative percent to 0; e.g. -1
                // is drawn as 0 and 40 stays 40.
                if(percent <= holder.mProgressBar.getProgress()) percent = holder.mProgressBar.getProgress();
                holder.mProgressBar.setProgress(percent);
            }else{
                holder.mProgressBar.setProgress(0);
            }
            // A finished file always shows the disabled complete icon, whatever currentDetail is.
            if(item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("true")){
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setEnabled(false);
                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
            }
            else {
                // For downloads, only the row whose path matches currentDetail (ignoring case)
                // gets a visible, tappable icon.
                if(currentDetail != null){
                    if (isDownloadTask) {
                        // currentDetail's path must be non-null here.
                        if (currentDetail.getPath().equalsIgnoreCase(item.getPath())) {
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            if(percent == 100){
                                holder.mStatusIcon.setEnabled(false);
                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                            }else {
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
                    } else {
                        // For uploads, currentDetail only decides whether this branch runs; a
                        // failed file gets the enabled reload icon, and other files show nothing.
                        if (item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("error")) {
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
                    // With no current file known, each unfinished row offers reload.
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                }
            }
            // File rows are titled by file name, while task rows are titled by position.
            holder.mTitle.setText(item.getFileName());
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);
        }


        /**
         * Returns 0 for a null list, which TaskRemove can store.
         */
        @Override
        public int getItemCount() {
            if(list == null)return 0;
            return list.size();
        }

        /**
         * Removes one file in the background and then applies the reloaded list on the main
         * thread. The dialog covers the whole removal.
         */
        private class TaskRemove  extends AsyncTask<Void,Void,Void> {
            TaskInfo item;
            ProgressDialog mDialog;
            int mPos;
            ArrayList<TaskInfo> mList;
            public TaskRemove(TaskInfo item,int pos){
                this.item = item;
                this.mPos = pos;
            }

            /**
             * Shows the dialog on the main thread before the background step begins.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDialog = ProgressDialog.show(getActivity(),"",getActivity().getString(R.string.LOADING));
        }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread, so the adapter's list is not touched here; the
                // reloaded list is kept in mList until onPostExecute.
                isRemoving = true;
                if(isDownloadTask){
                    // The path is recorded before the delete so that getDeletePath returns the
                    // file being removed during removal.
                    setDeletePath(item.getPath());
                    mDownloadHelper.deleteTaskDetailInfo(getActivity(), item.getTaskId(), item.getPath());
                    // The list is reloaded from storage while the dialog is still showing. The
                    // adapter takes it, and is notified, only in onPostExecute.
                    mList = mTaskDBHelper.getTaskDetailInfo(true,item.getTaskId());
                }else{
                    // The next upload is checked only when deleteDetail returns true.
                    if (mUploadHelper.deleteDetail(item.getTaskId(),item.getPath()))
                        mUploadHelper.checkNextUpload();
                    mList = mUploadHelper.getUploadList(item.getTaskId());
                }
                return null;
            }

            /**
             * Runs on the main thread. It swaps in the reloaded list, closes the dialog, and then
             * either leaves the screen or animates the removed row.
             */
            @Override
            protected void onPostExecute(Void s) {
                super.onPostExecute(s);
                isRemoving = false;
                // The list is replaced directly first, so the empty-list check below sees the
                // reloaded data.
                list = mList;
                if(mDialog != null && mDialog.isShowing()){
                    mDialog.dismiss();
                }
                // last detail removed: drop the task itself and leave the detail view
                if(list == null || list.size() == 0 ){
                    // The task record is deleted and committed before the screen is left.
                    TaskDBHelper.getInstance(getActivity()).deleteTaskInfo(item.getTaskId());
                    TaskDBHelper.getInstance(getActivity()).startTransaction();
                    if(getActivity() != null)
                        getActivity().onBackPressed();
                    return;
                }
                // A fragment detached meanwhile (the screen was left or recreated) has no screen
                // to refresh.
                if(getActivity() == null)return;
                // setList on the fragment's mTaskDetailAdapter broadcasts the new counts, so that
                // field must refer to this adapter for the shown list to update.
                mTaskDetailAdapter.setList(list);
                // mPos is the position captured at tap time. Only that row is animated out instead
                // of redrawing all rows.
                mTaskDetailAdapter.notifyItemRemoved(mPos);
                // Clears the path recorded at the start of the removal.
                setDeletePath("");
            }
        }
    }
}
