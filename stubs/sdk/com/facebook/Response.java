/*
 * Stand-in for a Graph API response; the stand-in request carries nothing in it.
 */
package com.facebook;

public class Response {
}
