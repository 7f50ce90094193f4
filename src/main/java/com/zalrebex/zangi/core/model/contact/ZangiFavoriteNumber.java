package com.zalrebex.zangi.core.model.contact;

/**
 * A number marked favorite, with the name of its contact (ContactStore.getFavoriteNumbers).
 * Ordered as ZangiNumber orders numbers.
 */
public class ZangiFavoriteNumber extends ZangiNumber {
    private String contactName;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
