/*
 * Runs a conversion job's network round trip: upload() posts the job's file as multipart form
 * data, checkStatuses() asks for the state of many jobs in one SOAP request, and parseStatuses()
 * writes the status, local conversion type and output address into each job. downloadFile() then
 * reads that address into public storage. All requests but the download take their host from the
 * AppPreferences instance built in the constructor, and fetchConfiguration() can replace that
 * host. Progress goes out as broadcasts limited to PERM_PRIVATE, and cancelling goes through flags
 * on the shared TransferState instance, which each transfer loop clears once it has acted on them.
 */
package app.conversion;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.SOAPMessage;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.cyvetix.publishertopdf.workers.PollingWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The network layer: upload (multipart), status check (SOAP CheckMobileStatuses), download, the
 * configuration and analytics requests, and the output extension/MIME/storage helpers. Upload,
 * status and configuration go to the server named by the setting store_ip_address_ml (a host, or
 * host:port); a download goes to the host that the status reply names.
 */
public class ConversionManager {

	/**
	 * Passed as the receiver permission on every progress broadcast sent here, so only receivers
	 * holding it get them.
	 */
	public static final String PERM_PRIVATE = "com.cyvetix.publishertopdf.PRIVATE";
	/**
	 * Download progress carries the percentage in the extra "progress_status_download"; both
	 * upload actions use "progress_status". All three carry the job id in "progress_job_id".
	 */
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.cyvetix.publishertopdf.ACTION_DOWNLOAD_PROGRESS";
	/**
	 * Sent once per upload with progress "0" before any bytes are written; later percentages come
	 * with ACTION_UPLOAD_PROGRESS.
	 */
	public static final String ACTION_UPLOAD_PROGRESS_INIT = "com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS_INIT";
	public static final String ACTION_UPLOAD_PROGRESS = "com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS";

	/**
	 * Has no leading dot, unlike the OUTPUT_EXTENSION_* values, which are appended directly after
	 * "file" to build server file names.
	 */
	public static final String DEFAULT_OUTPUT_EXTENSION = "pdf";
	public static final String OUTPUT_EXTENSION_TXT = ".txt";
	public static final String OUTPUT_EXTENSION_JPG = ".jpg";
	public static final String OUTPUT_EXTENSION_DWG = ".dwg";
	public static final String OUTPUT_EXTENSION_XLS = ".xls";
	public static final String OUTPUT_EXTENSION_XLSX = ".xlsx";
	public static final String OUTPUT_EXTENSION_DOC = ".doc";
	public static final String OUTPUT_EXTENSION_DOCX = ".docx";
	public static final String OUTPUT_EXTENSION_PPT = ".ppt";
    public static final String OUTPUT_EXTENSION_PPTX = ".pptx";
	public static final String OUTPUT_EXTENSION_PDF = ".pdf";
	public static final String OUTPUT_EXTENSION_ZIP = ".zip";

	public static final String INPUT_EXTENSION = "pub";

	/**
	 * Conversion type names: upload() sends one as the "conversion" form field, and they are the
	 * switch keys in getFileExtension, getMimeType and getArchiveOutputExtension.
	 */
	public static final String CONVERSION_2PDF = "2PDF";
	public static final String CONVERSION_XPS2PDF = "XPS2PDF";
	public static final String CONVERSION_XPS2DOC = "XPS2DOC";
	public static final String CONVERSION_XPS2PPT = "XPS2PPT";
	public static final String CONVERSION_XPS2XLS = "XPS2XLS";
	public static final String CONVERSION_DOC2PDF = "DOC2PDF";
	public static final String CONVERSION_PPTX2PDF = "PPTX2PDF";
	public static final String CONVERSION_XLS2PDF = "XLS2PDF";
	public static final String CONVERSION_PNG2PDF = "PNG2PDF";
	public static final String CONVERSION_BMP2PDF = "BMP2PDF";
	public static final String CONVERSION_GIF2PDF = "GIF2PDF";
	public static final String CONVERSION_JPG2PDF = "JPG2PDF";
	public static final String CONVERSION_TIFF2PDF = "TIFF2PDF";
	public static final String CONVERSION_MHTMLPDF = "MHTML2PDF";
	public static final String CONVERSION_MHT2PDF = "MHT2PDF";
	public static final String CONVERSION_PDF2TXT = "PDF2TXT";
	public static final String CONVERSION_PDF2JPG = "PDF2JPEG";
	public static final String CONVERSION_PDF2DWG = "PDF2DWG";
	public static final String CONVERSION_PDF2DWG2ZIP = "PDF2DWG2ZIP";
	public static final String CONVERSION_PDF2JPG2ZIP = "PDF2JPG2ZIP";
	public static final String CONVERSION_PDF2XLS = "PDF2XLS";
	public static final String CONVERSION_PDF2PPTX = "PDF2PPTX";
	public static final String CONVERSION_PDF2DOC = "PDF2DOC";
	public static final String CONVERSION_RTF2PDF = "RTF2PDF";
	public static final String CONVERSION_TXT2PDF = "TXT2PDF";
	public static final String CONVERSION_PUB2PDF = "PUB2PDF";
	public static final String CONVERSION_PUB2WORD = "CC-PUB2DOC";
	public static final String CONVERSION_ZIP = "ZIP";
	public static final String CONVERSION_ODP2PDF = "ODP2PDF";
	public static final String CONVERSION_ODS2PDF = "ODS2PDF";
	public static final String CONVERSION_ODT2PDF = "ODT2PDF";
	public static final String CONVERSION_LOG2PDF = "LOG2PDF";
	public static final String CONVERSION_PDF = "PDF";

