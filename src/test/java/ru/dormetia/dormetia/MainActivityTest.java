/*
 * Robolectric tests of the activity's "dormetia/updater" channel, driven through the stub's
 * invokeMethod as calls from Dart would be. Each test gets a freshly created activity, so the
 * updates directory and its apk start empty. The tests cover the channel's replies: the updates
 * path, an installApk reply of "missing", "needs_permission" or "started" with the intent it
 * starts, the manifest version, and "not implemented" for other methods.
 */
package ru.dormetia.dormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Launched with the intent the launcher uses.
    private final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.dormetia.dormetia");
    /**
     * setup runs the activity through create, so configureFlutterEngine has registered the channel
     * handlers before any test calls them.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    /**
     * A handler that is not registered, or a method it does not handle, shows up as notImplemented
     * on the returned result rather than as an exception.
     */
    private ChannelResult call(String method, Map<String, ?> arguments) {
        return activity.invokeMethod("dormetia/updater", new ChannelCall(method, arguments));
    }

    private File apk() throws IOException {
        // The apk is placed inside the directory updatesDir returns, so installApk sees it under
        // cacheDir/updates; the createNewFile assertion fails if a file of that name is already
        // there.
        File apk = new File((String) call("updatesDir", Map.of()).value, "app.apk");
        assertTrue(apk.createNewFile());
        return apk;
    }

    @Test
    public void launcherStartsMainActivityWithItsUpdaterChannel() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(call("appVersion", Map.of()).notImplemented);
    }

    @Test
    public void updatesDirIsCreatedAndItsPathReturned() {
        File dir = new File((String) call("updatesDir", Map.of()).value);
        assertEquals(new File(activity.getCacheDir(), "updates").getAbsolutePath(), dir.getPath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void installApkNeedsAPathToAnExistingFile() {
        // The two failures differ: no path at all is an error reply "bad_args", while a path to a
        // file that does not exist is a success value "missing"; neither starts an activity.
        assertEquals("bad_args", call("installApk", Map.of()).errorCode);
        assertEquals("missing", call("installApk", Map.of("path", "/no/such.apk")).value);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installApkOpensUnknownSourcesSettingsWhenInstallsAreNotAllowed() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // With installs not allowed, the reply is "needs_permission" and the user is sent to the
        // unknown-sources screen for this package, not to the installer.
        assertEquals("needs_permission", call("installApk", Map.of("path", apk().getPath())).value);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.dormetia.dormetia", settings.getDataString());
    }

    @Test
    public void installApkStartsTheInstallerWithAContentUri() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("started", call("installApk", Map.of("path", apk().getPath())).value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file at cacheDir/updates/app.apk is handed out as a content URI under the ".updater"
        // authority, not as a file path.
        assertEquals("content://ru.dormetia.dormetia.updater/updates/app.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void appVersionComesFromTheManifest() {
        // The version code must come back as a Long: Map.equals would fail against an Integer 1.
        assertEquals(Map.of("name", "1.0.0", "code", 1L), call("appVersion", Map.of()).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call("reboot", Map.of()).notImplemented);
    }
}
