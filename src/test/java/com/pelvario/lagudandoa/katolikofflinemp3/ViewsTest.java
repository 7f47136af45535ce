/*
 * Checks the app's custom views under Robolectric. AspectRatioImageView must size itself from its
 * drawable's proportions for each dimensionFlags setting and obey a cap taken from a named
 * ancestor. DetachingRecyclerView must drop its adapter once removed from a window. The manifest
 * must register exactly one Glide module. Views are built from attribute sets in code, so each
 * test sets only the attributes it checks.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Sets only dimensionFlags and gives the view a blank bitmap of the given size, whose
     * width-to-height ratio is all the view can read from it.
     */
    private AspectRatioImageView imageView(String flags, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionFlags, flags);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST specs are upper bounds, leaving the view free to choose a smaller size that keeps
     * the ratio.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawable() {
        AspectRatioImageView byWidth = imageView("width", 160, 90);
        measure(byWidth, 300, 1000);
        // Width 300 is kept and the height follows the 160:90 drawable: 300 × 90 / 160 = 168.75,
        // rounded to 169.
        assertEquals(169, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", 90, 160);
        measure(byHeight, 1000, 200);
        // Height 200 is kept: 200 × 90 / 160 = 112.5, rounded to 113.
        assertEquals(113, byHeight.getMeasuredWidth());

        AspectRatioImageView byBoth = imageView("width|height", 100, 50);
        measure(byBoth, 300, 100);
        // With both flags, the 2:1 drawable is scaled to the largest size inside 300 × 100; the
        // height bound wins, giving 200 × 100.
        assertEquals(200, byBoth.getMeasuredWidth());
        assertEquals(100, byBoth.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionFlags, "width")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5");
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        view.setPadding(10, 0, 10, 0);
        // The reference is never measured, so the 400 px used for the cap can only come from its
        // LayoutParams.
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // An intermediate parent shows that the lookup walks past ancestors whose id does not
        // match.
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.addView(middle);
        middle.addView(view);
        measure(view, 1000, 1000);
        // 400 px at ratio 0.5 less 20 px padding caps the content width at 180.
        assertEquals(180, view.getMeasuredHeight());

        // A window's root has no such ancestor: the walk stops there and nothing is capped.
        middle.removeView(view);
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager().addView(view, new WindowManager.LayoutParams());
        measure(view, 1000, 1000);
        assertEquals(980, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Adding the recycler to the activity's content attaches it to a window, so the removal
        // that follows triggers a real detach.
        content.addView(recycler);
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationModule() {
        // ManifestParser reads Glide modules from meta-data entries in the app manifest, so this
        // checks the manifest registration and not only the class.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
