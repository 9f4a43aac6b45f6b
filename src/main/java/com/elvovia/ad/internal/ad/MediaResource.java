package com.elvovia.ad.internal.ad;

import org.json.JSONException;
import org.json.JSONObject;

// One media item of an ad (movie, image or HTML resource), cached locally from its URL. Two
// items are equal when id and URL are, so ads sharing a file can be found by it.
public class MediaResource {
    public final String id;
    public final String url;

    public MediaResource(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.url = json.getString("url");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaResource)) {
            return false;
        }
        MediaResource other = (MediaResource) o;
        return this.id.equals(other.id) && this.url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return 31 * this.id.hashCode() + this.url.hashCode();
    }
}
