/*
 * The recent-call list: grouped read, add, remove by id and clear.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentGroup;

import java.util.List;

public interface RecentService extends ServiceState {

    /**
     * sorted selects whether the groups come back ordered.
     */
    public List<RecentGroup> getRecentItems(boolean sorted);

    void clearRecents();

    void addRecent(RecentCall recentCall, boolean add);

    void removeRecent(String recentId);

}
