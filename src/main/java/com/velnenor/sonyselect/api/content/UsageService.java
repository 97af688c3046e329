/*
 * Runs usage-acceptance requests from UsageManager on the IntentService worker thread and reports
 * each outcome as a local broadcast. onHandleIntent reads the serialized AcceptRequest from the
 * intent and builds a ServerConnection from its API key and client name and version.
 * performRequest then picks set or check by the intent action and calls the server at the
 * request's root URL. The helper methods turn the outcome, or any exception, into a report intent
 * carrying an int code under EXTRA_RESULT.
 */
package com.velnenor.sonyselect.api.content;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.sonyselect.internal.util.Log;

/**
 * Service handling usage acceptance requests from the {@link UsageManager}.
 * Results are broadcasted on the local broadcast manager.
 */
public final class UsageService extends IntentService {

    /**
     * Action for setting the usage acceptance.
     */
    static final String ACTION_USAGE_SET =
            "com.velnenor.sonyselect.action.USAGE_SET";

    /**
     * These action strings hold the same values as UsageManager's ACTION_* constants, since
     * UsageManager.perform sets the action that performRequest compares against.
     */
    static final String ACTION_USAGE_CHECK =
            "com.velnenor.sonyselect.action.USAGE_CHECK";

    static final String ACTION_USAGE_REPORT_SET =
            "com.velnenor.sonyselect.action.USAGE_REPORT_SET";

    static final String ACTION_USAGE_REPORT_CHECK =
            "com.velnenor.sonyselect.action.USAGE_REPORT_CHECK";

    static final String EXTRA_REQUEST =
            "com.velnenor.sonyselect.AcceptUsageService.EXTRA_ACCEPT";

    /**
     * Same key string as UsageManager.RESULT, so receivers read the result with the public
     * constant.
     */
    static final String EXTRA_RESULT =
            "com.velnenor.sonyselect.AcceptUsageService.action.USAGE_RESULT";

    /**
     * Result codes hold the same values as UsageManager's SET, ACCEPTED, DECLINED and ERROR.
     */
    static final int RESULT_SET = 0;

    static final int RESULT_ACCEPTED = 1;

    static final int RESULT_DECLINED = 2;

    static final int RESULT_ERROR = -1;

    private static final String LOG_TAG =
            UsageService.class.getName();

    public UsageService() {
        super("SonySelectAcceptUsageService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        UsageManager.AcceptRequest request = null;
        if (intent != null) {
            request = (UsageManager.AcceptRequest) intent.getSerializableExtra(EXTRA_REQUEST);
            ServerConnection con = createServerConnection(request);
            String action = intent.getAction();

            // Null when the action is neither set nor check, and then nothing is broadcast.
            Intent resultIntent = performRequest(request, con, action);
            if (null != resultIntent) {
                // A local broadcast reaches only receivers registered with LocalBroadcastManager
                // in this app's process.
                LocalBroadcastManager bcm =
                        LocalBroadcastManager.getInstance(this);
                bcm.sendBroadcast(resultIntent);
            }

        } else {
            Log.e(LOG_TAG, "Unable to parse null intent in onHandleIntent().");
        }
    }

    private ServerConnection createServerConnection(final UsageManager.AcceptRequest request) {

        ServerConnection sc = null;

        if (request != null) {
            String apiKey = request.apiKey;
            String clientName = request.clientName;
            String clientVersion = request.clientVersion;

            sc = new ServerConnection(this, apiKey, clientName, clientVersion);
        }

        return sc;
    }

    private Intent performRequest(final UsageManager.AcceptRequest request,
                                  final ServerConnection sc,
                                  final String requestType) {
        Intent resultIntent = null;
        String rootUrl = request.rootUrl;
        try {
            if (sc != null) {
                // For a set request the boxed doAccept flag is sent to the server and the reply is
                // RESULT_SET; a check request asks the server and maps its answer.
                if (ACTION_USAGE_SET.equals(requestType)) {
                    sc.setPersonalDataAllowed(rootUrl, request.doAccept);
                    resultIntent = createReportSetIntent();
                    
                } else if (ACTION_USAGE_CHECK.equals(requestType)) {
                    boolean accepted = sc.isPersonalDataAllowed(rootUrl);
                    resultIntent = createReportCheckIntent(accepted);
                }
            }
        } catch (Exception e) {
            // Any exception from the server calls becomes an error broadcast under the report
            // action that matches the request, so the caller still gets a reply.
            Log.e(LOG_TAG, "Couldn't perform request: " + requestType, e);
            resultIntent = createErrorIntent(requestType);
        }

        return resultIntent;
    }

    private Intent createReportSetIntent() {
        final Intent resultBCIntent = new Intent(ACTION_USAGE_REPORT_SET);
        resultBCIntent.putExtra(EXTRA_RESULT, RESULT_SET);
        
        return resultBCIntent;
    }

    private Intent createReportCheckIntent(final boolean accepted) {
        // A true answer gives code 1 and a false answer gives code 2.
        final int resultCode = accepted ? RESULT_ACCEPTED : RESULT_DECLINED;

        final Intent resultBCIntent = new Intent(ACTION_USAGE_REPORT_CHECK);
        resultBCIntent.putExtra(EXTRA_RESULT, resultCode);
        
        return resultBCIntent;
    }

    private Intent createErrorIntent(final String requestType) {
        // Stays null for an unknown action, so no error broadcast goes out.
        Intent resultError = null;
        
        if (ACTION_USAGE_SET.equals(requestType)) {
            resultError = new Intent(ACTION_USAGE_REPORT_SET);
            resultError.putExtra(EXTRA_RESULT, RESULT_ERROR);
            
        } else if (ACTION_USAGE_CHECK.equals(requestType)) {
            resultError = new Intent(ACTION_USAGE_REPORT_CHECK);
            resultError.putExtra(EXTRA_RESULT, RESULT_ERROR);
        }
        
        return resultError;
    }
}
