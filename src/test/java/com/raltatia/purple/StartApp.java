package com.raltatia.purple;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start program (mvn test -Dtest=StartApp): does the host's part of starting the app
 * under Robolectric. It launches SplashActivity, runs the services the app starts, delivers the
 * broadcasts, follows the app to the screen it routes to, then prints that screen's title and texts
 * and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Runs every service started so far, and those they start; true when one ran. */
    static boolean runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean ran = false;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                // onHandleIntent runs on the service's own thread: wait for it
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
            service.destroy();
            ran = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Runs services and follows started activities until the app settles; returns the shown one. */
    static Activity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // what the installer grants: the normal permissions the manifest asks for
        app.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.NFC,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        for (int round = 0; round < 10; round++) {
            boolean ran = runStartedServices();
            Intent next = null;
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null) next = i; // not the system's screens (permission request)
            }
            if (next == null) {
                if (!ran) break;
                continue;
            }
            shown.pause().stop();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, next).setup();
        }
        // let the screen lay out and draw its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown.get();
    }

    static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startApp() throws Exception {
        Activity activity = start();
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        System.out.println(texts);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // the build directory: test-classes/com/raltatia/purple/StartApp.class is four levels below it
        File png = new File(new File(StartApp.class.getResource("StartApp.class").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