	public static final String DEFAULT_CONVERSION_TYPE = CONVERSION_2PDF;
	public static final String DEFAULT_LOCAL_CONVERSION_TYPE = CONVERSION_PUB2PDF;

	public static final String MIME_TYPE_OUTPUT_PDF = "application/pdf";
	public static final String MIME_TYPE_OUTPUT_JPG = "image/jpg";
	public static final String MIME_TYPE_OUTPUT_TXT = "text/plain";
	public static final String MIME_TYPE_OUTPUT_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public static final String MIME_TYPE_OUTPUT_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String MIME_TYPE_OUTPUT_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String MIME_TYPE_OUTPUT_DWG = "application/acad";
	public static final String MIME_TYPE_OUTPUT_ZIP = "application/zip";

	public static final String MIME_TYPE_INPUT = "application/pdf";
	public static final String INPUT_EXTENSION_PDF = "pdf";

	public static final String INPUT_EXTENSION_XPS = "xps";
	public static final String MIME_TYPE_INPUT_XPS = "application/vnd.ms-xpsdocument";

	public static final String MIME_TYPE_INPUT2 = "application/pdf";

	public static final String MIME_TYPE_INPUT_PDF = "application/pdf";

	public static final String INPUT_EXTENSION_DOC = "doc";
	public static final String INPUT_EXTENSION_DOCX = "docx";
	public static final String MIME_TYPE_INPUT_DOC = "application/msword";
	public static final String MIME_TYPE_INPUT_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	public static final String INPUT_EXTENSION_XLS = "xls";
	public static final String INPUT_EXTENSION_XLSX = "xlsx";
	public static final String MIME_TYPE_INPUT_XLS = "application/vnd.ms-excel";
	public static final String MIME_TYPE_INPUT_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	public static final String INPUT_EXTENSION_PPT = "ppt";
    public static final String INPUT_EXTENSION_PPTX = "pptx";
	public static final String MIME_TYPE_INPUT_PPT = "application/vnd.ms-powerpoint";
	public static final String MIME_TYPE_INPUT_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

	public static final String INPUT_EXTENSION_RTF = "rtf";
	public static final String MIME_TYPE_INPUT_RTF = "application/rtf";

	public static final String INPUT_EXTENSION_TXT = "txt";
	public static final String MIME_TYPE_INPUT_TXT = "text/plain";

	public static final String INPUT_EXTENSION_JPG = "jpg";
	public static final String INPUT_EXTENSION_JPEG = "jpeg";
	public static final String MIME_TYPE_INPUT_JPG = "image/jpeg";

	public static final String INPUT_EXTENSION_GIF = "gif";
	public static final String MIME_TYPE_INPUT_GIF = "image/gif";

	public static final String INPUT_EXTENSION_PNG = "png";
	public static final String MIME_TYPE_INPUT_PNG1 = "image/png";
	public static final String MIME_TYPE_INPUT_PNG2 = "image/x-citrix-png";
	public static final String MIME_TYPE_INPUT_PNG3 = "image/x-png";

	public static final String INPUT_EXTENSION_BMP = "bmp";
	public static final String MIME_TYPE_INPUT_BMP = "image/bmp";

	public static final String INPUT_EXTENSION_TIFF = "tiff";
	public static final String INPUT_EXTENSION_TIF = "tif";
	public static final String MIME_TYPE_INPUT_TIFF = "image/tiff";

	public static final String INPUT_EXTENSION_PUB = "pub";
	public static final String MIME_TYPE_INPUT_PUB = "application/x-mspublisher";

	public static final String INPUT_EXTENSION_MHT = "mht";
	public static final String INPUT_EXTENSION_MHTML = "mhtml";
	public static final String MIME_TYPE_INPUT_MHT = "message/rfc822";

	public static final String INPUT_EXTENSION_ODT = "odt";
	public static final String MIME_TYPE_INPUT_ODT = "application/vnd.oasis.opendocument.text";

	public static final String INPUT_EXTENSION_ODS = "ods";
	public static final String MIME_TYPE_INPUT_ODS = "application/vnd.oasis.opendocument.spreadsheet";

	public static final String INPUT_EXTENSION_ODP = "odp";
	public static final String MIME_TYPE_INPUT_ODP = "application/vnd.oasis.opendocument.presentation";

	public static final String INPUT_EXTENSION_LOG = "log";

	private static final String TAG = "ConversionApp";

	/**
	 * Sent as the "theApp" form field on every upload.
	 */
	public static final String SERVER_APP_NAME = "PublishertoPDF";

