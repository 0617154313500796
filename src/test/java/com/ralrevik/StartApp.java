package com.ralrevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README, start.sh): runs the launcher SplashActivity with the TestServer setting
 * pointed at -Dapp.server, follows the screens it opens, optionally logs in as -Dapp.user, prints
 * the screen reached and saves a PNG of it. Kept out of the plain test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppBase.getInstance().getAppDatabase().edit().putString("TestServer", System.getProperty("app.server")).commit();
        // the user's answer at the permission prompt
        shadowOf(AppBase.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
        Activity screen = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        String user = System.getProperty("app.user", "");
        if (screen instanceof LoginActivity && !user.isEmpty()) {
            ((EditText) screen.findViewById(R.id.login_user_phone)).setText(user);
            ((EditText) screen.findViewById(R.id.login_user_password)).setText(System.getProperty("app.password", ""));
            screen.findViewById(R.id.login_sign_in_button).performClick();
            screen = follow(screen);
        }
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName()
                + (bar != null && bar.isShowing() ? " \"" + bar.getTitle() + "\"" : ""));
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /** Waits up to 10 s for the screen to open another one, and runs that one. */
    private Activity follow(Activity from) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> clazz = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                return follow(Robolectric.buildActivity(clazz, next).setup().get());
            }
            Thread.sleep(20);
        }
        return from;
    }
}
