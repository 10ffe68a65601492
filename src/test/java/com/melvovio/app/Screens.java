package com.melvovio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.utils.Navigator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import database.Database;
import stubs.StubServer;

/**
 * Shared by the screen tests: opens a screen as Navigator does, waits for its loads, sets data.
 */
public final class Screens {

    private Screens() {
    }

    /** TCActivity showing screen (a fragment class name) with args, as Navigator opens it. */
    public static TCActivity open(String screen, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        // Args go in first, so an args key equal to the screen extra is overwritten by the screen
        // given here.
        intent.putExtras(args);
        intent.putExtra(Navigator.EXTRA_SCREEN, screen);
        intent.putExtra(Navigator.EXTRA_TITLE, "");
        // setup() runs the activity through create, start and resume, so the fragment's views
        // exist when this returns.
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds (background loads included), at most 10 seconds. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // One idle before the first check runs the work posted while the screen opened.
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                // The sleep gives background loads time to finish and post their results, and the
                // idle below runs them on the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** Runs SQL statements (separated by ;) on the app's database. */
    public static void sql(String statements) {
        // The split is a plain one on ';', so a statement must not hold ';' inside a literal.
        // Blank pieces, such as the one after a trailing ';', are skipped.
        for (String statement : statements.split(";")) {
            if (!statement.trim().isEmpty()) {
                Database.getDatabase().execSQL(statement);
            }
        }
    }

    /** Loads the example event content (stubs/content.sql). */
    public static void loadExampleContent() throws Exception {
        // The path is relative to the working directory. Without the file nothing is loaded and no
        // error is raised.
        if (Files.exists(Paths.get("stubs/content.sql"))) {
            sql(new String(Files.readAllBytes(Paths.get("stubs/content.sql")), "UTF-8"));
        }
    }

    /** Signs a user in as the platform would have left it. */
    public static void logIn(String id, String firstName, String name, String loginMode) {
        // commit() writes synchronously, so a screen opened right after reads the signed-in user.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("loggedin", true).putString("id", id).putString("firstname", firstName)
                .putString("name", name).putString("loginmode", loginMode).commit();
    }

    public static void startStub() throws Exception {
        StubServer.start();
    }
}
