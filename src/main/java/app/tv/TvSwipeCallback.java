package app.tv;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import channels.ChannelListener;

/**
 * Handles swipe-to-dismiss and drag-to-move of list items.
 * <p>
 * onChildDraw() fades and shifts a list item while it is being swiped; clearView() restores its normal appearance afterwards.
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
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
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
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    // Called when a user drags the list item to re-order.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // to enforce that only items of the same type can be moved
        if (source.getItemViewType() != target.getItemViewType()) {
            // Rejecting here means the listener never hears of a move between different kinds.
            return false;
        }
        listener.move(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    //--- SWIPE ----------------------------------------------------------------------------------
    // Called when a user swipes the list item away.
    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipe) {
        // The swipe direction is ignored, so swiping either way removes the item.
        listener.remove(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    //----------------------------------------------------------------------------------------------
    // The following methods modify the behavior of swipe and drag
    //----------------------------------------------------------------------------------------------
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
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
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    // Back to normal: restore full opacity.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Views are reused by the list, so alpha must go back to 1 or a recycled row would stay
        // faded.
        viewHolder.itemView.setAlpha(1.0f);
    }

}
