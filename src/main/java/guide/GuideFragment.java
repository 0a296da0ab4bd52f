/*
 * Shows the guide's channels, each with its current programme and logo. onCreateView reads the
 * mode from the arguments, sets up the list and asks the provider for stations. Every provider and
 * logo result is posted through mainHandler before it touches channels, logos or the adapter,
 * which all work on the one channels list. showChannels filters and orders the channels, then asks
 * for each channel's current show. In list mode, TvSwipeCallback reports drags and swipes to move
 * and remove, which save the new order or favourite state through AppUtils.
 */
package guide;

import app.tv.AppUtils;
import app.tv.Channel;
import app.tv.TvShow;
import app.tv.TvSwipeCallback;
import app.tvguide.source.TvGuideProvider;
import channels.ChannelListener;
import com.zenmedor.tvguide.R;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The channels of this app's guide: all of them as a grid, or in list mode the favourites in
 * their saved order, where a drag reorders them and a swipe removes one.
 */
public class GuideFragment extends Fragment implements ChannelListener {
    private static final String TAG = AppUtils.buildTag(GuideFragment.class);
    private static final String LIST_MODE = "listMode";

    /**
     * Runs background results on the main thread, where channels, logos and the adapter are read
     * and changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Channels on screen in adapter order; positions given to the adapter and to the
     * ChannelListener calls index into this list.
     */
    private final ArrayList<Channel> channels = new ArrayList<>();
    // logo URL -> image, null while it loads
    private final Map<String, Bitmap> logos = new HashMap<>();
    private final ChannelAdapter adapter = new ChannelAdapter();
    private TvGuideProvider provider;
    private boolean listMode;

    public interface OnItemActionListener {
        void onFavoriteButtonClicked(Channel channel);

        void openChannel(Channel channel);
    }

    /**
     * The mode goes into the arguments so that onCreateView can read it back, also when the system
     * recreates the fragment from them.
     */
    public static GuideFragment newInstance(boolean listMode) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putBoolean(LIST_MODE, listMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        listMode = requireArguments().getBoolean(LIST_MODE);
        AppUtils.setLastModeWasFavorites(requireContext(), listMode);
        RecyclerView list = view.findViewById(R.id.list);
        // Favourites form a single column; all channels form a two-column grid.
        list.setLayoutManager(listMode ? new LinearLayoutManager(getContext()) : new GridLayoutManager(getContext(), 2));
        list.setAdapter(adapter);
        if (listMode) {
            // Drag and swipe are attached only in list mode, so move and remove are only ever
            // called for the favourites list.
            new ItemTouchHelper(new TvSwipeCallback(this)).attachToRecyclerView(list);
        }
        provider = TvGuideProvider.forCurrentApp(requireContext());
        provider.getStations(new TvGuideProvider.StationsCallback() {
            @Override
            public void onSuccess(ArrayList<Channel> stations) {
                // Copied before posting, so the fragment works on a list of its own.
                ArrayList<Channel> loaded = new ArrayList<>(stations);
                mainHandler.post(() -> showChannels(loaded));
            }

            @Override
            public void onFailure() {
                // On failure only the message view is shown, and the list stays empty.
                mainHandler.post(() -> view.findViewById(R.id.message).setVisibility(View.VISIBLE));
            }
        });
        return view;
    }

    /**
     * Rebuilds channels from the stations: in list mode only favourites, sorted by their saved
     * favourite index, so favourites saved at indexes 2, 0 and 1 come out in the order 0, 1, 2.
     * Then it asks for each channel's current show.
     */
    private void showChannels(ArrayList<Channel> stations) {
        channels.clear();
        for (Channel channel : stations) {
            if (!listMode || AppUtils.isFavorite(requireContext(), channel)) {
                channels.add(channel);
            }
        }
        if (listMode) {
            // Sorts by the indexes that move writes; channels with equal indexes keep the
            // stations' order, since List.sort is stable.
            channels.sort(Comparator.comparingInt(channel -> AppUtils.getFavoriteIndex(requireContext(), channel)));
        }
        adapter.notifyDataSetChanged();
        for (int i = 0; i < channels.size(); i++) {
            // The position handed back isn't used; refresh looks the channel up again, because a
            // drag or removal may have shifted it before the show arrives.
            provider.loadCurrentShow(channels.get(i), i, (updated, position) -> mainHandler.post(() -> refresh(updated)));
        }
    }

