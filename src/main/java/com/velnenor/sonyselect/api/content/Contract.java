package com.velnenor.sonyselect.api.content;

import android.net.Uri;

import com.velnenor.sonyselect.internal.util.Utils;

/**
 * The contract between the client (Sony Select application) and the storefront
 * content provider.
 */
public final class Contract {

    private Contract() {
        // Private constructor
    }

    /**
     * Base class for database tables representation.
     */
    private abstract static class Table {

        protected static final String BASE_MIME_DIR =
                "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.";

        protected static final String BASE_MIME_ITEM =
                "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.";

    }

    /**
     * Table with base channel information.
     */
    public static final class ChannelTable extends Table {

        // CHECKSTYLE IGNORE ConstantNameCheck FOR NEXT 1 LINE
        public static final String NAME = "channel";

        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ChannelTable() {
            // Private constructor
        }

        public static final class Projection {

            public static final String ID = Column.ID;

            public static final String NAME = Column.NAME;

            public static final String ETAG = Column.ETAG;

            // Special projection
            public static final String KEY = "key";

        }

        static final class Column {

            public static final String ID = "_id";

            public static final String NAME = "name";

            public static final String ETAG = "etag";

        }

    }

    /**
     * Table with information about channel item lists.
     */
    public static final class ListTable extends Table {

        // CHECKSTYLE IGNORE ConstantNameCheck FOR NEXT 1 LINE
        public static final String NAME = "list";

        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ListTable() {
            // Private constructor
        }

        public static final class Projection {

            public static final String ID = Column.ID;

            public static final String KEY = Column.KEY;

            public static final String TITLE = Column.TITLE;

            public static final String TRACKING_NAME = Column.TRACKING_NAME;

            public static final String LAST_SYNC = Column.LAST_SYNC;

            public static final String DISPLAY_ORDER = ListChannelMap.Column.DISPLAY_ORDER;

            public static final String MAX_AGE = Column.MAX_AGE;

            public static final String ETAG = Column.ETAG;

            public static final String DO_SYNC = "do_sync";

            public static final String TYPES = Column.TYPES;

            public static final String STATUS = Column.STATUS;

        }

        static final class Column {

            public static final String ID = "_id";

            public static final String KEY = "key";

            public static final String TITLE = "title";

            public static final String TRACKING_NAME = "tracking_name";

            public static final String ETAG = "etag";

            public static final String TYPES = "types";

            public static final String MAX_AGE = "max_age";

            public static final String LAST_SYNC = "last_sync";

            public static final String STATUS = "status";

        }

    }

    /**
     * Table for list-channel relations.
     */
    public static final class ListChannelMap {

        // CHECKSTYLE IGNORE ConstantNameCheck FOR NEXT 1 LINE
        public static final String NAME = "listchannelmap";

        public static final class Column {

            public static final String CHANNEL_ID = "channel_id";

            public static final String LIST_ID = "list_id";

            public static final String DISPLAY_ORDER = "display_order";

        }

    }

    /**
     * Table with information about channel items.
     */
    public static final class ItemTable extends Table {

        // CHECKSTYLE IGNORE ConstantNameCheck FOR NEXT 1 LINE
        public static final String NAME = "item";

        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ItemTable() {
            // Private constructor
        }

        public static final class Projection {

            public static final String ID = Column.ID;

            public static final String TYPE = Column.TYPE;

            public static final String CONTENT = Column.CONTENT;

            public static final String LIST_ID = ItemListMap.Column.LIST_ID;

            public static final String DISPLAY_ORDER = ItemListMap.Column.DISPLAY_ORDER;

        }

        static final class Column {

            public static final String ID = "_id";

            public static final String TYPE = "type";

            public static final String CONTENT = "content";

        }

    }

    /**
     * Table for item-list relations.
     */
    static final class ItemListMap {

        // CHECKSTYLE IGNORE ConstantNameCheck FOR NEXT 1 LINE
        static final String NAME = "itemlistmap";

        static final class Column {

            static final String LIST_ID = "list_id";

            static final String ITEM_ID = "item_id";

            static final String DISPLAY_ORDER = "display_order";

        }

    }

    /**
     * The builders for the various content URIs.
     */
    public static final class ContentUri {

        /**
         * Path segment of the URI that resets the content.
         */
        static final String RESET = "reset";

        private static Uri channel = Uri.EMPTY;

        private static Uri list = Uri.EMPTY;

        private static Uri item = Uri.EMPTY;

        private static Uri map = Uri.EMPTY;

        static final String SEGMENT_LIST = "list";

        static final String SEGMENT_CHANNEL = "channel";

        static final String SEGMENT_NONEMPTY = "nonempty";

