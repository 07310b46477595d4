/*
 * Checks under Robolectric that the launcher activity opens with its title, list rows and playback
 * controls. It also checks that AspectRatioImageView sizes itself from its drawable and from an
 * optional ancestor limit, and that the ActionBar list base activities can be subclassed and
 * shown. The launch test goes through Host, which binds the services, starts the manifest's launch
 * activity and pumps the main looper until started intents are delivered. The image tests build
 * the view from an attribute set and measure it directly against a 200 by 100 bitmap, so every
 * expected size follows from that 2:1 shape.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, aspect-ratio image, base classes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test public void launcherShowsTitleRowsAndControls() throws Exception {
        Host host = new Host();
        // Host.launch binds the audio and cache services before starting the activity named by the
        // launch intent, then pumps, so early service replies have already reached the screen.
        Audio27420 activity = host.launch();
        // The application ran AppSetup.init, which hands the context to NetworkUtils.
        assertTrue(NetworkUtils.isAvailable());
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        // Rows appear only after background loading; waitForRows keeps pumping until the
        // RecyclerView has children, or fails after about 15 seconds.
        host.waitForRows(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Song", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With nothing playing, play is shown and pause is gone in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test public void aspectRatioImageKeepsShapeWithinAncestor() {
        android.content.Context context = Robolectric.setupActivity(ListScreen.class);
        // Without ancestor attributes the 200 by 100 drawable keeps its 2:1 shape in a 300 by 300
        // exact spec: the width stays 300 and the height becomes 300 / 2 = 150.
        AspectRatioImageView free = image(context, false);
        free.measure(exactly(300), exactly(300));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        AspectRatioImageView limited = image(context, true);
        // The ancestor carries the id that the ancestor attribute names, plus 400 by 400 layout
        // params; the expected 200 by 100 is derived from those params.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(limited);
        limited.measure(exactly(300), exactly(300));
        // Half the ancestor's 400 leaves 200 of room; the 2:1 image fills its width.
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // In a window where no ancestor has the id, the walk ends at the window's root: no limit.
        AspectRatioImageView unmatched = image(context, true);
        ((ListScreen) context).addContentView(unmatched, new FrameLayout.LayoutParams(300, 300));
        // The result is the same 300 by 150 as the free image, so the ratios take effect only when
        // a matching ancestor is found.
        unmatched.measure(exactly(300), exactly(300));
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    /**
     * The adjust attribute is always width|height; withAncestor adds the recycler ancestor and
     * ratios of 0.5 on both axes. The 200 by 100 bitmap gives the 2:1 shape that the assertions
     * rely on.
     */
    private static AspectRatioImageView image(android.content.Context context, boolean withAncestor) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height");
        if (withAncestor) {
            attrs.addAttribute(R.attr.ancestor, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.heightRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * An EXACTLY spec offers the view precisely this size, so any smaller result comes from the
     * view's own rules.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test public void baseClassesCanBeSubclassedAndShown() {
        ListScreen list = Robolectric.setupActivity(ListScreen.class);
        assertTrue(list.getSupportActionBar().isShowing());
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("prefs"));
        // The dashboard base must inflate the layout that holds the recycler.
        assertNotNull(Robolectric.setupActivity(DashboardScreen.class).findViewById(R.id.recycler));
    }

    /**
     * Minimal subclasses: each one inflates audio_main in setContentView and gives onItemClick an
     * empty body, which is enough for the base to start.
     */
    public static class ListScreen extends ActionBarListActivity {
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // commitNow runs the transaction at once, so the prefs fragment is already in the
            // manager when setupActivity returns.
            getSupportFragmentManager().beginTransaction().add(new AndromoPreferencesFragment(), "prefs").commitNow();
        }
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    }

    public static class DashboardScreen extends ActionBarListDashboardActivity {
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    }
}
