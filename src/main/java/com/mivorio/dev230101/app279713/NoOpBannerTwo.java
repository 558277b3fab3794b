/*
 * A disabled banner helper with type 0; loadBanner and attach both return false for any input, so
 * no banner is ever loaded or placed.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerTwo extends BannerHelper {
    @Override protected boolean isEnabled() { return false; }
    @Override protected int getType() { return 0; }

    @Override
    protected boolean loadBanner(Activity activity, View bannerView) {
        return false;
    }

    @Override
    public boolean attach(Activity activity, ViewGroup container, int childIndex) {
        return false;
    }
}
