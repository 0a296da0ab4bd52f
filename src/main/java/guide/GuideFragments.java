/*
 * Shows one channel's programmes for a chosen day. newInstance stores the channel's link, name and
 * logo as arguments, and onCreateView rebuilds a Channel from them. Both the first load and the
 * day spinner go through load, which builds that day's URL and fetches its shows. Results are
 * posted to the main thread, where they replace shows and currentShowIndex, the state that the
 * adapter reads. Tapping a row asks the provider for that programme's detail and redraws the row
 * when it arrives.
 */
package guide;

import app.tv.AppUtils;
import app.tv.Channel;
import app.tv.TvShow;
import app.tvguide.source.TvGuideProvider;
import com.zenmedor.tvguide.R;
import com.zenmedor.tvguide.common.ExpandableTextView;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A channel's programmes for the day picked (today, then Monday to Sunday). Today's on-air
 * programme is marked with its progress and scrolled to; tapping a programme loads its details.
 */
public class GuideFragments extends Fragment {
    /**
     * Argument keys; only the channel's three strings go into the Bundle, not the Channel object.
     */
    private static final String LINK = "link";
    private static final String NAME = "name";
    private static final String LOGO = "logo";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<TvShow> shows = new ArrayList<>();
    private final ShowAdapter adapter = new ShowAdapter();
    private TvGuideProvider provider;
    private Channel channel;
    /**
     * Day on screen as last passed to load; the spinner compares its selection with it.
     */
    private int shift;
    /**
     * Index in shows of the programme on air, or -1 when the day isn't today or nothing is on air.
     */
    private int currentShowIndex = -1;

    public static GuideFragments newInstance(Channel channel) {
        GuideFragments fragment = new GuideFragments();
        Bundle args = new Bundle();
        args.putString(LINK, channel.getLink());
        args.putString(NAME, channel.getName());
        args.putString(LOGO, channel.getLogo());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        Bundle args = requireArguments();
        // A fresh Channel, so any current show set on the caller's Channel isn't carried over.
        channel = new Channel(args.getString(LINK), args.getString(NAME), args.getString(LOGO));
        provider = TvGuideProvider.forCurrentApp(requireContext());
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        Spinner day = view.findViewById(R.id.day);
        day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Skips a reload when the picked day is already the one on screen, such as
                // position 0 right after the first load.
                if (position != shift) {
                    load(view, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        load(view, 0);
        return view;
    }

    /**
     * Shift 0 is today, whose on-air programme is looked for; 1..7 are Monday..Sunday.
     */
    private void load(View view, int shift) {
        // Set before the fetch starts, so picking the same day again while it loads doesn't start
        // another load.
        this.shift = shift;
        TextView message = view.findViewById(R.id.message);
        RecyclerView list = view.findViewById(R.id.list);
        String url = provider.buildGuideUrl(channel, shift, Calendar.getInstance());
        // Only today's shows are linked, so only today can have an on-air programme.
        provider.fetchShows(url, shift == 0, new TvGuideProvider.ShowsCallback() {
            @Override
            public void onSuccess(ArrayList<TvShow> loaded, int index) {
                mainHandler.post(() -> {
                    // Hides a message that an earlier failed load may have left visible.
                    message.setVisibility(View.GONE);
                    shows.clear();
                    shows.addAll(loaded);
                    currentShowIndex = index;
                    adapter.notifyDataSetChanged();
                    // With -1 the scroll stays where it is.
                    if (index >= 0) {
                        list.scrollToPosition(index);
                    }
                });
            }

            @Override
            public void onFailure() {
                // The previous day's shows are cleared so they aren't taken for the new day, and
                // the message is shown.
                mainHandler.post(() -> {
                    shows.clear();
                    adapter.notifyDataSetChanged();
                    message.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private static class ShowHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView title;
        final TextView description;
        final ProgressBar progress;
        final ExpandableTextView detail;

        ShowHolder(View view) {
            super(view);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            progress = view.findViewById(R.id.progress);
            detail = view.findViewById(R.id.detail);
        }
    }

    private class ShowAdapter extends RecyclerView.Adapter<ShowHolder> {
        @NonNull
        @Override
        public ShowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ShowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ShowHolder holder, int position) {
            TvShow show = shows.get(position);
            // Only the on-air row gets the highlight and a visible progress bar; other rows still
            // get setProgress, but the bar stays hidden.
            boolean onAir = position == currentShowIndex;
            holder.time.setText(show.getStartTime());
            holder.title.setText(show.getTitle());
            holder.description.setText(show.getHtmlDescription());
            // Background 0 clears a highlight left over from the holder's previous row.
            holder.itemView.setBackgroundResource(onAir ? R.color.on_air : 0);
            holder.progress.setVisibility(onAir ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(show.getProgress());
            // The detail stays hidden until it has been loaded. Extra lines are joined below it,
            // one per line: detail D with extras Rated PG and Audio described shows as three
            // lines.
            holder.detail.setVisibility(show.getDetail() == null ? View.GONE : View.VISIBLE);
            String extra = TextUtils.join("\n", show.getExtraInfo());
            holder.detail.setText(extra.isEmpty() ? show.getDetail() : show.getDetail() + "\n" + extra);
            holder.detail.setOnClickListener(v -> holder.detail.toggle());
            // Passes the holder's position at tap time; when the info arrives that row is redrawn
            // and shows the detail that the base guide's loadShowInfo set on this same TvShow.
            holder.itemView.setOnClickListener(v -> provider.loadShowInfo(show, holder.getAdapterPosition(),
                    (loaded, at) -> mainHandler.post(() -> notifyItemChanged(at))));
        }

        @Override
        public int getItemCount() {
            return shows.size();
        }
    }
}
