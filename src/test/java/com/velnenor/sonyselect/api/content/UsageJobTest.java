/*
 * Runs UsageManager's check and set requests for usage acceptance against the Host's backend and
 * collects the results that the manager broadcasts locally. Each helper builds a request with root
 * URL, API key and client name, performs it, then has the Host run the services it started. After
 * each helper returns, its broadcast has been recorded in reports as set:n or check:n, so a test
 * compares the whole sequence in one assertion.
 */
package com.velnenor.sonyselect.api.content;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.sonyselect.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageJobTest {

    private Host host;
    private UsageManager manager;
    private final List<String> reports = new ArrayList<>();
    /**
     * Records each broadcast as its action (set or check) and its RESULT extra, with -99 standing
     * for a missing extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction().equals(UsageManager.ACTION_REPORT_SET) ? "set" : "check";
            reports.add(action + ":" + intent.getIntExtra(UsageManager.RESULT, -99));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        manager = new UsageManager(host.app);
        IntentFilter filter = new IntentFilter(UsageManager.ACTION_REPORT_CHECK);
        filter.addAction(UsageManager.ACTION_REPORT_SET);
        // Listens for both report actions on the local broadcast manager; tearDown unregisters the
        // receiver before closing the host.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
    }

    private void check(final String rootUrl) {
        manager.perform(manager.createCheckAcceptRequest().withRootUrl(rootUrl)
                .withApiKey("api-key").asClient("example", "1.0"));
        host.runStartedServices();
    }

    private void set(final String rootUrl, final Boolean accept) {
        UsageManager.AcceptRequest request = manager.createSetAcceptRequest().withRootUrl(rootUrl)
                .withApiKey("api-key").asClient("example", "1.0");
        // A null accept leaves setAcceptUsage uncalled, so the request carries no choice.
        manager.perform(accept == null ? request : request.setAcceptUsage(accept));
        host.runStartedServices();
    }

    @Test
    public void setChangesTheBackendStateThatLaterChecksReport() {
        set(host.backend.rootUrl(), true);
        check(host.backend.rootUrl());
        set(host.backend.rootUrl(), false);
        check(host.backend.rootUrl());

        // A set reports SET, and each later check reports the choice that the preceding set
        // stored, first ACCEPTED and then DECLINED.
        assertEquals(List.of("set:" + UsageManager.SET, "check:" + UsageManager.ACCEPTED,
                "set:" + UsageManager.SET, "check:" + UsageManager.DECLINED), reports);
    }

    @Test
    public void failingBackendOrMissingChoiceReportsError() {
        check(host.url("missing"));
        set(host.url("missing"), true);
        set(host.backend.rootUrl(), null);

        // A path with no document makes both request kinds report ERROR, and so does a set without
        // a choice, even against the working root URL.
        assertEquals(List.of("check:" + UsageManager.ERROR, "set:" + UsageManager.ERROR,
                "set:" + UsageManager.ERROR), reports);
    }
}
