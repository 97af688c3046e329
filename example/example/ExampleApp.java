/*
 * Runs one scripted pass of an app against the storefront backend at backend.url and prints what
 * each SDK call yields. The run prepares the host, then syncs four channel requests through
 * SyncManager. It reads the stored lists and items back through DatabaseConnection loaders, then
 * checks, sets and rechecks personal-data consent through UsageManager. Last, it fetches one list
 * straight over ServerConnection and resets the store. Every perform is followed by
 * runStartedServices and every loader id goes through await, because in this host nothing runs
 * until the code drives it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.velnenor.sonyselect.api.SdkVersion;
import com.velnenor.sonyselect.api.content.DatabaseConnection;
import com.velnenor.sonyselect.api.content.Item;
import com.velnenor.sonyselect.api.content.ItemList;
import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.api.content.Link;
import com.velnenor.sonyselect.api.content.ServerConnection;
import com.velnenor.sonyselect.api.content.SonySelectProvider;
import com.velnenor.sonyselect.api.content.UsageManager;
import com.velnenor.sonyselect.api.content.UsageService;
import com.velnenor.sonyselect.api.synchronization.SyncError;
import com.velnenor.sonyselect.api.synchronization.SyncListener;
import com.velnenor.sonyselect.api.synchronization.SyncManager;
import com.velnenor.sonyselect.api.synchronization.SyncResult;
import com.velnenor.sonyselect.api.synchronization.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An example app, run in its host (Robolectric stands in for Android) against the backend
 * stand-in whose root URL the setting backend.url gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The one authority shared by the provider, every sync request and the DatabaseConnection;
     * what a sync writes is only found by the loaders when all three use this same string.
     */
    private static final String AUTHORITY = "com.example.app.storefront";

    /** The app's own item class, filled from an item's JSON. */
    public static class Game extends Item {
        public String title;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Without the backend.url property the run targets a server on the local machine at port 8080;
     * paths such as lists/for-you are appended to it directly, so it has to end with a slash.
     */
    private final String rootUrl = System.getProperty("backend.url", "http://127.0.0.1:8080/");
    /**
     * Cursors handed to the DatabaseConnection callback, keyed by loader id; put replaces, so only
     * the newest cursor per id is kept.
     */
    private final Map<Integer, Cursor> loaded = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The host's part: the provider under the app's authority, a device with a SIM and an
        // ANDROID_ID (a new device each run).
        Robolectric.setupContentProvider(SonySelectProvider.class, AUTHORITY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("24001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString());
        System.out.println("SDK " + SdkVersion.getVersion() + ", backend " + rootUrl);

        SyncManager syncManager = new SyncManager(app);
        SyncListener listener = new SyncListener() {
            @Override
            public void onSyncFinished(final SyncResult result) {
                // The delay is printed only when it is zero or more; a negative delay prints no
                // next-sync time.
                System.out.println("  sync: " + result
                        + (result.getDelay() >= 0 ? ", next sync in " + result.getDelay() + " s" : ""));
            }

            @Override
            public void onSyncError(final SyncError error) {
                System.out.println("  sync error: " + error.getErrorMessage() + " | "
                        + error.getEndUserTitle() + ": " + error.getEndUserMessage());
                for (Link link : error.getLinks()) {
                    System.out.println("    link " + link.getRel() + " " + link.getTitle() + " " + link.getHref());
                }
            }
        };
        // Registered before the first perform and removed only after the loop, so the listener is
        // in place for all four requests.
        syncManager.registerSyncListener(listener);
        // Channel games is requested twice in a row, then upcoming and broken; running the started
        // services after each perform finishes that sync before the next request, so the printed
        // results follow request order.
        for (String channel : new String[] {"games", "games", "upcoming", "broken"}) {
            System.out.println("Sync channel " + channel);
            syncManager.perform(syncManager.createSyncRequest().withRootUrl(rootUrl).withApiKey("api-key")
                    .asClient("example", "1.0").withAuthority(AUTHORITY).withChannel(channel)
                    .withContentTypes("application", "video"));
            runStartedServices();
        }
        syncManager.unregisterSyncListener(listener);

        // The loader manager comes from an Activity that Robolectric builds and sets up;
        // loaded::put records each delivered cursor under its loader id for await.
        DatabaseConnection db = new DatabaseConnection(app, AUTHORITY,
                Robolectric.buildActivity(Activity.class).setup().get().getLoaderManager(), loaded::put);
        System.out.println("Lists of channel games:");
        // Each load call returns only a loader id; await turns it into the cursor. Lists of
        // channel games are read first, then each list's items by its id, parsed into Game.
        for (ItemListInfo list : DatabaseConnection.parseAllItemLists(await(db.loadListsCursor("games")))) {
            System.out.println("  " + list.title + " (max-age " + list.maxAge + " s)");
            for (Game game : DatabaseConnection.parseAllItems(await(db.loadItemsCursor(list.id)), Game.class)) {
                System.out.println("    " + game.title + ", icon " + game.getLinkUrl("icon"));
            }
        }

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // An intent without the RESULT extra reads as UsageManager.ERROR.
                int result = intent.getIntExtra(UsageManager.RESULT, UsageManager.ERROR);
                String[] names = {"ERROR", "SET", "ACCEPTED", "DECLINED"};
                // The name is looked up at result + 1, so only results from -1 through 2 have a
                // name here.
                System.out.println("  " + intent.getAction() + ": " + names[result + 1]);
            }
        }, filter(UsageManager.ACTION_REPORT_CHECK, UsageManager.ACTION_REPORT_SET));
        UsageManager usage = new UsageManager(app);
        System.out.println("Consent to personal data:");
        // Check, set to accepted, check again; the services run after each perform, so each report
        // is printed before the next request starts and the second check shows the state after the
        // set.
        usage.perform(usage.createCheckAcceptRequest().withRootUrl(rootUrl).withApiKey("api-key")
                .asClient("example", "1.0"));
        runStartedServices();
        usage.perform(usage.createSetAcceptRequest().withRootUrl(rootUrl).withApiKey("api-key")
                .asClient("example", "1.0").setAcceptUsage(true));
        runStartedServices();
        usage.perform(usage.createCheckAcceptRequest().withRootUrl(rootUrl).withApiKey("api-key")
                .asClient("example", "1.0"));
        runStartedServices();

        // Bypasses the store: getList fetches for-you at once with only the application type, and
        // the final true sends the device's account, which the backend needs to know whose
        // personal list it is.
        ItemList<Game> forYou = new ServerConnection(app, "api-key", "example", "1.0")
                .getList(rootUrl + "lists/for-you", new String[] {"application"}, Game.class, true);
        System.out.println("List fetched straight from the backend: " + forYou.getItemListInfo().title
                + ", valid " + forYou.isValid());
        for (Game game : forYou.getItems()) {
            System.out.println("  " + game.title + ", icon " + game.getLinkUrl("icon"));
        }

        // After the reset the games lists are loaded again through the same connection and only
        // their count is printed.
        DatabaseConnection.reset(app, AUTHORITY);
        System.out.println("After reset: " + await(db.loadListsCursor("games")).getCount() + " lists");
    }

    /**
     * Builds one filter matching every given action; with no actions it matches none.
     */
    private static IntentFilter filter(final String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /** Runs the services that the SDK started, as Android would, and delivers their broadcasts. */
    private void runStartedServices() {
        // Drains the queue of started-service intents until getNextStartedService returns null; an
        // intent naming SyncService runs as SyncService, any other as UsageService, each
        // synchronously through handleIntent.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, i).create().handleIntent();
            } else {
                Robolectric.buildIntentService(UsageService.class, i).create().handleIntent();
            }
        }
        // Idling the main looper afterwards delivers what the services posted to it, such as their
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the loader has delivered its cursor. */
    private Cursor await(final int loaderId) throws InterruptedException {
        // Drops any cursor recorded earlier under this id, so a stale one from an earlier load
        // with the same id is not returned.
        loaded.remove(loaderId);
        // Up to 1000 rounds of idling plus a 10 ms sleep, so at least ten seconds; if no cursor
        // arrives, the method returns null.
        for (int i = 0; i < 1000 && !loaded.containsKey(loaderId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return loaded.get(loaderId);
    }
}
