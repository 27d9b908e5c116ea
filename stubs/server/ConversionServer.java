/*
 * Stand-in for the conversion server that app.conversion.ConversionManager talks to (the real one
 * can't be had). JDK only; listens on 127.0.0.1 only:
 *
 *     java stubs/server/ConversionServer.java [port]      (port 0 or none: a free port)
 *
 * It prints "listening on 127.0.0.1:<port>"; point the app's setting store_ip_address_ml at that
 * host:port. It speaks the app's protocol:
 *  - POST /mobile/v3/upload.php: the multipart upload (conversion, jobID, filedata...); converts in
 *    the background, one job at a time, for real: LibreOffice headless (soffice) for Publisher,
 *    Office documents and images to PDF and for PDF to Word, poppler-utils (pdftotext,
 *    pdftoppm -jpeg) for PDF to text and to JPEG (several pages are zipped).
 *  - POST /MasterService/MasterService.svc: SOAP CheckMobileStatuses; a:retVal holds one status a
 *    job, in the order asked: RUNNING, FAILED (no tool can do it, it failed, or unknown job), or
 *    FULL / ZIP followed by this server's host:port.
 *  - GET /Conversions/Output/<jobID>/file<ext>: the result.
 *  - GET /mobile/v3/configuration.php: the app's store_* settings as JSON (this server's address,
 *    the offer below, and the device, OS version and currency that it was sent).
 *  - GET /mobile/v3/event.php, /mobile/v3/offer.php: analytics; printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each request runs on a thread of the server's pool, while conversions run on the single
 * converter thread, so the job maps below are the only state they share. Upload writes a job's
 * input and status, convert fills in its result, and checkStatuses and download read them back.
 */
public class ConversionServer {

    // The offer this server configures: offer type and the SKU versions of the two purchases.
    static final String OFFER_TYPE = "1", LIFETIME_VERSION = "10", EXTENSION_VERSION = "10";

    /**
     * Unknown job IDs are not stored; checkStatuses reads a missing entry as FAILED.
     */
    static final Map<String, String> status = new ConcurrentHashMap<>();   // jobID -> RUNNING, FAILED, FULL, ZIP
    /**
     * Only conversions that produced a non-empty file get an entry, so download answers 404 for
     * running and failed jobs alike.
     */
    static final Map<String, File> results = new ConcurrentHashMap<>();
    /**
     * A single thread makes jobs queue one at a time, which also keeps soffice runs from sharing
     * the one profile directory under work at the same moment.
     */
    static final ExecutorService converter = Executors.newSingleThreadExecutor();
    /**
     * The temporary root holds one subdirectory per jobID plus the soffice profile. It is set in
     * main before the server starts, so handlers never see it null.
     */
    static File work;

    public static void main(String[] args) throws Exception {
        work = Files.createTempDirectory("conversion-server").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Paths are deleted in reverse order, so every file goes before the directory holding
            // it, which File.delete needs to be empty.
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(work.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        // Port 0, or no argument, lets the system choose a free port, which is why the chosen port
        // is printed after start. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/mobile/v3/upload.php", ConversionServer::upload);
        server.createContext("/MasterService/MasterService.svc", ConversionServer::checkStatuses);
        server.createContext("/Conversions/Output/", ConversionServer::download);
        server.createContext("/mobile/v3/configuration.php", ConversionServer::configuration);
        server.createContext("/mobile/v3/event.php", ConversionServer::event);
        server.createContext("/mobile/v3/offer.php", ConversionServer::event);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * The whole body is read into memory and split by hand at the multipart boundary.
     */
    static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = new HashMap<>();
        String fileName = null;
        // ISO-8859-1 maps each byte to exactly one char, so offsets in the decoded strings below
        // are also byte offsets into body.
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // A part runs up to the next delimiter. The closing delimiter has none after it, so
            // the loop stops there.
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) break;
            // a part: line end, headers, empty line, content, line end (LF or CRLF)
            String part = new String(body, start + delimiter.length, next - start - delimiter.length, StandardCharsets.ISO_8859_1);
            int lf = part.indexOf("\n\n"), crlf = part.indexOf("\r\n\r\n");
            // The headers end at the first blank line, whether written with LF or CRLF. For the
            // part "\r\nX\r\n\r\n42\r\n" (11 chars), crlf is 3, so headersEnd is 7 and contentEnd
            // is 9, giving the content "42".
            int headersEnd = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf + 4 : lf + 2;
            String headers = part.substring(0, headersEnd);
            int contentEnd = part.endsWith("\r\n") ? part.length() - 2 : part.length() - 1;
            // Math.max keeps the copied range from going negative when a part ends before its
            // headers do.
            byte[] content = Arrays.copyOfRange(body, start + delimiter.length + headersEnd, start + delimiter.length + Math.max(headersEnd, contentEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            // A field is keyed by its name, so a repeated name keeps only its last value; the same
            // holds for the file name below.
            if (name.find()) fields.put(name.group(1), content);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) fileName = file.group(1);
            start = next;
        }
        if (!fields.containsKey("jobID") || !fields.containsKey("conversion") || fileName == null) {
            reply(ex, 400, "text/plain", "missing jobID, conversion or filedata".getBytes());
            return;
        }
        String jobID = new String(fields.get("jobID"), StandardCharsets.UTF_8).trim();
        String conversion = new String(fields.get("conversion"), StandardCharsets.UTF_8).trim();
        File dir = new File(work, jobID);
        dir.mkdirs();
        // The input keeps the upload's extension, lowercased: "Report.PUB" becomes "in.pub". With
        // no dot, lastIndexOf gives -1, Math.max turns it into 0, and "readme" becomes "inreadme".
        File input = new File(dir, "in" + fileName.substring(Math.max(0, fileName.lastIndexOf('.'))).toLowerCase());
        Files.write(input.toPath(), fields.get("filedata"));
        // RUNNING is stored before the job is queued, so a status check that arrives right after
        // this reply never reads the job as FAILED.
        status.put(jobID, "RUNNING");
        converter.submit(() -> convert(jobID, conversion, input));
        System.out.println("upload " + jobID + " " + conversion + " " + fileName + " (" + input.length() + " bytes)");
        reply(ex, 200, "text/plain", "OK".getBytes());
    }

