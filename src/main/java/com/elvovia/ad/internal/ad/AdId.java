package com.elvovia.ad.internal.ad;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

// Identifies one ad: the campaign it belongs to and its creative. Used as a map key, and saved
// with the cache metadata.
public class AdId implements Serializable {
    public final int campaignId;
    public final int creativeId;

    public AdId(int campaignId, int creativeId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
    }

    public AdId(JSONObject json) throws JSONException {
        this(json.getInt("campaignId"), json.getInt("creativeId"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdId)) {
            return false;
        }
        AdId other = (AdId) o;
        return this.campaignId == other.campaignId && this.creativeId == other.creativeId;
    }

    @Override
    public int hashCode() {
        return 31 * this.campaignId + this.creativeId;
    }

    @Override
    public String toString() {
        return this.campaignId + "-" + this.creativeId;
    }
}
