/*
 * Properties table that lowercases every key on lookup, containsKey and put, so "Foo" and "FOO"
 * reach the same entry and a mixed-case put can later be found with any casing.
 */
package com.bosch.myspin.serversdk;

import java.util.Properties;

public final class CaseInsensitiveProperties extends Properties {

    public CaseInsensitiveProperties() {
    }

    @Override
    public final String getProperty(final String key) {
        return super.getProperty(key.toLowerCase());
    }

    @Override
    public final String getProperty(final String key,
                                    final String defaultValue) {
        return super.getProperty(key.toLowerCase(), defaultValue);
    }

    @Override
    public final synchronized boolean containsKey(final Object key) {
        return super.containsKey(((String) key).toLowerCase());
    }

    @Override
    public final Object put(final Object key,
                            final Object value) {
        // A key that is not a String fails with ClassCastException, and a null key throws
        // NullPointerException before reaching the table.
        return super.put(((String) key).toLowerCase(), value);
    }
}
