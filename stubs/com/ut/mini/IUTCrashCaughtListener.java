// Stand-in for the UT analytics SDK (com.ut.mini): records the hits it is given; only the called members.
package com.ut.mini;

/** Told of crashes the tracker sees. */
public interface IUTCrashCaughtListener {
}
