package com.velnenor.sonyselect.api.content;

import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for items from the internal storefront database.
 */
public abstract class Item {

    public long id;

    public long listId;

    public String type;

    public List<Link> links;

    protected Item() {
        // Instantiated only through subclasses
    }

    /**
     * Finds the first link URL with the specified link relative relation.
     *
     * @param rel the link relation to find.
     * @return the URL for the link with specified relation or an empty string
     *         if no link could be found.
     */
    public String getLinkUrl(final String rel) {
        String url = "";
        if (!Utils.isEmpty(rel) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && rel.equals(link.rel)) {
                    url = !Utils.isEmpty(link.href) ? link.href : "";
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Finds the first link with the specified link relative relation.
     *
     * @param rel the link relation to find.
     * @return the link with specified relation or null if no link could be
     *         found.
     */
    public Link getLink(final String rel) {
        Link output = null;
        if (!Utils.isEmpty(rel) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && rel.equals(link.rel)) {
                    output = link;
                    break;
                }
            }
        }

        return output;
    }

    /**
     * Finds all link URLs with the specified link relative relation.
     *
     * @param rel the link relation to find.
     * @return the array with all URLS for the links with specified relation or
     *         an empty array if no link could be found.
     */
    public String[] getLinkUrls(final String rel) {
        List<String> urls = new ArrayList<String>();
        if (!Utils.isEmpty(rel) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && rel.equals(link.rel)) {
                    urls.add(link.href);
                }
            }
        }

        return urls.toArray(new String[0]);
    }

    public static final class Link {

        public String id;

        public String rel;

        public String href;

        private Link() {
            // Private constructor
        }

    }

}
