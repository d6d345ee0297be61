package com.adjust.sdk;

/** Stand-in for the Adjust SDK's log levels (see Adjust). */
public enum LogLevel
{
    /**
     * Only two of the SDK's levels are here.
     */
    DEBUG,
    INFO
}
