/*
 * Holds one stored count row. The id, user and app are fixed at construction, while the count can
 * only grow, one step per incCount call.
 */
package org.brineto.enerfy;

/**
 * The count of a user's type 0 notes for one app.
 */
public class EnerfyNoteHead {
    private final long mId;
    private final int mUserId;
    private final int mAppId;
    private int mCount;

    public EnerfyNoteHead(long id, int userId, int appId, int count) {
        mId = id;
        mUserId = userId;
        mAppId = appId;
        mCount = count;
    }

    public void incCount() {
        ++mCount;
    }

    public int getUserId() {
        return mUserId;
    }

    public int getAppId() {
        return mAppId;
    }

    public int getCount() {
        return mCount;
    }
}
