/*
 * Builds object pools on top of androidx SimplePool that create a new instance from a Factory
 * whenever the pool is empty, and run a Resetter on each instance before it goes back. create uses
 * a Resetter that does nothing, createListPool clears each list on release, and createDefault is a
 * list pool holding up to 20 lists. Instances implementing Poolable have their recycled flag
 * cleared on acquire and set on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPool {
    /**
     * Uses the no-op resetter, so released objects keep whatever state they had.
     */
    private static Pool wrap(Pool pool, Factory factory) {
        return createPool(pool, factory, defaultResetter());
    }

    private static Pool createPool(Pool pool, final Factory factory,
                                   final Resetter resetter) {
        return new ResettingPool(pool, factory, resetter);
    }

    private static Resetter defaultResetter() {
        return noOpResetter;
    }

    public static Pool create(int size, Factory factory) {
        return wrap(new SimplePool(size), factory);
    }

    public static Pool createDefault() {
        int defaultSize = 20;
        return createListPool(defaultSize);
    }

    /**
     * Released lists are emptied, so any list acquired from this pool, new or reused, starts
     * empty.
     */
    public static Pool createListPool(int size) {
        Factory factory = new Factory() {
            @Override
            public List createInstance() {
                return new ArrayList();
            }
        };
        Resetter resetter = new Resetter() {
            @Override
            public void reset(final Object object) {
                clearList((List) object);
            }

            public void clearList(List list) {
                list.clear();
            }
        };
        return createPool(new SimplePool(size), factory, resetter);
    }

    public interface Factory {
        Object createInstance();
    }

    public interface Resetter {
        void reset(Object object);
    }

    // Creates instances on demand when the wrapped pool is empty and resets them on release.
    private static final class ResettingPool implements Pool {
        private final Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        ResettingPool(Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object instance) {
            // The flag is set before reset and release, even if the wrapped pool then declines the
            // instance.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            resetter.reset(instance);
            // Returns the wrapped pool's answer; a full SimplePool returns false, and the
            // instance, already reset, is not kept.
            return pool.release(instance);
        }

        @Override
        public Object acquire() {
            Object result = pool.acquire();
            // An empty pool yields null, so a new instance is built instead; acquire returns null
            // only if the factory does.
            if (result == null) {
                result = factory.createInstance();
                // Creation is logged only when verbose logging is enabled for the FactoryPools
                // tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", //$NON-NLS-1$
                            "Created new " + result.getClass()); //$NON-NLS-1$
                }
            }
            // Runs for pooled and newly created instances alike.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false);
            }
            return result;
        }
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };
}
