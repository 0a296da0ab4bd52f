package app.tv;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A listing entry with an HH:mm start time and a link to its own page. On-air state and progress
 * are measured from this start to the next programme's start, both taken as today.
 */
public class TvShow {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = AppUtils.buildTag(TvShow.class);
    //----------------------------------------------------------------------------------------------
    private final String title;
    private final String startTime; // use for progress %
    private final ArrayList extraInfo = new ArrayList();
    private String description;
    private String detail;
    private String link;
    private TvShow nextProgram;
    private boolean flagged = false;
    //--- Internal use only ----------------------------------------------------------------------
    private boolean onAir;

    public TvShow(String title, String startTime, String description, String link) {
        this.title = title;
        this.startTime = startTime;
        this.description = description;
        this.link = link;
    }

    // Today's local date at the given HH:mm, or null if missing or unparsable.
    private static Date parseTodayHour(String hour) {
        if (TextUtils.isEmpty(hour)) {
            return null;
        }
        // The date fields and the formatter both use the default time zone. Months are zero-based,
        // hence the +1. Single-digit month or day still parse against MM and dd.
        Calendar cal = Calendar.getInstance();
        String dateStr = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + hour;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return formatter.parse(dateStr);
        }
        catch (ParseException e) {
            // An unparsable hour yields null, which callers treat as unknown.
            Log.e(TAG, "getDateFromHour: e = " + e);
            return null;
        }
    }

    /**
     * Also derives onAir. An empty start, or either time failing to parse, clears the next show
     * and onAir, so getProgress then returns 0.
     */
    public void setNextProgram(TvShow nextProgram) {
        if (TextUtils.isEmpty(this.startTime)) {
            this.nextProgram = null;
            onAir = false;
            return;
        }
        this.nextProgram = nextProgram;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date start = parseTodayHour(startTime);
        Date next = parseTodayHour(nextProgram.getStartTime());
        if (start != null && next != null) {
            // The interval is half-open, so at the next start exactly this show is off air. A show
            // past midnight, e.g. 23:30 followed by 00:30, gives next before start and is never on
            // air.
            onAir = cal.getTime().getTime() >= start.getTime() && cal.getTime().getTime() < next.getTime();
            return;
        }
        this.onAir = false;
        this.nextProgram = null;
    }

    /**
     * Returns the live internal list, so edits by callers change this show.
     */
    public List getExtraInfo() {
        return extraInfo;
    }

    public Spanned getHtmlDescription() {
        if (TextUtils.isEmpty(description)) {
            return null;
        }
        // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT);
        }
        else {
            return Html.fromHtml(description);
        }
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getLink() {
        return link;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Percent of the span from this start to the next start. At 20:15 in 20:00–21:00 this gives
     * 25. Outside that span the result drops below 0 or exceeds 100, and integer division
     * truncates. Two shows starting at the same time give 0.
     */
    public int getProgress() {
        if (nextProgram == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date start = parseTodayHour(startTime);
        Date next = parseTodayHour(nextProgram.getStartTime());
        long segment = next.getTime() - start.getTime();
        long elapsed = cal.getTime().getTime() - start.getTime();
        if (segment == 0) {
            return 0;
        }
        return (int) (elapsed * 100 / segment);
    }

    public boolean isOnAir() {
        return onAir;
    }

    //--- SETTERS --------------------------------------------------------------------------------
    public void setExtraInfo(List extraInfo) {
        // Copies the elements, so later changes to the argument do not affect this show.
        this.extraInfo.clear();
        this.extraInfo.addAll(extraInfo);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
