package channels;

/**
 * Told by TvSwipeCallback when a list item is dragged to another place or swiped away.
 */
public interface ChannelListener {
    /**
     * from is the item's old position and to is the position it ends up at.
     */
    void move(int from, int to);

    void remove(int position);
}
