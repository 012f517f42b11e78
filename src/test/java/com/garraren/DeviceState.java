package com.garraren;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The device's side of a test: what the phone is connected to, its accounts and contacts. */
final class DeviceState {

    private static final int MB = 1024 * 1024;

    private DeviceState() {
    }

    /** A storage card in the device: 100 MB, 60 MB of it free. */
    static void withStorageCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100 * MB / 4096, 60 * MB / 4096,
                60 * MB / 4096);
    }

    /** Connected over Wi-Fi only (the emulated device starts on mobile data). */
    static void onWifiOnly() {
        ConnectivityManager network = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(network).setActiveNetworkInfo(wifi);
    }

    /**
     * A slow network for the app's downloads of content files (/content/...): each file stops
     * after the given number of bytes until {@link StalledDownloads#release} counts down. The
     * files come through an HTTP proxy on 127.0.0.1 that passes each request's Range header on
     * and notes it; every other request goes direct.
     */
    static StalledDownloads stallDownloadsAfter(long bytes) throws IOException {
        StalledDownloads network = new StalledDownloads(bytes);
        ProxySelector.setDefault(network);
        return network;
    }

    static final class StalledDownloads extends ProxySelector {
        final CountDownLatch release = new CountDownLatch(1);
        /** The Range header of each content request, in order ("null" when it had none). */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /** When set, requests go on without their Range header, as to a server that ignores it. */
        volatile boolean ignoreRanges;
        private final HttpServer mProxy;

        private StalledDownloads(long stallAfter) throws IOException {
            mProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mProxy.setExecutor(Executors.newCachedThreadPool());
            mProxy.createContext("/", ex -> {
                HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                if (range != null && !ignoreRanges) {
                    c.setRequestProperty("Range", range);
                }
                int code = c.getResponseCode();
                for (String header : new String[] {"Content-Type", "Content-Range"}) {
                    if (c.getHeaderField(header) != null) {
                        ex.getResponseHeaders().set(header, c.getHeaderField(header));
                    }
                }
                ex.sendResponseHeaders(code, c.getContentLengthLong());
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                        OutputStream out = ex.getResponseBody()) {
                    byte[] head = in.readNBytes((int) stallAfter);
                    out.write(head);
                    if (head.length == stallAfter) {
                        out.flush();
                        release.await();
                        in.transferTo(out);
                    }
                } catch (IOException | InterruptedException e) {
                    // the app stopped reading
                }
                ex.close();
            });
            mProxy.start();
        }

        @Override
        public List<Proxy> select(URI uri) {
            boolean content = uri.getPath() != null && uri.getPath().startsWith("/content/");
            return List.of(content ? new Proxy(Proxy.Type.HTTP, mProxy.getAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        void stop() {
            release.countDown();
            mProxy.stop(0);
        }
    }

    /** A device account named by the e-mail address, and the device's contacts store. */
    static Contacts withAccountAndContacts(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts, as far as the app uses them: raw contacts with a name and an e-mail. */
    public static class Contacts extends ContentProvider {
        /** Account type, account name, display name, e-mail address. */
        final List<String[]> people = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(RawContacts.CONTENT_URI)) {
                people.add(new String[] {values.getAsString(RawContacts.ACCOUNT_TYPE),
                        values.getAsString(RawContacts.ACCOUNT_NAME), null, null});
                return ContentUris.withAppendedId(uri, people.size());
            }
            String[] person = people.get(values.getAsInteger(Data.RAW_CONTACT_ID) - 1);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                person[2] = values.getAsString(StructuredName.DISPLAY_NAME);
            } else if (Email.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                person[3] = values.getAsString(Email.DATA);
            }
            return ContentUris.withAppendedId(uri, people.size());
        }

        /** Data rows matching (account type, account name, display name, e-mail); other lists are empty. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; uri.equals(Data.CONTENT_URI) && i < people.size(); i++) {
                if (Arrays.equals(people.get(i), args)) {
                    rows.addRow(new Object[] {i + 1});
                }
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
