/*
 * Joins two lists so that scrolling one scrolls the other. It builds a ScrollSyncListener for each
 * list, makes the two listeners each other's peer, wires callbacks that act on the matching
 * DIRecyclerView, and registers the listeners. Only the list equal to masterView gets drift
 * correction, and with a null masterView neither list does.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.sync;

import com.gartador.stocktrader.ui.isl.spine.scrolltable.DIRecyclerView;

public class ScrollLinker{

    public static void link(DIRecyclerView rv1, Orientation orientation1,
                            DIRecyclerView rv2, Orientation orientation2,
                            DIRecyclerView masterView){
        ScrollSyncListener s1 = new ScrollSyncListener(orientation1);
        ScrollSyncListener s2 = new ScrollSyncListener(orientation2);

        s1.setPeer(s2);
        s2.setPeer(s1);
        if (masterView != null) {
            s1.setSyncEnabled(rv1.equals(masterView));
            s2.setSyncEnabled(rv2.equals(masterView));
        }

        s1.setCallbacks(new ScrollSyncListener.SyncCallbacks() {
            @Override
            public boolean canScroll() {
                // A list with no children cannot be scrolled yet, so the peer just records the
                // offsets instead.
                return rv1.getChildCount() != 0;
            }

            @Override
            public void scrollBy(int dx, int dy) {
                rv1.scrollBy(dx, dy);
            }

            @Override
            public void setUserInteractive(boolean enabled) {
                // A true argument turns touch input off on this list, which happens while it is
                // being scrolled to follow its peer.
                rv1.setUserInteractionEnabled(! enabled);
            }

        });

        s2.setCallbacks(new ScrollSyncListener.SyncCallbacks() {
            @Override
            public boolean canScroll() {
                return rv2.getChildCount() != 0;
            }

            @Override
            public void scrollBy(int dx, int dy) {
                rv2.scrollBy(dx, dy);
            }

            @Override
            public void setUserInteractive(boolean enabled) {
                rv2.setUserInteractionEnabled(! enabled);
            }

        });

        rv1.addOnScrollListener(s1);
        rv2.addOnScrollListener(s2);
    }

    public enum Orientation{Vertical, Horizontal, Both}
}
