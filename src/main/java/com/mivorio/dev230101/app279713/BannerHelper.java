/*
 * Describes one banner network: isEnabled and getType identify it, loadBanner fills a view, and
 * attach puts the banner into a container at a child index.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner ad network. AdManager tries the enabled ones in turn: a banner that loads is
 * attached to the screen's ad layout.
 */
public abstract class BannerHelper {
    protected abstract boolean isEnabled();

    protected abstract int getType();

    protected abstract boolean loadBanner(Activity activity, View bannerView);

    public abstract boolean attach(Activity activity, ViewGroup container, int childIndex);
}
