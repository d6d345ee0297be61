package com.welrivex;

/** How a purchase ended; its ordinal crosses to the game. */
public enum ePurchaseStatus {
    /**
     * The game reads the ordinal, so reordering these changes what it receives; add new values
     * last.
     */
    PS_PURCHASE_OK,
    PS_PURCHASE_CANCELED,
    PS_PURCHASE_ERROR
}
