/*
 * Sends two kinds of request to one server: a maintenance check whose answer gives true or false,
 * and a fire-and-forget usage record. Both go through request, which builds the address from the
 * url_server resource plus a path, POSTs when a form is given and returns the body only on HTTP
 * 200. isMaintenance adds its own thread and deadline, while sendUserData runs on the caller's
 * thread. No failure leaves either public method; both only log it.
 */
package com.ixvano.android.ictrw.util;

import android.content.Context;
import android.util.Log;

import com.ixvano.android.ictrw.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the app's server, whose address is the url_server string resource:
 * GET /maintenance?version=X answers "true" when version X is to be updated, and POST /userdata
 * takes one usage record as form fields.
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();

    /** Connect and read timeout (ms) */
    private static final int TIMEOUT = 3000;

    /**
     * Is maintenance. Safe on the main thread: the request runs on its own thread, whose answer is
     * waited for at most TIMEOUT.
     * @param context Context
     * @param versionName version name of this app
     * @return true when the server says this version is to be updated; false when it says not, or
     *         can't be reached in time
     */
    public static boolean isMaintenance(final Context context, final String versionName) {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The version is URL-encoded, e.g. "1.0 beta" becomes "1.0+beta".
                return request(context, "/maintenance?version=" + URLEncoder.encode(versionName, "UTF-8"), null);
            }
        });
        // A plain thread per check; when the wait below times out, the thread is not stopped and
        // its late answer is ignored.
        new Thread(task).start();
        try {
            // The body is trimmed, so "true\n" counts, while "TRUE" or any other body gives false;
            // a timeout, an HTTP error and an exception thrown in the request all land in the
            // catch.
            return "true".equals(task.get(TIMEOUT, TimeUnit.MILLISECONDS).trim());
        } catch (Exception e) {
            Log.w(TAG, "## maintenance check failed. " + e);
            return false;
        }
    }

    /**
     * Send user data. Blocks, so callers run it on a worker thread; errors are logged only.
     * @param context Context
     * @param time time of the read or write (ms)
     * @param idm IDm of the tag
     * @param rwType SEND_USER_DATA_RW_TYPE_*
     * @param dataType SEND_USER_DATA_DATA_TYPE_*
     * @param resultCode SEND_USER_DATA_RESULT_CODE_*
     */
    public static void sendUserData(final Context context, final long time, final String idm, final int rwType, final int dataType, final int resultCode) {
        try {
            // Example form: time=1000&idm=0102&rwType=1&dataType=2&resultCode=0, and a null idm is
            // sent as an empty value.
            String form = "time=" + time
                    + "&idm=" + URLEncoder.encode(idm == null ? "" : idm, "UTF-8")
                    + "&rwType=" + rwType
                    + "&dataType=" + dataType
                    + "&resultCode=" + resultCode;
            request(context, "/userdata", form);
            if (Util.isDebug()) Log.d(TAG, "## sent user data. " + form);
        } catch (Exception e) {
            Log.w(TAG, "## send user data failed. " + e);
        }
    }

    /**
     * GET the path, or POST the form to it when form isn't null.
     * @return the response body
     * @throws IOException unreachable, or an answer other than 200
     */
    private static String request(final Context context, final String path, final String form) throws IOException {
        // The path is appended as is to the url_server string, so it must begin with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.url_server) + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Without a form the connection stays a GET.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Checked before the body is read, so any status but 200 throws with the code and the
            // path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int len;
            // Copies until read gives -1 at the end of the body.
            while ((len = in.read(buf)) > 0) {
                body.write(buf, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, the error above included.
            connection.disconnect();
        }
    }
}
