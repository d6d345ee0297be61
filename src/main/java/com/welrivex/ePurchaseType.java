package com.welrivex;

/** What a purchase response is for; its ordinal crosses to the game. */
public enum ePurchaseType {
    /**
     * The game reads the ordinal: PT_PURCHASE is 0 and PT_RESTORE is 1.
     */
    PT_PURCHASE,
    PT_RESTORE
}
