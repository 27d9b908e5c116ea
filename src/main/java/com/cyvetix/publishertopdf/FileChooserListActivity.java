/*
 * Lets the user pick documents from external storage and hands them off as upload jobs. On
 * creation a GetFiles background task scans storage, stores the rows in ConversionDataCenter,
 * keeps a full copy in searchedItems and then calls updateUI to bind the list. The adapter's
 * getCount, getItem and getView read the mFileChooserItems field, so search works by running
 * SearchFiles over searchedItems, swapping that field and notifying the adapter; closing search
 * swaps searchedItems back in. Tapping a file, or choosing convert after multi-selecting, turns
 * the picks into FileItem jobs, stores them through ConversionDataCenter.setUploadFileItems, sets
 * RESULT_OK and finishes.
 */
package com.cyvetix.publishertopdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

/**
 * Fields are filled in onCreate and by the AsyncTasks below; the doInBackground methods read and
 * fill searchedItems off the main thread, while the other members run on it.
 */
public class FileChooserListActivity extends AppCompatActivity {
    private static final String TAG = "ConversionApp";

    //Shared Preferences
    private PersistantStorage mPersistantStorage;

    /**
     * Upload jobs built from the latest selection; a new list is made on every tap or convert
     * action before it is handed to ConversionDataCenter.
     */
    private ArrayList<FileItem> mFileItemsForUpload;
    /**
     * Rows the list currently shows, directory headers and files mixed. Assigning a new list here
     * and calling notifyDataSetChanged changes what is displayed; null until GetFiles finishes.
     */
    private ArrayList<FileChooserItem> mFileChooserItems;
    //ToolbarItems
    private LinearLayout mSearchBarLayout;
    private EditText mSearchEditText;
    /**
     * Latest text of the search box, written by the TextWatcher just before each SearchFiles run
     * and read by that task's doInBackground.
     */
    private String mEditTextQuery;
    private ImageView mSearchIcon;
    private ImageView mSearchCloseIcon;
    private TextView mToolbarTitle;
    /**
     * True while the search field is expected to have the soft keyboard open; set when search
     * opens and cleared each time hideSoftKeyboard is called through it.
     */
    private boolean mSearchKeyboardUp;
    /**
     * Full copy of the scanned rows, filled once by GetFiles. SearchFiles filters from it and
     * closing the search restores it, so it must stay unfiltered.
     */
    private ArrayList<FileChooserItem> searchedItems = new ArrayList<>();

    private LinearLayout mProgressBar;
    private ListView mListView;

    /**
     * Shown instead of the list when a scan or search yields no rows.
     */
    private TextView mNoSupportedInputFilesFound;

    /**
     * Created in updateUI; the search handlers call notifyDataSetChanged on it, which relies on
     * updateUI having run first.
     */
    private FileChooserAdapter mFileChooserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserListActivity onCreate()");

        setContentView(R.layout.activity_list_file_chooser);

        mPersistantStorage = new PersistantStorage(this);

        //Set up the progress bar
        mProgressBar = (LinearLayout)findViewById(R.id.filechooser_progress_bar);
        // Stays visible until GetFiles.onPostExecute hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        //Toolbar Search Bar
        mSearchBarLayout = (LinearLayout)findViewById(R.id.search_bar);
        mSearchIcon = (ImageView)findViewById(R.id.search_icon);
        mSearchCloseIcon = (ImageView)findViewById(R.id.search_bar_close_icon);
        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mSearchEditText = (EditText)findViewById(R.id.search_bar_edittext);

        //No files found
        mNoSupportedInputFilesFound = (TextView)findViewById(R.id.no_pdf_files_found);

        //Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden because the layout's own toolbar_title view is shown and
        // hidden as search opens and closes.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mListView = (ListView)findViewById(R.id.filechooser_activity_list_view);

