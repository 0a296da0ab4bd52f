/*
 * Base for the regional guide sources: forCurrentApp picks a subclass from the application's
 * package name, and each subclass supplies its channel-list address and its show parsing. The base
 * class downloads that JSON list with OkHttp on a worker thread and turns each entry into a
 * Channel. It keeps the result in one shared list, which later getStations calls return directly.
 * Results travel back through the four callback interfaces declared at the end.
 */
package app.tvguide.source;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.tv.AppUtils;
import app.tv.Channel;
import app.tv.TvShow;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TvGuideProvider {

    private static final String logTag = AppUtils.buildTag(TvGuideProvider.class);

    protected final Context context;

    /**
     * Channel cache, filled only while it is empty. Callbacks receive this very list, so changes a
     * caller makes to it alter the cache.
     */
    private final ArrayList<Channel> stations = new ArrayList<>();


    public TvGuideProvider(Context context) {
        this.context = context;
    }

    public abstract String getGuideUrl();

    /**
     * Unknown package names yield null, so callers must handle a missing provider. One listed
     * package gets a plain TvGuideBase instead of a subclass.
     */
    public static TvGuideProvider forCurrentApp(Context context) {
        return switch (context.getApplicationContext().getPackageName()) {
            case "com.zenmedor.tvguideusa" -> new TvGuideUsa(context);
            case "com.zenmedor.tvguideireland" -> new TvGuideIreland(context);
            case "com.zenmedor.tvguidefrance" -> new TvGuideFrance(context);
            case "com.zenmedor.tvguideuk" -> new TvGuideUk(context);
            case "com.zenmedor.tvguideacanada" -> new TvGuideCanada(context);
            case "com.zenmedor.tvguideaustralia" -> new TvGuideBase(context);
            default -> null;
        };
    }

    /**
     * Blocking download and parse of the channel list, called only from loadStations on a worker
     * thread. Any failure returns null, including an error page that is not JSON. An empty body
     * also returns null: the first readLine gives null, new StringBuilder(null) throws, and the
     * catch absorbs it.
     */
    private JSONObject getStationsJson() {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(getGuideUrl())
                    .addHeader("Content-Type", "application/json").build();

            Response response = client.newCall(request).execute();

            InputStream inputStream = null;
            if (response.body() != null) {
                inputStream = response.body().byteStream();
            }

            if (inputStream == null) {
                Log.e(logTag, "getTVStationsJSON: null input stream");
                return null;
            }
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = streamReader.readLine();
            StringBuilder responseStrBuilder = new StringBuilder(line);

            while ((line = streamReader.readLine()) != null) {
                responseStrBuilder.append(line);
            }

            return new JSONObject(responseStrBuilder.toString());
        } catch (Exception e) {
            Log.e(logTag, "getTVStationsJSON: Exception", e);
            return null;
        }
    }

    private void loadStations(StationsCallback callback) {
        JSONObject jobj = getStationsJson();
        if (jobj == null) {
            Log.e(logTag, "getTVStations: failed to stations json");
            callback.onFailure();
        } else {
            try {
                // getJSONArray throws JSONException when the key is missing or is not an array,
                // and that exception reaches the catch below.
                JSONArray jsonArray = jobj.getJSONArray("programe");
                if (jsonArray == null) {
                    Log.e(logTag, "getTVStations: failed to retrieve array");
                    callback.onFailure();
                } else {
                    // The channels join the cache only once the whole list has been read.
                    ArrayList<Channel> loaded = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        // Each entry needs name, logo and link. One missing field aborts the whole
                        // load with onFailure, and nothing is cached because the list is still
                        // local.
                        String tvstation_title = jsonObj.getString("name");
                        String tvstation_logo = jsonObj.getString("logo");
                        String tvstation_link = jsonObj.getString("link");

                        Channel station = new Channel(tvstation_link, tvstation_title, tvstation_logo);
                        loaded.add(station);
                    }
                    // Of two loads started before either finishes, only the first fills the cache.
                    synchronized (stations) {
                        if (stations.isEmpty()) {
                            stations.addAll(loaded);
                        }
                    }
                    // The cache is reported even when this load's own list was dropped, so racing
                    // callers all see the same channels.
                    callback.onSuccess(stations);
                }
            } catch (JSONException e) {
                Log.e(logTag, "getTVStations: exception = " + e);
                callback.onFailure();
            }
        }
    }

    /**
     * With a filled cache, the callback runs at once on the caller's thread; otherwise it runs
     * later on a new thread, so receivers must cope with either.
     */
    public void getStations(StationsCallback callback) {
        if (!stations.isEmpty()) {
            callback.onSuccess(stations);
        } else {
            new Thread(() -> loadStations(callback)).start();
        }
    }

    public abstract void loadShowInfo(TvShow tvShow, int position, ShowInfoCallback callback);

    public abstract void loadCurrentShow(Channel channel, int position, ShowCallback callback);

    public abstract void fetchShows(String url, boolean ableShift, ShowsCallback callback);

    public abstract String buildGuideUrl(Channel channel, int shift, Calendar calendar);


    public interface StationsCallback {
        void onSuccess(ArrayList<Channel> stations);

        void onFailure();
    }

    public interface ShowsCallback {

        /**
         * currentShowIndex is -1 when no show was found on air.
         */
        void onSuccess(ArrayList<TvShow> shows, int currentShowIndex);

        void onFailure();
    }

    public interface ShowInfoCallback {
        void onShowInfo(TvShow tvshow, int position);
    }

    public interface ShowCallback {
        void onCurrentShow(Channel updated_channel, int position);
    }
}
