package com.lanralin.snapmobileandroid.fragments.tabs.dummy;

/**
 * Holds the item type that MoreFragment.OnMoreFragmentInteractionListener passes on.
 */
public class DummyContent {

    /**
     * One entry of a list: an id, the text shown, and its details.
     */
    public static class DummyItem {
        public final String id;
        public final String content;
        public final String details;

        public DummyItem(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
