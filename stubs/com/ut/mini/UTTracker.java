// Stand-in for the UT analytics SDK (com.ut.mini): records the hits it is given; only the called members.
package com.ut.mini;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UTTracker {
    private final List<Map<String, String>> mHits = new CopyOnWriteArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    /** The hits sent so far. */
    public List<Map<String, String>> hits() {
        return mHits;
    }
}