    /**
     * Runs on the converter thread. The tool is chosen by the output extension and by whether the
     * input is a PDF. A conversion that matches no branch, such as PDF2XLS, or text and JPEG
     * output from a non-PDF input, leaves result null and ends FAILED.
     */
    static void convert(String jobID, String conversion, File input) {
        File dir = input.getParentFile();
        String ext = extension(conversion);
        boolean pdfIn = input.getName().endsWith(".pdf");
        File result = null;
        try {
            if (ext.equals(".pdf")) {
                result = soffice(input, "pdf", null);
            } else if (ext.equals(".docx")) {
                // A non-PDF input is first turned into a PDF; that PDF is then opened with
                // Writer's PDF import filter and saved as docx.
                File pdf = pdfIn ? input : soffice(input, "pdf", null);
                result = pdf == null ? null : soffice(pdf, "docx:MS Word 2007 XML", "writer_pdf_import");
            } else if (ext.equals(".txt") && pdfIn) {
                result = run(new File(dir, "out.txt"), "pdftotext", input.getPath(), new File(dir, "out.txt").getPath());
            } else if (ext.equals(".jpg") && pdfIn) {
                run(null, "pdftoppm", "-jpeg", input.getPath(), new File(dir, "page").getPath());
                // Pages are taken in file-name order. No pages leaves result null (FAILED), one
                // page is sent as the JPEG itself, and several are zipped under ext .zip, so the
                // output is file.zip and the status ZIP.
                File[] pages = dir.listFiles((d, n) -> n.startsWith("page") && n.endsWith(".jpg"));
                Arrays.sort(pages);
                if (pages.length == 1) {
                    result = pages[0];
                } else if (pages.length > 1) {
                    ext = ".zip";
                    result = new File(dir, "out.zip");
                    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(result.toPath()))) {
                        for (File page : pages) {
                            zip.putNextEntry(new ZipEntry(page.getName()));
                            Files.copy(page.toPath(), zip);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        // An empty output file counts as a failure, just as a missing one does.
        if (result != null && result.length() > 0) {
            File output = new File(dir, "file" + ext);
            result.renameTo(output);
            results.put(jobID, output);
            status.put(jobID, ext.equals(".zip") ? "ZIP" : "FULL");
        } else {
            status.put(jobID, "FAILED");
        }
        System.out.println("converted " + jobID + " " + conversion + ": " + status.get(jobID));
    }

    // The output extension of a conversion code, as the app names its result.
    static String extension(String conversion) {
        // Any code ending in 2PDF, such as PUB2PDF, gives ".pdf". Other unmatched codes give
        // ".unknown", for which convert has no branch.
        switch (conversion) {
            case "PDF2TXT": return ".txt";
            case "PDF2JPEG": return ".jpg";
            case "PDF2DWG": return ".dwg";
            case "PDF2XLS": return ".xlsx";
            case "XPS2XLS": return ".xls";
            case "PDF2PPTX": return ".pptx";
            case "XPS2PPT": return ".ppt";
            case "XPS2DOC": return ".doc";
            case "PDF2DOC": case "CC-PUB2DOC": return ".docx";
            default: return conversion.endsWith("2PDF") ? ".pdf" : ".unknown";
        }
    }

    // LibreOffice headless; returns the converted file, or null when LibreOffice could not do it.
    static File soffice(File input, String format, String inputFilter) throws Exception {
        // Each format gets its own output directory named from its lowercase letters: "pdf" gives
        // soffice-pdf and "docx:MS Word 2007 XML" gives soffice-docxord. This keeps the
        // intermediate PDF out of the docx directory.
        File out = new File(input.getParentFile(), "soffice-" + format.replaceAll("[^a-z]", ""));
        List<String> command = new ArrayList<>(Arrays.asList("soffice", "--headless",
                "-env:UserInstallation=" + new File(work, "profile").toURI()));
        if (inputFilter != null) command.add("--infilter=" + inputFilter);
        command.addAll(Arrays.asList("--convert-to", format, "--outdir", out.getPath(), input.getPath()));
        // The exit code is not used here; the files found in the output directory decide the
        // result.
        run(null, command.toArray(new String[0]));
        File[] made = out.listFiles();
        // Exactly one made file is required; an empty or missing directory gives null.
        return made != null && made.length == 1 ? made[0] : null;
    }

    static File run(File result, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A process still running after five minutes is killed forcibly.
        if (!process.waitFor(5, TimeUnit.MINUTES)) process.destroyForcibly();
        // The isAlive check comes first because exitValue throws on a process that has not yet
        // ended. The given file is returned only after a clean exit with code 0.
        return process.isAlive() || process.exitValue() != 0 ? null : result;
    }

    static void checkStatuses(HttpExchange ex) throws IOException {
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The host uses the local port the request arrived on, so the download address the app
        // builds points back at this server.
        String host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        // Matches the jobID<n>="..." attributes of the SOAP request. The TreeMap orders them by n
        // numerically, so jobID10 comes after jobID2.
        Matcher jobID = Pattern.compile("jobID(\\d+)=\"([^\"]*)\"").matcher(request);
        Map<Integer, String> jobs = new java.util.TreeMap<>();
        while (jobID.find()) jobs.put(Integer.parseInt(jobID.group(1)), jobID.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
        StringBuilder statuses = new StringBuilder();
        for (String id : jobs.values()) {
            String s = status.getOrDefault(id, "FAILED");
            statuses.append(statuses.length() > 0 ? " " : "").append(s).append(s.equals("FULL") || s.equals("ZIP") ? " " + host : "");
        }
        String response = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<CheckMobileStatusesResponse xmlns=\"http://tempuri.org/\"><CheckMobileStatusesResult xmlns:a=\"http://tempuri.org/statuses\">"
                + "<a:retVal>" + statuses + "</a:retVal></CheckMobileStatusesResult></CheckMobileStatusesResponse></s:Body></s:Envelope>";
        reply(ex, 200, "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
    }

    static void download(HttpExchange ex) throws IOException {
        // For "/Conversions/Output/42/file.pdf" the split gives five elements. The last one must
        // equal the stored output's name, so asking for another extension is a 404.
        String[] path = ex.getRequestURI().getPath().split("/");   // "", Conversions, Output, jobID, file<ext>
        File result = path.length == 5 ? results.get(path[3]) : null;
        if (result == null || !result.getName().equals(path[4])) {
            reply(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        // The result is read whole into memory before it is sent.
        reply(ex, 200, "application/octet-stream", Files.readAllBytes(result.toPath()));
    }

    static void configuration(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        // Currency is the price with its digits, dots, commas and whitespace removed: "$ 2.49"
        // gives "$". A missing price gives an empty currency.
        String price = query.getOrDefault("price", "");
        String json = "{\"ip_address\":\"" + "127.0.0.1:" + ex.getLocalAddress().getPort() + "\""
                + ",\"offer_type\":\"" + OFFER_TYPE + "\",\"lifetime_version\":\"" + LIFETIME_VERSION + "\""
                + ",\"extension_version\":\"" + EXTENSION_VERSION + "\""
                + ",\"currency\":\"" + json(price.replaceAll("[0-9.,\\s]", "")) + "\""
                + ",\"user_device_model\":\"" + json(query.getOrDefault("device", "")) + "\""
                + ",\"os_version\":\"" + json(query.getOrDefault("os", "")) + "\"}";
        reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void event(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestURI().getPath() + " " + query(ex));
        reply(ex, 200, "text/plain", "OK".getBytes());
    }

    /**
     * Pairs without '=' or with an empty name are skipped, and a later duplicate overwrites an
     * earlier one. Only values are URL-decoded, and "+" becomes a space.
     */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String json(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A plain byte-by-byte search for the first match at or after from. The bound on i keeps
     * data[i + j] inside the array; the result is -1 when there is no match.
     */
    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        // Headers have to be set before sendResponseHeaders, which sends them.
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange treats a length of 0 as chunked, so an empty body would be sent chunked
        // rather than with a zero length.
        ex.sendResponseHeaders(code, body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
