// Stand-in for the UT analytics SDK (com.ut.mini): records the hits it is given; only the called members.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers an event name and properties in one map; each build returns a copy.
 */
public class UTHitBuilders {
    public static class UTCustomHitBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public UTCustomHitBuilder(String eventName) {
            mHit.put("event", eventName);
        }

        public void setProperties(Map<String, String> properties) {
            if (properties != null) {
                mHit.putAll(properties);
            }
        }

        public void setProperty(String key, String value) {
            mHit.put(key, value);
        }

        public void setDurationOnEvent(long duration) {
            mHit.put("duration", String.valueOf(duration));
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
