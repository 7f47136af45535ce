/*
 * Launches the app as the launcher does and checks the Dashboard_000 screen: its toolbar title,
 * one RecyclerView row per entry of activity_000_titles, and what tapping each row starts. launch
 * takes the activity from the package manager's launch intent instead of naming a class, so the
 * tests also check that the manifest starts on Dashboard_000. item reaches a row's data binding
 * through its ItemViewHolder. The store test registers fake viewers so the row for Market259869
 * can be seen choosing between the store link and the web page.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelvario.lagudandoa.katolikofflinemp3.databinding.DashboardItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * NATIVE graphics mode gives views real layout sizes and real drawing, which the image height
 * check and the screenshot need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    /** Starts the manifest's launcher activity, as the launcher does. */
    private static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null, and so a failure on the next line, if the manifest declares no launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume until visible; the idle
        // then runs work posted while the rows were laid out.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static DashboardItemBinding item(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that are laid out have a view holder, so this returns null, and the cast chain
        // fails, for a row not on screen.
        return (DashboardItemBinding) ((ItemViewHolder) recycler.findViewHolderForAdapterPosition(position)).binding;
    }

    /** Also the start command (README): prints the titles shown and writes target/dashboard.png. */
    @Test
    public void appStartsOnTheDashboardWithOneItemPerTitle() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof Dashboard_000);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Dashboard_000_activity_title), toolbar.getTitle().toString());
        System.out.println(toolbar.getTitle());

        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Child count equal to the number of titles means every row is laid out at once; more
        // titles than fit would fail here.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            DashboardItemBinding item = item(activity, i);
            assertEquals(titles[i], item.itemTitle.getText().toString());
            assertNotNull(item.itemImage.getDrawable());
            // A positive height shows the image was laid out at a real size, not just given a
            // drawable.
            assertTrue(item.itemImage.getHeight() > 0);
            System.out.println("  " + item.itemTitle.getText());
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it holds the whole window.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the stream cannot be opened unless a
        // target directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void tappingAnItemOpensWhatItsEntryNames() throws Exception {
        Activity activity = launch();
        // Each row's entry in activity_000_classes is the class its tap should start, in the same
        // order as the titles.
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            item(activity, i).itemRoot.performClick();
            // Each call takes the next started intent from the queue, so every check sees only the
            // intent its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (classes[i].equals(Market259869.class.getName())) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            } else {
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }

        ((Dashboard_000) activity).onItemClick(null, classes.length, classes.length, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storeLinkOpensTheStoreOrElseTheWebPage() throws Exception {
        Activity activity = launch();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // indexOf returns -1 if Market259869 is not listed, and item then fails.
        int store = Arrays.asList(classes).indexOf(Market259869.class.getName());
        String market = "market://details?id=" + activity.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // With activity checks on, starting an intent that no installed activity resolves fails,
        // so only the viewers registered by handledBy count.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handledBy(web, "browser");

        item(activity, store).itemRoot.performClick();
        // Only the web page resolves, so the row opens it.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        handledBy(market, "store");
        item(activity, store).itemRoot.performClick();
        // Once the store link resolves too, the row opens it in place of the web page.
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Installs an app that views the link. */
    private static void handledBy(String link, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".View";
        // The resolve info is tied to a VIEW intent on exactly this link, so only an intent with
        // the same action and data resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }
}
