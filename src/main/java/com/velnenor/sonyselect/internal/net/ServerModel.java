package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * The JSON documents of the storefront backend, mapped by Gson. The JSON names are the
 * fields' names.
 * {@hide}
 */
public final class ServerModel {

    private ServerModel() {
        // Holder of the model classes
    }

    /**
     * The root document: links to the channel list ("channels") and the config ("config").
     */
    public static final class Root {
        public List<JsonLink> links;

        public JsonLink getLink(final String rel) {
            return getFirstLink(links, rel);
        }
    }

    /**
     * The list of channels: a link for each channel, whose id is the channel's name.
     */
    public static final class ChannelList {
        public List<JsonLink> channels;
        public String etag;

        public JsonLink getChannelLinkById(final String id) {
            if (id != null && !Utils.isEmpty(channels)) {
                for (JsonLink link : channels) {
                    if (id.equals(link.id)) {
                        return link;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A channel with the links to its item lists.
     */
    public static final class Channel {
        public String name;
        public String etag;
        public boolean modified;
        public List<JsonListLink> lists;
    }

    /**
     * A channel's link to one of its item lists (rel "items" or "personalitems").
     */
    public static final class JsonListLink {
        public String title;
        public List<JsonLink> links;
        public String etag;

        /**
         * The key of the list: the hash of its link's URL, without the query parameters that a
         * request adds. A channel's list is stored under it when fetched (see {@link WebConnection}).
         */
        public String getKey() {
            JsonLink link = getFirstLink(links, "items");
            if (link == null) {
                link = getFirstLink(links, "personalitems");
            }
            return link != null ? Utils.calculateHash(link.href) : null;
        }
    }

    /**
     * An item list, as fetched or, for a list that needs no fetch, as known from its link.
     */
    public static final class JsonList {
        public List<JsonItem> items;
        public String etag;
        public int maxAge;
        public int retryAfter;
        public String key;
        public boolean failed;
        public boolean changed;
        public int order;
        public String title;
        public String trackingName;
        public List<String> types;

        public JsonList(final JsonListLink listLink) {
            if (listLink != null) {
                key = listLink.getKey();
                title = listLink.title;
            }
        }
    }

    /**
     * An item of a list; json holds the item's own JSON text.
     */
    public static final class JsonItem {
        public String type;
        public String json;
    }

    public static final class JsonLink implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public String title;
        public String rel;
        public String href;
    }

    /**
     * The body of an error answer (4xx/5xx).
     */
    public static final class JsonErrorMessage {
        public String systemShutdown;
        public String errorMessage;
        public String endUserMessage;
        public String endUserTitle;
        public List<JsonLink> errorMessageLinks;
    }

    /**
     * The config of an account: whether personal data is allowed, with the links
     * ("allowpersonaldata", "disallowpersonaldata") that change it.
     */
    public static final class Config {
        public boolean personalDataAllowed;
        public List<JsonLink> links;
    }

    public static JsonLink getFirstLink(final List<JsonLink> links, final String rel) {
        if (rel != null && !Utils.isEmpty(links)) {
            for (JsonLink link : links) {
                if (rel.equals(link.rel)) {
                    return link;
                }
            }
        }
        return null;
    }

    public static boolean hasLinkWithRel(final List<JsonLink> links, final String rel) {
        return getFirstLink(links, rel) != null;
    }
}
