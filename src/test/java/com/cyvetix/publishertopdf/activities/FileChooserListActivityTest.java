/*
 * Builds a small tree of files on Robolectric's external storage, opens FileChooserListActivity
 * and checks what its list shows and what it hands back. The rows are FileEntry items, folder
 * header rows mixed with file rows; a tap or the convert action turns the chosen files into
 * ConversionJob objects in TransferState's shared queue and finishes with RESULT_OK. Whether the
 * user has the all-conversions purchase decides which extensions are listed and whether several
 * rows can be checked. Scan and search tasks run inline, but their results arrive through the main
 * looper, so each step idles it.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileEntry;
import com.cyvetix.publishertopdf.model.TransferState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileChooserListActivityTest {

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The scan and the search run at once on the calling thread; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the shared TransferState so a queue filled by an earlier test does not show up in
        // this one.
        TransferState.setInstance(null);
        File storage = Environment.getExternalStorageDirectory();
        // Two folders with two files each; every file is 2048 zero bytes, which the tap test
        // expects to be shown as '2 KB'.
        for (String path : new String[]{"Docs/report.pub", "Docs/notes.pdf", "Work/flyer.pub", "Work/budget.docx"}) {
            File file = new File(storage, path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[2048]);
            }
        }
    }

    private FileChooserListActivity start() {
        // Idling the main looper after setup delivers the scan's results to the list.
        FileChooserListActivity activity = Robolectric.buildActivity(FileChooserListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.filechooser_activity_list_view);
    }

    /** File names of the rows that are files (directory headers left out). */
    private static List<String> fileRows(ListView list) {
        // Sorted in natural order (null comparator), so assertions do not depend on the order in
        // which the scan listed the files.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileEntry entry = (FileEntry) list.getAdapter().getItem(i);
            if (!entry.isDirectoryHeader()) {
                names.add(entry.getName());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * Index of the first file row with that name; a missing name throws AssertionError, failing
     * the test with the name in the message.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileEntry entry = (FileEntry) list.getAdapter().getItem(i);
            if (!entry.isDirectoryHeader() && entry.getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void tappingAFileMakesItThePendingConversion() {
        FileChooserListActivity activity = start();
        ListView list = list(activity);

        // A plain tap, with no view and id 0, chooses the file straight away.
        list.performItemClick(null, rowOf(list, "flyer.pub"), 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<ConversionJob> queue = TransferState.getInstance(activity).getQueue();
        assertEquals(1, queue.size());
        ConversionJob job = queue.get(0);
        assertEquals("flyer.pub", job.getFileName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Work/flyer.pub").getPath(), job.getFilePath());
        assertEquals("pub", job.getExtension());
        assertEquals("2 KB", job.getFileSize());
    }

    @Test
    public void freeUsersSeePublisherFilesOnlyGroupedByFolder() {
        ListView list = list(start());

        assertEquals(List.of("flyer.pub", "report.pub"), fileRows(list));
        // The two .pub files plus the Docs and Work headers make 4 rows; the .pdf and .docx files
        // are left out, and no row can be checked.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(AbsListView.CHOICE_MODE_NONE, list.getChoiceMode());
    }

    @Test
    public void allConversionsPurchaseListsEverySupportedTypeAndHandsBackCheckedFiles() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAllConversionsPurchase(true);
        FileChooserListActivity activity = start();
        ListView list = list(activity);
        // With the purchase all four files are listed; six rows in all, two headers and four
        // files.
        assertEquals(List.of("budget.docx", "flyer.pub", "notes.pdf", "report.pub"), fileRows(list));
        assertEquals(AbsListView.CHOICE_MODE_MULTIPLE_MODAL, list.getChoiceMode());

        // The last row counts too.
        int last = list.getAdapter().getCount() - 1;
        // With six rows the last index is 5; the assertion below reads the expected name from that
        // same row.
        list.setItemChecked(last, true);
        convert(list);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<ConversionJob> queue = TransferState.getInstance(activity).getQueue();
        assertEquals(1, queue.size());
        assertEquals(((FileEntry) list.getAdapter().getItem(last)).getName(), queue.get(0).getFileName());
    }

    @Test
    public void filesOfDifferentTypesAreNotHandedBackTogether() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAllConversionsPurchase(true);
        FileChooserListActivity activity = start();
        ListView list = list(activity);
        // A Publisher file and a PDF checked together make the convert action refuse with a toast
        // and keep the activity open.
        list.setItemChecked(rowOf(list, "report.pub"), true);
        list.setItemChecked(rowOf(list, "notes.pdf"), true);
        convert(list);

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncheckingAFolderUnchecksItsFiles() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAllConversionsPurchase(true);
        ListView list = list(start());
        list.setItemChecked(0, true); // row 0: a folder
        // Checking a folder header checks its files as well, so more than one row counts as
        // checked.
        assertTrue(list.getCheckedItemCount() > 1);

        list.setItemChecked(0, false);
        assertEquals(0, list.getCheckedItemCount());
    }

    private static void convert(ListView list) {
        // The test never starts the action mode, so the list's private multi-choice callback is
        // read by reflection and its convert action is invoked directly with a null ActionMode.
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_convert));
    }

    @Test
    public void searchNarrowsTheList() {
        FileChooserListActivity activity = start();
        // Search is expected to ignore case: 'FLY' matches flyer.pub only; idling lets the search
        // result reach the list.
        activity.findViewById(R.id.search_icon).performClick();
        ((EditText) activity.findViewById(R.id.search_bar_edittext)).setText("FLY");
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("flyer.pub"), fileRows(list(activity)));
    }
}