        static final String SEGMENT_KEY = "key";

        static final String SEGMENT_COUNT = "count";

        static final String SEGMENT_OFFSET = "offset";

        private ContentUri() {
            // Private constructor
        }

        /**
         * Builds the uri for the generic amount of channels.
         *
         * @param authority the provider authority.
         * @return the desired URI for the channels
         */
        private static final Uri getChannelUri(final String authority) {
            if (Utils.isEmpty(channel) && !Utils.isEmpty(authority)) {
                channel = Uri.parse("content://"
                        + authority
                        + "/"
                        + Contract.ChannelTable.NAME);
            }

            return channel;
        }

        /**
         * Builds the uri for the generic amount of lists.
         *
         * @param authority the provider authority.
         * @return the desired URI for the lists
         */
        private static final Uri getListUri(final String authority) {
            if (Utils.isEmpty(list) && !Utils.isEmpty(authority)) {
                list = Uri.parse("content://"
                        + authority
                        + "/"
                        + Contract.ListTable.NAME);
            }

            return list;
        }

        /**
         * Builds the uri for the generic amount of items.
         *
         * @param authority the provider authority.
         * @return the desired URI for the items
         */
        private static final Uri getItemUri(final String authority) {
            if (Utils.isEmpty(item) && !Utils.isEmpty(authority)) {
                item = Uri.parse("content://"
                        + authority
                        + "/"
                        + Contract.ItemTable.NAME);
            }

            return item;
        }

        /**
         * Builds the uri for the list-channel relation base.
         *
         * @param authority the provider authority.
         * @return the desired URI for the relations
         */
        private static final Uri getListChannelMapUri(final String authority) {
            if (Utils.isEmpty(map) && !Utils.isEmpty(authority)) {
                map = Uri.parse("content://"
                        + authority
                        + "/"
                        + Contract.ListChannelMap.NAME);
            }

            return map;
        }

