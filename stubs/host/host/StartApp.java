package host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import ru.dalnoto.dedmoroz.MainActivity;
import ru.dalnoto.dedmoroz.R;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, Robolectric (no phone can be had): the host creates App and
 * the manifest's launcher activity as a phone would, with the ad-config server replacement serving
 * stubs/config. It prints what the screen shows and saves it to target/screen.png.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.serverUrl)).getPort();
        HttpServer server = ConfigServer.start(Paths.get("stubs/config"), port);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = (MainActivity) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
            // The host's main thread: runs what the app posts while the config and the ads load.
            for (int i = 0; i < 500 && !activity.getAdm().isInitialised(); i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            shadowOf(getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Application " + app.getClass().getName() + ", activity " + activity.getClass().getName());
            print(screen, "");
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop(0);
        }
    }

    /** Prints the app's own views and what they hold: id, kind, shown or hidden, size, text. */
    private static void print(View view, String indent) {
        boolean own = view.getId() >>> 24 == 0x7f;
        if (own || view.getParent() instanceof View && ((View) view.getParent()).getId() >>> 24 == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + (own ? view.getResources().getResourceEntryName(view.getId()) : "-") + ": "
                    + view.getClass().getSimpleName() + (view.isShown() ? " shown " : " hidden ")
                    + view.getWidth() + "x" + view.getHeight() + text);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