	private static final String NAMESPACE = "http://tempuri.org";
	private static final String MASTER_SERVICE = "/MasterService/MasterService.svc?wsdl";
	private static final String UPLOAD_SCRIPT = "/mobile/v3/upload.php";
	private static final String CONFIGURATION_SCRIPT = "/mobile/v3/configuration.php";
	private static final String EVENT_SCRIPT = "/mobile/v3/event.php";
	private static final String OFFER_SCRIPT = "/mobile/v3/offer.php";
	/**
	 * Goes into the SOAPAction header; it must match CHECK_MOBILE_STATUSES_METHOD_NAME, which
	 * names the element in the envelope body.
	 */
	private static final String CHECK_MOBILE_STATUSES_SOAP_ACTION = "http://tempuri.org/IMasterService/CheckMobileStatuses";
	private static final String CHECK_MOBILE_STATUSES_METHOD_NAME = "CheckMobileStatuses";

	private Context mContext;

	/**
	 * Source of the server host and purchase flags, and where fetchConfiguration stores the
	 * server's reply; upload() also saves the job through it.
	 */
	AppPreferences settings;

	/**
	 * Crash reporting is initialised here, so the reporting calls in the methods below already
	 * have a configured instance.
	 */
	public ConversionManager(Context context) {

		this.mContext = context;
		settings = new AppPreferences(mContext);

		Fabric.with(mContext, new Crashlytics());
	}

	// The server named by the setting store_ip_address_ml.
	private String serverUrl(String path) {
		// Plain HTTP to the host stored in the settings; a host:port value works because it is
		// inserted unchanged before the path.
		return "http://" + settings.getIpAddress() + path;
	}

	/**
	 * Enqueues one run of the polling worker now (e.g. when a push says a conversion has finished).
	 */
	public static void schedulePolling() {
		// The "polling" tag lets other code find or cancel these requests as a group; every call
		// enqueues a new request.
		OneTimeWorkRequest pollWork = new OneTimeWorkRequest.Builder(PollingWorker.class)
				.addTag("polling")
				.build();

		WorkManager.getInstance().enqueue(pollWork);
	}

	/**
	 * Asks for every job's status in one request and returns parseStatuses' count, or 0 when
	 * serverRequest gives back an empty string on failure. The jobs are changed in place.
	 */
	public int checkStatuses(ArrayList<ConversionJob> jobList){

		SOAPMessage message = new SOAPMessage();
		message.startEnvelope(NAMESPACE)
				.startElement(CHECK_MOBILE_STATUSES_METHOD_NAME);

		for (int i=0;i<jobList.size();i++) {
			// Each job id goes in as its own attribute named by its list position (jobID0, jobID1,
			// ...). The reply's tokens are matched back to the list in that same order.
			message.addAttribute("jobID" + i, jobList.get(i).getJobId());
		}

		message.endElement()
				.endEnvelope();

		String serverResponse = serverRequest(serverUrl(MASTER_SERVICE), CHECK_MOBILE_STATUSES_SOAP_ACTION, message);

		int counter = 0;
		// serverRequest returns "" for a non-200 answer or any exception, so this test covers
		// every failure.
		if (!serverResponse.equals("")) {
			counter = parseStatuses(serverResponse, jobList);
		}

		return counter;
	}

	public int parseStatuses(String serverResponse, ArrayList<ConversionJob> jobList) {

		int counter = 0;

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(serverResponse));

			int eventType = xpp.next();

			// Only this element's text is read; every other event in the SOAP envelope is skipped
			// by the outer loop.
			String tagToStop = "a:retVal";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if ((eventType == XmlPullParser.START_TAG) && (xpp.getName().equals(tagToStop))) {

					// Moves from the start tag to its text event, which getText() then returns.
					eventType = xpp.next();

					String delimeter = " ";

					// space separated statuses, one per job; finished jobs are followed by their host
					StringTokenizer st = new StringTokenizer(xpp.getText(), delimeter);

					int i = 0;
					// Stops at whichever runs out first: tokens or jobs. Jobs past the end of the
					// reply keep their current state.
					while(st.hasMoreElements() && i < jobList.size()) {

						String textToProcess = st.nextToken();

						// RUNNING is counted but leaves the job untouched. FAILED is counted and
						// consumes no host token.
						if (textToProcess.equals("FAILED") || textToProcess.equals("RUNNING")) {

							if (textToProcess.equals("FAILED")) {
								jobList.get(i).setConversionStatus("FAILED");
							}
							counter++;
						} else {

							counter++;

							// A ZIP token means the output is an archive. The job's own conversion
							// type then decides which archive local type it gets.
							if (textToProcess.equals(CONVERSION_ZIP)) {

								jobList.get(i).setConversionStatus("FULL");

								// Stores a conversion type name such as PDF2JPG2ZIP as the local
								// type, so getFileExtension and getMimeType later map the job to
								// .zip and application/zip.
								jobList.get(i).setLocalConversionType(getArchiveOutputExtension(jobList.get(i)));

								// Consumes the host token that follows the status token for a
								// finished job.
								jobList.get(i).setServerUrl("http://" + st.nextToken() + "/Conversions/Output/" + jobList.get(i).getJobId() + "/file.zip");

							} else {
								jobList.get(i).setConversionStatus("FULL");

								// Must run before the next line: getFileExtension reads the local
								// conversion type, so the URL's extension follows the type set
								// here.
								jobList.get(i).setLocalConversionType(jobList.get(i).getConversionType());

								jobList.get(i).setServerUrl("http://" + st.nextToken() + "/Conversions/Output/" + jobList.get(i).getJobId() + "/file" + getFileExtension(jobList.get(i)));
							}

						}

						i++;
					}

				}

