/*
 * Shows one PDF from the shared transfer list as a zoomable page image, with previous and next
 * buttons, swipe paging and a page counter. Each start runs PageLoadTask, which reads the
 * "position" extra, copies that list entry's file into the cache directory and opens a PdfRenderer
 * over the copy off the main thread, then renders a page on the UI thread. showPage keeps at most
 * one page open in currentPage, and every paging path goes through it; a rotation renders the same
 * index again. When the activity finishes, onPause closes the page, the descriptor and the
 * renderer, in that order.
 */
package com.cyvetix.publishertopdf.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.SwipeListener;
import com.cyvetix.publishertopdf.model.TouchImageView;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity is used for PDF magnification and scrolling through all the pages for user convenience
 */

public class PdfRenderActivity extends AppCompatActivity {
    private TextView fileNameView;
    private TextView pageNumberView;
    private TextView totalPageNumberView;
    private TouchImageView pdfImage;
    private Button nextButton;
    private Button prevButton;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * The single open page of pdfRenderer, or null before the first render and between a reload
     * and the next render; its zero-based index decides the visible page number.
     */
    private PdfRenderer.Page currentPage;
    private RelativeLayout rootLayout;
    private LinearLayout pageCounterLayout;
    private LinearLayout detectingLayout;
    /**
     * Index into the TransferState file list, taken from the launching intent's "position" extra
     * (default 0); loadDocument copies that entry and showPage reads its file name.
     */
    private int position;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            if (currentPage != null) {
                showPage(currentPage.getIndex());
            } else {
                Toast.makeText(PdfRenderActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_SHORT).show();
            }
        }
        else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            if (currentPage != null) {
                showPage(currentPage.getIndex());
            } else {
                Toast.makeText(PdfRenderActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PdfRenderActivity onCreate()");

        setContentView(R.layout.activity_pdf_render);

        rootLayout = findViewById(R.id.render_root_layout);

        pdfImage = findViewById(R.id.pdf_image);
        prevButton = findViewById(R.id.button_pre_doc);
        nextButton = findViewById(R.id.button_next_doc);
        fileNameView = findViewById(R.id.file_name);
        pageNumberView = findViewById(R.id.page_number);
        totalPageNumberView = findViewById(R.id.total_page_number);
        detectingLayout = findViewById(R.id.detecting_document_layout);
        pageCounterLayout = findViewById(R.id.page_counter);

        // swiping changes the page while the image is not zoomed
        pdfImage.setOnTouchListener(new SwipeListener(PdfRenderActivity.this) {

            @Override
            public void onSwipeLeft() {
                // Both guards are needed because a swipe can arrive before PageLoadTask has opened
                // the document and rendered a page.
                if (pdfRenderer == null || currentPage == null) return;
                // Swipes page only while the image is not zoomed, and the bound keeps the next
                // index below the page count, so on index 4 of a 5-page file nothing happens.
                if (!pdfImage.isZoomed() && currentPage.getIndex() + 1 < pdfRenderer.getPageCount()) {
                    showPage(currentPage.getIndex() + 1);
                    // currentPage now holds the new page, and its zero-based index plus one is the
                    // number shown, so index 0 displays "1".
                    pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                }
            }

            @Override
            public void onSwipeRight() {
                if (pdfRenderer == null || currentPage == null) return;
                // Left swipes go forward and right swipes go back; index 0 has no previous page,
                // so nothing happens there.
                if (!pdfImage.isZoomed() && currentPage.getIndex() > 0) {
                    showPage(currentPage.getIndex() - 1);
                    pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                }
            }
        });

        // show next and previous pages
        View.OnClickListener nextPrevPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener has no bounds check of its own; it relies on showPage disabling
                // prevButton on the first page and nextButton on the last.
                if (pdfRenderer == null || currentPage == null) return;
                if (view == nextButton) {
                    showPage(currentPage.getIndex() + 1);
                    pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                } else if (view == prevButton) {
                    showPage(currentPage.getIndex() - 1);
                    pageNumberView.setText(String.valueOf(currentPage.getIndex() + 1));
                }
            }
        };

        prevButton.setOnClickListener(nextPrevPageListener);
        nextButton.setOnClickListener(nextPrevPageListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("PdfRenderActivity onPause()");
        // Resources are released only when the activity is finishing; the page is closed before
        // the renderer because PdfRenderer refuses to close while a page is open.
        if (isFinishing()) {
            if (null != currentPage) currentPage.close();
            try {
                if (null != fileDescriptor) {
                    fileDescriptor.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
            if (null != pdfRenderer) {
                pdfRenderer.close();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Crashlytics.log("PdfRenderActivity onStart()");
        // A new task runs on every start, so returning to the screen copies and reopens the file
        // and then shows again the page that was open.
        new PageLoadTask().execute();
    }

    /**
     * An inner class so it can read and replace the activity's renderer fields; onPreExecute and
     * onPostExecute run on the UI thread, doInBackground on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PageLoadTask extends AsyncTask<Void, Void, Void> {
        private int shownPage;

        @Override
        protected void onPreExecute() {
            // A reload shows again the page that was open.
            shownPage = currentPage == null ? 0 : currentPage.getIndex();
            detectingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            position = getIntent().getIntExtra("position", 0);

            loadDocument(position);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // loadDocument sets currentPage to null when it replaces an open document, so this
            // renders shownPage after a reload as well as page 0 on the first load; the loading
            // overlay hides either way.
            if (currentPage == null) {
                showPage(shownPage);
            }
            detectingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the selected file to one cache file, then replaces any open renderer with one on that
     * copy; with a null or empty list it shows a lasting snackbar instead, and I/O errors are only
     * logged.
     */
    private void loadDocument(int index) {
        try {
            // The fixed name means each load overwrites the same copy; opening the stream creates
            // or empties that file before the list is checked.
            File file = new File(getCacheDir(), "tempPdf.pdf");
            FileOutputStream outputStream = new FileOutputStream(file);

            if (TransferState.getInstance(PdfRenderActivity.this).getFiles() != null && TransferState.getInstance(PdfRenderActivity.this).getFiles().size() > 0) {
                File original = new File(((ConversionJob) TransferState.getInstance(PdfRenderActivity.this).getFiles().get(index)).getFilePath());
                InputStream inputStream = new FileInputStream(original);
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks until read returns -1; only bytesRead bytes of each
                // chunk are written, so a short last chunk adds no extra bytes.
                while (-1 != (bytesRead = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.close();
                inputStream.close();

                // A reload on a later start first closes the document it replaces; the renderer
                // closes its descriptor with it.
                if (null != pdfRenderer) {
                    if (null != currentPage) currentPage.close();
                    currentPage = null;
                    pdfRenderer.close();
                }
                // The renderer reads the cache copy through a read-only descriptor, kept in
                // fileDescriptor so onPause can close it.
                fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
            } else {
                Snackbar.make(rootLayout, getString(R.string.cannot_get_file_info), Snackbar.LENGTH_INDEFINITE).show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * PdfRenderer allows one open page at a time, so the previous page is closed first, even when
     * the same index is reopened after a rotation.
     */
    private void showPage(int index) {
        if (null != currentPage) {
            try {
                currentPage.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        try {
            currentPage = pdfRenderer.openPage(index);
            // The bitmap matches the page size in PDF points, so a US Letter page gives 612 by 792
            // pixels at four bytes each.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfImage.setImageBitmap(bitmap);
            // Each new page starts unzoomed and fitted, which also lets swipe paging work again.
            pdfImage.setZoom(1.0F, 1.0F, 1.0F, ImageView.ScaleType.FIT_CENTER);
            // Buttons are enabled only where a neighbouring page exists: with 3 pages, index 0
            // disables previous and index 2 disables next.
            prevButton.setEnabled(currentPage.getIndex() > 0);
            nextButton.setEnabled(currentPage.getIndex() + 1 < pdfRenderer.getPageCount());
            totalPageNumberView.setText(String.valueOf(pdfRenderer.getPageCount()));
            pageCounterLayout.setVisibility(View.VISIBLE);
            fileNameView.setText(((ConversionJob) TransferState.getInstance(PdfRenderActivity.this).getFiles().get(position)).getFileName());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