        // Scanning runs off the main thread; the list gets its adapter only when the task
        // completes, in updateUI.
        new GetFiles().execute();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver only acts while the activity
        // is started.
        final IntentFilter intentFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the private permission can deliver this broadcast
        registerReceiver(mShouldShowNotificationBroadcastReceiver, intentFilter, "com.cyvetix.publishertopdf.PRIVATE",null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items; the only toolbar action handled is the up arrow, in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The up arrow behaves like the back key, leaving without setting a result here.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds mFileChooserItems to the list and wires selection. Called once from
     * GetFiles.onPostExecute, which has already checked the list is non-empty; the else branch
     * covers an empty list. Single taps are wired regardless of purchase, while multi-select is
     * turned on only for subscribers or users who bought all conversions.
     */
    private void updateUI() {

        mFileChooserAdapter = new FileChooserAdapter(mFileChooserItems);
        if (mFileChooserItems.size() >= 1) {

            mListView.setVisibility(View.VISIBLE);
            mNoSupportedInputFilesFound.setVisibility(View.GONE);
            mListView.setAdapter(mFileChooserAdapter);
            mListView.setDivider(null);
            mListView.setDividerHeight(0);

            // Without either purchase the list keeps its default choice mode and only the
            // single-tap listener below applies.
            if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {

                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public void onItemCheckedStateChanged(ActionMode actionMode, int itemPosition, long id, boolean checked) {
                        // Checking a directory header carries its state to every file row under
                        // it, stopping at the next header. With rows [dirA, f1, f2, dirB, f3],
                        // checking row 0 checks rows 1 and 2 and stops at row 3. Each
                        // setItemChecked call re-enters this callback for a file row, which does
                        // nothing because that row is not a header.
                        FileChooserItem fileChooserItem = (FileChooserItem) mFileChooserAdapter.getItem(itemPosition);
                        if (fileChooserItem.isShowAsDirectory()) {
                            for (int i = itemPosition + 1; i < mFileChooserAdapter.getCount(); i++) {
                                if (((FileChooserItem) mFileChooserAdapter.getItem(i)).isShowAsDirectory()) {
                                    break;
                                } else {
                                    mListView.setItemChecked(i, checked);
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                        MenuInflater menuInflater = actionMode.getMenuInflater();
                        menuInflater.inflate(R.menu.menu_action_mode, menu);
                        // The status bar colour can only be set from Lollipop on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        // Returning false tells the framework the menu needs no update.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_mode_convert_deselect_all:
                                // Unchecks every checked row; a header being unchecked cascades
                                // false to its files, which ends in the same all-unchecked state.
                                for (int i = 0; i < mFileChooserAdapter.getCount(); i++) {
                                    if (mListView.isItemChecked(i)) {
                                        mListView.setItemChecked(i, false);
                                    }
                                }
                                return true;

                            case R.id.action_mode_convert:
                                // Collects copies of checked file rows only; checked headers are
                                // skipped, so picking a directory contributes just the files its
                                // cascade checked.
                                ArrayList<FileChooserItem> checkedItems = new ArrayList<>();
                                for (int i = 0; i < mFileChooserAdapter.getCount(); i++) {
                                    if (mListView.isItemChecked(i) && !mFileChooserAdapter.getItem(i).isShowAsDirectory()) {

                                        FileChooserItem fileChooserItem = new FileChooserItem();
                                        Utils.copyFileChooserItem(mFileChooserAdapter.getItem(i), fileChooserItem);
                                        checkedItems.add(fileChooserItem);
                                    }
                                }
                                // More than 100 files is rejected with a toast while the action
                                // mode stays open; exactly 100 passes.
                                if (checkedItems.size() > 100) {
                                    Toast.makeText(FileChooserListActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (checkedItems.size() > 0) {
                                    // Every pick must share the first pick's input extension,
                                    // compared case-sensitively with equals; if the first pick has
                                    // no extension the check is skipped.
                                    if (checkedItems.get(0).getInputExtension() != null) {
                                        String mType = checkedItems.get(0).getInputExtension();
                                        for (int i = 1; i < checkedItems.size(); i++) {
                                            if (!mType.equals(checkedItems.get(i).getInputExtension())) {
                                                Toast.makeText(FileChooserListActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                                                return true;
                                            }
                                        }
                                    }
                                }

                                // Each pick becomes an uploading job with its own job ID, a full
                                // path built from directory plus filename, and a readable size
                                // taken from File.length.
                                mFileItemsForUpload = new ArrayList<>();
                                for (int i = 0; i < checkedItems.size(); i++) {
                                    String filePath = checkedItems.get(i).getDirectoryPath();
                                    FileItem fileItem = new FileItem();
                                    fileItem.setFilename(checkedItems.get(i).getFilename());   //setFilename to filename+extension
                                    fileItem.setFileStatus(FileItem.UPLOADING);
                                    fileItem.setConversionStatus("RUNNING");
                                    String jobID = Utils.getExtendedJobID();
                                    fileItem.setJobID(jobID);
                                    fileItem.setFileUri(filePath + File.separator + checkedItems.get(i).getFilename());
                                    // The extension is the text after the last dot: for
                                    // "report.pub" lastIndexOf gives 6 and the substring from 7 is
                                    // "pub". A name with no dot yields the whole name, since
                                    // lastIndexOf returns -1.
                                    String fileExtension = checkedItems.get(i).getFilename().substring(checkedItems.get(i).getFilename().lastIndexOf(".") + 1, checkedItems.get(i).getFilename().length());
                                    fileItem.setInputExtension(fileExtension);
                                    File file = new File(fileItem.getFileUri());
                                    fileItem.setFileSize(Utils.getReadableSize(file.length()));
                                    mFileItemsForUpload.add(fileItem);

                                    // Called on each pass with the growing list, so the last call
                                    // stores every job.
                                    ConversionDataCenter.get(FileChooserListActivity.this).setUploadFileItems(mFileItemsForUpload);
                                }

                                //Hide keyboard
                                if (mSearchKeyboardUp) {
                                    hideSoftKeyboard(FileChooserListActivity.this);
                                    mSearchKeyboardUp = false;
                                }

                                // The caller only receives RESULT_OK; the jobs themselves travel
                                // through ConversionDataCenter, not through an Intent.
                                setResult(RESULT_OK);
                                finish();

                                return true;

                            default:
                                return false;
                        }
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {

                    }
                });
            }

            // Single taps act on file rows only; taps on directory headers are ignored. The
            // position indexes mFileChooserItems, the same list the adapter shows, so taps match
            // the visible row after a search swap.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (!mFileChooserItems.get(position).isShowAsDirectory()) {

                        String filePath = mFileChooserItems.get(position).getDirectoryPath();
                        String fileName = mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.'));

                        setResult(RESULT_OK);

                        FileItem fileItem = new FileItem();
                        fileItem.setFilename(mFileChooserItems.get(position).getFilename());   //setFilename to filename+extension
                        fileItem.setFileStatus(FileItem.UPLOADING);
                        fileItem.setConversionStatus("RUNNING");
                        String jobID = Utils.getExtendedJobID();
                        fileItem.setJobID(jobID);
                        fileItem.setFileUri(filePath + File.separator + mFileChooserItems.get(position).getFilename());
                        File file = new File(fileItem.getFileUri());
                        fileItem.setFileSize(Utils.getReadableSize(file.length()));
                        // Same last-dot rule as the convert path: "notes.pub" gives "pub".
                        fileItem.setInputExtension(mFileChooserItems.get(position).getFilename().substring(mFileChooserItems.get(position).getFilename().lastIndexOf(".") + 1, mFileChooserItems.get(position).getFilename().length()));

                        mFileItemsForUpload = new ArrayList<>();
                        mFileItemsForUpload.add(fileItem);

                        // Replaces any earlier upload list with this single job.
                        ConversionDataCenter.get(FileChooserListActivity.this).setUploadFileItems(mFileItemsForUpload);

                        //Hide keyboard
                        if (mSearchKeyboardUp) {
                            hideSoftKeyboard(FileChooserListActivity.this);
                            mSearchKeyboardUp = false;
                        }
                        finish();
                    }
                }
            });
        } else {
            mListView.setVisibility(View.GONE);
            mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
        }
    }

    /* Checks if external storage is available for reading */
    public boolean isExternalStorageReadable() {
        // A read-write or a read-only mount counts as readable; every other state means no scan.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public void onStop(){
        super.onStop();
        unregisterReceiver(mShouldShowNotificationBroadcastReceiver);
    }

    /**
     * While registered, answers the private show-notification broadcast by setting its result code
     * to RESULT_CANCELED. For an ordered broadcast this code is what later receivers and the
     * sender's final result receiver see.
     */
    private BroadcastReceiver mShouldShowNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Renders two row kinds, directory headers and files, from the activity's mFileChooserItems
     * rather than the list passed to the super constructor; overriding getCount and getItem keeps
     * them on that same field, which is what lets search swap the list.
     */
    private class FileChooserAdapter extends ArrayAdapter<FileChooserItem> {

        public FileChooserAdapter(ArrayList<FileChooserItem> fileChooserItems) {
            // Resource id 0 is passed because getView inflates its own layouts.
            super(FileChooserListActivity.this, 0, fileChooserItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If we weren't given a view, inflate one
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    // Here we inflate the custom layout
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                }
            }

            // getViewTypeCount is not overridden, so ArrayAdapter reports one type and the
            // ListView may recycle either layout into any position. The kind of a recycled view is
            // therefore told apart by whether it contains directory_path.
            TextView textView = (TextView) convertView.findViewById(R.id.directory_path);

            if (textView != null) {

                FileChooserItem fileChooserItem = mFileChooserItems.get(position);

                // Add directory name to the TextView
                if (fileChooserItem.isShowAsDirectory())
                    textView.setText(mFileChooserItems.get(position).getDirectoryPath());
                else {
                    // Recycled view is a directory row; inflate a file row instead
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);

                    TextView fileNameTextView = (TextView) convertView.findViewById(R.id.filename_textview);
                    TextView fileSizeTextView = (TextView) convertView.findViewById(R.id.filesize_textview);
                    // Shows the name without its extension: "report.pub" becomes "report".
                    fileNameTextView.setText(mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.')));
                    fileSizeTextView.setText(mFileChooserItems.get(position).getSize());
                }
            } else {
                if (!mFileChooserItems.get(position).isShowAsDirectory()) {
                    TextView fileNameTextView = (TextView) convertView.findViewById(R.id.filename_textview);
                    TextView fileSizeTextView = (TextView) convertView.findViewById(R.id.filesize_textview);
                    fileNameTextView.setText(mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.')));
                    fileSizeTextView.setText(mFileChooserItems.get(position).getSize());
                    ImageView fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
                    // The icon is picked from the extension after the last dot and decoded from
                    // resources on every bind.
                    fileIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtensionOnly(mFileChooserItems.get(position).getFilename().substring(mFileChooserItems.get(position).getFilename().lastIndexOf(".") + 1, mFileChooserItems.get(position).getFilename().length()))));

                } else {
                    // Recycled view is a file row; inflate a directory row instead
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);

                    TextView textView1 = (TextView) convertView.findViewById(R.id.directory_path);
                    textView1.setText(mFileChooserItems.get(position).getDirectoryPath());
                }
            }
            return convertView;
        }

        /**
         * 0 marks a directory header and 1 a file; getView uses this only when it has to inflate a
         * fresh view.
         */
        @Override
        public int getItemViewType(int position) {
            // Here we define the type of layout we will inflate
            if (mFileChooserItems.get(position).isShowAsDirectory())
                return 0;
            else
                return 1;
        }

        @Override
        public int getCount() {
            return mFileChooserItems.size();
        }

        @Override
        public FileChooserItem getItem(int position) {
            return mFileChooserItems.get(position);
        }
    }

    /**
     * Scans external storage off the main thread, then binds the results and the search controls
     * on the main thread.
     */
    private class GetFiles extends AsyncTask<Void, Void, Void> {

        /**
         * Result of isExternalStorageReadable for this run; when false nothing is scanned or
         * stored.
         */
        private boolean mExternalStorageReadable;

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<FileChooserItem> fileChooserItems = new ArrayList<>();

            mExternalStorageReadable = isExternalStorageReadable();

            if (mExternalStorageReadable) {
                //Search SD storage for files
                if (mPersistantStorage.areAllConversionsPurchased()) {
                    ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.findInputFiles(Environment.getExternalStorageDirectory(), fileChooserItems));
                } else {
                    ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.findPubFiles(Environment.getExternalStorageDirectory(), fileChooserItems));
                }
                // The second store replaces the first with arrangeFileChooserItems applied to the
                // local list handed to the finder, and that stored list is what gets read back and
                // shown.
                ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.arrangeFileChooserItems(fileChooserItems));
                //Copy found files to searchedItems
                Utils.copyFileItemArray(ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems(), searchedItems);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            mProgressBar.setVisibility(View.GONE);

            // Read back from ConversionDataCenter rather than from the task; if storage was
            // unreadable this is whatever was stored before, possibly null, which the check below
            // handles.
            mFileChooserItems = ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems();

            // Search controls are set up only when there are rows; otherwise the list stays hidden
            // from onPreExecute and the empty message shows.
            if (mFileChooserItems != null && mFileChooserItems.size() > 0) {

                //Search listener
                mSearchIcon.setVisibility(View.VISIBLE);
                mSearchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSearchBarLayout.setVisibility(View.VISIBLE);
                        mSearchEditText.setVisibility(View.VISIBLE);
                        mSearchEditText.requestFocus();
                        // Every change, deletions included, starts a new SearchFiles run. Clearing
                        // the text on close also fires it, and an empty query lists every row
                        // again.
                        mSearchEditText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mEditTextQuery = s.toString();
                                new SearchFiles().execute();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        //Simulate a touch on the search field
                        simulateTouchEvent();
                        // Marks the keyboard as expected up after the synthetic touch, so a later
                        // close, tap or convert knows to hide it.
                        mSearchKeyboardUp = true;
                        mSearchCloseIcon.setVisibility(View.VISIBLE);
                        mToolbarTitle.setVisibility(View.GONE);
                        mSearchIcon.setVisibility(View.GONE);

                        // A new close listener is set on each open; closing restores the title and
                        // the search icon.
                        mSearchCloseIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (mSearchKeyboardUp) {
                                    hideSoftKeyboard(FileChooserListActivity.this);
                                    mSearchKeyboardUp = false;
                                }

                                mToolbarTitle.setVisibility(View.VISIBLE);
                                mSearchIcon.setVisibility(View.VISIBLE);
                                // Points the adapter back at the full unfiltered list, sharing the
                                // searchedItems object itself rather than a copy.
                                mFileChooserItems = searchedItems;
                                mSearchEditText.setText("");
                                mSearchEditText.setVisibility(View.GONE);
                                mSearchCloseIcon.setVisibility(View.GONE);
                                mSearchBarLayout.setVisibility(View.GONE);
                                mFileChooserAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

                // Binds the list after the search icon is wired; both happen only when rows exist.
                updateUI();
            } else {
                mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
            }
        }
    }

    //Dispatches a synthetic touch-up event to the search field
    public void simulateTouchEvent() {
        // Builds a single ACTION_UP at the view's top-left corner (0,0) with an event time 100 ms
        // after the down time; no ACTION_DOWN precedes it.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );
        // Dispatch touch event to view
        mSearchEditText.dispatchTouchEvent(motionEvent);
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus, using that view's window
     * token; flags 0 asks for no special hide behaviour.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    //Filters the files listed to match the search query
    private class SearchFiles extends AsyncTask<Void, Void, Void> {
        /**
         * Created fresh for each task instance, so every search builds its result from scratch.
         */
        ArrayList<FileChooserItem> searchedResults = new ArrayList<>();

        @Override
        protected void onPreExecute(){
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        @Override
        protected Void doInBackground(Void... params) {

            // Matches case-insensitively on the full filename, extension included, against
            // searchedItems, so each search starts from all rows rather than narrowing the
            // previous result. An empty query matches every row because contains("") is true; the
            // query "rep" matches "Report.pub". Matches are copied, so searchedItems itself is not
            // changed.
            for (int i = 0; i < searchedItems.size(); i++) {
                if (searchedItems.get(i).getFilename().toLowerCase().contains(mEditTextQuery.toLowerCase())) {
                    FileChooserItem foundItem = new FileChooserItem();
                    Utils.copyFileChooserItem(searchedItems.get(i), foundItem);
                    searchedResults.add(foundItem);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            mProgressBar.setVisibility(View.INVISIBLE);
            // Swapping the field is enough because the adapter reads mFileChooserItems; with no
            // matches the list keeps the GONE state from onPreExecute and the empty message shows.
            mFileChooserItems = searchedResults;
            if (mFileChooserItems != null && mFileChooserItems.size() > 0) {
                mFileChooserAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.VISIBLE);
                mNoSupportedInputFilesFound.setVisibility(View.GONE);
            } else {
                mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
            }
        }
    }
}