    /**
     * Does nothing when the channel is no longer shown, for example after it was removed from
     * favourites while its show was loading.
     */
    private void refresh(Channel channel) {
        int position = channels.indexOf(channel);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The null entry goes in first, so binds made during the download see containsKey and don't
     * start a second one. When the image arrives the whole list is redrawn, since several rows may
     * share the logo. After a failed download the null entry stays, so the logo isn't fetched
     * again and its rows show no image.
     */
    private void loadLogo(String url) {
        logos.put(url, null);
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap logo = BitmapFactory.decodeStream(in);
                mainHandler.post(() -> {
                    logos.put(url, logo);
                    adapter.notifyDataSetChanged();
                });
            } catch (IOException e) {
                Log.e(TAG, "loadLogo: exception = " + e);
            }
        }).start();
    }

    /**
     * Called by the activity once the channel's favourite state has changed: the star follows,
     * and the favourites list drops or adds the channel.
     */
    public void onFavoriteChanged(Channel channel) {
        int position = channels.indexOf(channel);
        boolean favorite = AppUtils.isFavorite(requireContext(), channel);
        // In list mode a channel that lost its favourite state is removed and a new favourite not
        // yet shown is appended at the end, not at a saved index; any other case, grid mode
        // included, only redraws its row.
        if (listMode && !favorite && position >= 0) {
            channels.remove(position);
            adapter.notifyItemRemoved(position);
        } else if (listMode && favorite && position < 0) {
            channels.add(channel);
            adapter.notifyItemInserted(channels.size() - 1);
        } else {
            refresh(channel);
        }
    }

    @Override
    public void move(int from, int to) {
        // Removes, then inserts at the target: from 0 to 2 turns [A, B, C] into [B, C, A].
        channels.add(to, channels.remove(from));
        adapter.notifyItemMoved(from, to);
        // Each favourite's saved index is rewritten to its new position, so showChannels restores
        // this order the next time.
        for (int i = 0; i < channels.size(); i++) {
            AppUtils.setFavoriteIndex(requireContext(), channels.get(i), i);
        }
    }

    @Override
    public void remove(int position) {
        // The swiped channel leaves the list and loses its favourite state in one step.
        AppUtils.setFavorite(requireContext(), channels.remove(position), false);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Holds the views of one item_channel row, looked up once when the row is created.
     */
    private static class ChannelHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final ImageButton favorite;
        final TextView show;
        final ProgressBar progress;

        ChannelHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.logo);
            name = view.findViewById(R.id.name);
            favorite = view.findViewById(R.id.favorite);
            show = view.findViewById(R.id.show);
            progress = view.findViewById(R.id.progress);
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {
        @NonNull
        @Override
        public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChannelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
            Channel channel = channels.get(position);
            OnItemActionListener listener = (OnItemActionListener) requireActivity();
            TvShow show = channel.getCurrentShow();
            holder.name.setText(channel.getName());
            holder.show.setText(show == null ? "" : show.getTitle());
            holder.progress.setProgress(show == null ? 0 : show.getProgress());
            holder.favorite.setImageResource(AppUtils.isFavorite(requireContext(), channel) ? R.drawable.star_on : R.drawable.star_off);
            if (!logos.containsKey(channel.getLogo())) {
                loadLogo(channel.getLogo());
            }
            holder.logo.setImageBitmap(logos.get(channel.getLogo()));
            // The listeners capture this row's channel, so they are set again on every bind as
            // holders get reused.
            holder.itemView.setOnClickListener(v -> listener.openChannel(channel));
            holder.favorite.setOnClickListener(v -> listener.onFavoriteButtonClicked(channel));
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }
}
