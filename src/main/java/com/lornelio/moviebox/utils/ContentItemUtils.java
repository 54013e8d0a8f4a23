package com.lornelio.moviebox.utils;

import com.lornelio.moviebox.data.ContentItemData;

import java.util.ArrayList;

/**
 * Process-wide list of selected items, keyed by hid compared case-insensitively. The instance is
 * created lazily on first access.
 */
public class ContentItemUtils {
    private static ContentItemUtils _instance = null;
    private ArrayList<ContentItemData> m_lstSelectItemData = new ArrayList<ContentItemData>();

    private ContentItemUtils() {
    }

    public static ContentItemUtils getInstance() {
        if (_instance == null) {
            _instance = new ContentItemUtils();
        }
        return _instance;
    }

    public void removeSelectItemData(ContentItemData item) {
        if (item == null) {
            return;
        }
        if (m_lstSelectItemData != null && m_lstSelectItemData.size() > 0) {
            // Iterates over a copy so that removing from the live list does not throw
            // ConcurrentModificationException. Every entry with a matching hid is removed.
            for (ContentItemData data : new ArrayList<ContentItemData>(m_lstSelectItemData)) {
                if (data.getHid().equalsIgnoreCase(item.getHid())) {
                    m_lstSelectItemData.remove(data);
                }
            }
        }
    }

    public void addSelectItemData(ContentItemData item) {
        if (item == null) {
            return;
        }
        if (m_lstSelectItemData == null) {
            m_lstSelectItemData = new ArrayList<ContentItemData>();
        }
        ArrayList<ContentItemData> lstItems = new ArrayList<ContentItemData>(m_lstSelectItemData);
        int index = -1;
        for (int i = 0; i < lstItems.size(); i++) {
            if (lstItems.get(i).getHid().equalsIgnoreCase(item.getHid())) {
                index = i;
                break;
            }
        }
        // New hids are appended. An existing hid is replaced in place, so list order and the
        // one-entry-per-hid rule are kept.
        if (index == -1) {
            m_lstSelectItemData.add(item);
        } else {
            m_lstSelectItemData.set(index, item);
        }

    }

    public boolean isExistItemData(ContentItemData item) {
        if (item == null) {
            return false;
        }
        if (m_lstSelectItemData != null && m_lstSelectItemData.size() > 0) {
            for (ContentItemData data : m_lstSelectItemData) {
                if (data.getHid().equalsIgnoreCase(item.getHid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list itself, so changes made by the caller affect the shared selection.
     */
    public ArrayList<ContentItemData> getContentItemData() {
        return m_lstSelectItemData;
    }

    public void clearAllContents() {
        m_lstSelectItemData.clear();
    }
}
