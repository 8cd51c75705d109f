/*
 * Decodes a Base64 image passed in the launching intent, writes it as a timestamped JPEG in the
 * external storage DCIM folder, then sets result code 1200 and closes. saveByte does the writing
 * and the finishing.
 */
package cn.com.quamevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import cn.com.quamevia.util.Base64Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Expects extras holding a String under "base64".
        String base64=(String) bundle.getSerializable("base64");
        this.saveFile(base64);

    }
    public void saveFile(String base64) {

        // For a null or empty string nothing is written. The activity then stays open, because
        // setResult and finish are reached only in saveByte.
        if(base64 != null && base64.length() > 0) {

            byte[] imgByte = Base64Util.decode(base64);

            try{
                saveByte(imgByte);
            }catch (IOException e) {
                // Write failures are rethrown as unchecked exceptions, so the activity does not
                // finish normally.
                throw new RuntimeException(e);

            }
        }

    }

    public void saveByte(byte[] imgByte)
            throws IOException {
        String storePath = Environment.getExternalStorageDirectory() + "/DCIM/";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File file = new File(storePath);
        if (!file.exists())
            file.mkdir();


        // The name is IMG_ plus the yyyyMMdd_HHmmss timestamp and .jpg. Two saves within the same
        // second overwrite each other.
        storePath = storePath + "IMG_" + dateFormat.format(new Date()) + ".jpg";


        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(storePath);
            outputStream.write(imgByte,0,imgByte.length);

        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);

        }
        finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // Sent only after the stream has been written and closed, then the activity returns to its
        // caller.
        this.setResult(1200, null);
        this.finish();


    }
}
