package com.garraren.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.collection.TupleInt;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Contact;
import com.garraren.core.model.Recording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.UrlValidator;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Utils
{
    private static final String                TAG                = "Spool" + Utils.class.getSimpleName();
    @SuppressWarnings("WeakerAccess")
    public static final int                    FILEIO_BUFFER_SIZE = 1000;

    private static final String sUrlRegex = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
    private static final Pattern sUrlPattern = Pattern.compile(sUrlRegex);
    private static final UrlValidator sUrlValidator = new UrlValidator();

    @SuppressWarnings("WeakerAccess")
    public static int                          MAX_THUMBNAIL_BITMAP_SIZE   = (int) Memory.MBToBytes(2);
    @SuppressWarnings("WeakerAccess")
    public static int                          MAX_BITMAP_SIZE            = (int) Memory.MBToBytes(4);
    @SuppressWarnings("WeakerAccess")
    public static int                          BITMAP_SMALL               = 320;
    @SuppressWarnings("WeakerAccess")
    public static int                          BITMAP_MEDIUM              = 480;
    @SuppressWarnings("WeakerAccess")
    public static int                          BITMAP_LARGE               = 640;
    @SuppressWarnings("WeakerAccess")
    public static int                          BITMAP_HUGE                = 1280;

    @SuppressWarnings("WeakerAccess")
    public static final int IMAGE_DIMENSIONS_UNKNOWN = 0;

    public static class Memory
    {
        public static final int             ERROR              = -1;

        @SuppressWarnings("WeakerAccess")
        public static final int             THRESHOLD_CANNOT_DOWNLOAD_MB = 5;

        @SuppressWarnings("SimplifiableIfStatement")
        public static boolean externalMemoryAvailable()
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }
            return false;
        }

        public static long getAvailableInternalMemorySize()
        {
            File path = Environment.getDataDirectory();
            //noinspection deprecation
            StatFs stat = new StatFs(path.getPath());
            //noinspection deprecation
            long blockSize = stat.getBlockSize();
            //noinspection deprecation
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }

        public static long getTotalInternalMemorySize()
        {
            File path = Environment.getDataDirectory();
            //noinspection deprecation
            StatFs stat = new StatFs(path.getPath());
            //noinspection deprecation
            long blockSize = stat.getBlockSize();
            //noinspection deprecation
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }

        public static long getAvailableExternalMemorySize()
        {
            if (externalMemoryAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                //noinspection deprecation
                StatFs stat = new StatFs(path.getPath());
                //noinspection deprecation
                long blockSize = stat.getBlockSize();
                //noinspection deprecation
                long availableBlocks = stat.getAvailableBlocks();

                return availableBlocks * blockSize;
            } else {
                return ERROR;
            }
        }

        public static long getAvailableExternalMemorySizeMB()
        {
            long availableBytes = Utils.Memory.getAvailableExternalMemorySize();
            long availableMBs = (long) (availableBytes / (1024.0 * 1024.0));

            return availableMBs;
        }

        public static long getTotalExternalMemorySize()
        {
            if (externalMemoryAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                //noinspection deprecation
                StatFs stat = new StatFs(path.getPath());
                //noinspection deprecation
                long blockSize = stat.getBlockSize();
                //noinspection deprecation
                long totalBlocks = stat.getBlockCount();
                return totalBlocks * blockSize;
            } else {
                return ERROR;
            }
        }

        public static long getTotalExternalMemorySizeMB()
        {
            long totalBytes = Utils.Memory.getTotalExternalMemorySize();
            long totalMBs = (long) (totalBytes / (1024.0 * 1024.0));

            return totalMBs;
        }

        public static float bytesToKB(long bytes)
        {
            return bytes / 1024.0f;
        }

        public static float bytesToMB(long bytes)
        {
            return (bytesToKB(bytes) / 1024.0f);
        }

        public static float bytesToGB(long bytes)
        {
            return (bytesToMB(bytes) / 1024.0f);
        }

        public static long KBToBytes(long KB)
        {
            return KB * 1024L;
        }

        public static long MBToBytes(long MB)
        {
            return MB * 1024L * 1024L;
        }

        enum ByteSize
        {
            GB(1 * 1024 * 1024 * 1024), MB(1 * 1024 * 1024), KB(1 * 1024);

            long bytes;

            ByteSize(int i)
            {
                bytes = i;
            }

            long get(long size)
            {
                return size / bytes;
            }

            String humanString(long size)
            {
                java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance();
                return String.valueOf(nf.format(get(size))) + name();
            }
        }

        /**
         * Converts a memory size in bytes to a human readable string
         * that uses the largest fitting unit.
         * 
         * @param size number of bytes
         * @return the formatted size
         */
        public static String prettyPrintMemorySize(long size)
        {
            for (ByteSize v : ByteSize.values()) {
                if (size >= v.bytes)
                    return v.humanString(size);
            }

            java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance();
            return String.valueOf(nf.format(size)) + "B";
        }
    }

    /**
     * This method reads a dimension resource in pixels and converts it to density independent pixels.
     * 
     * @param context Context to get resources and device specific display metrics
     * @param dimensionID Resource id of the dimension to convert
     * @return An int value to represent the dimension in dp depending on device density
     */
    public static int getDipDimension(Context context, int dimensionID) {
        Resources r = context.getResources();
        float dp = r.getDimension(dimensionID);
        float scale = context.getResources().getDisplayMetrics().density;
        float px = (dp - 0.5f) / scale;
        return Math.round(px);
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels. 
     * 
     * @param context Context to get resources and device specific display metrics
     * @param pixels A value in dp (Device independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent px equivalent to dp depending on device density
     */
    public static int convertDipToPix(Context context, int pixels){
        float scale = context.getResources().getDisplayMetrics().density;
        float px = pixels * scale;
        return Math.round(px);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     * 
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent dp equivalent to px value
     */ 
    public static int convertPixToDip(Context context, int pixel){
        float scale = context.getResources().getDisplayMetrics().density;
        float dp = (pixel - 0.5f) / scale;
        return Math.round (dp);
    }




    public static float WORDS_PER_BYTE                     = 0.1f;
    public static float WORDS_READ_PER_SEC                 = 3.33f;
    private static float IMAGES_VIEWED_PER_SEC              = 0.1f;

    /**
     * @param uri
     * @return URI with removed 'https' scheme.
     */
    public static URI removeSecureScheme(URI uri) {
        if ("https".equals(uri.getScheme()) || uri.getPort() == 443) {
            String host = uri.getHost();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            String fragment = uri.getRawFragment();
            try {
                uri = new URI("http://" + host + path + (query == null ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment));
            } catch (URISyntaxException e) {
                CoreApp.printStackTrace(e);
            }
        }
        return uri;
    }

    public static Uri removeSecureScheme(Uri uri) {
        return Uri.parse(removeSecureScheme(URI.create(uri.toString())).toString());
    }

    public static boolean isRemoteURI(URI uri) {
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.startsWith("http") || scheme.startsWith("https")) ) {
            return true;
        }
        return false;
    }

    public static boolean isLocalFilePath(String filePath) {
        return filePath.startsWith(DownloadManager.getInstance().getStorageDirectory());
    }

    public static String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public static String addHttpIfNeeded(String link) {
        //convert to a uri if http isn't specified
        if (!link.startsWith("http://") && !link.startsWith("https://") ) {
            return "http://" + link;
        } else
            return link;
    }

    /**
     * Gets UTC time in milliseconds from a date string in the format specified in {@link API}
     * @param json          {@link JSONObject} to parse
     * @param whichDate     attribute (key) to read
     * @return              time in milliseconds as <code>long</code>, 0 if it can't be parsed
     */
    public static long getTimeFromFormattedDate(JSONObject json, String whichDate) {
        long date = 0;
        try {
            date = API.getInstance().getDateFormat().parse(json.getString(whichDate)).getTime();
        } catch (Exception e) {
            CoreApp.printStackTrace(e);
        }
        return date;
    }

    public static String getFormattedDateFromTime(long time) {
        return API.getInstance().getDateFormat().format(new Date(time));
    }

    public static String getValidUrlFromQuery(String query) {
        String link = null;
        if (sUrlValidator.isValid(query)) {
            link = query;
        } else if (sUrlValidator.isValid("http://" + query)) {
            link = "http://" + query;
        } else if (sUrlValidator.isValid("https://" + query)) {
            link = "https://" + query;
        }
        if (link == null) {
            link = "http://www.google.com/search?q=" + Uri.encode(query);
        }
        return link;
    }

    public static Map <String, String> getQueryParamsFromUrl(String url) {
        List <NameValuePair> nvpList = URLEncodedUtils.parse(URI.create(url), "utf-8");
        HashMap<String, String> queryMap = new HashMap<>();
        for (NameValuePair nvp : nvpList) {
            queryMap.put(nvp.getName(), nvp.getValue());
        }
        return queryMap;
    }

    public static boolean isSearchUrl(String query) {
        return query.startsWith("http://www.google.com/search?q=");
    }

    public static String getAppVersionName() {
        String appVersionName  = "none";
        Context context = CoreApp.getInstance();
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CoreApp.printStackTrace(e);
            appVersionName = "unknown_version";
        }
        return appVersionName;
    }

    public static String getAppCver() {
        return "android_phone-" + getAppVersionName();
    }

    public static String getContactsAsString(Contact.ContactType specifiedType, Collection<Contact> contacts) {
        ArrayList<String> specifiedContacts = new ArrayList<String>();
        for (Contact contact : contacts) {
            if (contact.getType() == specifiedType) {
                specifiedContacts.add(contact.getId());
            }
        }
        return StringUtils.join(specifiedContacts, ",");
    }

    public static class ImageDimensions {
        public int width;
        public int height;
    }

    /**
     * Reads only the bounds of the image file at the given path and returns its dimensions
     * 
     * @param src
     *            Path of the image file
     * @return Dimensions of the image
     */
    public static ImageDimensions getImageDimensions(String src)
    {
        ImageDimensions imSize = new ImageDimensions();
        imSize.width = IMAGE_DIMENSIONS_UNKNOWN;
        imSize.height = IMAGE_DIMENSIONS_UNKNOWN;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);

        imSize.width = options.outWidth;
        imSize.height = options.outHeight;

        return imSize;
    }

    public static Bitmap bitmapFromURI(URI remoteURI,
            String localFilePath,
            int desMaxDimension)
    {
        Bitmap bitmap = null;
        if (localFilePath != null) {
            try { // try to load the file
                if (Utils.isLocalFilePath(localFilePath)) {
                    if (!Utils.fileHasContent(localFilePath) && remoteURI != null) {
                        if (isRemoteURI(remoteURI)) {
                            if (CoreApp.getInstance().isConnected()) {
                                HttpGet request = new HttpGet(remoteURI);
                                if (CoreApp.canLog()) {
                                    Log.i(TAG, "Retrieving bitmap: " + request.getURI() + " and writing to: " + localFilePath);
                                }

                                HttpResponse response = new DefaultHttpClient().execute(request);
                                writeStreamToFile(response.getEntity().getContent(), localFilePath);
                            }
                        }
                    }
                    File localFile = new File(localFilePath);
                    if (Utils.fileHasContent(localFile)) {
                        bitmap = bitmapFromFile(localFile, desMaxDimension);

                        //delete any invalid bitmap file cached locally
                        if (bitmap == null) {
                            localFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                CoreApp.printStackTrace(e);
            }
        }
        return bitmap;
    }

    public static Bitmap bitmapFromFile(File src, int desMaxDimension) throws IOException
    {
        BitmapFactory.Options measureOpts = new BitmapFactory.Options();
        measureOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), measureOpts);
        // both dimensions must be > 0
        Bitmap bitmap = null;
        if(measureOpts.outHeight > 0 &&
                measureOpts.outWidth > 0) {
            // the image is scaled if either width or height exceeds the max dimension
            int scaleFactor = 1;
            if (measureOpts.outHeight > desMaxDimension ||
                    measureOpts.outWidth > desMaxDimension) {
                // longer dimension must be desired max
                int longerDimension = Math.max(measureOpts.outHeight, measureOpts.outWidth);
                // figure out what power of 2 factor brings the longer dimension closest to the desired max
                scaleFactor = (int) Math.pow(2.0, Math.round(Math.log(desMaxDimension / (double) longerDimension) /
                        Math.log(0.5)));
            }
            BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
            // the opts:  scale to what we measured in previous step
            scaledOpts.inSampleSize = scaleFactor;
            bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), scaledOpts);
        }
        return bitmap;
    }

    public static Bitmap bitmapFromResource(Resources res, int resId) {
        // Load the bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true; // Tell the decoder that we want to dither if
        // necessary.
        // Decode to 32-bit ARGB.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static void writeStreamToFile(InputStream inputStream, String localFile) throws IOException {
        File file = new File(localFile);
        file.getParentFile().mkdirs();
        OutputStream outputStream = new FileOutputStream(file);
        try {
            final int maxBufferSize = 1024;
            byte buffer[] = new byte[maxBufferSize];
            for (int read = 0; (read = inputStream.read(buffer)) > 0;) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }


    public static List<File> untar(final File inputFile, final File outputDir)
            throws FileNotFoundException, IOException, ArchiveException {

        final List<File> untaredFiles = new LinkedList<File>();
        final TarArchiveInputStream debInputStream = new TarArchiveInputStream(new FileInputStream(inputFile));
        TarArchiveEntry entry = null;
        outputDir.mkdirs();
        final String outputDirPath = outputDir.getCanonicalPath();
        final String outputDirPrefix = outputDirPath.endsWith(File.separator)
                ? outputDirPath : outputDirPath + File.separator;
        while ((entry = debInputStream.getNextTarEntry()) != null) {
            final File outputFile = new File(outputDir, entry.getName());
            final String outputFilePath = outputFile.getCanonicalPath();
            if (!outputFilePath.equals(outputDirPath) && !outputFilePath.startsWith(outputDirPrefix)) {
                debInputStream.close();
                throw new IOException(String.format("Entry %s is outside of %s.", entry.getName(), outputDirPath));
            }
            if (entry.isDirectory()) {
                if (!outputFile.exists()) {
                    if (!outputFile.mkdirs()) {
                        throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                    }
                }
            } else {
                final OutputStream outputFileStream = new FileOutputStream(outputFile);
                IOUtils.copy(debInputStream, outputFileStream);
                outputFileStream.close();
            }
            untaredFiles.add(outputFile);
        }
        debInputStream.close();

        return untaredFiles;
    }

    /**
     * Deletes a file, or a directory together with its contents.
     * 
     * @param path
     * @return result of deleting <code>path</code>, false if it doesn't exist
     */
    public static boolean deleteDirectory(File path) {
        boolean result = true;
        if( (path == null) || !path.exists() ) {
            result = false;
        } else {
            if( path.isDirectory() ) {
                File[] fileList; 
                if ((fileList = path.listFiles()) == null) {
                    return true;
                }
                for(int i = 0; i < fileList.length; i++) {
                    if (fileList[i] != null) {
                        if( fileList[i].exists() ) {
                            if( fileList[i].isDirectory() ) {
                                deleteDirectory(fileList[i]);
                            } else {
                                fileList[i].delete();
                            }
                        }
                    }
                }
            }

            result = path.delete();
        }
        return( result );
    }

    /**
     * Convenience method to return the best way to print content lengths.
     * 
     * @param contentLength
     * @return
     */
    public static String getBestContentLengthString(long contentLength)
    {
        String contentLengthString = "";
        if (contentLength < 1e3) {
            contentLengthString = String.format("%d %s",
                    contentLength,
                    "B");
        } else if (contentLength < 1e6) {
            contentLengthString = String.format("%.2f %s",
                    Memory.bytesToKB(contentLength),
                    "KB");
        } else if (contentLength < 1e9) {
            contentLengthString = String.format("%.2f %s",
                    Memory.bytesToMB(contentLength),
                    "MB");
        } else {
            contentLengthString = String.format("%.2f %s",
                    Memory.bytesToGB(contentLength),
                    "GB");
        }

        return contentLengthString;
    }

    public static String formatSeconds(int timeInSeconds) {
        int hours = 0;
        int minutes = timeInSeconds / 60;
        int seconds = timeInSeconds - minutes * 60;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes - hours * 60;
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Describes a download based on the {@link Recording.CacheStatus} and the
     * {@link TupleInt} which contains the progress if it's being downloaded.
     * 
     * @param cacheStatus
     * @param downloadStats
     * @return
     */
    public static String getDownloadProgressText(Recording.CacheStatus cacheStatus, TupleInt downloadStats)
    {
        int downloadPct = (int) Math.min(100, Math.floor(100 * downloadStats.getXYRatio()));
        String downloadText = "";
        switch (cacheStatus) {
            case NOT_CACHED:
            case EXPIRED:
                downloadText = "Not downloaded (" + getBestContentLengthString(downloadStats.getY()) + ")";
                break;
            case QUEUED:
                downloadText = "Scheduled for download...";
                break;
            case CACHING:
                downloadText = downloadPct + "% (" + getBestContentLengthString(downloadStats.getX()) +
                        " of " + getBestContentLengthString(downloadStats.getY()) + ")";
                break;
            case CACHED:
                downloadText = "Saved Locally";
                break;
            default:
                break;
        }

        return downloadText;
    }

    /**
     * 
     * @param c
     * @param file
     * @return
     * @throws IOException
     */
    public static String readAssetFile(Context c, String file) throws IOException
    {
        InputStream is = c.getAssets().open(file);

        String json = "";
        try {
            byte[] buffer = IOUtils.toByteArray(is);

            json = new String(buffer);
        } finally {
            is.close();
        }

        return json;
    }

    /**
     * Utility method for copying an {@link InputStream} to an {@link OutputStream}
     * @param input     {@link InputStream} source
     * @param output    {@link OutputStream} target
     */
    public static void CopyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            throw Exceptions.convert(ex);
        }
    }

    /**
     * @param c
     * @param v
     */
    public static void hideKeyboard(Context c, View v) {
        InputMethodManager imm = (InputMethodManager)
                c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context c, View v) {
        InputMethodManager imm = (InputMethodManager)
                c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Because <code>#json.getJSONObject(attribute);</code> throws a {@link JSONException}
     * if <code>attribute</code> is not present in <code>json</code>.
     * @param json
     * @param atribute
     * @return
     */
    public static JSONObject tryJSONObject(JSONObject json, String atribute) {
        JSONObject js = null;
        try {
            js = json.getJSONObject(atribute);
        } catch (JSONException je) {
        }
        return js;
    }


    /**
     * Returns the {@link JSONArray} at <code>atribute</code>, or <code>null</code>
     * if it is missing or not an array.
     * @param json
     * @param atribute
     * @return
     */
    public static JSONArray tryJSONArray(JSONObject json, String atribute) {
        JSONArray jsarr = null;
        try {
            jsarr = json.getJSONArray(atribute);
        } catch (JSONException e) {
        }
        return jsarr;
    }

    /**
     * To handle dividing by near zero quantities.
     * @param x
     * @param y
     * @return
     */
    public static double safeDivideDouble(double x, double y) {
        double q = 0;
        if (Math.abs(y) > 1e-6) {
            q = x / y;
        }
        return q;
    }


    /**
     * <p>Extracts all urls from <code>input</code> that match the url pattern
     * of this class.  Adds "http://" or "https://" to any urls in <code>input</code>
     * that are only valid with a scheme.
     * </p>
     *
     * <p>
     *   For convenience, strips enclosing parentheses from a match.
     * </p>
     *
     * @param input
     * @return
     */
    public static List<Uri> extractUrlsFromString(String input) {
        ArrayList<Uri> urlURIs = new ArrayList<Uri>();
        Matcher matcher = sUrlPattern.matcher(input);

        while (matcher.find()) {
            String url = matcher.group();

            if (url.startsWith("(") && url.endsWith(")")) {
                url = url.substring(1, url.length() - 1);
            }

            if (!sUrlValidator.isValid(url)) {
                if (sUrlValidator.isValid("http://" + url)) {
                    url = "http://" + url;
                } else if (sUrlValidator.isValid("https://" + url)) {
                    url = "https://" + url;
                }
            }


            try {
                URL testURI = new URL(url);
                Uri processedUri = Uri.parse(testURI.toString());
                urlURIs.add(processedUri);
            } catch (Exception ex) {
                // not a url, skip it
            }
        }

        return urlURIs;
    }

    public static String readFileIntoString(String path) throws IOException {
        StringBuilder fileData = new StringBuilder(1000);
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            char[] buf = new char[1024];
            int numRead;
            while((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
        } finally {
            reader.close();
        }
        return fileData.toString();
    }

    public static boolean fileHasContent(String filepath) {
        File file = new File(filepath);
        return (file != null && !file.isDirectory() && file.exists() && file.length() > 0);
    }

    public static boolean fileHasContent(File file) {
        return (file != null && !file.isDirectory() && file.exists() && file.length() > 0);
    }

    public static boolean directoryExists(File file) {
        return (file != null && file.isDirectory() && file.exists());
    }

    public static Intent getEmailIntentFromMailTo(Context context, MailTo mailTo) {
        return getEmailIntent(context, mailTo.getTo(), mailTo.getCc(), mailTo.getSubject(), mailTo.getBody());
    }

    public static Intent getEmailIntent(Context context, String to, String cc, String subject, String body) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        if (to != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (cc != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
        }
        if (subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        emailIntent.setType("text/html");

        return emailIntent;
    }

    public static void handleMailToUrl(Context context, String mailToUrl) {
        MailTo mailTo = MailTo.parse(mailToUrl);
        Intent emailIntent = Utils.getEmailIntentFromMailTo(context, mailTo);
        context.startActivity(emailIntent);
    }

    public static Intent getSendIntent(Context context, String text) {
        // Create a new Intent.
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Description of the data.
        sendIntent.setType("text/plain");

        // Data for the target application to consume.
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        return sendIntent;
    }

    /**
     * Adds a contact with the given display name and email address to every
     * local account named by an email address that doesn't have it yet.
     *
     * @param c the {@link Context}
     * @param displayName display name of the contact
     * @param address email address of the contact
     * @param emailType type of the email address
     * @return if the contact was inserted in at least one account
     * @throws Exception if the batch can't be applied
     */
    public static boolean insertEmailContact(Context c, String displayName,
            String address, int emailType) throws Exception {
        boolean inserted = false;
        Account[] accounts = AccountManager.get(c).getAccounts();

        for (Account account : accounts) {
            if (isEmailValid(account.name) && !hasEmailContact(c, account, displayName, address)) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .build());

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                        .build());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, address)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                        .build());

                c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                inserted = true;
            }
        }
        return inserted;
    }

    /**
     * Checks the local phone contacts for a contact with the given display name
     * and email address on every available account.
     *
     * @param c the {@link Context}
     * @param displayName
     * @param emailAddress
     * @return if any account has such a contact
     */
    public static boolean hasEmailContact(Context c, String displayName, String emailAddress) {
        boolean hasContact = false;
        Account[] accounts = AccountManager.get(c).getAccounts();
        for (Account account: accounts) {
            if (hasEmailContact(c, account, displayName, emailAddress)) {
                hasContact = true;
                break;
            }
        }
        return hasContact;
    }

    private static boolean hasEmailContact(Context c, Account account, String displayName, String emailAddress) {
        boolean hasContact = false;

        String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID };
        String selection = String.format("%s=? AND %s=? AND %s=? AND %s=?", ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.DATA1);
        String[] selectionArgs = new String[] { account.type, account.name, displayName, emailAddress };

        Cursor cursor = c.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        hasContact = cursor.getCount() > 0;
        cursor.close();

        return hasContact;
    }

    /**
     * Gets all email addresses of the phone's contacts.
     * @param c
     * @return {@link List} of {@link Contact}'s of all emails
     */
    public static List<Contact> getEmailContacts(Context c) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA };
        Cursor cursor = c.getContentResolver()
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            contacts.add(new Contact(Contact.ContactType.EM, emailAddress, displayName));
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    public static Account getSuggestedEmailAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        Account account = null;
        for (Account a : accounts) {
            String email = a.name;

            if (isEmailValid(email)) {
                account = a;
                break;
            }
        }
        return account;
    }

    /**
     * Estimates the time to read the given <code>numBytes</code> of text for the given reading speed.
     * The result is given in seconds.
     * 
     * @param numBytes
     *            The number of bytes to read
     * @return The time to read it in seconds
     */
    public static float getTimeToReadTextOfSize(long numBytes)
    {
        return WORDS_PER_BYTE * numBytes / WORDS_READ_PER_SEC;
    }

    /**
     * Estimates the time to view the given number of images.
     * 
     * @param numImages
     *            The number of images
     * @return The time to view them in seconds
     */
    public static float getTimeToViewImages(int numImages)
    {
        return numImages / IMAGES_VIEWED_PER_SEC;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = true;
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = ".*@.*";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            isValid = false;
        } 
        return isValid;
    }

    public static boolean isUsernameValid(String userName) {
        boolean isValid = true;
        Pattern pattern;
        Matcher matcher;
        final String USERNAME_PATTERN = "[a-z0-9-_.]+";
        pattern = Pattern.compile(USERNAME_PATTERN);
        matcher = pattern.matcher(userName);
        if (!matcher.matches()) {
            isValid = false;
        } 
        return isValid;
    }

    public static boolean isPasswordValid(CharSequence password) {
        boolean isValid = true;
        if (password.length() < 6) {
            isValid = false;
        }
        return isValid;
    }

    public static String toString(Object aObject) {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(aObject.getClass().getName());
        result.append(" {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = aObject.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields ) {
            result.append("  ");
            try {
                result.append( field.getName() );
                result.append( ": " );
                //requires access to private field:
                field.setAccessible(true);
                result.append( field.get(aObject) );
            } catch ( IllegalAccessException ex ) {
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }

}
