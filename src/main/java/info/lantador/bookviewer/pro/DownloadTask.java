/*
 * Downloads one file from a URL into a local directory on a background thread and reports the
 * outcome through an AsyncTaskCallback. onPreExecute may show a progress dialog, doInBackground
 * takes the URL and target directory and runs doDownload, and onPostExecute closes the dialog and
 * calls the callback. doDownload names the file from the Content-Disposition header or the URL
 * path, checks the name, follows at most one redirect and streams the body to disk. mDirPath and
 * mFilename are set on the worker thread and then read in onPostExecute to build the saved file's
 * path.
 */
package info.lantador.bookviewer.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The String parameters are the URL and the directory; the String result is null on success or an
 * error message.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context mActivity;
    private AsyncTaskCallback callback;
    private ProgressDialog mProgressDialog;
    private boolean mShowProgress;
    /**
     * Set in doInBackground and joined with mFilename in onPostExecute to give the path passed to
     * onSuccessTask.
     */
    private String mDirPath;
    private String mFilename;

    /**
     * The callback is called without a null check in onPostExecute, so it must not be null.
     */
    public DownloadTask(Context activity, AsyncTaskCallback callback, boolean showProgress) {
        this.mActivity = activity;
        this.callback = callback;
        this.mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (this.mShowProgress) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.str_downloading));
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog exists only when mShowProgress was set, so this guard must match the one in
        // onPreExecute.
        if (this.mShowProgress)
            mProgressDialog.dismiss();
        // Any non-null result is the error message from doDownload; it is shown as a toast and
        // also passed to onFailedTask.
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
            callback.onFailedTask(result);
        } else {
            callback.onSuccessTask(mDirPath + "/" + mFilename);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the URL and params[1] is the directory; a call with fewer than two values
        // throws here before anything is downloaded.
        String fileUrl = params[0];
        mDirPath = params[1];
        // Starts empty, so a Content-Disposition header with no "=" leaves it empty and
        // checkFilename rejects it.
        mFilename = "";
        return doDownload(fileUrl);
    }

    /**
     * Null when the file was saved; otherwise the "not found" message, and no partial file is kept.
     */
    private String doDownload(String fileUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileUrl);

            conn = (HttpURLConnection) url.openConnection();

            conn.connect();
            int responseCode = 0;
            Map<String, List<String>> map = conn.getHeaderFields();
            String disposition = null;
            // The header's value list prints as text such as [attachment; filename="b.epub"].
            Object dispositionObj = map.get("Content-Disposition");
            if (dispositionObj != null)
                disposition = map.get("Content-Disposition").toString();

            if (disposition != null) {
                // The header list prints as "[...]", so drop the closing bracket and the quotes
                if (disposition.indexOf("=") != -1) {
                    // For that example, the text after "=" is "b.epub"] in quotes, which becomes
                    // b.epub once the bracket and the quotes are removed; getName then drops any
                    // leading path.
                    mFilename = disposition.split("=")[1];
                    if (mFilename.endsWith("]"))
                        mFilename = mFilename.substring(0, mFilename.length() - 1);
                    mFilename = mFilename.replaceAll("\"", "");
                    mFilename = new File(mFilename.trim()).getName();
                }
            } else {
                // For example, the path /files/b.epub.images gives b.epub.images, and the block
                // below cuts it at its last dot to b.epub.
                mFilename = new File(url.getPath()).getName();
                if (mFilename.endsWith(".images") || mFilename.endsWith(".noimages")) {
                    int i = mFilename.lastIndexOf(".");
                    mFilename = mFilename.substring(0, i);
                }
            }
            // The name is checked before the response code is read, so a bad name fails the
            // download even when the server answers 200.
            checkFilename(mFilename);
            File targetFile = new File(mDirPath, mFilename);
            responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_CREATED) {
                if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP
                        && responseCode != HttpURLConnection.HTTP_MOVED_PERM
                        && responseCode != HttpURLConnection.HTTP_SEE_OTHER) {
                    throw new IOException("Response code is " + Integer.toString(responseCode));
                }

                // Only one redirect is followed; a second 3xx leaves responseCode unequal to 200,
                // and the download fails.
                String newUrl = conn.getHeaderField("Location");
                // The cookie from the first response is sent with the request to the redirect
                // target.
                String cookies = conn.getHeaderField("Set-Cookie");

                // The first connection is closed here because the finally block only disconnects
                // whatever conn holds at the end.
                conn.disconnect();
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                if (cookies != null)
                    conn.setRequestProperty("Cookie", cookies);

                responseCode = conn.getResponseCode();
            }
            // Only 200 streams the body; a 201 or a second redirect has none to save and fails.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Response code is " + Integer.toString(responseCode));
            }
            try (InputStream in = conn.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(in, 1024 * 10)) {
                try (BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(targetFile, false), 1024 * 10)) {
                    byte[] buff = new byte[1024 * 10];
                    int len;
                    while (-1 != (len = bis.read(buff))) {
                        bos.write(buff, 0, len);
                    }
                    bos.flush();
                } catch (IOException e) {
                    // A partial file would later pass for the whole book.
                    targetFile.delete();
                    throw e;
                }
            }
            // A null return tells onPostExecute that the download succeeded.
            return null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Every caught failure ends here with the same message after its stack trace is printed,
        // including a rejected name and a bad response code.
        return mActivity.getString(R.string.str_notfound);
    }

    /**
     * Uses the same naming rule as the URL-path branch of doDownload, but reads the whole body
     * into memory at once; errors are only printed and nothing is returned.
     */
    private void doDownloadViaOkHttp(String url) {
        try {
            URL fileUrl = new URL(url);
            mFilename = new File(fileUrl.getPath()).getName();
            if (mFilename.endsWith(".images") || mFilename.endsWith(".noimages")) {
                int i = mFilename.lastIndexOf(".");
                mFilename = mFilename.substring(0, i);
            }
            checkFilename(mFilename);
            File targetFile = new File(mDirPath, mFilename);

            OkHttpClient client = getNewHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Failed to download file: " + response);

            FileOutputStream fos = new FileOutputStream(targetFile, false);
            fos.write(response.body().bytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects names that are empty, "." or "..", or that contain a slash or the platform
     * separator, so the target stays directly inside mDirPath.
     */
    private static void checkFilename(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') != -1 || name.indexOf(File.separatorChar) != -1) {
            throw new IOException("Invalid file name: " + name);
        }
    }

    /**
     * This client follows HTTP and HTTPS redirects itself, retries failed connections, uses no
     * cache and allows 5 seconds each to connect, write and read.
     */
    private OkHttpClient getNewHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);

        builder = enableTls12OnPreLollipop(builder);

        return builder.build();
    }

    /**
     * Returns the builder it is given without changes; getNewHttpClient builds whatever this
     * returns.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        return client;
    }
}
