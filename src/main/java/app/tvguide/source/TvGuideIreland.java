/*
 * Gives the shared channel loader the address of the Irish channel list; all other behaviour is
 * inherited from TvGuideBase.
 */
package app.tvguide.source;

import app.tv.AppUtils;

import android.content.Context;

public class TvGuideIreland extends TvGuideBase {

    private static final String logTag = AppUtils.buildTag(TvGuideIreland.class);

    public TvGuideIreland(Context context) {
        super(context);
    }

    @Override
    public String getGuideUrl() {
        return "http://tvdata.example/radio/tv-guide-ir.json";
    }
}
