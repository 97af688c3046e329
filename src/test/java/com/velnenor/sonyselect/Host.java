package com.velnenor.sonyselect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velnenor.sonyselect.api.content.SonySelectProvider;
import com.velnenor.sonyselect.api.content.UsageService;
import com.velnenor.sonyselect.api.synchronization.SyncManager;
import com.velnenor.sonyselect.api.synchronization.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.Backend;

/**
 * Does the host's part for a test, as Android and an app would: the backend stand-in on a copy
 * of its data, the provider under the app's authority, a device with a SIM and an ANDROID_ID,
 * and the services that the SDK starts.
 */
public final class Host implements AutoCloseable {

    public static final String AUTHORITY = "com.example.app.storefront";

    public static final String ACCOUNT = "account-1";

    public final Application app = RuntimeEnvironment.getApplication();

    public final Path data;

    public final Backend backend;

    public Host() throws IOException {
        data = Files.createTempDirectory("backend");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        backend = Backend.start(0, data);
        Robolectric.setupContentProvider(SonySelectProvider.class, AUTHORITY);
        setSim("24001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ACCOUNT);
    }

    public void setSim(final String operator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    public String url(final String path) {
        return backend.rootUrl() + path;
    }

    /** Replaces a document of the stand-in's data. */
    public void write(final String file, final String text) throws IOException {
        Files.writeString(data.resolve(file), text);
    }

    public SyncManager.SyncRequest request(final SyncManager manager, final String channel) {
        return manager.createSyncRequest().withRootUrl(backend.rootUrl()).withApiKey("api-key")
                .asClient("example", "1.0").withAuthority(AUTHORITY).withChannel(channel)
                .withContentTypes("application", "video");
    }

    /** Syncs the channel as an app does. */
    public void sync(final String channel) {
        SyncManager manager = new SyncManager(app);
        manager.perform(request(manager, channel));
        runStartedServices();
    }

    /** Runs each service that the SDK started, then delivers what it broadcast. */
    public void runStartedServices() {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
            } else {
                Robolectric.buildIntentService(UsageService.class, intent).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static boolean idleUntil(final BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        backend.close();
    }
}
