/*
 * Tests the AsReader facade on top of ReaderHarness, which provides app, initialize and dm. It
 * covers log filtering by level, log file removal, switching a launcher component on and off, and
 * the version string.
 */
package jp.co.brinelin.asreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.utility.LogLevel;

public class AsReaderTest extends ReaderHarness {

    @Test
    public void logLinesAtOrAboveTheLevelReachTheFileUntilRemoved() throws Exception {
        AsReader sdk = initialize();
        File file = new File(app.getExternalFilesDir(null), "AsReaderSDK.log");
        sdk.setLog(true);
        sdk.setLogLevel(LogLevel.Information);
        assertEquals(LogLevel.Information, sdk.getLogLevel());
        dm().isOpen(); // logs "isOpen : false" at Debug
        String log = Files.readString(file.toPath());
        assertTrue(log, log.contains("API:setLogLevel") && log.contains("API:getLogLevel"));
        // At Information the API lines reach the file, but the Debug line from isOpen is filtered
        // out.
        assertFalse(log, log.contains("isOpen"));

        sdk.setLogLevel(LogLevel.Debug);
        dm().isOpen();
        assertTrue(Files.readString(file.toPath()).contains("isOpen : false"));

        sdk.setLog(false);
        sdk.removeSDKLog();
        assertFalse(file.exists());
        sdk.getLogLevel();
        // With the log off, the getLogLevel call writes no line, so the deleted file is not
        // created again.
        assertFalse("nothing is written while the log is off", file.exists());
    }

    @Test
    public void autoLaunchTurnsTheNamedComponentOnAndOffOnceInitialized() {
        String name = app.getPackageName();
        ComponentName component = new ComponentName(name, name + ".Launcher");
        PackageManager packages = app.getPackageManager();
        AsReader sdk = AsReader.getInstance();
        sdk.enableAutoLaunchApp(false, "Launcher");
        // Before initialize the call has no effect and the component keeps its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(component));

        initialize();
        // The component is the package name plus "." plus the given name, as the test builds it.
        sdk.enableAutoLaunchApp(false, "Launcher");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(component));
        sdk.enableAutoLaunchApp(true, "Launcher");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(component));
    }

    @Test
    public void versionIsTheSdkRelease() {
        assertEquals("3.0.0", AsReader.getInstance().getVersion());
    }
}
