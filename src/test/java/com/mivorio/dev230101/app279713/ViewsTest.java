/*
 * Checks the custom views, the recycler that drops its adapter, AnimationStarter and the Glide
 * setup, mostly on views built directly against the Phone rule's application context. The measure
 * helper gives every aspect ratio case the same 2:1 drawable and the same bounds, so the cases
 * differ only in their attributes. One case uses the screen's lifecycle to observe the recycler
 * after destroy. The Glide case waits on a load that completes asynchronously.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView, DetachingRecyclerView, AnimationStarter and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Rule
    public final Phone phone = new Phone();

    /** A view showing a 200 x 100 drawable, measured in a 300 x 100 box. */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent) {
        // Attributes come from a Robolectric AttributeSet, so each case sets only the flags it
        // tests.
        AspectRatioImageView view = new AspectRatioImageView(phone.app, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parent != null) {
            parent.addView(view);
        }
        // The width is fixed at exactly 300 and the height may be at most 100; the drawable's
        // ratio is 2:1.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void anAspectRatioImageViewFollowsItsDrawableAndReferenceView() {
        // With flag 1 the height comes from the width: 300 / 2 = 150. The asserted 150 is above
        // the AT_MOST bound of 100, so the view does not clamp to that bound.
        AspectRatioImageView heightFromWidth = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "1").build(), null);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // With flag 3, the largest 2:1 box that fits 300 by 100 is 200 by 100, which is what the
        // test expects.
        AspectRatioImageView fitted = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "3").build(), null);
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());

        // The reference is the helper's parent and is never measured, so only its layout params of
        // 200 by 400 describe its size.
        FrameLayout reference = new FrameLayout(phone.app);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "1")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build(), reference);
        // Half the reference's 200 width is 100, and a 2:1 drawable 100 wide is 50 high, which
        // matches the asserted height.
        assertEquals(50, capped.getMeasuredHeight());
    }

    @Test
    public void theScreensListDropsItsAdapterWhenDestroyed() throws Exception {
        Audio32851 screen = phone.launch();
        // The list is kept in a local variable because the screen is gone by the time the adapter
        // is checked.
        RecyclerView list = screen.recyclerView;
        assertSame(DetachingRecyclerView.class, list.getClass());
        phone.screen.pause().stop().destroy();
        phone.screen = null;
        assertNull(list.getAdapter());
    }

    @Test
    public void anAnimationStarterStartsOnlyOnAVisibleView() {
        // The same animation object is offered to both views; only the visible one must take it.
        Animation animation = new AlphaAnimation(0f, 1f);
        View visible = new View(phone.app);
        new AnimationStarter(visible, animation).run();
        assertSame(animation, visible.getAnimation());

        View gone = new View(phone.app);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
    }

    @Test
    public void glideDecodesAnOpaqueImageAsArgb8888ByTheManifestsModule() throws Exception {
        File png = new File(phone.app.getCacheDir(), "opaque.png");
        // TYPE_INT_RGB has no alpha channel, so the written PNG is opaque.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Bitmap[] loaded = new Bitmap[1];
        // SimpleTarget(4, 4) gives Glide a fixed size, so no view has to be laid out before the
        // load can run.
        Glide.with(phone.app).load(png).asBitmap().into(new SimpleTarget<Bitmap>(4, 4) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        phone.until("the image", () -> loaded[0] != null);
        // Glide 3 prefers RGB_565 for opaque images by default, so ARGB_8888 shows that a module
        // has changed the decode format.
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
