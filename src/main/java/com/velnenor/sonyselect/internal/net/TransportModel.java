/*
 * Value objects that WebConnection builds from parsed server JSON and returns to callers: a config
 * flag, a channel with its ordered item lists, and each list's items as a type plus raw JSON. Each
 * constructor copies from a ServerModel source. Channel, ItemList and Item accept a null source
 * and still produce an object, with null or default fields. Channel keeps modified and etag
 * mutable so they can be updated after construction.
 */
package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonItem;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonLink;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonList;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.List;

public final class TransportModel {

    public static class Config {
        public final boolean personalDataAllowed;

        /**
         * Dereferences config, so a null argument throws NullPointerException.
         */
        public Config (ServerModel.Config config){
            this.personalDataAllowed = config.personalDataAllowed;
        }
    }

    public static final class Channel {
        public final String name;
        final String url;
        public final ItemList[] lists;
        public String etag;
        public boolean modified;

        /**
         * modified and etag are kept even when channelLink or itemLists is null, in which case
         * name, url and lists are all null. Otherwise name comes from the link id, url from its
         * href, and lists keeps the order of itemLists.
         */
        Channel(JsonLink channelLink, List<ItemList> itemLists, boolean modified, String etag) {
            this.modified = modified;
            this.etag = etag;
            if (channelLink == null || itemLists == null) {
                this.name = null;
                this.url = null;
                this.lists = null;
            } else {
                this.name = channelLink.id;
                this.url = channelLink.href;
                this.lists = itemLists.toArray(new ItemList[0]);
            }
        }
    }

    public static final class ItemList {
        public final int order;
        public final int maxAge;
        public final int retryAfter;
        public final boolean failed;
        public final String etag;
        public final boolean changed;
        public final String key;
        public final String trackingName;
        public final String title;
        public final String[] types;
        public final Item[] items;

        ItemList(JsonList sourceList) {
            // Null checking due to if sourceList is null the object should still be created

            if (sourceList == null) {
                this.title = null;
                this.trackingName = null;
                this.key = null;
                this.etag = null;
                this.types = null;
                this.items = null;
                // With no source, the list gets ItemListInfo.DEFAULT_MAX_AGE and no retry delay,
                // and it is neither changed nor failed.
                this.maxAge = ItemListInfo.DEFAULT_MAX_AGE;
                this.retryAfter = 0;
                this.order = 0;
                this.changed = false;
                this.failed = false;
            } else {
                this.order = sourceList.order;
                this.maxAge = sourceList.maxAge;
                this.retryAfter = sourceList.retryAfter;
                this.failed = sourceList.failed;
                this.changed = sourceList.changed;
                this.etag = sourceList.etag;
                this.key = sourceList.key;
                this.trackingName = sourceList.trackingName;
                this.title = sourceList.title;
                // For a present source, types and items are never null: missing or empty input
                // becomes a zero-length array.
                this.types
                        = sourceList.types == null ? new String[0] : sourceList.types.toArray(new String[0]);
                if (Utils.isEmpty(sourceList.items)) {
                    this.items = new Item[0];
                } else {
                    this.items = new Item[sourceList.items.size()];
                    // Each JSON item is wrapped in order, so items[i] matches
                    // sourceList.items.get(i).
                    for (int i = 0; i < sourceList.items.size(); ++i) {
                        this.items[i] = new Item(sourceList.items.get(i));
                    }
                }
            }
        }

        /**
         * True only for a positive retry delay: retryAfter 30 gives true, while 0 or a negative
         * value gives false.
         */
        public boolean isPending() {
            return retryAfter > 0;
        }
    }

    public static final class Item {
        public final String type;
        public final String json;

        Item(final JsonItem sourceItem) {
            if (sourceItem == null) {
                this.type = null;
                this.json = null;
            } else {
                this.type = sourceItem.type;
                this.json = sourceItem.json;
            }
        }
    }
}
