/*
 * A Runnable that starts an animation on a view, holding the view weakly; it does nothing if the
 * view is gone from memory, the animation is null, or the view is GONE.
 */
package com.mivorio.dev230101.app279713;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View view = viewRef.get();
        if(view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
