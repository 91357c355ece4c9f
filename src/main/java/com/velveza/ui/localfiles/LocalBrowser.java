/*
 * Lets the user choose a storage folder. Below LOLLIPOP it shows its own browser: getLocalFiles
 * lists a directory into a RecyclerView sorted by AlphanumComparator, pushes each visited path
 * onto mStack, saves it as "node" in the "local_files" preferences and rebuilds a breadcrumb
 * spinner from the stack. Back returns to the parent folder, and tapping the folder label accepts
 * the current folder and closes the screen. On LOLLIPOP and later it opens the system
 * document-tree picker instead and passes the chosen tree to LocalHelper.
 */
package com.velveza.ui.localfiles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.library_velveza_ui.R;
import com.velveza.ui.hacks.VelvezaLinearLayoutManager;
import com.velveza.ui.localhelper.AlphanumComparator;
import com.velveza.ui.localhelper.LocalFilesItem;
import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class LocalBrowser extends AppCompatActivity {
    /**
     * This code is passed to startActivityForResult and checked again in onActivityResult.
     */
    private static int WRITE_REQUEST_CODE = 42;
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LocalFileAdapter mLocalFileAdapter;
    private SharedPreferences pref;
    private File mCurrentFile;
    private Stack<String> mStack;
    private TextView mFolderTarget;
    private LinearLayout mFolderTargetLayout;
    private Spinner mSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDownloadFolder();
    }

    public void getDownloadFolder(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Order matters here: the layout must exist before the toolbar and views are looked
            // up, and init must create the stack and preferences before getLocalFiles uses them.
            setContentView(R.layout.activity_local_files);
            setToolBar();
            init();
            findView();
            setRecylerManager();
            getLocalFiles(Environment.getExternalStorageDirectory().toString());
        }else {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), WRITE_REQUEST_CODE);
        }
    }

    private void setToolBar(){
        toolbar = (Toolbar) findViewById(R.id.local_file_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void init(){
        pref = getSharedPreferences("local_files", Context.MODE_PRIVATE);
        mStack = new Stack<String>();
    }

    private void findView(){
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mFolderTarget = (TextView) findViewById(R.id.folder_text);
        mFolderTargetLayout = (LinearLayout) findViewById(R.id.text_layout);
        mFolderTargetLayout.setOnClickListener(mOnclickListener);
        mSpinner = (Spinner) findViewById(R.id.spinner_nav);
    }

    private void setRecylerManager(){
        mLayoutManager = new VelvezaLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    public void getLocalFiles(String path){
        // Every visit pushes its path, so the top of the stack is always the folder on screen; it
        // is pushed before setNavSpinner so the spinner lists it too.
        mStack.push(path);
        setNavSpinner();
        mCurrentFile = new File(path);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("node", mCurrentFile.getPath());
        // commit writes synchronously, so the saved "node" is stored before the listing starts.
        editor.commit();


        // The folder named after the app, directly under external storage, is created if it is
        // missing so that it can be listed.
        if (path.equalsIgnoreCase(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name))){
            if(!mCurrentFile.exists()){
                mCurrentFile.mkdirs();
            }
        }

        ArrayList<LocalFilesItem> localFileList = new ArrayList<LocalFilesItem>();

        if (mCurrentFile != null) {
            File localFiles[] = mCurrentFile.listFiles();
            // listFiles returns null for an unreadable path or a non-directory; the adapter is
            // then left unchanged and keeps showing the previous list.
            if (localFiles != null) {
                for (int i = 0; i < localFiles.length; i++) {
                    LocalFilesItem item = new LocalFilesItem();
                    item.setName(localFiles[i].getName());
                    item.setPath(localFiles[i].getPath());
                    // Every entry starts unchecked, stored as the string "false".
                    item.setIsCheck("false");

                    localFileList.add(item);
                }
                Collections.sort(localFileList, new AlphanumComparator());
                setAdapter(localFileList);
            }
        }
    }

    private void setAdapter(ArrayList<LocalFilesItem> list){
        // After the first listing the same adapter is reused and only its list is swapped.
        if(mLocalFileAdapter != null) {
            mLocalFileAdapter.setList(list);
            mLocalFileAdapter.notifyDataSetChanged();
        }else {
            mLocalFileAdapter = new LocalFileAdapter(list);
            mRecyclerView.setAdapter(mLocalFileAdapter);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or a missing intent only closes the browser.
        if(intent != null && resultCode != RESULT_CANCELED) {
            if (requestCode == WRITE_REQUEST_CODE) {
                Log.v("============", "URI : " + intent.getData());
                // The picked tree URI is wrapped as a DocumentFile and stored together with the
                // raw URI in the LocalHelper instance.
                LocalHelper.getInstance(this).setDocumentFile(
                        DocumentFile.fromTreeUri(this, intent.getData()), intent.getData());
                onBackPressed();
            }
        }else {
            onBackPressed();
        }
    }

    //==================================================
    //  Listener
    //==================================================
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(LocalBrowser.this, "select " + mCurrentFile.getName(), Toast.LENGTH_SHORT).show();
            // Clearing the stack makes onBackPressed take its finish branch, so the screen closes;
            // "node" already holds the current folder.
            mStack = null;
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // The stack is popped twice because getLocalFiles pushes the path again. For example,
        // [/sdcard, /sdcard/Music] pops Music, then pops /sdcard and reloads it, which gives
        // [/sdcard]. With a single entry the activity finishes.
        if (mStack != null && mStack.size() != 1) {
            mStack.pop();
            String path = mStack.pop();
            getLocalFiles(path);
        }else {
            finish();
        }
    }

    //==================================================
    //  Spinner
    //==================================================
    private void setNavSpinner(){
        ArrayAdapter adp = new ArrayAdapter<String>(this, R.layout.spinner_textview);
        adp.setDropDownViewResource(R.layout.spinner_textview_dropdown);
        for (int i = 0; i < mStack.size(); i++) {
            // Each label is the last path segment, with "/" shown as "root"; for example,
            // "/storage/emulated/0" becomes "0".
            String parent = mStack.get(i).equalsIgnoreCase("/") ? "root" : mStack.get(i).substring(mStack.get(i).lastIndexOf("/") + 1);
            adp.add(parent);
        }
        mSpinner.setAdapter(adp);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the last entry, which is the current folder, does nothing; this also
                // absorbs the selection made at the end of setNavSpinner, which would otherwise
                // reload the folder in a loop.
                if (position != mStack.size()-1){
                    // Entries are popped from the top until a path ends with the chosen label, and
                    // that path is then reloaded and pushed again. For example, choosing "a" in
                    // [/a, /a/b, /a/b/c] pops all three and loads /a, which gives [/a].
                    while (!mStack.isEmpty()) {
                        String path = mStack.pop();
                        if (path.endsWith(mSpinner.getSelectedItem().toString())){
                            getLocalFiles(path);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The spinner always opens showing the current folder, which is the last entry.
        mSpinner.setSelection(mStack.size()-1);
    }


    //==================================================
    //  RecyclerView
    //==================================================
    public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.ViewHolder> {
        public ArrayList<LocalFilesItem> list;

        public LocalFileAdapter(ArrayList<LocalFilesItem> list) {
            this.list = list;
        }

        /**
         * Only the reference is replaced; the caller must call notifyDataSetChanged, as setAdapter
         * does.
         */
        public void setList(ArrayList<LocalFilesItem> list) {
            this.list = list;
        }

        // <======  ViewHolder  ======>
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mImage;
            public TextView mTitle;
            public RelativeLayout mContentLayout;


            public ViewHolder(View v, int viewType) {
                super(v);
                mContentLayout = (RelativeLayout) v.findViewById(R.id.localfile_layout);
                mTitle = (TextView) v.findViewById(R.id.localfile_name);
                mImage = (ImageView) v.findViewById(R.id.localfile_icon);
            }
        }

        @Override
        public LocalFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_localfiles, parent, false);

            return new ViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            if (list == null) {
                return;
            } else {
                final LocalFilesItem item = list.get(position);
                holder.mTitle.setText(item.getName());

                // Only directories open on tap, through getLocalFiles; tapping a plain file does
                // nothing.
                holder.mContentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File file = new File(item.getPath());
                        if (file.isDirectory()) {
                            getLocalFiles(item.getPath());
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, which matches the null check in onBindViewHolder.
            if (list == null) {
                return 0;
            }
            return list.size();
        }
    }

}
