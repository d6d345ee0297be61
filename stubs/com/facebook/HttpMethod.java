package com.facebook;

/** Stand-in for the Facebook SDK's Graph methods (see FacebookSdk). */
public enum HttpMethod
{
    GET,
    POST,
    DELETE
}
