package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

/**
 * What the missed-call notification shows: a title ("Missed call" or "Missed calls(n)"), a
 * subtitle ("+" and the number), the caller's display name and, for calls that came in under an
 * alias, the number the alias stands for.
 */
public class RecentRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String subtitle;
    private String contactName;
    private String aliasNumber;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public String getStatus() {
        return title;
    }

    public String getDisplayName() {
        return contactName;
    }

    /**
     * The number to call back: the subtitle ("+" and the number).
     */
    public String getNumber() {
        return subtitle;
    }

    /**
     * The number to look the caller up by: the alias number if there is one, else the subtitle
     * without "+"; null when neither is there.
     */
    public String getNormalizedNumber() {
        if (aliasNumber != null && !aliasNumber.isEmpty()) {
            return aliasNumber;
        }
        if (subtitle == null || subtitle.isEmpty() || "+".equals(subtitle)) {
            return null;
        }
        return subtitle.startsWith("+") ? subtitle.substring(1) : subtitle;
    }
}
