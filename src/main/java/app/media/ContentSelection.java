/*
 * Process-wide selection list of ContentItemData, reached through the singleton that getInstance
 * creates on first use. Items are matched by title, ignoring case: add replaces an entry with the
 * same title instead of duplicating it, remove drops every entry with that title, and isSelected
 * checks for one. getSelected returns the live list, so callers' changes go straight into the
 * shared state, while setContents swaps in a copy.
 */
package app.media;

import com.lornelio.moviebox.data.ContentItemData;

import java.util.ArrayList;

public class ContentSelection {
    private static ContentSelection _instance = null;
    private ArrayList<ContentItemData> m_lstSelectItemData = new ArrayList<ContentItemData>();

    private ContentSelection() {
    }

    public static ContentSelection getInstance() {
        if (_instance == null) {
            _instance = new ContentSelection();
        }
        return _instance;
    }

    public void remove(ContentItemData item) {
        if (item == null) {
            return;
        }
        if (m_lstSelectItemData != null && m_lstSelectItemData.size() > 0) {
            // Iterates over a copy so entries can be removed from the real list without a
            // ConcurrentModificationException.
            for (ContentItemData data : new ArrayList<ContentItemData>(m_lstSelectItemData)) {
                if (data.getTitle().equalsIgnoreCase(item.getTitle())) {
                    m_lstSelectItemData.remove(data);
                }
            }
        }
    }

    public void add(ContentItemData item) {
        if (item == null) {
            return;
        }
        if (m_lstSelectItemData == null) {
            m_lstSelectItemData = new ArrayList<ContentItemData>();
        }
        // Finds the first entry with a matching title; a match is overwritten in place, keeping
        // its position, and otherwise the item is appended.
        ArrayList<ContentItemData> lstItems = new ArrayList<ContentItemData>(m_lstSelectItemData);
        int index = -1;
        for (int i = 0; i < lstItems.size(); i++) {
            if (lstItems.get(i).getTitle().equalsIgnoreCase(item.getTitle())) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            m_lstSelectItemData.add(item);
        } else {
            m_lstSelectItemData.set(index, item);
        }

    }

    public boolean isSelected(ContentItemData item) {
        if (item == null) {
            return false;
        }
        if (m_lstSelectItemData != null && m_lstSelectItemData.size() > 0) {
            for (ContentItemData data : m_lstSelectItemData) {
                if (data.getTitle().equalsIgnoreCase(item.getTitle())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<ContentItemData> getSelected() {
        // Returns the stored list itself, not a copy.
        return m_lstSelectItemData;
    }

    public void clear() {
        m_lstSelectItemData.clear();
    }

    /**
     * Replaces the selection with a copy of the given items, for example the queue handed to the
     * player.
     */
    public void setContents(ArrayList<ContentItemData> items) {
        m_lstSelectItemData = new ArrayList<ContentItemData>(items);
    }
}
