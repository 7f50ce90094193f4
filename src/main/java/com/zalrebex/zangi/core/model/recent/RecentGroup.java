package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the recents list: consecutive calls with the same number on the same day and of the
 * same missed/not-missed kind (RecentsManager.getRecentItems). Type and date are those of the
 * first call.
 */
public class RecentGroup implements Serializable {
    private String remoteUri;
    private RecentCallType type;
    private long date;
    private String formattedDate;
    private final List<RecentCall> calls = new ArrayList<RecentCall>();

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public RecentCallType getType() {
        return type;
    }

    public void setType(RecentCallType type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    /**
     * The remote number without any "@domain".
     */
    public String getPhoneNumber() {
        return PhoneNumberUtils.stripDomain(remoteUri);
    }

    public String getNumber() {
        return getPhoneNumber();
    }

    /**
     * The display name of the first call that has one, else the number.
     */
    public String getName() {
        for (RecentCall call : calls) {
            if (call.getDisplayName() != null && !call.getDisplayName().isEmpty()) {
                return call.getDisplayName();
            }
        }
        return getPhoneNumber();
    }

    public void addCall(RecentCall call) {
        calls.add(call);
    }

    public List<RecentCall> getCalls() {
        return calls;
    }

    public int getCount() {
        return calls.size();
    }
}
