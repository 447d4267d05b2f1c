package com.obvelor.lisa.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookie store that remembers the cookies dropped because they expired (a server expiring a cookie,
 * or clearExpired), so they can also be removed from the test state.
 */
public class LisaBasicCookieStore extends BasicCookieStore {

    private static final long serialVersionUID = 1L;

    private final List<Cookie> expiredCookies = new ArrayList<Cookie>();

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie != null && cookie.isExpired(new Date())) {
            expiredCookies.add(cookie);
        }
        super.addCookie(cookie);
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        if (date != null) {
            for (Cookie cookie : getCookies()) {
                if (cookie.isExpired(date)) {
                    expiredCookies.add(cookie);
                }
            }
        }
        return super.clearExpired(date);
    }

    /** The cookies dropped as expired since the last reset. */
    public synchronized List<Cookie> getExpiredCookies() {
        return new ArrayList<Cookie>(expiredCookies);
    }

    public synchronized void resetExpiredCookies() {
        expiredCookies.clear();
    }
}
