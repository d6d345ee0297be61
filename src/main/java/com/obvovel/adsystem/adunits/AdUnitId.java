/*
 * Immutable key that pairs an ad unit's string id with its category. Equality and hash use both
 * fields, so the same id under two categories makes two distinct keys in AdUnitsService's map.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;

import java.util.Objects;

public class AdUnitId {
    @NonNull
    private final String id;

    @NonNull
    private final String category;

    public AdUnitId(@NonNull String id, @NonNull String category) {
        this.id = id;
        this.category = category;
    }

    @NonNull
    public String GetStringId() {
        return id;
    }

    @NonNull
    public String GetCategory() {
        return category;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdUnitId)) return false;
        AdUnitId adUnitId = (AdUnitId) o;
        return Objects.equals(id, adUnitId.id) &&
                Objects.equals(category, adUnitId.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, category);
    }

    @NonNull
    @Override
    public String toString() {
        // Gives e.g. "{ id='a', category='b' }", the form GetAllAdUnitIdsJson puts into its array.
        return "{ id='" + id + '\'' +
                ", category='" + category + '\'' + " }";
    }
}
