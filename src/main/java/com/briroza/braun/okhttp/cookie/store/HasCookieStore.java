/*
 * Exposes the CookieStore an object keeps cookies in.
 */
package com.briroza.braun.okhttp.cookie.store;

public interface HasCookieStore
{
    CookieStore getCookieStore();
}
