package com.brirerel.identityCard;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run in place of Robolectric's fake one. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
