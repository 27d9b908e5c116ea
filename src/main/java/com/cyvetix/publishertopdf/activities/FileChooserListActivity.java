/*
 * Lets the user pick documents from external storage and turns the choice into ConversionJob
 * entries in the list that TransferState's getQueue returns, then closes with RESULT_OK. onCreate
 * finds the views and starts LoadFilesTask, which scans storage in the background, stores the
 * entries grouped by directory in TransferState and copies them into allFiles; its onPostExecute
 * points fileItems at those groups and calls populateList. FileAdapter reads its rows from the
 * fileItems field rather than from its constructor list, so SearchTask and the search close button
 * change what is shown by reassigning fileItems and notifying the adapter. A single tap queues one
 * file, and with premium access multi-select mode queues up to 100 files of one type.
 */
package com.cyvetix.publishertopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.FileEntry;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class FileChooserListActivity extends AppCompatActivity {
    private LinearLayout progressBar;
    private LinearLayout searchBar;
    private ListView fileListView;
    private TextView toolbarTitle;
    private EditText searchEditText;
    private TextView emptyView;
    private ImageView searchIcon;
    private ImageView searchCloseIcon;
    private FileAdapter adapter;
    /**
     * Written by the search field's text watcher on the UI thread and read by
     * SearchTask.doInBackground, so each task filters on the query that was current when it ran.
     */
    private String searchQuery;
    /**
     * Cleared and refilled by both selection paths; setResult carries no extras, so the chosen
     * jobs exist only in this list obtained from TransferState.getQueue.
     */
    private ArrayList<ConversionJob> conversionJobs;
    /**
     * Rows currently displayed and the only source the adapter reads; null until LoadFilesTask
     * finishes, then the TransferState groups, a SearchTask match list, or allFiles after search
     * is closed.
     */
    private ArrayList<FileEntry> fileItems;
    /**
     * Filled in the background with copies of the directory-grouped entries, headers included;
     * SearchTask filters it and the search close button restores it as the full list.
     */
    private ArrayList<FileEntry> allFiles = new ArrayList<>();
    /**
     * Its isAllConversionsPurchase result decides whether the scan collects every supported
     * document or publications only.
     */
    private AppPreferences storagePermission;
    /**
     * Set when search opens so that each exit path hides the keyboard at most once before clearing
     * the flag.
     */
    private boolean keyboardShown;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Fabric Crashlytics Init */
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserListActivity onCreate()");

        /* Set Layout */
        setContentView(R.layout.activity_list_file_chooser);

        /* Set Permission state */
        storagePermission = new AppPreferences(this);

        /* Initialize view variables */
        progressBar = findViewById(R.id.filechooser_progress_bar);
        // The spinner shows at once, before LoadFilesTask's onPreExecute sets it again and hides
        // the list.
        progressBar.setVisibility(View.VISIBLE);
        searchBar = findViewById(R.id.search_bar);
        searchIcon = findViewById(R.id.search_icon);
        searchCloseIcon = findViewById(R.id.search_bar_close_icon);
        toolbarTitle = findViewById(R.id.toolbar_title);
        searchEditText = findViewById(R.id.search_bar_edittext);
        emptyView = findViewById(R.id.no_pdf_files_found);

        /* Initialize toolbar variable and set as support action bar */
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // getSupportActionBar can return null, so the back arrow and hidden title are applied only
        // when an action bar exists.
        if (getSupportActionBar() != null) {
            /* Show back button */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            /* Hide toolbar title */
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        /* Initialize ListView */
        fileListView = findViewById(R.id.filechooser_activity_list_view);

        /* Initialize asynctask to load files from external storage */
        LoadFilesTask loadFilesTask = new LoadFilesTask();
        // execute runs onPreExecute right away on this thread and it uses fileListView and
        // progressBar, so the task must start after those views are found above.
        loadFilesTask.execute();

        /* Get conversion queue */
        conversionJobs = TransferState.getInstance(this).getQueue();
    }

    /**
     * Menu operations go here
     * The Home/Up button goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow arrives as android.R.id.home and behaves like the system back
        // key; every item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receiver for Broadcast Intents
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Registered only while the activity is started; marking an ordered broadcast as canceled
        // lets receivers later in the order see RESULT_CANCELED while this screen is visible.
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * Cancels the result in case this broadcast is delivered as an ordered one.
             */
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        String BROADCAST_ACTION = "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";
        IntentFilter resultFilter = new IntentFilter(BROADCAST_ACTION);
        // The permission argument means only senders holding that permission get their broadcasts
        // delivered here; onStop unregisters it, so the two calls must stay paired in onStart and
        // onStop.
        registerReceiver(resultReceiver, resultFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(resultReceiver);
    }

    /**
     * Builds the adapter over fileItems and shows either the list or the empty view; click and
     * multi-select listeners are attached only when there is at least one row.
     */
    private void populateList() {
        /* assign adapter to adapter object */
        adapter = new FileAdapter(fileItems);

        if (fileItems.size() >= 1) {
            /* Show ListView */
            fileListView.setVisibility(View.VISIBLE);
            /* Hide empty view */
            emptyView.setVisibility(View.GONE);
            /* Set Adapter */
            fileListView.setAdapter(adapter);
            /* we customized file items list so we do not use dividers */
            fileListView.setDivider(null);
            fileListView.setDividerHeight(0);

            // set up group selection
            if (ConversionUtils.hasPremiumAccess(this)) {
                // Multi-select with a contextual action bar exists only for premium users; others
                // can pick just one file by tapping it.
                fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                fileListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_action_mode, menu);
                        // The action mode bar colors the status bar with colorPrimaryDark while it
                        // is open.
                        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was not changed, so nothing
                        // is refreshed here.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            // Unchecking a checked header fires onItemCheckedStateChanged, which
                            // also unchecks its files, so this loop can meet rows that were
                            // already cleared on the way.
                            case R.id.action_mode_convert_deselect_all:
                                // deselect files
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (fileListView.isItemChecked(i)) {
                                        fileListView.setItemChecked(i, false);
                                    }
                                }
                                return true;
                            case R.id.action_mode_convert:
                                // check for a group of files that has more than 100 members
                                ArrayList<FileEntry> conversionList = new ArrayList<>();
                                // Header rows are skipped, so checking a header queues only the
                                // files beneath it; each file is copied with copyItem and jobs are
                                // built from the copies.
                                for (int k = 0; k < adapter.getCount(); k++) {
                                    if (fileListView.isItemChecked(k) && !adapter.getItem(k).isDirectoryHeader()) {
                                        // we're checking a file, so copy it to our queue
                                        FileEntry copy = new FileEntry();
                                        ConversionUtils.copyItem(adapter.getItem(k), copy);
                                        conversionList.add(copy);
                                    }
                                }

                                // upper limit to number of files
                                if (conversionList.size() > 100) {
                                    // With 101 or more selected files nothing is queued and the
                                    // action mode stays open so the user can narrow the selection.
                                    Toast.makeText(FileChooserListActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                                    return true;
                                } else {
                                    // all selected files must be of one type
                                    if (conversionList.size() > 0 && conversionList.get(0).getType() != null) {
                                        // The first file's type is compared by equals with every
                                        // other file; for types pub, pub, doc the loop stops at
                                        // the third file, shows a toast and queues nothing. When
                                        // the first type is null the check is skipped.
                                        String cType = conversionList.get(0).getType();
                                        for (int i = 1; i < conversionList.size(); i++) {
                                            if (!cType.equals(conversionList.get(i).getType())) {
                                                Toast.makeText(FileChooserListActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                                                return true;
                                            }
                                        }
                                    }
                                }
                                // clear previous jobs
                                conversionJobs.clear();
                                // create conversion jobs from conversionList (list of files ready for conversion)
                                String rootDir;
                                // Every job starts in state 1 with status RUNNING and a fresh id;
                                // the path joins the directory path and name, for example a
                                // directory path and report.v2.pub give extension pub after the
                                // last dot, and File.length gives 0 for a path that does not
                                // exist.
                                for (int i = 0; i < conversionList.size(); i++) {
                                    rootDir = conversionList.get(i).getPath();
                                    ConversionJob newJob = new ConversionJob();
                                    newJob.setFileName(conversionList.get(i).getName());
                                    newJob.setState(1);
                                    newJob.setConversionStatus("RUNNING");
                                    newJob.setJobId(ConversionUtils.generateUniqueName());
                                    newJob.setFilePath(rootDir + File.separator + conversionList.get(i).getName());
                                    newJob.setExtension(conversionList.get(i).getName().substring(conversionList.get(i).getName().lastIndexOf(".") + 1, conversionList.get(i).getName().length()));
                                    // formatted file size
                                    File file = new File(newJob.getFilePath());
                                    long sizeInBytes = file.length();
                                    String sizeInText = ConversionUtils.formatFileSize(sizeInBytes);
                                    newJob.setFileSize(sizeInText);
                                    conversionJobs.add(newJob);
                                }
                                // Hide the keyboard
                                if (keyboardShown) {
                                    hideKeyboard(FileChooserListActivity.this);
                                    keyboardShown = false;
                                }

                                // send back our jobs
                                setResult(RESULT_OK);
                                // If nothing or only headers were checked, the loop adds no jobs,
                                // so the queue ends up empty and the activity still finishes with
                                // RESULT_OK.
                                finish();
                                return true;
                            default:
                                return false;
                        }
                    }

                    // Calling setItemChecked on each file fires this callback again for that file,
                    // but file rows never cascade, so the loop runs once per header change.
                    // Unchecking one file leaves its header checked.
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        // check if current item is a directory item
                        if (adapter.getItem(position).isDirectoryHeader()) {
                            // Checking or unchecking a directory header does the same to the file
                            // rows below it, up to the next header. This relies on the grouped list
                            // placing each header directly before its files.
                            for (int k = position + 1; k < adapter.getCount(); k++) {
                                if (!adapter.getItem(k).isDirectoryHeader()) {
                                    fileListView.setItemChecked(k, checked);
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            }

            /* Set OnItemClickListener */
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The position indexes fileItems, so during a search it refers to the match list,
                // not to the full grouped list; taps on headers are ignored.
                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    /* check if item is not a directory */
                    if (!fileItems.get(position).isDirectoryHeader()) {
                        /* get directory path */
                        String rootDir = fileItems.get(position).getPath();
                        @SuppressWarnings("unused") String filename = fileItems.get(position).getName().substring(0, fileItems.get(position).getName().lastIndexOf('.'));

                        // set return result
                        setResult(RESULT_OK);

                        // create job for the selected file
                        ConversionJob newJob = new ConversionJob();
                        newJob.setFileName(fileItems.get(position).getName());
                        newJob.setState(1);
                        newJob.setConversionStatus("RUNNING");
                        newJob.setJobId(ConversionUtils.generateUniqueName());
                        newJob.setFilePath(rootDir + File.separator + fileItems.get(position).getName());
                        // formatted file size
                        File file = new File(newJob.getFilePath());
                        long sizeInBytes = file.length();
                        String sizeInText = ConversionUtils.formatFileSize(sizeInBytes);
                        newJob.setFileSize(sizeInText);
                        // file extension
                        newJob.setExtension(fileItems.get(position).getName().substring(fileItems.get(position).getName().lastIndexOf(".") + 1, fileItems.get(position).getName().length()));
                        // replace previous jobs in conversion queue
                        conversionJobs.clear();
                        // The queue holds exactly this one job when the activity finishes.
                        conversionJobs.add(newJob);

                        // Hide the keyboard
                        if (keyboardShown) {
                            hideKeyboard(FileChooserListActivity.this);
                            keyboardShown = false;
                        }

                        // send back selected job
                        finish();
                    }
                }
            });
        } else {
            /* Hide ListView */
            fileListView.setVisibility(View.GONE);
            /* Show empty view */
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list passed to the constructor goes only to the superclass; getCount, getItem and
     * getItemViewType all read fileItems, so replacing that field and calling notifyDataSetChanged
     * changes the rows shown.
     */
    private class FileAdapter extends ArrayAdapter<FileEntry> {
        public FileAdapter(ArrayList<FileEntry> files) {
            super(FileChooserListActivity.this, 0, files);
        }

        @Override
        public int getCount() {
            return fileItems.size();
        }

        @Override
        public FileEntry getItem(int position) {
            // Rows come from fileItems too, so a search result row is the entry shown there.
            return fileItems.get(position);
        }

        /**
         * Type 0 is a directory header and 1 a file; getViewTypeCount keeps ArrayAdapter's single
         * type, so a recycled view may come from either layout, and getView detects which one it
         * got.
         */
        @Override
        public int getItemViewType(int position) {
            if (fileItems.get(position).isDirectoryHeader()) {
                return 0; // Directory item type
            } else {
                return 1; // File item type
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new view is inflated in the layout matching the row type; a recycled one is
            // checked below by whether it contains directory_path.
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                }
            }

            /* List item for directory */
            TextView directoryPathTextview = convertView.findViewById(R.id.directory_path);

            // A directory_path view means the recycled view is a header layout; a file row cannot
            // use it, so a fresh file layout is inflated instead.
            if (directoryPathTextview != null) {
                if (fileItems.get(position).isDirectoryHeader()) {
                    directoryPathTextview.setText(fileItems.get(position).getPath());
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);

                    TextView filenameTextview = convertView.findViewById(R.id.filename_textview);
                    TextView filesizeTextview = convertView.findViewById(R.id.filesize_textview);

                    // The shown name drops everything from the last dot, so report.v2.pub displays
                    // as report.v2.
                    filenameTextview.setText(fileItems.get(position).getName().substring(0, fileItems.get(position).getName().lastIndexOf('.')));
                    filesizeTextview.setText(fileItems.get(position).getSize());

                    ImageView imageView = convertView.findViewById(R.id.file_icon);
                    /* Get File Extension */
                    String extension = fileItems.get(position).getName().substring(fileItems.get(position).getName().lastIndexOf(".") + 1, fileItems.get(position).getName().length());
                    /* Set image file type */
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            ConversionUtils.getFileTypeLabelResByExtension(extension)));
                }
            } else {
                // No directory_path means a file layout: a file row reuses it directly, while a
                // header row gets a newly inflated header layout.
                if (!fileItems.get(position).isDirectoryHeader()) {
                    TextView filenameTextview = convertView.findViewById(R.id.filename_textview);
                    TextView filesizeTextview = convertView.findViewById(R.id.filesize_textview);

                    filenameTextview.setText(fileItems.get(position).getName().substring(0, fileItems.get(position).getName().lastIndexOf('.')));
                    filesizeTextview.setText(fileItems.get(position).getSize());

                    ImageView imageView = convertView.findViewById(R.id.file_icon);

                    /* Get File Extension */
                    String extension = fileItems.get(position).getName().substring(fileItems.get(position).getName().lastIndexOf(".") + 1, fileItems.get(position).getName().length());
                    /* Set image file type */
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            ConversionUtils.getFileTypeLabelResByExtension(extension)));

                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);

                    TextView directoryPath = convertView.findViewById(R.id.directory_path);
                    directoryPath.setText(fileItems.get(position).getPath());
                }
            }

            return convertView;
        }
    }

    /**
     * Checks if external storage is available for reading
     * @return Returns TRUE is storage available otherwise FALSE
     */
    public boolean isExternalStorageAvailable() {
        // A read-only mount still counts as available because the scan only reads files.
        String state = Environment.getExternalStorageState();
        /* We can at least read the media */
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Scans storage off the UI thread and stores the grouped result in TransferState;
     * onPostExecute then connects it to the list and the search controls.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, Void> {
        private boolean storageMounted;

        @Override
        protected void onPreExecute() {
            /* Show progress bar */
            progressBar.setVisibility(View.VISIBLE);
            /* Hide ListView */
            fileListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            /* Initialize temporary ArrayList of files */
            ArrayList<FileEntry> publications = new ArrayList<>();
            /* Check if storage is mounted */
            storageMounted = isExternalStorageAvailable();
            /* Continue if storage is available */
            if (storageMounted) {
                /* get cached instance of TransferState */
                TransferState state;
                /* Check if premium - get all conversions */
                if (storagePermission.isAllConversionsPurchase()) {
                    // Users with the all-conversions purchase get every supported document
                    // collected, others only publications; either way the flat list is stored and
                    // then replaced by the directory-grouped list from groupByDirectory.
                    state = TransferState.getInstance(FileChooserListActivity.this);
                    /* recursively collect documents from external storage */
                    ConversionUtils.collectDocuments(Environment.getExternalStorageDirectory(), publications);
                    /* Add references to the collected FileEntry's (publications) */
                    state.setGroups(publications);
                } else {
                    /* Get reference to the singleton object */
                    state = TransferState.getInstance(FileChooserListActivity.this);
                    /* recursively collect publications from external storage */
                    ConversionUtils.collectPublications(Environment.getExternalStorageDirectory(), publications);
                    /* Add references to the collected FileEntry's (publications) */
                    state.setGroups(publications);
                }
                /* group documents by directory */
                TransferState.getInstance(FileChooserListActivity.this).setGroups(ConversionUtils.groupByDirectory(publications));
                /* Copy file entries from all directories */
                ConversionUtils.copyItems(TransferState.getInstance(FileChooserListActivity.this).getGroups(), allFiles);
            }
            // When storage is not mounted nothing is scanned and allFiles stays empty, so search
            // then finds nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread, so it can read the grouped list back from TransferState and
            // touch views.
            progressBar.setVisibility(View.GONE);

            /* Get reference to the singleton object */
            fileItems = TransferState.getInstance(FileChooserListActivity.this).getGroups();

            /* if we have any files, show search icon */
            if (fileItems != null && fileItems.size() > 0) {
                // The search icon appears only when there is something to search; otherwise it
                // keeps its layout visibility.
                searchIcon.setVisibility(View.VISIBLE);
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchBar.setVisibility(View.VISIBLE);
                        searchEditText.setVisibility(View.VISIBLE);

                        // Focus plus the simulated tap from tapSearchField make the field react as
                        // if touched, so typing can start at once.
                        searchEditText.requestFocus();
                        // add text listener
                        searchEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                // Each keystroke starts a new SearchTask; AsyncTask.execute runs
                                // tasks one at a time in order, so the last keystroke's matches
                                // are applied last.
                                searchQuery = charSequence.toString();
                                // search and filter according to searchQuery
                                // show the loading indicator during the search
                                new SearchTask().execute();
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                            }
                        });
                        // Must follow requestFocus above so the synthetic touch reaches a focused
                        // field.
                        tapSearchField();

                        keyboardShown = true;

                        // show/hide elements accordingly
                        searchCloseIcon.setVisibility(View.VISIBLE);
                        toolbarTitle.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.GONE);
                        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // hide the keyboard
                                if (keyboardShown) {
                                    hideKeyboard(FileChooserListActivity.this);
                                    keyboardShown = false;
                                }
                                // reset elements
                                toolbarTitle.setVisibility(View.VISIBLE);
                                searchIcon.setVisibility(View.VISIBLE);
                                // Points back at allFiles itself, not a copy, restoring the full
                                // grouped list with its headers.
                                fileItems = allFiles;
                                // Clearing the text fires the watcher, and an empty query is
                                // contained in every name, so the SearchTask that follows replaces
                                // fileItems with copies of all entries.
                                searchEditText.setText("");
                                searchEditText.setVisibility(View.GONE);
                                searchCloseIcon.setVisibility(View.GONE);
                                searchBar.setVisibility(View.GONE);
                                // show entire list
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                /* Initialize list view adapter and show loaded files */
                populateList();
            } else {
                // The list stays hidden from onPreExecute, so only the empty-state view is
                // visible.
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each task owns its matches list, so tasks started by earlier keystrokes never write into a
     * later task's results.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        ArrayList<FileEntry> matches = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The list is hidden while filtering and shown again only when there are matches.
            progressBar.setVisibility(View.VISIBLE);
            fileListView.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Matching is a case-insensitive substring test on the entry name; query Rep matches
            // annual_report.pub. Matches are copies made with copyItem.
            for (int i = 0; i < allFiles.size(); i++) {
                if (allFiles.get(i).getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    FileEntry copy = new FileEntry();
                    ConversionUtils.copyItem(allFiles.get(i), copy);
                    matches.add(copy);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // INVISIBLE keeps the spinner's space in the layout, unlike the GONE used after
            // loading.
            progressBar.setVisibility(View.INVISIBLE);
            // show filtered values
            fileItems = matches;
            // matches is never null; when it is empty the adapter is not notified and the list
            // stays hidden behind the empty view.
            if (fileItems != null && fileItems.size() > 0) {
                adapter.notifyDataSetChanged();
                fileListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Simulate a tap on the search field
     */
    public void tapSearchField() {
        // Builds a single ACTION_UP event at point (0, 0) whose event time is 100 ms after its
        // down time and sends it straight to the search field.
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
        searchEditText.dispatchTouchEvent(motionEvent);
    }

    /**
     * Hide the keyboard
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        // Hides the soft keyboard for the window of whichever view currently has focus in the
        // given activity.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * No menu resource is inflated, so the options menu is empty; the search controls are layout
     * views, not menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
