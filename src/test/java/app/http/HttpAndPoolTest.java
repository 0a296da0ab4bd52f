/*
 * Tests the HTTP wrapper against the stub guide server, and the object pools. The first test
 * chains every setting before get, then checks that HTTP status and MIME type errors raise
 * app.http's exceptions and that the matching ignore flags turn them off. The pool tests check
 * that a released instance comes back, that pooled lists come back emptied, and the order of
 * recycled marks.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools.Pool;

import app.pool.FactoryPool;
import app.pool.StateVerifier;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class HttpAndPoolTest {
    @Test
    public void fetchesAndParsesWithTheChainedSettings() throws Exception {
        GuideServer.start();
        // url replaces the address given to connect, so the nowhere URL is never the one fetched.
        Document page = HttpClient.connect("http://tvdata.example/nowhere").url("http://tvdata.example/tv/news")
                .userAgent("TV Guide").timeout(5000).followRedirects(true).ignoreHttpErrors(false).get();
        assertEquals("News 24", page.selectFirst("h1").text());
        assertEquals(6, page.select("li").size());

        HttpStatusException missing = assertThrows(HttpStatusException.class,
                () -> HttpClient.connect("http://tvdata.example/tv/missing").get());
        assertTrue(missing.getMessage(), missing.getMessage().endsWith(". Status=404, URL=[http://tvdata.example/tv/missing]"));
        // With ignoreHttpErrors the 404 body is parsed instead of thrown.
        assertEquals("Not found", HttpClient.connect("http://tvdata.example/tv/missing").ignoreHttpErrors(true).get().text());

        UnsupportedMimeTypeException image = assertThrows(UnsupportedMimeTypeException.class,
                () -> HttpClient.connect("http://tvdata.example/logo/news.png").get());
        assertTrue(image.toString(), image.toString().endsWith(". Mimetype=image/png, URL=http://tvdata.example/logo/news.png"));
        HttpClient.connect("http://tvdata.example/logo/news.png").ignoreContentType(true).get();
    }

    @Test
    public void poolsReuseInstances() {
        // Two acquires on an empty pool give two different objects from the factory; after a
        // release the released one comes back.
        Pool pool = FactoryPool.create(2, Object::new);
        Object first = pool.acquire();
        assertNotSame(first, pool.acquire());
        pool.release(first);
        assertSame(first, pool.acquire());

        Pool lists = FactoryPool.createDefault();
        List list = (List) lists.acquire();
        list.add("entry");
        lists.release(list);
        assertSame(list, lists.acquire());
        // The list comes back emptied, not with its earlier entry.
        assertTrue(list.isEmpty());
    }

    @Test
    public void poolablesAreMarkedRecycledOnReleaseOnly() {
        List<Boolean> marks = new ArrayList<>();
        StateVerifier verifier = new StateVerifier() {
            @Override
            public void setRecycled(boolean recycled) {
                marks.add(recycled);
            }
        };
        // The factory always returns the same poolable, so every mark goes to one verifier.
        FactoryPool.Poolable poolable = () -> verifier;
        Pool pool = FactoryPool.create(1, () -> poolable);
        pool.release(pool.acquire());
        pool.acquire();
        // Each acquire marks false and the release marks true, which gives the three marks in this
        // order.
        assertEquals(List.of(false, true, false), marks);
    }
}
