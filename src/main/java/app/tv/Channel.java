package app.tv;

/**
 * A channel of the guide JSON. The link is its listing page and the key that favourites are
 * stored under.
 */
public class Channel {
    private final String link;
    private final String name;
    private final String logo;
    /**
     * Null until a current show has been loaded. This is the only field that can change.
     */
    private TvShow currentShow;

    public Channel(String link, String name, String logo) {
        this.link = link;
        this.name = name;
        this.logo = logo;
    }

    /**
     * The key is the link itself, so two channels with the same link share one favourite entry.
     */
    public String getKey() {
        return link;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public TvShow getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(TvShow currentShow) {
        this.currentShow = currentShow;
    }
}
