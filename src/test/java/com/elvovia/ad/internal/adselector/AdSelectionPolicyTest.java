/*
 * Checks how AdSelectionPolicy picks an ad for one slot at a fixed time. Only ads named by the
 * slot's play conditions, accepted by the validator and past their next playable time become
 * candidates, and the injected random source picks one of them. Each test builds ads and
 * conditions from JSON and passes them through select into a one-place inventory. It then asserts
 * which ad comes back, or null when none qualifies.
 */
package com.elvovia.ad.internal.adselector;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.context.ContextSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AdSelectionPolicyTest {

    private static final long NOW = 1_000_000L;

    // Always picks the last candidate, so the order of the candidates shows which ads qualified.
    private final Random lastIndex = new Random() {
        @Override
        public int nextInt(int bound) {
            // nextInt(n) gives n - 1, the top of its range: with three candidates it returns index
            // 2.
            return bound - 1;
        }
    };

    private final AdSelectionPolicy policy = new AdSelectionPolicy(
            new AdValidator(new FiveAdConfig("app")), new ContextSource(), lastIndex, new StateHolder(new Logger()));

    private static Ad ad(int creativeId, boolean withImage) throws Exception {
        String timing = "{\"timing\": {\"playTime\": 0, \"visibleRatio\": 0.5, \"visibleTime\": 0}, \"type\": 2}";
        // Campaign 1 is fixed, so the creative id alone tells the ads apart; withImage false
        // leaves out the image object, which is what the first test relies on the validator
        // rejecting.
        return new Ad(new JSONObject("{\"id\": {\"campaignId\": 1, \"creativeId\": " + creativeId + "},"
                + " \"creativeType\": 2, \"size\": {\"width\": 16, \"height\": 9},"
                + (withImage ? " \"image\": {\"id\": \"i\", \"url\": \"http://127.0.0.1/i.png\"}," : "")
                + " \"impression\": " + timing + ", \"viewableImpression\": " + timing + "}"));
    }

    private static PlayCondition condition(int creativeId) throws Exception {
        return new PlayCondition(new JSONObject("{\"adId\": {\"campaignId\": 1, \"creativeId\": " + creativeId + "}}"));
    }

    /**
     * Each call builds a fresh inventory with the given conditions under the place name "slot" and
     * selects for that name at NOW.
     */
    private Ad select(List<Ad> ads, Map<AdId, Long> nextPlayable, List<PlayCondition> slotConditions) {
        Map<String, List<PlayCondition>> places = new HashMap<>();
        places.put("slot", slotConditions);
        return policy.select(new AdInventory(ads, nextPlayable, places), "slot", NOW);
    }

    @Test
    public void picksOnlyAdsTheSlotNamesAndTheValidatorAccepts() throws Exception {
        Ad named = ad(1, true);
        Ad notNamed = ad(2, true);
        Ad noImage = ad(3, false);
        List<Ad> ads = Arrays.asList(named, notNamed, noImage);

        // Ad 2 is not in the slot and ad 3 has no image. Had ad 3 been a candidate, the last-index
        // source would have picked it over ad 1, so getting ad 1 shows it was dropped.
        assertSame(named, select(ads, new HashMap<AdId, Long>(), Arrays.asList(condition(1), condition(3))));
        // A slot without place conditions, or whose ads are all gone, gets none.
        assertNull(policy.select(new AdInventory(ads, new HashMap<AdId, Long>(),
                new HashMap<String, List<PlayCondition>>()), "slot", NOW));
        // Creative 4 matches no ad in the list.
        assertNull(select(ads, new HashMap<AdId, Long>(), Collections.singletonList(condition(4))));
    }

    @Test
    public void skipsAnAdUntilItsNextPlayableTime() throws Exception {
        Ad first = ad(1, true);
        Ad second = ad(2, true);
        List<Ad> ads = Arrays.asList(first, second);
        List<PlayCondition> both = Arrays.asList(condition(1), condition(2));
        Map<AdId, Long> nextPlayable = new HashMap<>();

        // A next playable time one past NOW keeps the ad waiting.
        nextPlayable.put(second.id, NOW + 1);
        assertSame(first, select(ads, nextPlayable, both));
        // From its next playable time on it is a candidate again: the last one, which the given
        // random source picks.
        nextPlayable.put(second.id, NOW);
        assertSame(second, select(ads, nextPlayable, both));
        nextPlayable.put(first.id, NOW + 1);
        nextPlayable.put(second.id, NOW + 1);
        // With both ads waiting there is no candidate at all.
        assertNull(select(ads, nextPlayable, both));
    }
}
