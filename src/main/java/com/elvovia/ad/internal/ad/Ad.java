package com.elvovia.ad.internal.ad;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.TrackingPixel;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyConfig;
import com.elvovia.ad.internal.view.MovieViewConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One ad as the ad server sends it: its id (campaign and creative), creative, media, beacons,
 * cache rules and the format config of each slot it may be shown in. adJson keeps the JSON it was
 * read from, for the web script and for storage.
 */
public class Ad {
    public final AdId id;
    public final String adJson;
    public final CreativeType creativeType;
    // ms; null for a creative without a movie
    public final Integer duration;
    // the creative's own coordinate space
    public final AdSize size;
    // every media item of the ad, movie and image included
    public final List<MediaResource> resources;
    public final MediaResource movie;
    public final MediaResource image;
    public final MoviePlayerType moviePlayerType;
    // null: the SDK's default
    public final MovieViewConfig movieViewOptions;
    // share of the ad that must be on screen for the movie to play; 0 or less: any part
    public final double visibilityThreshold;
    public final String landingUrl;
    public final RedirectType redirectType;
    public final String appUrl;
    public final CacheOption cacheOption;
    public final CachePolicy cachePolicy;
    public final BeaconConfig impression;
    public final BeaconConfig viewableImpression;
    public final List<BeaconConfig> beaconConfigs;
    public final List<TrackingPixel> trackingPixels;
    public final ThirdPartyConfig thirdParty;
    // slot id -> format config of the ad in that slot
    public final Map<String, FormatConfig> formatConfigs;

    public Ad(JSONObject json) throws JSONException {
        this.id = new AdId(json.getJSONObject("id"));
        this.adJson = json.toString();
        this.creativeType = CreativeType.fromCode(json.getInt("creativeType"));
        this.duration = json.has("duration") ? Integer.valueOf(json.getInt("duration")) : null;
        this.size = new AdSize(json.getJSONObject("size"));
        List<MediaResource> resources = new ArrayList<>();
        JSONArray resourceArray = json.optJSONArray("resources");
        if (resourceArray != null) {
            for (int i = 0; i < resourceArray.length(); i++) {
                resources.add(new MediaResource(resourceArray.getJSONObject(i)));
            }
        }
        this.resources = resources;
        this.movie = json.has("movie") ? new MediaResource(json.getJSONObject("movie")) : null;
        this.image = json.has("image") ? new MediaResource(json.getJSONObject("image")) : null;
        this.moviePlayerType = json.has("moviePlayerType")
                ? MoviePlayerType.valueOf(json.getString("moviePlayerType")) : null;
        this.movieViewOptions = json.has("movieViewOptions")
                ? new MovieViewConfig(json.getJSONObject("movieViewOptions")) : null;
        this.visibilityThreshold = json.optDouble("visibilityThreshold", 0.0);
        this.landingUrl = json.has("landingUrl") ? json.getString("landingUrl") : null;
        this.redirectType = json.has("redirectType")
                ? RedirectType.valueOf(json.getString("redirectType")) : null;
        this.appUrl = json.has("appUrl") ? json.getString("appUrl") : null;
        this.cacheOption = json.has("cacheOption") ? CacheOption.valueOf(json.getString("cacheOption")) : null;
        this.cachePolicy = json.has("cachePolicy") ? CachePolicy.valueOf(json.getString("cachePolicy")) : null;
        this.impression = new BeaconConfig(json.getJSONObject("impression"));
        this.viewableImpression = new BeaconConfig(json.getJSONObject("viewableImpression"));
        List<BeaconConfig> beaconConfigs = new ArrayList<>();
        JSONArray beaconArray = json.optJSONArray("beaconConfigs");
        if (beaconArray != null) {
            for (int i = 0; i < beaconArray.length(); i++) {
                beaconConfigs.add(new BeaconConfig(beaconArray.getJSONObject(i)));
            }
        }
        this.beaconConfigs = beaconConfigs;
        List<TrackingPixel> trackingPixels = new ArrayList<>();
        JSONArray pixelArray = json.optJSONArray("trackingPixels");
        if (pixelArray != null) {
            for (int i = 0; i < pixelArray.length(); i++) {
                trackingPixels.add(new TrackingPixel(pixelArray.getJSONObject(i)));
            }
        }
        this.trackingPixels = trackingPixels;
        this.thirdParty = json.has("thirdParty") ? new ThirdPartyConfig(json.getJSONObject("thirdParty")) : null;
        Map<String, FormatConfig> formatConfigs = new HashMap<>();
        JSONObject formatObject = json.optJSONObject("formatConfigs");
        if (formatObject != null) {
            for (Iterator<String> it = formatObject.keys(); it.hasNext(); ) {
                String slotId = it.next();
                formatConfigs.put(slotId, new FormatConfig(formatObject.getJSONObject(slotId)));
            }
        }
        this.formatConfigs = formatConfigs;
    }

    // The format config of the ad in the given slot; null when the ad has none for it.
    public static FormatConfig getFormatConfig(Ad ad, String slotId) {
        return ad.formatConfigs.get(slotId);
    }

    // The beacon configured for a play timing; null when there is none.
    public BeaconConfig findBeaconConfig(BeaconTiming timing) {
        for (BeaconConfig config : this.beaconConfigs) {
            if (config.timing.equals(timing)) {
                return config;
            }
        }
        return null;
    }

    // The tracking URLs bound to a play timing.
    public List<TrackingPixel> findTrackers(BeaconTiming timing) {
        List<TrackingPixel> found = new ArrayList<>();
        for (TrackingPixel pixel : this.trackingPixels) {
            if (timing.equals(pixel.timing)) {
                found.add(pixel);
            }
        }
        return found;
    }
}
