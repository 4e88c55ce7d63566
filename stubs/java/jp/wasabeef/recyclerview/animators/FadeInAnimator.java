package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Stand-in for recyclerview-animators' FadeInAnimator: the only version served here (1.1.0) was
 * built for RecyclerView 21 and lacks the item-animator methods of the RecyclerView 28 used here,
 * so the device list fails as soon as glasses are added to it. The support library's own animator
 * already fades new rows in over the add duration, which is what the device list asks of it.
 */
public class FadeInAnimator extends DefaultItemAnimator {
}
