package app.tv;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import channels.ChannelListener;

/**
 * Handles swipe-to-dismiss and drag-to-move of list items.
 * <p>
 * u() fades and shifts a list item while it is being swiped; c() restores its normal appearance afterwards.
 */

public class TvSwipeCallback extends ItemTouchHelper.Callback {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = AppUtils.buildTag(TvSwipeCallback.class);
    //----------------------------------------------------------------------------------------------
    private final ChannelListener listener;

    public TvSwipeCallback(ChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean q() {
        return true;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags; // moving up and down
        int swipeFlags; // swiping left and right
        // Grids drag in all four directions and get no swipe. Lists drag only vertically and swipe
        // either way. START and END follow layout direction, so swiping also works right to left.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = 0;
        }
        else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return t(dragFlags, swipeFlags);
    }

    // Called when a user drags the list item to re-order.
    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // to enforce that only items of the same type can be moved
        if (source.n() != target.n()) {
            // Rejecting here means the listener never hears of a move between different kinds.
            return false;
        }
        listener.move(source.k(), target.k());
        return true;
    }

    //--- SWIPE ----------------------------------------------------------------------------------
    // Called when a user swipes the list item away.
    @Override
    public void B(final RecyclerView.ViewHolder viewHolder, int swipe) {
        // The swipe direction is ignored, so swiping either way removes the item.
        listener.remove(viewHolder.k());
    }

    @Override
    public void A(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.A(viewHolder, actionState);
    }

    //----------------------------------------------------------------------------------------------
    // The following methods modify the behavior of swipe and drag
    //----------------------------------------------------------------------------------------------
    @Override
    public void u(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                 int actionState, boolean isCurrentlyActive) {
        // allows swiping left or right; change alpha when swiping
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The item fades as it travels: width 400 and dX -100 give alpha 0.75, and a
            // full-width swipe gives 0.
            float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The superclass is not called for swipes, so the item is moved here by hand.
            viewHolder.itemView.setTranslationX(dX);
        }
        else {
            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    // Back to normal: restore full opacity.
    @Override
    public void c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.c(recyclerView, viewHolder);
        // Views are reused by the list, so alpha must go back to 1 or a recycled row would stay
        // faded.
        viewHolder.itemView.setAlpha(1.0f);
    }

}
