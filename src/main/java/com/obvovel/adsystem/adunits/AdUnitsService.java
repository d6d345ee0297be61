/*
 * Keeps a map from AdUnitId to AdUnit, filled by the subclass's CreateAdUnit whenever SetAdUnitIds
 * brings in a new id; until then every lookup finds nothing. The map's own monitor guards only
 * brief lookups and copies, and calls on a unit mostly run outside it. Load and Show lock the unit
 * itself, so their state check and action run as one step against other callers of those methods.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService {
    public interface AdUnit {
        public AdUnitId GetId();

        public void Load();
        public boolean Show();
        public boolean IsLoading();
        public boolean IsLoaded();
        public boolean IsShowing();

        public @Nullable String GetRewardCurrency();
        public float GetRewardAmount();

        public void SetPlayerId(@Nullable String playerId);
    }

    /**
     * Called while the map lock is held, and only for ids not already present.
     */
    public abstract AdUnit CreateAdUnit(@NonNull AdUnitId id);

    /**
     * An unknown or null id gives null; the lock covers only the lookup, not the call to the unit.
     */
    public @Nullable String GetRewardCurrency(@Nullable AdUnitId id) {
        AdUnit adUnit;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if (adUnit != null) {
            return adUnit.GetRewardCurrency();
        }

        return null;
    }

    /**
     * An unknown or null id gives 0.
     */
    public float GetRewardAmount(@Nullable AdUnitId id) {
        AdUnit adUnit;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if (adUnit != null) {
            return adUnit.GetRewardAmount();
        }

        return 0.0f;
    }

    /**
     * Guarded by synchronizing on the map itself; subclasses touching it must do the same.
     */
    @NonNull
    protected final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();

    /**
     * Starts a load only when the unit is neither loaded nor loading, checking and loading under
     * the unit's lock.
     */
    public void Load(@Nullable AdUnitId id) {
        AdUnit adUnit;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if (adUnit != null) {
            synchronized (adUnit) {
                if (!adUnit.IsLoaded() && !adUnit.IsLoading()) {
                    adUnit.Load();
                }
            }
        }
    }

    public boolean Show(@Nullable AdUnitId id) {
        Map<AdUnitId, AdUnit> adUnitsCopy;

        synchronized (adUnits) {
            // A snapshot lets the search and Show run without holding the map lock.
            adUnitsCopy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;

        if (id == null) {
            // With a null id the first loaded unit in HashMap iteration order is chosen, and that
            // order is unspecified.
            for (AdUnit adUnitCandidate : adUnitsCopy.values()) {
                if (adUnitCandidate.IsLoaded()) {
                    adUnit = adUnitCandidate;
                    break;
                }
            }
        } else {
            adUnit = adUnitsCopy.get(id);
        }

        if (adUnit != null) {
            synchronized (adUnit) {
                // Rechecked under the unit's lock, because its state may have changed since the
                // search.
                if (adUnit.IsLoaded() && !adUnit.IsShowing()) {
                    return adUnit.Show();
                }
            }
        }

        return false;
    }

    /**
     * Selects a unit as Show does but takes no unit lock, so the answer can be stale by the time
     * Show runs.
     */
    public boolean IsAvailable(@Nullable AdUnitId id) {
        Map<AdUnitId, AdUnit> adUnitsCopy;

        synchronized (adUnits) {
            adUnitsCopy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;

        if (id == null) {
            for (AdUnit adUnitCandidate : adUnitsCopy.values()) {
                if (adUnitCandidate.IsLoaded()) {
                    adUnit = adUnitCandidate;
                    break;
                }
            }
        } else {
            adUnit = adUnitsCopy.get(id);
        }

        return adUnit != null && adUnit.IsLoaded();
    }

    public void OnPlayerIdChanged(@Nullable String playerId) {
        synchronized (adUnits) {
            for (AdUnit adUnit : adUnits.values()) {
                // SetPlayerId runs on every unit while the map lock is held.
                adUnit.SetPlayerId(playerId);
            }
        }
    }

    /**
     * Existing units whose ids stay keep their state. E.g. current {A,B} with list [B,C]: A is
     * removed, B kept, C created. contains uses AdUnitId.equals, so id and category must both
     * match, and a duplicate in the list creates only one unit.
     */
    public void SetAdUnitIds(@NonNull List<AdUnitId> adUnitIds) {
        synchronized (adUnits) {
            Iterator<Map.Entry<AdUnitId, AdUnit>> iterator = adUnits.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<AdUnitId, AdUnit> entry = iterator.next();
                if (!adUnitIds.contains(entry.getKey())) {
                    iterator.remove();
                }
            }

            for (AdUnitId adUnitId : adUnitIds) {
                if (!adUnits.containsKey(adUnitId)) {
                    adUnits.put(adUnitId, CreateAdUnit(adUnitId));
                }
            }
        }
    }

    @NonNull
    public Map<AdUnitId, AdUnit> GetAdUnits() {
        synchronized (adUnits) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new HashMap<>(adUnits);
        }
    }

    @NonNull
    public ArrayList<AdUnitId> GetAllAdUnitIds() {
        ArrayList<AdUnitId> adZonesIds = new ArrayList<>();
        synchronized (adUnits) {
            adZonesIds.addAll(adUnits.keySet());
            return adZonesIds;
        }
    }

    @NonNull
    public JSONArray GetAllAdUnitIdsJson() {
        JSONArray adZonesIds = new JSONArray();
        synchronized (adUnits) {
            for (AdUnitId adZoneId : adUnits.keySet()) {
                // Each id is stored by its toString form, not as a nested object.
                adZonesIds.put(adZoneId.toString());
            }
            return adZonesIds;
        }
    }
}
