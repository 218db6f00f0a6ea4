/*
 * Mirrors one list's scrolling onto a paired list. onScrolled adds each delta to running totals,
 * forwards the part on the axes the peer follows, and blocks the peer's touch input until this
 * list goes idle. On the master list it then scrolls the peer by any remaining difference.
 * syncPending and skipNextScroll stop a forwarded scroll from echoing back, and setPeer must be
 * called before scrolling starts.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.sync;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollSyncListener extends RecyclerView.OnScrollListener {
    private ScrollLinker.Orientation orientation;
    private ScrollSyncListener peer;
    private boolean syncPending = false;
    private boolean syncEnabled = false;
    private boolean skipNextScroll = false;
    private int totalDx;
    private int totalDy;
    private SyncCallbacks callbacks;

    public void setCallbacks(SyncCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public ScrollSyncListener(ScrollLinker.Orientation orientation) {
        this.orientation = orientation;
     }

     public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
     }

    public void setPeer(ScrollSyncListener syncPeer) {
        this.peer = syncPeer;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
          switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Only the list that forwarded the scroll re-enables its peer's touch input, once
                // its own scrolling stops.
                if (syncPending) {
                    syncPending = false;
                    if (this.peer.callbacks != null) {
                        this.peer.callbacks.setUserInteractive(false);
                    }
                }
                break;
        }

    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

         totalDx += dx;
         totalDy += dy;

         // A Vertical peer drops dx, a Horizontal peer drops dy, and a Both peer keeps both.
         switch (peer.orientation) {
              case Vertical:
                  dx = 0;
                  break;
              case Horizontal:
                    dy = 0;
                    break;
         }

         if(!peer.syncPending && (dx != 0 || dy != 0) && ! skipNextScroll) {
             // This is set before scrolling the peer, so when the peer reports that scroll, its
             // own check sees the flag and does not forward the scroll back.
             this.syncPending = true;
             if (this.peer.callbacks != null) {
                 if (this.peer.callbacks.canScroll()) {
                     this.peer.callbacks.scrollBy(dx, dy);
                 } else {
                    peer.totalDx = totalDx;
                    peer.totalDy = totalDy;
                 }
                 this.peer.callbacks.setUserInteractive(true);
             }
         }

        // Bring the peer back to this list's accumulated offset when they have drifted apart
        if (syncEnabled && peer.callbacks != null
                && (peer.orientation == ScrollLinker.Orientation.Horizontal || totalDy != peer.totalDy)  && (peer.orientation == ScrollLinker.Orientation.Vertical || totalDx != peer.totalDx)) {
            // Example: with a Vertical peer, totalDy 120 and peer.totalDy 100, a Vertical list
            // scrolls the peer by 0, 20. skipNextScroll keeps the peer from forwarding that
            // correction.
            peer.skipNextScroll = true;
            int dx_ = orientation == ScrollLinker.Orientation.Vertical ? 0 : totalDx - peer.totalDx;
            int dy_ = orientation == ScrollLinker.Orientation.Horizontal ? 0 : totalDy - peer.totalDy;
            peer.callbacks.scrollBy(dx_, dy_);
        }
        skipNextScroll= false;
    }

    public static abstract class SyncCallbacks {
         public abstract boolean canScroll();
        public abstract void scrollBy(int dx, int dy);
        public abstract void setUserInteractive(boolean enabled);
    }
}
