package com.yunos.cloudkit.tools;

import com.ut.mini.IUTCrashCaughtListener;

/**
 * Listens for the crashes UT catches.
 */
public class CrashUtils implements IUTCrashCaughtListener {
}
