/*
 * Turns the images queued in TransferState into PDF files, either one PDF per image or a single
 * PDF holding every image as its own page. convertDocuments registers each output as a RUNNING
 * ConversionJob in AppPreferences and renders pages through renderPage. renderPage decodes the
 * image, rotates JPEGs, compresses it to JPEG, sizes the page and scales and positions the image.
 * saveDocument then writes the file into the app files directory and marks the record PROCESSED.
 * After a successful run the delivery job is scheduled and temporary sources are deleted; a
 * failure marks the current record FAILED and is logged to Crashlytics.
 */
package com.cyvetix.publishertopdf.pdfcreation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.ImageStorage;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PdfConverter {
    private Context context;
    /**
     * Read once in the constructor from the TransferState queue; convertDocuments only reads this
     * list and never adds to it.
     */
    private ArrayList<ConversionJob> conversions;
    /**
     * 0, 1 or anything else, mapped by compressBitmap to JPEG quality 0.95, 0.75 or 0.5.
     */
    private int quality;
    /**
     * 0 sizes each page to its image, 1 uses Letter, and any other value uses A4.
     */
    private int pageSize;
    private boolean mergeDocuments;

    public PdfConverter(Context context, int quality, int pageSize, boolean mergeDocuments) {
        this.context = context;
        this.conversions = TransferState.getInstance(context).getQueue();
        this.quality = quality;
        this.pageSize = pageSize;
        this.mergeDocuments = mergeDocuments;
        // Initialises Crashlytics here so the logException calls in convertDocuments' catch blocks
        // have a running instance.
        Fabric.with(this.context, new Crashlytics());
    }

    // Page size 0 keeps the size of the image
    private int getPageWidth(int pageSize, int width) {
        // Letter is 612 points wide; A4 is about 595.28 points and truncates to 595.
        if (pageSize == 0)
            return width;
        else if (pageSize == 1)
            return (int) (PDRectangle.LETTER.getWidth());
        else
            return (int) (PDRectangle.A4.getWidth());
    }

    public void convertDocuments() {
        // PDFBox on Android needs its resource loader initialised with an application context
        // before documents are built.
        PDFBoxResourceLoader.init(context.getApplicationContext());

        AppPreferences appPreferences = new AppPreferences(context);
        // Holds the record currently being produced so the catch blocks can mark it failed. In
        // per-image mode only the latest record is marked, and records already saved stay
        // PROCESSED.
        ConversionJob mergedFile = null;

        /*
         * If no files were selected
         */
        if (conversions == null || conversions.size() == 0) return;
        try {
            /*
             * One PDF per image, or all images in a single PDF
             */
            if (!mergeDocuments) {
                // Each image gets its own record, document and save; the source type for every
                // record comes from the first queued job.
                for (int i = 0; i < conversions.size(); i++) {
                    // With merging off, buildFileName returns the job's own file name. The
                    // record's path starts as the source image URI and is replaced by the saved
                    // path in saveDocument.
                    mergedFile = createRecord(buildFileName(conversions.get(i), conversions.size(), mergeDocuments), conversions.get(i).getFilePath(), conversions.get(0).getLocalConversionType());
                    appPreferences.addFile(mergedFile);
                    appPreferences.addProcessingLocal(mergedFile);
                    // The broadcast only reaches receivers holding the private permission, and it
                    // lets the UI show the RUNNING record before rendering starts.
                    context.sendBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI"), "com.cyvetix.publishertopdf.PRIVATE");
                    PDDocument pdfDocument = new PDDocument();
                    renderPage(conversions.get(i), pdfDocument, quality, pageSize);
                    saveDocument(buildFileName(conversions.get(i), conversions.size(), mergeDocuments), pdfDocument, mergedFile );
                }
            } else {
                // One record covers the whole batch. It is named after the first image when only
                // one was selected, otherwise after a DOC_ timestamp with a .tmp extension.
                mergedFile = createRecord(buildFileName(conversions.get(0), conversions.size(), mergeDocuments), conversions.get(0).getFilePath(), conversions.get(0).getLocalConversionType());
                appPreferences.addFile(mergedFile);
                appPreferences.addProcessingLocal(mergedFile);
                context.sendBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI"), "com.cyvetix.publishertopdf.PRIVATE");
                PDDocument pdfDocument = new PDDocument();
                for (int i = 0; i < conversions.size(); i++) {
                    // Pages are appended in queue order, so page n of the merged PDF is the nth
                    // queued image.
                    renderPage(conversions.get(i), pdfDocument, quality, pageSize);
                }
                saveDocument(buildFileName(conversions.get(0), conversions.size(), mergeDocuments), pdfDocument, mergedFile);
            }
            // Reached only when every document was saved; any exception skips both delivery and
            // the deletion of temporary sources.
            PdfDeliveryHelper.scheduleDelivery(context);
            deleteTempFiles(conversions);
        } catch (OutOfMemoryError error) {
            markFailed(mergedFile, appPreferences);
            // The Toast is posted to the main looper so it can be shown even when conversion runs
            // on a thread without a looper.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.out_of_memory),
                            Toast.LENGTH_LONG).show();
                }
            });
            // Asks the VM to reclaim memory held by the bitmaps and image data of the failed
            // render.
            System.gc();
            Crashlytics.logException(error);
        } catch (Exception error) {
            // Any other failure, such as an unreadable URI or an I/O error while saving, marks the
            // record failed without showing a message.
            markFailed(mergedFile, appPreferences);
            Crashlytics.logException(error);
        }
    }

    /**
     * Vertical offset for the image. Returns 0 when the page and image heights differ by at most
     * 1, which absorbs int truncation of the scaled size; otherwise it centres. Example: (842 -
     * 800) / 2 = 21.
     */
    private int offsetY(int pageHeight, int pageWidth, int imageHeight, int imageWidth) {
        // A match within 1 means the height ratio chose the scale, so the image already fills the
        // page height and sits at the bottom edge.
        if (pageHeight == imageHeight || pageHeight == (imageHeight + 1) || pageHeight == (imageHeight - 1)) {
            return 0;
        } else return (pageHeight - imageHeight) / 2;
    }

    /**
     * Letter is 792 points high; A4 is about 841.89 and truncates to 841.
     */
    private int getPageHeight(int pageSize, int height) {
        if (pageSize == 0)
            return height;
        else if (pageSize == 1)
            return (int) (PDRectangle.LETTER.getHeight());
        else
            return (int) (PDRectangle.A4.getHeight());
    }

    /**
     * Mirrors offsetY: when the heights match within 1, the image is centred horizontally. Example:
     * (1000 - 900) / 2 = 50. Otherwise the horizontal offset is 0.
     */
    private int offsetX(int pageHeight, int pageWidth, int imageHeight, int imageWidth) {
        if (pageHeight == imageHeight || pageHeight == (imageHeight + 1) || pageHeight == (imageHeight - 1)) {
            return (pageWidth - imageWidth) / 2;
        } else return 0;
    }

    private void renderPage(ConversionJob conversion, PDDocument pdfDocument, int quality, int pageSize) throws IOException {

        Uri uri = Uri.parse(conversion.getFilePath());
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // The whole image is read into memory once, so the same bytes serve both decoding and the
        // rotation lookup.
        byte[] bitmapdata = IOUtils.toByteArray(inputStream);
        Bitmap rotatedBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

        // Rotation is only read for jpg or jpeg extensions, compared case-insensitively; other
        // formats are drawn as decoded.
        if (conversion.getExtension().toLowerCase().equals("jpg")
                || (conversion.getExtension().toLowerCase().equals("jpeg"))) {
            int rotateImage = ImageStorage.getRotationDegrees(bitmapdata);
            if (rotateImage != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateImage);
                // Creates a rotated copy; for 90 or 270 degrees its width and height are swapped,
                // and the page is later sized from these swapped dimensions.
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0,
                        0, rotatedBitmap.getWidth(),
                        rotatedBitmap.getHeight(), matrix, true);
            }
        }
        PDImageXObject ximage = compressBitmap(quality, rotatedBitmap, pdfDocument);
        // After JPEG encoding the bitmap is no longer needed, so its pixel memory is freed before
        // the page is built.
        rotatedBitmap.recycle();
        PDPage page = createPage(pageSize, ximage.getHeight(), ximage.getWidth());
        int pageHeight= getPageHeight(pageSize, ximage.getHeight());
        int pageWidth = getPageWidth(pageSize, ximage.getWidth());

        pdfDocument.addPage(page);
        // Example on A4 with a 1190x2000 image: scale is 2000/841 ≈ 2.378, and the drawn size is
        // about 500x841. The heights match within 1, so offsetY is 0 and offsetX is (595 - 500) /
        // 2 = 47.
        float scale = computeScale(pageSize, ximage.getHeight(), ximage.getWidth(), pageHeight, pageWidth);

        PDPageContentStream contentStream = new PDPageContentStream(pdfDocument, page);
        // The offsets use the int-truncated scaled size, while the drawn width and height below
        // stay as floats.
        contentStream.drawImage(ximage, offsetX(pageHeight, pageWidth, (int) (ximage.getHeight() / scale), (int) (ximage.getWidth() / scale)),
                offsetY(pageHeight, pageWidth, (int) (ximage.getHeight() / scale), (int) (ximage.getWidth() / scale)),
                ximage.getWidth() / scale, ximage.getHeight() / scale);

        contentStream.close();
        inputStream.close();
    }


    private PDImageXObject compressBitmap(int compress, Bitmap rotatedBitmap, PDDocument pdfDocument) throws IOException {
        if (compress == 0) { // Highest JPEG quality
            return JPEGFactory.createFromImage(pdfDocument, rotatedBitmap, 0.95F);
        }
        else if (compress == 1) { // Medium JPEG quality
            return JPEGFactory.createFromImage(pdfDocument, rotatedBitmap, 0.75F);
        } else { // Lowest JPEG quality
            return JPEGFactory.createFromImage(pdfDocument, rotatedBitmap, 0.5F);
        }
    }

    /**
     * Saves the document under the app files directory and closes it, then points the record at
     * that file with PROCESSED status and its formatted size.
     */
    private void saveDocument(String fileName, PDDocument pdfDocument, ConversionJob conversion) throws IOException {
        AppPreferences appPreferences = new AppPreferences(context);
        String saved_file_path = context.getFilesDir() + "/" + fileName;
        pdfDocument.save(saved_file_path);
        pdfDocument.close();

        // change conversion
        conversion.setFilePath(saved_file_path);
        conversion.setConversionStatus("PROCESSED");
        conversion.setFileSize(ConversionUtils.formatFileSize(new File(conversion.getFilePath()).length()));
        appPreferences.updateJob(conversion);
        // The processing-local entry gets the same status, which is what PdfDeliveryHelper later
        // reads when it delivers the file.
        appPreferences.updateProcessingLocal(conversion, conversion.getConversionStatus());

    }

    private void deleteTempFiles(ArrayList<ConversionJob> conversions) {
        for (int i = 0; i < conversions.size(); i++) {
            // Only sources whose path text contains the cache or files directory are deleted;
            // content URIs from elsewhere are left untouched.
            if (conversions.get(i).getFilePath().contains(context.getCacheDir().toString())) {
                // Uri.parse(...).getPath() turns a file URI or a plain path into a filesystem path
                // for File.
                File convertFile = new File(Uri.parse(conversions.get(i).getFilePath()).getPath());
                convertFile.delete();
            }
            if (conversions.get(i).getFilePath().contains(context.getFilesDir().toString())) {
                File convertFile = new File(Uri.parse(conversions.get(i).getFilePath()).getPath());
                convertFile.delete();
            }
        }

    }

    private String buildFileName(ConversionJob conversion, int selectedImages, boolean mergeDocuments) {
        String name;
        if (mergeDocuments) {
            if (selectedImages == 1) {
                name = conversion.getFileName();
            } else {
                // The timestamp uses local time in yyyyMMdd_HHmmss form; PdfDeliveryHelper later
                // swaps the .tmp extension for .pdf.
                name = "DOC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".tmp";
            }
        } else {
            name = conversion.getFileName();
        }
        return name;
    }

    /**
     * Returns the larger of the two image-to-page ratios, so dividing by it fits both sides on the
     * page. A ratio below 1 enlarges small images; for example, a 300x400 image on A4 gives
     * max(0.476, 0.504) = 0.504 and is drawn about 595 points wide.
     */
    private float computeScale(int pageSize, int height, int width, int pageHeight, int pageWidth) {
        if (pageSize == 0) {
            return 1;
        } else {
            float heightScale = (float) height / pageHeight;
            float widthScale = (float) width / pageWidth;
            return heightScale > widthScale ? heightScale : widthScale;

        }
    }

    /**
     * Build the conversion record
     */
    private ConversionJob createRecord(String filename, String fileUri, String sourceType) {
        // Starts the record in state 2 with status RUNNING, type 2PDF, a fresh job id and the
        // start time in epoch milliseconds; its path still points to the source until saveDocument
        // replaces it.
        ConversionJob mergedFile = new ConversionJob();
        mergedFile.setFileName(filename);
        mergedFile.setState(2);
        mergedFile.setFilePath(fileUri);
        mergedFile.setConversionStatus("RUNNING");
        mergedFile.setConversionType("2PDF");
        mergedFile.setLocalConversionType(sourceType);
        mergedFile.setStartTime(System.currentTimeMillis());
        mergedFile.setJobId(ConversionUtils.generateUniqueName());
        mergedFile.setExtension("pdf");
        return mergedFile;
    }


    /**
     * Notify failure
     */

    private void markFailed(ConversionJob mergedFile, AppPreferences appPreferences) {
        // Uses state 5 with status FAILED, the same state that PdfDeliveryHelper.notifyFailure
        // sets.
        mergedFile.setState(5);
        mergedFile.setConversionStatus("FAILED");
        appPreferences.updateJob(mergedFile);
        appPreferences.updateProcessingLocal(mergedFile, mergedFile.getConversionStatus());
        // Like notifyFailure, the failed record leaves the queue so it is not delivered later.
        appPreferences.removeProcessingLocal(mergedFile);
        context.sendBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI"), "com.cyvetix.publishertopdf.PRIVATE");
    }

    private PDPage createPage(int pageSize, int height, int width) {
        if (pageSize == 0) {
            // For image-sized pages, one image pixel maps to one PDF point.
            return new PDPage( new PDRectangle(width, height));
        } else if (pageSize == 1) {
            return new PDPage(PDRectangle.LETTER);
        } else {
            return new PDPage(PDRectangle.A4);
        }
    }

}
