/*
 * Downloads a file from a URL into the app's external files folder on a background thread, then
 * shares it through an intent. onPreExecute takes a partial wake lock, doInBackground calls
 * downloadFile, and then either onPostExecute or onCancelled releases the lock. A null result
 * means success and any text means failure. The fileName set in the constructor is shared by the
 * download and the later share, so both use the same file.
 */
package today.katha;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FileShareTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private String fileName;
    private String shareText;
    private WebView webView;
    private PowerManager.WakeLock wakeLock;

    public FileShareTask(Context context, String shareText, WebView webView, String extension) {
        this.context = context;
        this.shareText = shareText;
        this.webView = webView;
        // Ten characters of the UUID text include its first hyphen, so a name looks like
        // Storyfeed_xxxxxxxx-x.jpeg.
        fileName = "Storyfeed_" + UUID.randomUUID().toString().substring(0, 10) + "." + extension;
    }

    /**
     * A missing package throws NameNotFoundException, which maps to false.
     */
    private boolean isWhatsAppBusinessInstalled(PackageManager packageManager) {
            try {
                packageManager.getPackageInfo("com.whatsapp.w4b", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
        }
    }

    /**
     * Same lookup as the method above, for the other package name.
     */
    private boolean isWhatsAppInstalled(PackageManager packageManager) {
            try {
                packageManager.getPackageInfo("com.whatsapp", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
        }
    }

    /**
     * Stops early if the task is cancelled, which leaves a partial file. Read and write errors are
     * passed on. Both streams are always closed, and close errors are ignored.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int count;
            while (true) {
                if ((count = input.read(buffer)) == -1) {
                    break;
                }
                // The cancel check comes after a read, so the chunk read just before cancelling is
                // not written.
                if (isCancelled()) {
                    input.close();
                    break;
                } else output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null on success, or an error text such as "Server returned HTTP 404 Not Found" or an
     * exception's toString. The connection is disconnected in finally on every path, including the
     * early return.
     */
    private String downloadFile(String urlOfTheFileToBeDownloaded) {
        HttpURLConnection connection = null;
        String error = null;

        try {
            URL url = new URL(urlOfTheFileToBeDownloaded);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Only 200 counts as success; any other code, including other 2xx codes, is reported
            // as an error.
            if (connection.getResponseCode() != 200) {
                error = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return error;
            }

            InputStream inputStream = connection.getInputStream();
            File file = new File(context.getExternalFilesDir(null), fileName);
            // FileOutputStream truncates an existing file of the same name before writing.
            OutputStream outputStream = new FileOutputStream(file);
            // Copy errors reach the catch below, so a failed copy returns an error text.
            copyStream(inputStream, outputStream);

        } catch (Exception exception) {
            error = exception.toString();
            return error;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A copy stopped by cancel also returns null, but then onCancelled runs instead of
        // onPostExecute.
        return null;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // Only the first URL is used, so execute must be given at least one.
        return downloadFile(sUrl[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Released first so the lock is dropped on both the error and the success path.
        wakeLock.release();
        // This E key-down goes to the WebView on both outcomes; JsBridge sent a W key-down before
        // the task started.
        KeyEventHelper.sendKeyEvent(webView, KeyEventHelper.KEYCODE_E);

        if (result != null) {
            Toast.makeText(context, "Error Sharing File", Toast.LENGTH_SHORT).show();
        } else {
            // Rebuilds the path that downloadFile wrote, from the same fileName.
            File file = new File(context.getExternalFilesDir(null), fileName);
            shareFile(file);
        }
    }

    @Override
    protected void onCancelled(String result) {
        // onPostExecute doesn't run for a cancelled task, so the wake lock is released here.
        wakeLock.release();
    }

    public void shareFile(File file) {
        PackageManager packageManager = context.getPackageManager();
        // The authority must match a FileProvider configured for this app, and the file must lie
        // in one of its paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "today.katha.fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The first of the two packages found installed gets the intent directly, with no chooser.
        // A chooser titled "Share via" appears only when neither is installed.
        if (this.isWhatsAppInstalled(packageManager)) {
            shareIntent.setPackage("com.whatsapp");
            this.context.startActivity(shareIntent);
        } else if (this.isWhatsAppBusinessInstalled(packageManager)) {
            shareIntent.setPackage("com.whatsapp.w4b");
            this.context.startActivity(shareIntent);
        } else {
            this.context.startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; its tag is the class
        // name.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileShareTask.class.getName());
        // Acquired with no timeout, so it is held until onPostExecute or onCancelled releases it.
        wakeLock.acquire();
    }
}
