/*
 * Canadian guide: it reads its channels from its own guide JSON and scrapes listing and programme
 * pages just as TvGuideBase does.
 */
package app.tvguide.source;

import app.tv.AppUtils;

import android.content.Context;

public class TvGuideCanada extends TvGuideBase {

    private static final String logTag = AppUtils.buildTag(TvGuideCanada.class);

    public TvGuideCanada(Context context) {
        super(context);
    }


    @Override
    public String getGuideUrl() {
        return "http://tvdata.example/radio/tv-guide-ca.json";
    }
}
