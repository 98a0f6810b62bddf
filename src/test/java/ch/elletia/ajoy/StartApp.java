/*
 * Boots the app under Robolectric the way a launcher would and reports the screen it ends on. It
 * first fakes an emulator build, mounted storage, granted permissions and a bound XmppService,
 * because screens read these while they are created. It then starts the launch intent's activity
 * and follows each screen that finishes into the one it started. The last screen's title and
 * visible view tree are printed, and its decor view is drawn into a PNG.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the manifest's launcher activity as a launcher would, follows the screens it
 * hands on to, prints what the last one shows and draws it into target/start.png.
 * Not a test (surefire's patterns skip it): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // An emulator's fingerprint: the app then runs without Google Play services
        ShadowBuild.setFingerprint("generic/sdk/generic:15/AJOY/1:userdebug/test-keys");
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user grants what the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO);

        // The host connects the screens that bind the XMPP service to the real service
        XmppService service = Robolectric.buildService(XmppService.class).create().get();
        // From here on every bindService for this component gets this binder, so screens talk to
        // the service created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class),
                service.onBind(new Intent(app, XmppService.class)));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass builds and sets up one activity and runs the main looper so the work it posted
        // happens. The loop moves on only while screens finish; a screen that stays open ends it
        // and remains in activity.
        while (intent != null)
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Started " + cls.getName());
            // getNextStartedActivity takes the next intent from the application's queue. When a
            // first screen finishes after starting a second, the next pass builds the second; a
            // finishing screen that started nothing yields null and stops the loop.
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }

        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");

        // The decor view has its size from setup(). ARGB_8888 keeps colour and alpha, and PNG is
        // lossless, so the quality argument of 100 does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/start.png");
    }

    /**
     * Prints one line per visible view with its simple class name, resource entry name and
     * TextView text, indented two spaces per level. An invisible or gone view is skipped together
     * with its whole subtree.
     */
    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Only ids above zero are looked up, which leaves out views without an id, since NO_ID is
        // -1.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