				eventType = xpp.next();

			}

		} catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		finally {
			// The count is returned even after a parse error, so jobs handled before the error
			// keep their changes.
			return counter;
		}
	}

	/**
	 * Posts the job's file and fields as one multipart body of a fixed, precomputed length,
	 * sending progress broadcasts and stopping on the upload cancel flag. Returns true only when
	 * the server answers HTTP 200; a failure is logged as a "Conversions" analytics event.
	 */
	public boolean upload(ConversionJob job, String pushToken){

		// The server always gets some value for devicePushToken, including when Play services are
		// unavailable.
		if (pushToken == null || !settings.isPlayServicesAvailable()) {
			pushToken = "NO_PUSH_TOKEN";
		}

		HttpURLConnection urlConnection = null;
		boolean success = false;

		String lineEnd = System.getProperty("line.separator");
		String twoHyphens = "--";
		String boundary =  "acebdf13572468";

		// The stored path may be a filesystem path or a content URI string; the isFile() test
		// below chooses which way it is opened.
		File sourceFile = new File(job.getFilePath());

		String serverScriptUrl = serverUrl(UPLOAD_SCRIPT);


		try {


			int bytesRead, bytesAvailable, fileSize;
			DataOutputStream outputStream = null;
			InputStream inputStream = null;

			URL url = new URL(serverScriptUrl);

			urlConnection = (HttpURLConnection) url.openConnection();



			Intent broadcastIntent = new Intent(ACTION_UPLOAD_PROGRESS_INIT);
			String progress = "0";
			broadcastIntent.putExtra("progress_status", progress);
			broadcastIntent.putExtra("progress_job_id", job.getJobId());

			// upload started
			job.setState(10);
			// The job's new state is saved before the init broadcast is sent, so a receiver
			// reading the job sees the upload as started.
			settings.updateJob(job);

			mContext.sendBroadcast(broadcastIntent, PERM_PRIVATE);



			if (!sourceFile.isFile()){

				inputStream = mContext.getContentResolver().openInputStream(Uri.parse(job.getFilePath()));
			}
			else{

				inputStream = mContext.getContentResolver().openInputStream(Uri.fromFile(sourceFile));
			}

			// available() is no length (a provider's stream may tell 0 or a part): copy to a file of known length
			File copy = File.createTempFile("upload", null, mContext.getCacheDir());
			OutputStream copyStream = new FileOutputStream(copy);
			byte[] chunk = new byte[32798];
			for (int n; (n = inputStream.read(chunk)) != -1; ) {
				copyStream.write(chunk, 0, n);
			}
			copyStream.close();
			inputStream.close();
			// The exact byte count of the copy is needed for the fixed-length Content-Length
			// calculated further down.
			bytesAvailable = (int) copy.length();
			inputStream = new FileInputStream(copy);
			// The file is unlinked right away; the FileInputStream opened just before still reads
			// its data, and the cache holds no copy afterwards.
			copy.delete();

			// The text parts in order: button, conversion, jobID, theApp, platform,
			// devicePushToken, originalFileName, device, subscribed, then the filedata header.
			// Each part starts with "--" plus the boundary.
			StringBuilder body = new StringBuilder();

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"button\"" + lineEnd);
			body.append(lineEnd);
			body.append("Submit" + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"conversion\"" + lineEnd);
			body.append(lineEnd);
			body.append(job.getConversionType() + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"jobID\"" + lineEnd);
			body.append(lineEnd);
			body.append(job.getJobId() + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"theApp\"" + lineEnd);
			body.append(lineEnd);
			body.append(SERVER_APP_NAME + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"platform\"" + lineEnd);
			body.append(lineEnd);
			body.append("Android" + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"devicePushToken\"" + lineEnd);
			body.append(lineEnd);
			body.append(pushToken + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"originalFileName\"" + lineEnd);
			body.append(lineEnd);
			body.append(job.getFileName() + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"device\"" + lineEnd);
			body.append(lineEnd);
			body.append(DeviceName.getDeviceName() + lineEnd);

			body.append(twoHyphens + boundary + lineEnd);
			body.append("Content-Disposition: form-data; name=\"subscribed\"" + lineEnd);
			body.append(lineEnd);

			// Sends 1 when either the all-conversions purchase or a subscription is active, and 0
			// only when neither is.
			if (settings.isAllConversionsPurchase()) {
				body.append(1 + lineEnd);
			} else {
				if (settings.isUserSubscribed()) {
					body.append(1 + lineEnd);
				} else {
					body.append(0 + lineEnd);
				}
			}

			body.append(twoHyphens + boundary + lineEnd);
			// The server sees a generic name with the job's extension; the real name goes
			// separately in originalFileName.
			String fileName = "file." + job.getExtension();

			body.append("Content-Disposition: form-data; name=\"filedata\"; filename=\"" + fileName + "\"" + lineEnd);
			// The MIME type comes from the job's local conversion type, not from the input file,
			// and falls back to text/plain for unknown types.
			body.append("Content-Type: " + getMimeType(job) + lineEnd);
			body.append(lineEnd);

			StringBuilder footer = new StringBuilder();
			footer.append(lineEnd);

			footer.append(twoHyphens + boundary + twoHyphens);

			// Counts encoded bytes, not characters, because setFixedLengthStreamingMode needs the
			// exact number of bytes written. A name or token with non-ASCII characters is longer
			// in bytes than in characters.
			int contentLength = body.toString().getBytes().length + footer.toString().getBytes().length + bytesAvailable ;


			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// Fixed-length mode streams the body without buffering it all in memory, but the bytes
			// written must add up to exactly contentLength.
			urlConnection.setFixedLengthStreamingMode(contentLength);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
			urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));

			outputStream = new DataOutputStream(urlConnection.getOutputStream());
			outputStream.write(body.toString().getBytes());

			fileSize = bytesAvailable;
			int bufferSize = 32798;
			byte[] buffer = new byte[bufferSize];

			long totalBytesRead = 0;
			int percentSent = -1;

			// The first chunk is read before the loop, so each percentage counts one chunk more
			// than has been written. With a 100000-byte file the first broadcast is 65 (two chunks
			// read), then 98, and 100 is never broadcast.
			bytesRead = inputStream.read(buffer, 0, bufferSize);
			totalBytesRead = totalBytesRead + bytesRead;
			while (bytesRead != -1){

				// The flag is cleared before leaving, so the next upload does not stop at once.
				if (TransferState.getInstance(mContext).isUploadCanceled()) {

					TransferState.getInstance(mContext).setUploadCanceled(false);
					break;
				}

				outputStream.write(buffer, 0, bytesRead);

				bytesRead = inputStream.read(buffer, 0, bufferSize);


				totalBytesRead = totalBytesRead + bytesRead;

				// totalBytesRead is a long, so 100 * totalBytesRead does not overflow for large
				// files. A broadcast goes out only when the whole-number percentage rises and
				// stays below 100.
				if (((int) (100 * totalBytesRead / fileSize) < 100) && ((int) (100 * totalBytesRead / fileSize) > percentSent)){

					broadcastIntent = new Intent(ACTION_UPLOAD_PROGRESS);
					progress = "" + (100 * totalBytesRead / fileSize);
					broadcastIntent.putExtra("progress_status", progress);
					broadcastIntent.putExtra("progress_job_id", job.getJobId());

					mContext.sendBroadcast(broadcastIntent, PERM_PRIVATE);
				}

				percentSent = (int) (100 * totalBytesRead / fileSize);
			}


			// send multipart form data necesssary after file data...
			outputStream.writeBytes(lineEnd);
			// Writes the same line break and closing boundary that the footer builder counted.
			// writeBytes writes one byte per char, which matches getBytes() for this ASCII text.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens);

			// close streams
			int serverResponseCode = urlConnection.getResponseCode();
			String serverResponseMessage = urlConnection.getResponseMessage();

			inputStream.close();
			outputStream.flush();
			outputStream.close();

			success = true;
			// Any status other than 200, including other 2xx codes, counts as a failed upload.
			if (serverResponseCode != HttpURLConnection.HTTP_OK) {
				success = false;


				Answers.getInstance().logCustom(new CustomEvent("Conversions")
						.putCustomAttribute("Output", "Fail")
						.putCustomAttribute("Failure reason", "Script Upload"));

			}

		} catch (OutOfMemoryError e) {

			// This method runs off the main thread, so the toast is posted to the main looper,
			// where Toast can be shown.
			Handler mainHandler = new Handler(mContext.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {

					Toast.makeText(mContext, mContext.getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();


				}
			};
			mainHandler.post(myRunnable);

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Upload OutOfMemory"));

			success = false;

			e.printStackTrace();

			Crashlytics.logException(e);

		} catch (Exception e){

			e.printStackTrace();

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Upload"));

			success = false;

			Crashlytics.logException(e);

		}
		finally{
			// Returning from finally makes the result of this method always the success flag,
			// whatever was thrown above.
			return success;
		}

	}

	/**
	 * Posts the message as UTF-8 text/xml with the given SOAPAction header and returns the reply
	 * body. It returns "" for a non-200 answer or any exception, which checkStatuses treats as no
	 * reply.
	 */
	public String serverRequest(String Url, String SOAPActionUrl, SOAPMessage message) {

		String response = "";

		try {

			try {


				URL url = new URL(Url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// 20-second read and connect limits stop a status check from hanging the polling
				// work.
				conn.setReadTimeout(20000 /*milliseconds*/);
				conn.setConnectTimeout(20000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", SOAPActionUrl);
				conn.setDoInput(true);
				conn.setDoOutput(true);



				OutputStream os = conn.getOutputStream();

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(message.toString());
				writer.flush();
				writer.close();
				os.close();

				// The request body is written and closed before this call, which sends the request
				// and waits for the reply.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader( new InputStreamReader(conn.getInputStream()));

					String line ;
					while (( line = br.readLine()) != null) {

						// Lines are joined without separators, which the XML parser accepts since
						// whitespace between tags is not part of the status text.
						response+= line;
					}
				}
				else {
					response = "";
				}

			} catch (Exception e) {

				Crashlytics.logException(e);

				e.printStackTrace();
			}

		}
		catch (Throwable e) {

		}

		return response;
	}

	/**
	 * Streams job.getServerUrl() into a file named by job.getFilePath() inside
	 * getStorageDirectory(). On success it rescans the file and rewrites the job's date, size and
	 * path from the saved file. It returns false on a non-200 answer, a cancel, missing storage or
	 * any exception.
	 */
	public boolean downloadFile(ConversionJob job){

		// Crash reporting is set up again here, as in the constructor.
		Fabric.with(mContext, new Crashlytics());

		FileOutputStream output = null;
		InputStream input = null;

		boolean success = false;

		try{

			URL url = new URL(job.getServerUrl());


			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Storing the file on the public directory

			File publicDirectory = getStorageDirectory(mContext);
			// Null means external storage is not mounted; the else branch tells the user instead
			// of trying to write.
			if (publicDirectory != null) {

				// At this point the job's path is only a file name relative to the storage folder;
				// it is replaced with the full path after a successful download.
				File file = new File(publicDirectory, job.getFilePath());

				// The output file is created before the response code is checked, so a non-200
				// answer can leave an empty file behind.
				output = new FileOutputStream(file);

				input = connection.getInputStream();

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					success = false;
					return success;
				}
				else{

					// The progress percentage is this header's length divided by bytes received,
					// so a server that omits Content-Length gives no usable percentage.
					int fileSize = connection.getContentLength();
					int bufferSize = 32798;
					byte[]  buffer = new byte[bufferSize];
					int bytesRead = 0, count;
					int percentSend = -1;
					count = input.read(buffer, 0, bufferSize) ;
					bytesRead += count;
					while (count != -1){

						// check if it was canceled
						boolean isCanceled = TransferState.getInstance(mContext).isDownloadCanceled();

						if (isCanceled){

							// The flag is cleared so the next download is not cancelled by this
							// request.
							TransferState.getInstance(mContext).setDownloadCanceled(false);

							output.close();
							return false;
						}

						output.write(buffer, 0, count);
						count = input.read(buffer, 0, bufferSize);
						bytesRead += count;

						// Broadcasts only when the whole-number percentage rises, so each value is
						// sent once.
						if (((bytesRead * 100 / fileSize) > percentSend)) {
							Intent broadcastIntent = new Intent(ACTION_DOWNLOAD_PROGRESS);
							broadcastIntent.putExtra("progress_status_download", String.valueOf(bytesRead * 100 / fileSize));
							broadcastIntent.putExtra("progress_job_id", job.getJobId());
							mContext.sendBroadcast(broadcastIntent, PERM_PRIVATE);

						}
						percentSend = (int) (bytesRead * 100L / fileSize);
					}
				}

				output.close();
				connection.disconnect();

				// Registers the new file with the media store, so gallery and file apps can see it
				// without a rescan of the device.
				MediaScannerConnection.scanFile(mContext.getApplicationContext(), new String[]{file.getPath()}, new String[]{getMimeType(job)}, null);

				success = true;


				// Date and size come from the saved file itself, not from the server's headers.
				job.setDate(ConversionUtils.formatDate(new Date(file.lastModified())));
				job.setFileSize(ConversionUtils.formatFileSize(file.length()));
				job.setFilePath(file.getPath());

			}

			else{

				Handler mainHandler = new Handler(mContext.getApplicationContext().getMainLooper());

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {

						Toast.makeText(mContext, mContext.getString(R.string.app_name) +
								"| " + mContext.getString(R.string.download_failed) +
								":" + mContext.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();

					}
				};
				mainHandler.post(myRunnable);

				success = false;

			}

		} catch (MalformedURLException e) {

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Download"));


			// The log lines record which job and URL failed, so the job's status can be seen next
			// to the exception in the crash report.
			if (job != null) {
				Crashlytics.log("MalformedURLException url:" + job.getServerUrl());
				Crashlytics.log("MalformedURLException jobId:" + job.getJobId());
				Crashlytics.log("MalformedURLException conversionStatus:" + job.getConversionStatus());
			}
			Crashlytics.logException(e);

			success = false;

		} catch (UnknownHostException e) {

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Download"));

			Crashlytics.logException(e);

			e.printStackTrace();

			success = false;

		} catch (IOException e) {

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Download"));

			Crashlytics.logException(e);

			e.printStackTrace();

			success = false;

		} catch (Exception e) {

			Answers.getInstance().logCustom(new CustomEvent("Conversions")
					.putCustomAttribute("Output", "Fail")
					.putCustomAttribute("Failure reason", "Download"));

			Crashlytics.logException(e);

			e.printStackTrace();

			success = false;
		}

		// The result comes from the code paths above: true only after a complete download has been
		// stored and the job updated.
		return success;

	}

	/**
	 * Asks the server for the app's configuration (sent: app, device, Android version and the
	 * lifetime price, each already URL-encoded) and stores the reply in the store_* settings.
	 * Runs on the caller's (background) thread.
	 */
	public void fetchConfiguration(String app, String device, String osVersion, String lifetimePrice) {

		try {

			// The values are joined unchanged into the query, so callers must pass them already
			// URL-encoded.
			URL url = new URL(serverUrl(CONFIGURATION_SCRIPT) + "?app=" + app + "&device=" + device
					+ "&os=" + osVersion + "&price=" + lifetimePrice);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String response = "";
				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}

				// getString throws when a key is missing. The exception is caught below, settings
				// already written keep their new values, and the success flag stays unset.
				JSONObject configuration = new JSONObject(response);
				// Changes the host that serverUrl uses for every later upload, status and
				// analytics request.
				settings.setIpAddress(configuration.getString("ip_address"));
				settings.setOfferType(configuration.getString("offer_type"));
				settings.setLifetimeVersion(configuration.getString("lifetime_version"));
				settings.setExtensionVersion(configuration.getString("extension_version"));
				settings.setCurrency(configuration.getString("currency"));
				settings.setUserDeviceModel(configuration.getString("user_device_model"));
				settings.setOsVersion(configuration.getString("os_version"));
				// Set last, so it is true only when every field above was read.
				settings.setConfigurationSuccessful(true);
			}

		} catch (Exception e) {

			Crashlytics.logException(e);

			e.printStackTrace();
		}
	}

	/**
	 * Reports that a purchase offer was shown or answered; sent on a background thread, the reply is
	 * not used.
	 */
	public void sendPurchaseOffer(String app, String instanceId, String deviceModel, String osVersion, String product,
								  String offerType, String source, String filesToConvert, String purchased,
								  String lifetimeVersion, String extensionVersion, String currency) {

		// The names are the server's query parameter names; they are sent in this order, paired
		// with the values that follow them.
		sendAnalytics(OFFER_SCRIPT, "app", app, "instance_id", instanceId, "device", deviceModel, "os", osVersion,
				"product", product, "offer_type", offerType, "source", source, "files", filesToConvert,
				"purchased", purchased, "lifetime_version", lifetimeVersion, "extension_version", extensionVersion,
				"currency", currency);
	}

	/**
	 * Reports a user event; sent on a background thread, the reply is not used.
	 */
	public void sendEvent(String app, String userId, String appVersion, String osVersion, String product,
						  String entryPoint, String source, String products, String purchased, String countryCode,
						  String language, String deviceModel) {

		// Same pairing scheme as sendPurchaseOffer, but sent to the event script with its own
		// parameter names.
		sendAnalytics(EVENT_SCRIPT, "app", app, "user_id", userId, "app_version", appVersion, "os", osVersion,
				"product", product, "entry_point", entryPoint, "source", source, "products", products,
				"purchased", purchased, "country", countryCode, "language", language, "device", deviceModel);
	}

	/**
	 * Builds a GET query from alternating name and value arguments and sends it on a new thread,
	 * so it returns before the request is made. Values are UTF-8 URL-encoded; names are sent
	 * unchanged.
	 */
	private void sendAnalytics(String script, String... namesAndValues) {

		String query = "";
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				// String.valueOf turns a null value into the text "null". A value of "a b" is sent
				// as "a+b".
				query += (i == 0 ? "?" : "&") + namesAndValues[i] + "=" + URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8");
			}
		} catch (IOException e) {
			Crashlytics.logException(e);
		}

		// The URL is fixed here on the caller's thread, so the thread uses the host set at the
		// time of the call.
		final String request = serverUrl(script) + query;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(request).openConnection();
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(20000);
					// Reading the response code is what makes the request happen; the reply body
					// is never read.
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}).start();
	}

	/**
	 * Returns the app-named folder under public Documents on KitKat and later, or under the
	 * storage root on older versions, creating it if needed. It returns null only when external
	 * storage is not mounted.
	 */
	public static File getStorageDirectory(Context context) {

		File file = null;

		// The folder takes the app's display name, so a change to that string moves where new
		// downloads are saved.
		String albumName = context.getApplicationContext().getString(R.string.app_name);

		if (isExternalStorageWritable()){

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				file  = new File(
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
						albumName);
			}
			else{
				file  = new File(
						Environment.getExternalStorageDirectory(),
						albumName);
			}


			// mkdirs also returns false when the folder already exists, so its result cannot tell
			// the two cases apart and the folder is returned either way.
			if (!file.mkdirs()) {

			}
		}
		return file;
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		// Read-only media does not count as writable; only the MEDIA_MOUNTED state does.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}


	/**
	 * Maps the job's local conversion type to the extension of its output file. Types not listed,
	 * and a null type, give ".unknown".
	 */
	public static String getFileExtension(ConversionJob job) {

		String extension = ".unknown";

		// Switching on a null String would throw, so a null type falls back to the default here.
		if (job.getLocalConversionType() != null) {

			switch (job.getLocalConversionType()) {

				case CONVERSION_2PDF:
				case CONVERSION_JPG2PDF:
				// A local-only type name with no matching constant in this class; it maps to PDF
				// like the image conversions beside it.
				case "IMAGE_TO_PDF":
					extension = OUTPUT_EXTENSION_PDF;
					break;
				case CONVERSION_PDF2JPG2ZIP:
					extension = OUTPUT_EXTENSION_ZIP;
					break;
				case CONVERSION_PDF2TXT:
					extension = OUTPUT_EXTENSION_TXT;
					break;
				case CONVERSION_PDF2JPG:
					extension = OUTPUT_EXTENSION_JPG;
					break;
				case CONVERSION_PDF2DWG:
					extension = OUTPUT_EXTENSION_DWG;
					break;
				case CONVERSION_PDF2DWG2ZIP:
					extension = OUTPUT_EXTENSION_ZIP;
					break;
				case CONVERSION_PDF2XLS:
					extension = OUTPUT_EXTENSION_XLSX;
					break;
				case CONVERSION_PDF2DOC:
					extension = OUTPUT_EXTENSION_DOCX;
					break;
				case CONVERSION_PDF2PPTX:
					extension = OUTPUT_EXTENSION_PPTX;
					break;
				case CONVERSION_PUB2PDF:
					extension = OUTPUT_EXTENSION_PDF;
					break;
				case CONVERSION_PUB2WORD:
					extension = OUTPUT_EXTENSION_DOCX;
					break;
				case CONVERSION_XPS2PDF:
					extension = OUTPUT_EXTENSION_PDF;
					break;
				case CONVERSION_XPS2DOC:
					extension = OUTPUT_EXTENSION_DOC;
					break;
				case CONVERSION_XPS2XLS:
					extension = OUTPUT_EXTENSION_XLS;
					break;
				case CONVERSION_XPS2PPT:
					extension = OUTPUT_EXTENSION_PPT;
					break;
				case CONVERSION_ZIP:
					extension = OUTPUT_EXTENSION_ZIP;
					break;
				case CONVERSION_PDF:
					extension = OUTPUT_EXTENSION_PDF;
					break;

			}

		}

		return extension;
	}

	/**
	 * Maps the local conversion type to the output MIME type for media scanning and for the upload
	 * part's Content-Type. It uses the same keys as getFileExtension, but unknown or null types
	 * give "text/plain".
	 */
	public static String getMimeType(ConversionJob job){

		String mimeType = "text/plain";

		if (job.getLocalConversionType() != null) {

			switch (job.getLocalConversionType()) {

				case CONVERSION_2PDF:
				case CONVERSION_JPG2PDF:
				case "IMAGE_TO_PDF":
				case CONVERSION_PUB2PDF:
				case CONVERSION_XPS2PDF:
					mimeType = MIME_TYPE_OUTPUT_PDF;
					break;
				case CONVERSION_PDF2TXT:
					mimeType = MIME_TYPE_OUTPUT_TXT;
					break;
				case CONVERSION_PDF2JPG:
					mimeType = MIME_TYPE_OUTPUT_JPG;
					break;
				case CONVERSION_PDF2JPG2ZIP:
					mimeType = MIME_TYPE_OUTPUT_ZIP;
					break;
				case CONVERSION_PDF2DWG:
					mimeType = MIME_TYPE_OUTPUT_DWG;
					break;
				case CONVERSION_PDF2DWG2ZIP:
					mimeType = MIME_TYPE_OUTPUT_ZIP;
					break;
				case CONVERSION_PDF2XLS:
					mimeType = MIME_TYPE_OUTPUT_XLSX;
					break;
				case CONVERSION_PDF2DOC:
				case CONVERSION_PUB2WORD:
					mimeType = MIME_TYPE_OUTPUT_DOCX;
					break;
				case CONVERSION_PDF2PPTX:
					mimeType = MIME_TYPE_OUTPUT_PPTX;
					break;
				case CONVERSION_ZIP:
					mimeType = MIME_TYPE_OUTPUT_ZIP;
					break;
				case CONVERSION_PDF:
					mimeType = MIME_TYPE_INPUT_PDF;
					break;

			}

		}

		return mimeType;


	}

	/**
	 * Picks the local type for a job whose output arrives as ZIP. It switches on the job's
	 * requested conversion type, not its local type, and returns ".txt" for other types.
	 */
	public static String getArchiveOutputExtension(ConversionJob job) {

		String localArchiveExtension = ".txt";

		if (job.getConversionType() != null) {

			switch (job.getConversionType()) {

				case CONVERSION_PDF2JPG:
					// The result is a conversion type name rather than an extension, because
					// parseStatuses stores it as the local type and getFileExtension turns
					// PDF2JPG2ZIP into ".zip".
					localArchiveExtension = CONVERSION_PDF2JPG2ZIP;
					break;
				case CONVERSION_PDF2DWG:
					localArchiveExtension = CONVERSION_PDF2DWG2ZIP;
					break;
				case CONVERSION_PDF:
					localArchiveExtension = OUTPUT_EXTENSION_PDF;
					break;

			}

		}

		return localArchiveExtension;
	}

}
