/*
 * Holds a timeout flag and a retry count. tryAgain stays true while fewer than two attempts have
 * been counted, so two increaseTryCount calls exhaust it until reset clears both fields.
 */
package com.yy.pm.utils;

public class LdapTimeoutState {

    private boolean mOccurTimeout;
    private int mTryCount;

    private final int MAX_COUNT = 2;

    public void reset() {
        mTryCount = 0;
        mOccurTimeout = false;
    }

    public boolean hasOccurTimeout() {
        return mOccurTimeout;
    }

    public void setOccurTimeout(boolean occurTimeout) {
        mOccurTimeout = occurTimeout;
    }

    public boolean tryAgain() {
        return mTryCount < MAX_COUNT;
    }

    public void increaseTryCount() {
        mTryCount++;
    }

    @Override
    public String toString() {
        return "LdapTimeoutState{" +
                "mOccurTimeout=" + mOccurTimeout +
                ", mTryCount=" + mTryCount +
                ", MAX_COUNT=" + MAX_COUNT +
                '}';
    }
}
