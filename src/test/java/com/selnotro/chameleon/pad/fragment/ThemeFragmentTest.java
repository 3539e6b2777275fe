/*
 * Drives the theme screen (ThemeFragment) through Robolectric against a ThemeServer on loopback at
 * ThemeServer.PORT, the port URL.SERVER names. serve builds theme zips in a temporary folder and
 * starts the server, and open launches FacadeActivity and waits for the list request. row, button
 * and text read list views after running the main looper. download clicks a row and runs
 * DownLoadService by hand, because Robolectric records started services instead of running them.
 */
package com.selnotro.chameleon.pad.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.csair.beijingcube.R;
import com.selnotro.chameleon.activity.FacadeActivity;
import com.selnotro.chameleon.activity.PhoneFacadeActivity;
import com.selnotro.chameleon.downTheme.Config;
import com.selnotro.chameleon.downTheme.DaoS;
import com.selnotro.chameleon.downTheme.DownLoadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeFragmentTest {

    /**
     * Serves both as the "value" extra that makes a host show ThemeFragment and as the tag
     * FacadeActivity.show adds it under.
     */
    private static final String TAG = ThemeFragment.class.getName();

    /**
     * Folder an installed theme is extracted to; ChangeTheme reads navigation_bar.png from the
     * same place.
     */
    private static final String DATA = Config.NetworkConstant.SDPATH + "theme/data";

    /**
     * A fresh root for each test, deleted afterwards, so zips from one test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null when a test starts no server, or after the test has already stopped its server itself.
     */
    private ThemeServer server;

    private ActivityController<FacadeActivity> controller;

    private ListView lv;

    @After
    public void stopServer() {
        if (server != null) {
            // Releases the port so the next test's ThemeServer can bind it.
            server.stop();
        }
    }

    /** Starts the stand-in on a folder of themes: each holds main.css, the ones with an icon a picture too. */
    private void serve(String withIcon, String withoutIcon) throws IOException {
        // The app's own png, so both the icon and the in-zip picture decode as real images; the
        // relative path needs the module root as working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/defauit.png"));
        for (String name : new String[] {withIcon, withoutIcon}) {
            // Every theme gets main.css. Only withIcon also gets navigation_bar.png inside and a
            // name.png beside the zip, so the other theme's icon request answers 404.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), name + ".zip")));
            zip.putNextEntry(new ZipEntry("main.css"));
            zip.write(("/* " + name + " */").getBytes());
            if (name.equals(withIcon)) {
                zip.putNextEntry(new ZipEntry("navigation_bar.png"));
                zip.write(png);
                Files.write(new File(folder.getRoot(), name + ".png").toPath(), png);
            }
            zip.close();
        }
        // The server lists zips sorted by name, so with ocean and plain the rows are the bundled
        // theme at 0, ocean at 1 and plain at 2.
        server = new ThemeServer(folder.getRoot(), ThemeServer.PORT);
    }

    private static void await(BooleanSupplier done) {
        // Polls for up to ten seconds, running posted main-thread work each round and sleeping so
        // the download, image and extract threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher and waits until the theme list has been asked for. */
    private void open() {
        // Without a value extra, FacadeActivity takes its fragment from the raw properties, which
        // these tests expect to be the theme screen.
        controller = Robolectric.buildActivity(FacadeActivity.class).setup();
        lv = (ListView) controller.get().findViewById(R.id.download_listView);
        // The latest dialog closing is taken as the sign that the list request finished, whether
        // it succeeded or not.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so only rows on screen can be read.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private Button button(int position, int id) {
        return (Button) row(position).findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent since the test began; it throws when none was sent.
        return sent.get(sent.size() - 1);
    }

    /** Clicks 下载 on a row and runs the service that it starts, until the row offers 安装. */
    private void download(int position) {
        button(position, R.id.theme_item_down).performClick();
        // Takes the next recorded start request, the one the click just made.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand runs onStartCommand, which spawns the download thread; the install button
        // appears once the row has seen the finished transfer.
        Robolectric.buildService(DownLoadService.class, started).create().startCommand(0, 1);
        await(() -> button(position, R.id.theme_item_install).getVisibility() == View.VISIBLE);
    }

    private static int resourceOf(Drawable drawable) {
        // Resource id a drawable was made from, so tests can tell a bundled drawable from one
        // decoded from a file or the network.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void launcherShowsThemeScreenWithBundledTheme() {
        open();
        View screen = controller.get().findViewById(R.id.title_bar).getRootView();
        assertEquals("主题", ((TextView) screen.findViewById(R.id.title_barcontent)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.title_barright).getVisibility());
        assertEquals(1, lv.getCount());
        assertEquals("默认主题", text(0, R.id.theme_item_names));
        assertEquals(View.VISIBLE, button(0, R.id.theme_item_install).getVisibility());
        assertEquals(R.drawable.navigation_bar,
                resourceOf(((ImageView) row(0).findViewById(R.id.theme_item_iv)).getBackground()));
    }

    @Test
    public void backReturnsToTheHostsSettingsScreenOrFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        Intent phone = new Intent(app, PhoneFacadeActivity.class).putExtra("value", TAG);
        // Both hosts answer the back button alike: the fragment goes, and the host class starts
        // again with direction 2, type fragment and TAG as value.
        for (FragmentActivity host : new FragmentActivity[] {
                Robolectric.buildActivity(FacadeActivity.class).setup().get(),
                Robolectric.buildActivity(PhoneFacadeActivity.class, phone).setup().get()}) {
            host.findViewById(R.id.title_barleft).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals(host.getClass().getName(), next.getComponent().getClassName());
            assertEquals(2, next.getIntExtra("direction", 0));
            assertEquals("fragment", next.getStringExtra("type"));
            assertEquals(TAG, next.getStringExtra("value"));
        }
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A plain FragmentActivity is neither host. Running the transaction at once creates the
        // view before the click, which must finish the activity.
        other.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ThemeFragment()).commit();
        other.getSupportFragmentManager().executePendingTransactions();
        other.findViewById(R.id.title_barleft).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void serverThemesBecomeRowsWithTheirIcons() throws IOException {
        serve("ocean", "plain");
        open();
        // Rows are named by the zip's file name, not the listed name; a theme not yet downloaded
        // offers download but not install.
        assertEquals(3, lv.getCount());
        assertEquals("ocean.zip", text(1, R.id.theme_item_names));
        assertEquals("plain.zip", text(2, R.id.theme_item_names));
        assertEquals(View.VISIBLE, button(1, R.id.theme_item_down).getVisibility());
        assertEquals(View.GONE, button(2, R.id.theme_item_install).getVisibility());
        ImageView loaded = (ImageView) row(1).findViewById(R.id.theme_item_iv);
        ImageView failed = (ImageView) row(2).findViewById(R.id.theme_item_iv);
        // ocean's icon decodes from the server, while plain's 404 leaves the defauit drawable.
        await(() -> loaded.getDrawable() != null && failed.getDrawable() != null);
        assertTrue(loaded.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(R.drawable.defauit, resourceOf(loaded.getDrawable()));
        assertEquals(R.drawable.defauit, resourceOf(failed.getDrawable()));
    }

    @Test
    public void noListFromServerLeavesStoredRows() throws IOException {
        // A missing folder makes the list request answer 404, and after stop the second open finds
        // no server at all; either way the stored row stays alone.
        server = new ThemeServer(new File(folder.getRoot(), "missing"), ThemeServer.PORT);
        open();
        assertEquals(1, lv.getCount());
        server.stop();
        server = null;
        open();
        assertEquals(1, lv.getCount());
    }

    @Test
    public void closingRecyclesIconsShownFromMemoryAndStopsListening() throws IOException {
        serve("ocean", "plain");
        open();
        ImageView icon = (ImageView) row(1).findViewById(R.id.theme_item_iv);
        await(() -> icon.getDrawable() != null);
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        // Rebinding after the icon arrived makes row 1 show the bitmap held in memory, which
        // closing the screen must recycle.
        Bitmap fromMemory = ((BitmapDrawable) ((ImageView) row(1).findViewById(R.id.theme_item_iv)).getDrawable()).getBitmap();
        Intent update = new Intent("updateUI");
        // The screen listens for updateUI while open and must unregister by destroy.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
        controller.pause().stop().destroy();
        assertTrue(fromMemory.isRecycled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).isEmpty());
    }

    @Test
    public void downloadShowsProgressThenInstallAndKeepsHistory() throws IOException {
        serve("ocean", "plain");
        open();
        download(1);
        // The download lands in SDPATH/theme under the zip's file name.
        assertTrue(new File(Config.NetworkConstant.SDPATH + "theme/ocean.zip").isFile());
        assertEquals(View.GONE, button(1, R.id.theme_item_down).getVisibility());
        // A zip this small shows as 0.00 at two decimals.
        assertEquals("0.00MB", text(1, R.id.theme_item_size));
        assertTrue(ShadowToast.showedToast("ocean.zip下载完成"));
        download(2);
        // Reads history straight from theme.db; ordering by title makes ocean.zip the first of the
        // two rows.
        Cursor history = new DaoS(controller.get()).getReadableDatabase()
                .rawQuery("SELECT title FROM history ORDER BY title", null);
        assertEquals(2, history.getCount());
        history.moveToFirst();
        assertEquals("ocean.zip", history.getString(0));
    }

    @Test
    public void installAppliesTheDownloadedThemeThenTheBundledOneAgain() throws IOException {
        serve("ocean", "plain");
        open();
        download(1);
        button(1, R.id.theme_item_install).performClick();
        // Extraction runs on a background task, so the test waits for the change.skin broadcast.
        await(() -> "change.skin".equals(lastBroadcast().getAction()));
        assertEquals(DATA + "/main.css", lastBroadcast().getStringExtra("themeurl"));
        assertEquals("1", lastBroadcast().getStringExtra("themetype"));
        assertTrue(new File(DATA, "main.css").isFile());
        assertEquals(View.GONE, button(1, R.id.theme_item_install).getVisibility());
        assertEquals(View.GONE, button(1, R.id.theme_item_down).getVisibility());
        View titleBar = controller.get().findViewById(R.id.title_bar);
        // The title bar now shows the extracted navigation_bar.png, not a resource.
        assertNotEquals(R.drawable.navigation_bar, resourceOf(titleBar.getBackground()));

        // the bundled theme applies again at once, and the downloaded row can be installed again
        button(0, R.id.theme_item_install).performClick();
        // The bundled theme needs no extraction, so its broadcast is checked without waiting.
        assertEquals("../impctheme/default/default.css", lastBroadcast().getStringExtra("themeurl"));
        assertEquals("0", lastBroadcast().getStringExtra("themetype"));
        assertEquals(View.VISIBLE, button(1, R.id.theme_item_install).getVisibility());
        assertEquals(R.drawable.navigation_bar, resourceOf(titleBar.getBackground()));
    }

    @Test
    public void brokenZipIsNotApplied() throws IOException {
        serve("ocean", "plain");
        // Overwrites plain.zip after serve wrote it: the download still succeeds, but extraction
        // fails.
        Files.write(new File(folder.getRoot(), "plain.zip").toPath(), "not a zip".getBytes());
        open();
        download(2);
        button(2, R.id.theme_item_install).performClick();
        await(() -> ShadowToast.showedToast("解压失败..."));
        // No change.skin broadcast may have been sent at any point, and the row stays installable.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("change.skin", sent.getAction());
        }
        assertEquals(View.VISIBLE, button(2, R.id.theme_item_install).getVisibility());
    }
}
