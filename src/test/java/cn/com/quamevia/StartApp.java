package cn.com.quamevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start (README): the server stand-in is up, WhpApplication is created, MainActivity is
 * launched; a screenshot and the stand-in's request log go to target/start/.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        // The result is ignored: the screenshot and log are written even if the version request
        // never arrived.
        serverGot("/app/version.jsp");
        waitUntil(() -> false, 1500);
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a decor view not yet laid out can
        // have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "server-log.txt").toPath(), String.join("\n", server.log()).getBytes(StandardCharsets.UTF_8));
        System.out.println("start: screenshot and server log written to " + dir.getAbsolutePath());
    }
}
