package app.tvguide.source;

import common.AppUtils;

import android.content.Context;

/**
 * Differs from the base guide only in the guide JSON it loads.
 */
public class TvGuideUk extends TvGuideBase {

    private static final String logTag = AppUtils.getTag(TvGuideUk.class);

    public TvGuideUk(Context context) {
        super(context);
    }


    @Override
    public String getGuideUrl() {
        return "http://tvdata.example/radio/tv-guide-uk.json";
    }
}
