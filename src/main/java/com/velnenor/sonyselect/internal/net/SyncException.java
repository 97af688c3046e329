/*
 * Carries a sync failure from the select server, either as a plain message or cause, or as
 * server-supplied error details parsed from a response body. The detail-based constructors store
 * the system-shutdown text, error text, end-user title and message, and the raw JSON links.
 * getLinks later converts those links into API Link objects. Setters let callers fill in or
 * override any detail after construction.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.content.Link;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonErrorMessage;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonLink;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = SyncException.class.getCanonicalName();

    private String systemShutdown;
    private String errorMessage;
    private String endUserMessage;
    private String endUserTitle;
    private List<JsonLink> links;

    public SyncException(String msg, Throwable cause){
        super(msg, cause);
    }

    public SyncException(String msg){
        super(msg);
    }

    public SyncException(Throwable cause){
        super(cause);
    }

    /**
     * Uses the implicit no-argument super constructor, so getMessage returns null and the details
     * live only in the fields.
     */
    public SyncException(String systemShutdown, String errorMessage, String endUserMessage,
            String endUserTitle, List<JsonLink> links) {
        this.systemShutdown = systemShutdown;
        this.errorMessage = errorMessage;
        this.endUserMessage = endUserMessage;
        this.endUserTitle = endUserTitle;
        this.links = links;
    }

    /**
     * Parses the response content as a JsonErrorMessage. If the JSON is malformed, a warning is
     * logged and every detail field stays null instead of the constructor throwing.
     */
    public SyncException(SelectResponse response, Gson gson) {
        JsonErrorMessage jsonErrorMessage = null;
        try {
            jsonErrorMessage = gson.fromJson(response.getContent(), JsonErrorMessage.class);
        } catch (JsonSyntaxException e) {
            Log.w(LOG_TAG, "Failed to get jsonErrorMessage from json. " +
                    "Content: " + response.getContent(), e);
        }

        // Gson's fromJson also returns null for null or empty content, which leaves the fields
        // unset in the same way.
        if (jsonErrorMessage != null) {
            systemShutdown = jsonErrorMessage.systemShutdown;
            errorMessage = jsonErrorMessage.errorMessage;
            endUserMessage = jsonErrorMessage.endUserMessage;
            endUserTitle = jsonErrorMessage.endUserTitle;
            links = jsonErrorMessage.errorMessageLinks;
        }
    }

    public String getSystemShutdown() {
        return systemShutdown;
    }

    public void setSystemShutdown(String systemShutdown) {
        this.systemShutdown = systemShutdown;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEndUserMessage() {
        return endUserMessage;
    }

    public void setEndUserMessage(String endUserMessage) {
        this.endUserMessage = endUserMessage;
    }

    public String getEndUserTitle() {
        return endUserTitle;
    }

    public void setEndUserTitle(String endUserTitle) {
        this.endUserTitle = endUserTitle;
    }

    /**
     * Builds a fresh list on each call, with one Link per stored JsonLink made from its title, rel
     * and href in that order. It returns an empty list, never null, when Utils.isEmpty reports no
     * links.
     */
    public List<Link> getLinks() {
        List<Link> result = new ArrayList<Link>();
        if (!Utils.isEmpty(links)) {
            for (JsonLink jsonLink : links) {
                Link link = new Link(jsonLink.title, jsonLink.rel, jsonLink.href);
                result.add(link);
            }
        }
        return result;
    }

    public void setLinks(List<JsonLink> links) {
        this.links = links;
    }
}