        /**
         * Builds the uri for querying items in a specific list.
         *
         * @param authority the provider authority.
         * @param listId the id of the list to query.
         * @return the desired URI for all items belonging to the list
         */
        public static final Uri buildItemsForListUri(String authority, final long listId) {
            Uri uri = getItemUri(authority);
            if (!Utils.isEmpty(uri)) {
                String id = Long.toString(listId, 10);
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_LIST)
                        .appendPath(id)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for querying items in a specific list index
         * for given channel name.
         *
         * @param authority the provider authority.
         * @param channelName the name of the channel to query.
         * @param listIndex the index of the list in the channel.
         * @return the desired URI for all items belonging to the list
         */
        public static final Uri buildItemsForListAtIndexUri(String authority,
                final String channelName, final int listIndex) {
            Uri uri = getItemUri(authority);
            if (!Utils.isEmpty(uri) && !Utils.isEmpty(channelName)) {
                String index = Integer.toString(listIndex, 10);
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_CHANNEL)
                        .appendPath(channelName)
                        .appendPath(SEGMENT_LIST)
                        .appendPath(index)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for a specific item.
         *
         * @param authority the provider authority.
         * @param itemId the id of the item to query.
         * @return the desired URI for the specific item
         */
        public static final Uri buildItemUri(final String authority, final long itemId) {
            Uri uri = getItemUri(authority);
            if (!Utils.isEmpty(uri)) {
                String id = Long.toString(itemId, 10);
                uri = uri.buildUpon()
                        .appendPath(id)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for the generic amount of channels.
         *
         * @param authority the provider authority.
         * @return the desired URI for multiple channels
         */
        public static final Uri buildGenericChannelUri(final String authority) {
            return getChannelUri(authority);
        }

        /**
         * Builds the uri for the generic amount of lists.
         *
         * @param authority the provider authority.
         * @return the desired URI for all lists
         */
        public static final Uri buildGenericListUri(final String authority) {
            return getListUri(authority);
        }

        /**
         * Builds the uri for the generic amount of non-empty lists.
         *
         * @param authority the provider authority.
         * @return the desired URI for all non-empty lists
         */
        public static final Uri buildGenericNonEmptyListUri(final String authority) {
            Uri uri = getListUri(authority);
            if (!Utils.isEmpty(uri)) {
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_NONEMPTY)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for resetting the database used by the storefront.
         *
         * @param authority the provider authority.
         * @return the desired URI for reset of the database
         */
        public static final Uri buildResetUri(final String authority) {
            return Uri.parse("content://" + authority + "/" + RESET);
        }

        /**
         * Builds the uri for querying all the lists associated with a channel.
         *
         * @param authority the provider authority.
         * @param channel the key of the channel to query.
         * @return the desired URI for all lists belonging to a channel
         */
        public static final Uri buildListsForChannelUri(String authority, final String channel) {
            Uri uri = getListUri(authority);
            if (!Utils.isEmpty(uri) && !Utils.isEmpty(channel)) {
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_CHANNEL)
                        .appendPath(channel)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for updating the association between a channel and a
         * list.
         *
         * @param authority the provider authority.
         * @param channelKey the key of the channel for the association.
         * @param listKey the key of the list for the association.
         * @return the desired URI for the association
         */
        public static final Uri buildUpdateListChannelMapUri(String authority,
                final String channelKey, final String listKey) {
            Uri uri = getListChannelMapUri(authority);
            if (!Utils.isEmpty(uri) && !Utils.isAnyEmpty(channelKey, listKey)) {
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_LIST)
                        .appendPath(listKey)
                        .appendPath(SEGMENT_CHANNEL)
                        .appendPath(channelKey)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for querying all the non-empty lists associated with a
         * channel.
         *
         * @param authority the provider authority.
         * @param channel the key of the channel to query.
         * @return the desired URI for all non-empty lists belonging to a
         *         channel
         */
        public static final Uri buildNonEmptyListsForChannelUri(final String authority,
                final String channel) {
            Uri uri = getListUri(authority);
            if (!Utils.isEmpty(uri)) {
                if (!Utils.isEmpty(channel)) {
                    uri = uri.buildUpon()
                            .appendPath(SEGMENT_NONEMPTY)
                            .appendPath(SEGMENT_CHANNEL)
                            .appendPath(channel)
                            .build();
                } else {
                    uri = uri.buildUpon()
                            .appendPath(SEGMENT_NONEMPTY)
                            .build();
                }
            }
            return uri;
        }

        /**
         * Builds the uri for querying the subset of items on a given list
         * id.
         *
         * @param authority the provider authority.
         * @param listId the id of the list they belong to.
         * @param count the number of items to fetch.
         * @param offset the offset index.
         * @return the desired URI for the items
         */
        public static final Uri buildSubsetItemsUri(final String authority, final long listId,
                final int count, final int offset) {
            Uri uri = getItemUri(authority);
            if (!Utils.isEmpty(uri) && listId > 0L && offset >= 0) {
                final String listIdString = Long.toString(listId);
                final String countString = Integer.toString(count < 0 ?
                    Integer.MAX_VALUE : count);
                final String offsetString = Integer.toString(offset);
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_LIST)
                        .appendPath(listIdString)
                        .appendPath(SEGMENT_COUNT)
                        .appendPath(countString)
                        .appendPath(SEGMENT_OFFSET)
                        .appendPath(offsetString)
                        .build();
            }

            return uri;
        }

        /**
         * Builds the uri for retrieving a specific list based on id.
         *
         * @param authority the provider authority.
         * @param listId the id of the list to fetch.
         * @return the desired URI for the list
         */
        public static final Uri buildListUri(final String authority, final long listId) {
            Uri uri = getListUri(authority);
            if (!Utils.isEmpty(uri)) {
                String listIdString = Long.toString(listId);
                uri = uri.buildUpon()
                        .appendPath(listIdString)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for retrieving a list with a specific key.
         *
         * @param authority the provider authority.
         * @param listKey the key of the list to fetch.
         * @return the desired URI for the list
         */
        public static final Uri buildListWithKeyUri(final String authority, final String listKey) {
            Uri uri = getListUri(authority);
            if (!Utils.isEmpty(uri) && !Utils.isEmpty(listKey)) {
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_KEY)
                        .appendPath(listKey)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for retrieving a specific channel based on id.
         *
         * @param authority the provider authority.
         * @param channelId the id of the channel to fetch.
         * @return the desired URI for the channel
         */
        public static final Uri buildChannelUri(final String authority, final long channelId) {
            Uri uri = getChannelUri(authority);
            if (!Utils.isEmpty(uri)) {
                String channelIdString = Long.toString(channelId);
                uri = uri.buildUpon()
                        .appendPath(channelIdString)
                        .build();
            }
            return uri;
        }

        /**
         * Builds the uri for retrieving a channel with a specific name.
         *
         * @param authority the provider authority.
         * @param channelName the channel name to fetch.
         * @return the desired URI for the channel
         */
        public static final Uri buildChannelWithNameUri(final String authority,
                final String channelName) {
            Uri uri = getChannelUri(authority);
            if (!Utils.isEmpty(uri) && !Utils.isEmpty(channelName)) {
                uri = uri.buildUpon()
                        .appendPath(SEGMENT_KEY)
                        .appendPath(channelName)
                        .build();
            }
            return uri;
        }

    }

}
