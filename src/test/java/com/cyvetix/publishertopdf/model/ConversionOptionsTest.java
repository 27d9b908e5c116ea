/*
 * Checks that the conversion list's adapter resets a reused row when it binds it again. One view
 * holder is bound in turn to a finished row, an uploading row and a failed row, then back to the
 * finished row. After each switch the test checks that leftovers from the earlier binding are
 * gone. The singletons are reset first, and the job list is put into `TransferState` and handed to
 * the adapter, so both see the same rows.
 */
package com.cyvetix.publishertopdf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.FrameLayout;

import com.cyvetix.publishertopdf.activities.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConversionOptionsTest {

    /** A row recycled from a finished or a failed conversion keeps neither its open handler nor its retry icon. */
    @Test
    public void recycledRowKeepsNothingOfItsLastConversion() {
        // Clears the cached database helper and transfer state so nothing from an earlier test's
        // rows is read.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<ConversionJob> files = new ArrayList<>();
        for (int state : new int[]{4, 1, 8}) { // done, uploading, upload failed
            ConversionJob job = new ConversionJob();
            job.setFileName("file" + state + ".pub");
            job.setFilePath("/none/file" + state + ".pub");
            job.setConversionType("PUB2PDF");
            job.setState(state);
            files.add(job);
        }
        // The same list object goes to `TransferState` and to the adapter.
        TransferState.getInstance(activity).setFiles(files);
        ConversionOptions adapter = new ConversionOptions(activity, files, activity);
        // One holder is reused for every bind below, the way a RecyclerView recycles a row.
        FileViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(holder, 0);
        // Binding the uploading row after the done row must leave the item view without a click
        // handler.
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.hasOnClickListeners());

        adapter.onBindViewHolder(holder, 2);
        // Failed row, then done row: the retry icon must end up hidden and without a listener.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.tryAgainIcon.getVisibility());
        assertFalse(holder.tryAgainIcon.hasOnClickListeners());
    }
}
