/*
 * Carries the parts of a backend error answer to SyncListener.onSyncError. The getters are public
 * but the setters are package-private, so only code in the synchronization package fills an
 * instance, and any field never set stays null.
 */
package com.velnenor.sonyselect.api.synchronization;

import com.velnenor.sonyselect.api.content.Link;

import java.util.List;

/**
 * Error information sent by the storefront backend when a synchronization fails,
 * see {@link SyncListener#onSyncError(SyncError)}.
 */
public class SyncError {

    private String systemShutdown;
    private String errorMessage;
    private String endUserTitle;
    private String endUserMessage;
    /**
     * The links from the error answer, stored and returned as given; null until setLinks is
     * called.
     */
    private List<Link> links;

    public String getSystemShutdown() {
        return systemShutdown;
    }

    void setSystemShutdown(final String systemShutdown) {
        this.systemShutdown = systemShutdown;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEndUserTitle() {
        return endUserTitle;
    }

    void setEndUserTitle(final String endUserTitle) {
        this.endUserTitle = endUserTitle;
    }

    public String getEndUserMessage() {
        return endUserMessage;
    }

    void setEndUserMessage(final String endUserMessage) {
        this.endUserMessage = endUserMessage;
    }

    public List<Link> getLinks() {
        return links;
    }

    void setLinks(final List<Link> links) {
        this.links = links;
    }
}
