package com.velnenor.sonyselect.api.content;

/**
 * A link sent by the storefront backend, e.g. with an error message.
 */
public final class Link {

    private final String title;

    private final String rel;

    private final String href;

    public Link(final String title, final String rel, final String href) {
        this.title = title;
        this.rel = rel;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }
}
