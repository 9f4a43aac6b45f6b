package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.context.ContextSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The rule that picks the ad for a slot: among the cached ads the slot's place conditions name,
 * those the validator accepts now and whose next playable time has come, one at random.
 */
public class AdSelectionPolicy {
    public final AdValidator validator;
    public final ContextSource contextSource;
    public final Random random;
    public final StateHolder stateHolder;

    public AdSelectionPolicy(AdValidator validator, ContextSource contextSource, Random random, StateHolder stateHolder) {
        this.validator = validator;
        this.contextSource = contextSource;
        this.random = random;
        this.stateHolder = stateHolder;
    }

    // The picked ad, or null when none fits.
    public Ad select(AdInventory inventory, String slotId, long now) {
        List<PlayCondition> conditions = inventory.placeConditions.get(slotId);
        if (conditions == null) {
            return null;
        }
        List<Ad> candidates = new ArrayList<>();
        for (PlayCondition condition : conditions) {
            for (Ad ad : inventory.ads) {
                if (ad.id.equals(condition.adId) && isPlayable(inventory, ad, now) && !candidates.contains(ad)) {
                    candidates.add(ad);
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(this.random.nextInt(candidates.size()));
    }

    private boolean isPlayable(AdInventory inventory, Ad ad, long now) {
        Long nextPlayable = inventory.nextPlayableTimestamps.get(ad.id);
        return (nextPlayable == null || nextPlayable <= now) && this.validator.isPlayable(ad, now);
    }
}
