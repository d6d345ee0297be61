package com.welrivex;

/** Who validates purchases; the game picks it by ordinal. */
public enum eValidationService {
    /**
     * Picked by ordinal: VS_NONE is 0 and VS_GCS_SERVER is 1. Keep this order.
     */
    VS_NONE,
    VS_GCS_SERVER
}
