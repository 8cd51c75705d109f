/*
 * Calls FileDownLoadPlugin's fileDownLoad through the page bridge against the test server and
 * checks each answer. A success must give the saved path, the saved bytes in the public Downloads
 * folder, and the request the server logged. Errors are checked for missing permission, a rejected
 * name and a missing file. grantStorage is called per test, before or after startMain as each case
 * needs.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** FileDownLoadPlugin fileDownLoad saves the server's file into Downloads, and answers its errors. */
public class FileDownLoadTest extends AppTestBase {
    private static PluginResult download(MainActivity main, String name) {
        // Arguments are the file name and a token; the answer is awaited for up to 5000 ms.
        return result(main, exec(main, "FileDownLoadPlugin", "fileDownLoad", "[\"" + name + "\",\"tok\"]"), 5000);
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void savesTheServersFileIntoDownloads() throws Exception {
        grantStorage();
        MainActivity main = startMain();
        PluginResult r = download(main, "whp-guide.txt");
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "whp-guide.txt");
        assertEquals(saved.getAbsolutePath(), r.getStrMessage());
        // The expected content is given as Base64, and equal bytes show that the server's body was
        // saved unchanged.
        assertArrayEquals(Base64.getDecoder().decode("5Y2x5YyW5ZOB6L+Q6L6T6YCa6KGM6aG755+lCg=="), Files.readAllBytes(saved.toPath()));
        // The logged request shows that the name travels as the filename query parameter, next to
        // a fixed bucket name.
        assertTrue(serverGot("GET /minio/download?filename=whp-guide.txt&bucketname=app-server-files"));
    }

    @Test
    public void eachOfTwoDownloadsAnswersItsOwnCaller() {
        grantStorage();
        MainActivity main = startMain();
        // Both calls are made before either answer is awaited, so each callback id has to receive
        // its own outcome.
        String first = exec(main, "FileDownLoadPlugin", "fileDownLoad", "[\"whp-guide.txt\",\"tok\"]");
        String second = exec(main, "FileDownLoadPlugin", "fileDownLoad", "[\"no-such-file.pdf\",\"tok\"]");
        assertTrue(result(main, first, 5000).getStrMessage().endsWith("whp-guide.txt"));
        assertEquals("Failed to download file: Not Found", result(main, second, 5000).getStrMessage());
    }

    @Test
    public void answersMissingPermissionBadNameAndFailedDownload() {
        MainActivity main = startMain();
        // This call comes before grantStorage, so permission is still missing.
        assertEquals("Storage permissions are required.", download(main, "whp-guide.txt").getStrMessage());
        grantStorage();
        // the part after '#' never reaches the server, which serves whp-guide.txt, but it leads the saved file out of Downloads
        String escape = "whp-guide.txt#/../../whp-guide.txt";
        // The error message repeats the full name as it was passed.
        assertEquals("Invalid file name: " + escape, download(main, escape).getStrMessage());
        assertEquals("Failed to download file: Not Found", download(main, "no-such-file.pdf").getStrMessage());
    }
}
