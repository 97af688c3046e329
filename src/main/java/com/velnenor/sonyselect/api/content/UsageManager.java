package com.velnenor.sonyselect.api.content;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * This class handles user acceptance of personal data usage.
 * To query the current state and receive the result,
 * a {@link android.content.BroadcastReceiver} needs to be installed.
 */
public class UsageManager {

    /**
     * Key of the int extra holding the result in the broadcast sent
     * after performing {@link UsageManager#createCheckAcceptRequest()}
     * or {@link UsageManager#createSetAcceptRequest()}.
     */
    public static final String RESULT = "com.velnenor.sonyselect.AcceptUsageService.action.USAGE_RESULT";

    /**
     * Promise result used to indicate that usage acceptance has been succesfully
     * set.
     */
    public static final int SET = 0;

    /**
     * Promise result used to indicate that the user has accepted collection of
     * personal data.
     */
    public static final int ACCEPTED = 1;

    /**
     * Promise result used to indicate that the user has not accepted collection of
     * personal data.
     */
    public static final int DECLINED = 2;

    /**
     * Promise result used to indicate that the request could not be performed,
     * for example because of a network error.
     */
    public static final int ERROR = -1;

    public static final String ACTION_SET =
            "com.velnenor.sonyselect.action.USAGE_SET";

    public static final String ACTION_CHECK =
            "com.velnenor.sonyselect.action.USAGE_CHECK";

    public static final String ACTION_REPORT_SET =
            "com.velnenor.sonyselect.action.USAGE_REPORT_SET";

    public static final String ACTION_REPORT_CHECK =
            "com.velnenor.sonyselect.action.USAGE_REPORT_CHECK";

    private final Context context;

    private final Intent requestIntent;

    /**
     * Create the manager.
     * @param context the context used to start the backend service.
     */
    public UsageManager(final Context context) {
        this.context = context;

        requestIntent = new Intent(context, UsageService.class);
    }

    /**
     * Initial step: create a usage accept request. This method, along with
     * {@link UsageManager#createCheckAcceptRequest()}, initiates
     * a fluent creation of a request.
     * <p>
     * The final step in the creation of a request is
     * {@link NeedsClientInfo#asClient(String, String)}.
     * </p>
     * @return The next step in the creation of a request.
     */
    public NeedsRootUrl createSetAcceptRequest() {
        return new AcceptRequest(ACTION_SET);
    }

    /**
     * Initial step: create a usage check request. This method, along with
     * {@link UsageManager#createSetAcceptRequest()}, initiates
     * a fluent creation of a request.
     * <p>
     * The final step in the creation of a request is
     * {@link NeedsClientInfo#asClient(String, String)}.
     * </p>
     * @return The next step in the creation of a request.
     */
    public NeedsRootUrl createCheckAcceptRequest() {
        return new AcceptRequest(ACTION_CHECK);
    }

    /**
     * Perform the usage request. The result will be sent back as a
     * {@link Intent} over the
     * {@link android.support.v4.content.LocalBroadcastManager}. The
     * result is an int extra with the key {@link #RESULT}.
     * <ul>
     * <li>For a {@link UsageManager#createSetAcceptRequest()} success
     * the result will be {@link #SET},
     * <li>For a {@link UsageManager#createCheckAcceptRequest()}, the result
     * will be {@link #ACCEPTED} or {@link #DECLINED},
     * <li>and if an error occured, {@link #ERROR}.
     * </ul>
     * @param request The request to perform, created by this fluent API.
     */
    public void perform(final AcceptRequest request) {
        requestIntent.setAction(request.action);
        requestIntent.putExtra(UsageService.EXTRA_REQUEST, request);

        requestIntent.addCategory(Intent.CATEGORY_DEFAULT);

        context.startService(requestIntent);
    }

    /**
     * Third step in the creation of a request.
     */
    public static interface NeedsApiKey {

        /**
         * Next step in the creation of a request.
         * @param apiKey the API key of the application performing the request.
         * @return Next step in the creation of a request.
         */
        NeedsClientInfo withApiKey(String apiKey);
    }

    /**
     * Second step in the creation of a request.
     */
    public static interface NeedsRootUrl {

        /**
         * Next step in request creation.
         * @param rootUrl the URL of the Sony Select server to interact with.
         * @return next step in the creation of a request.
         */
        NeedsApiKey withRootUrl(String rootUrl);
    }

    /**
     * Final step in the creation of a request.
     */
    public static interface NeedsClientInfo {

        /**
         * Final step in the creation of a request.
         * @param clientName the name of the client.
         * @param clientVersion the version of the client.
         * @return a final request, can be used to initiate a permission check.
         */
        AcceptRequest asClient(String clientName, String clientVersion);
    }

    /**
     * Fluent API request, serializable by putting it into an intent extra.
     */
    public static final class AcceptRequest implements NeedsApiKey,
    NeedsClientInfo, NeedsRootUrl, Serializable {

        private static final long serialVersionUID = -5962989684059483358L;

        String rootUrl;
        String apiKey;
        String clientName;
        String clientVersion;
        final String action;

        Boolean doAccept = null;
        /**
         * Do not construct public.
         */
        AcceptRequest(final String newAction) {
            //Package private
            action = newAction;
        }

        @Override
        public AcceptRequest asClient(final String newClientName,
                                      final String newClientVersion) {
            clientName = newClientName;
            clientVersion = newClientVersion;
            return this;
        }

        @Override
        public NeedsClientInfo withApiKey(final String newApiKey) {
            apiKey = newApiKey;
            return this;
        }

        @Override
        public NeedsApiKey withRootUrl(final String newRootUrl) {
            rootUrl = newRootUrl;
            return this;
        }

        public AcceptRequest setAcceptUsage(boolean accept) {
            this.doAccept = accept;
            return this;
        }
    }
}
