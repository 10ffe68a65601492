/*
 * Launches TCActivity under Robolectric with native graphics, optionally aimed at one screen and
 * given extras through system properties, so its rendering can be inspected without a device. The
 * stub server and example content are set up first. The activity is then left running for a fixed
 * time. Every visible non-empty text is printed, and the window's root view is drawn into a PNG
 * under target/screens.
 */
package com.melvovio.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: mvn -B test -Dtest=Start [-Dscreen=fragment class]
 * [-Dextras=key=value,key=value]. Prints the texts on screen and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.startStub();
        Screens.loadExampleContent();
        String screen = System.getProperty("screen", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!screen.isEmpty()) {
            intent.putExtra(Navigator.EXTRA_SCREEN, screen);
            // The title is the part after the last dot, so a.b.FeedFragment gives FeedFragment; a
            // name without a dot is used whole, because lastIndexOf returns -1.
            intent.putExtra(Navigator.EXTRA_TITLE, screen.substring(screen.lastIndexOf('.') + 1));
        }
        // Each pair is split at its first '=', so k=a=b puts extra k with value a=b. Entries
        // without '=' are skipped, including the empty string when the property is unset. Every
        // value is put as a string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        // Fifty rounds of idling, each followed by a 100 ms sleep, give background loads about
        // five seconds; no condition is checked.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        // A bitmap needs a positive width and height, so a view that was never laid out still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, (screen.isEmpty() ? "launcher" : screen.substring(screen.lastIndexOf('.') + 1)) + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getPath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view cuts off its whole subtree, so texts inside it are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
