package com.facebook;

/**
 * Stand-in for a Graph API response; the stand-in request carries nothing in it.
 */
public class Response {
}
