/*
 * Turns the server's JSON text into an AdFetchResult by building each ad, rule and play condition
 * from its own JSON object, and turns one stored ad's JSON back into an Ad for the file store. A
 * malformed element throws JSONException and fails the whole parse instead of being skipped.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdRule;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.media_config.MediaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the ad server's response: {"ads": [ad...], "rules": [rule...], "placeConditions":
 * {slotId: [condition...]}, "mediaConfig": {...}}. Every part may be missing except the media
 * config. Also reads one stored ad.
 */
public class AdResponseParser {

    public AdFetchResult parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<Ad> ads = new ArrayList<>();
        // optJSONArray gives null both when the key is missing and when its value is not an array,
        // and either case leaves an empty list.
        JSONArray adArray = json.optJSONArray("ads");
        if (adArray != null) {
            for (int i = 0; i < adArray.length(); i++) {
                // getJSONObject throws if an element is not an object.
                ads.add(new Ad(adArray.getJSONObject(i)));
            }
        }
        List<AdRule> rules = new ArrayList<>();
        JSONArray ruleArray = json.optJSONArray("rules");
        if (ruleArray != null) {
            for (int i = 0; i < ruleArray.length(); i++) {
                rules.add(new AdRule(ruleArray.getJSONObject(i)));
            }
        }
        // Stays null when the key is missing but becomes an empty map when it holds {}, so those
        // two inputs give different results.
        Map<String, List<PlayCondition>> placeConditions = null;
        JSONObject placeObject = json.optJSONObject("placeConditions");
        if (placeObject != null) {
            placeConditions = new HashMap<>();
            for (Iterator<String> it = placeObject.keys(); it.hasNext(); ) {
                String slotId = it.next();
                JSONArray conditionArray = placeObject.getJSONArray(slotId);
                List<PlayCondition> conditions = new ArrayList<>();
                for (int i = 0; i < conditionArray.length(); i++) {
                    conditions.add(new PlayCondition(conditionArray.getJSONObject(i)));
                }
                placeConditions.put(slotId, conditions);
            }
        }
        // Unlike the lists, a missing or non-object mediaConfig throws JSONException here.
        MediaConfig mediaConfig = new MediaConfig(json.getJSONObject("mediaConfig"));
        return new AdFetchResult(ads, rules, placeConditions, mediaConfig);
    }

    public Ad parseAd(String adJson) throws JSONException {
        return new Ad(new JSONObject(adJson));
    }
}
