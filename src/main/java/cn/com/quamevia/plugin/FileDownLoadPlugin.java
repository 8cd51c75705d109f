/*
 * Downloads a named file from the server with a bearer token and saves it in the public Downloads
 * folder, replying with the saved path. execute checks the storage permission first. Without it,
 * the plugin asks for the permission and fails the call at once, so the web side must call again
 * after the permission is granted. The transfer runs on Cordova's thread pool, and the target's
 * canonical path must stay inside Downloads before anything is written.
 */
package cn.com.quamevia.plugin;

import android.Manifest;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileDownLoadPlugin extends CordovaPlugin {

    private static final String TAG = "FileDownLoadPlugin";
    private static final int REQUEST_CODE = 1;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if ("fileDownLoad".equals(action)) {
            String filename = args.getString(0);
            String token = args.getString(1);

            if (hasStoragePermissions()) {
                downloadFile(filename, token);
            } else {
                // The permission prompt is asynchronous, so this call fails right away whatever
                // the user chooses.
                requestStoragePermissions();
                callbackContext.error("Storage permissions are required.");
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean hasStoragePermissions() {
        // Only WRITE_EXTERNAL_STORAGE is checked.
        return cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(
                cordova.getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE
        );
    }

    private void downloadFile(final String filename, final String token) {
        // 本次调用的回调：后来的调用会改写字段
        final CallbackContext callbackContext = this.callbackContext;
        cordova.getThreadPool().execute(() -> {
            try {
                // 拼接带参数的 URL
                String fullUrl = cn.com.quamevia.util.Constants.SERVER + "/minio/download?filename=" + filename + "&bucketname=app-server-files";

                // 创建文件连接
                URL url = new URL(fullUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.connect();

                // 检查响应状态
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callbackContext.error("Failed to download file: " + connection.getResponseMessage());
                    return;
                }

                // 读取文件流
                InputStream inputStream = connection.getInputStream();

                // 保存文件到公共下载目录
                File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // filename may contain path segments: ../x resolves outside Downloads and is
                // rejected, while sub/x stays inside, but sub is not created, so opening the
                // output then fails and the outer catch reports it.
                File outputFile = new File(outputDir, filename);
                if (!isInsideDirectory(outputDir, outputFile)) {
                    inputStream.close();
                    callbackContext.error("Invalid file name: " + filename);
                    return;
                }

                // The already-open input stream and the new output file are both closed by
                // try-with-resources; disconnect runs even if copying throws, and the exception
                // then reaches the outer catch.
                try (inputStream; FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    connection.disconnect();
                }

                callbackContext.success(outputFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("Download failed: " + e.getMessage());
            }
        });
    }

    /**
     * Compares canonical paths so that .. segments and symbolic links are resolved first; adding a
     * trailing separator keeps a sibling such as Downloads2 from matching the prefix of Downloads.
     */
    private static boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
