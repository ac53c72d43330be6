// Stand-in for the UT analytics SDK (com.ut.mini): records the hits it is given; only the called members.
package com.ut.mini;

/** Signs the hits sent for one app key. */
public interface IUTRequestAuthentication {
}
