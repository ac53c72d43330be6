// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.app;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's service registry. A lookup without a filter finds services registered without a
 * "scope"; a filter must match the registration's properties.
 */
public class AppContext {
    private static class Entry {
        Class<?>[] types;
        Object service;
        Map<String, String> props;
    }

    private final List<Entry> mEntries = new CopyOnWriteArrayList<Entry>();

    public <T> T getService(Class<T> type) {
        return getService(type, null);
    }

    public <T> T getService(Class<T> type, Map<String, String> filter) {
        for (Entry e : mEntries) {
            boolean matches = false;
            for (Class<?> t : e.types) {
                matches |= t == type;
            }
            if (filter == null || filter.isEmpty()) {
                matches &= !e.props.containsKey("scope");
            } else {
                for (Map.Entry<String, String> f : filter.entrySet()) {
                    matches &= f.getValue().equals(e.props.get(f.getKey()));
                }
            }
            if (matches) {
                return type.cast(e.service);
            }
        }
        return null;
    }

    public ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> props) {
        final Entry e = new Entry();
        e.types = types;
        e.service = service;
        e.props = props != null ? props : Collections.<String, String>emptyMap();
        mEntries.add(0, e);
        return new ServiceRegistration() {
            public void unregister() {
                mEntries.remove(e);
            }
        };
    }
}
