package app.pool;

/**
 * Holds whether a pooled object is back in its pool; FactoryPool sets it on release and acquire.
 */
public class StateVerifier {
    private boolean recycled;

    /**
     * FactoryPool passes false when the object is handed out and true when it is released.
     */
    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
