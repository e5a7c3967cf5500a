/*
 * Checks start-up: the boot receiver, the first and later starts of the framework service, and the
 * init timer on normal and low-RAM devices. The DoneCSPRegistration flag in MMFW_Prefs selects the
 * path. With the flag unset, registered CSPs are cached, the persist manager is started and a
 * five-minute timer leads to the ready broadcast. With the flag already set, the persist manager
 * is started again and a normal device sends no ready broadcast. Each test boots for itself, so it
 * can first change preferences or the device.
 */
package com.symbol.mxmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final String READY = "com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY";
    private static final String PERSIST_MGR = "com.symbol.mxmf.csp.persistmgr.MxPersistCSPService";

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @Test
    public void bootCompletedMarksBootAndStartsTheService() {
        // BOOT_COMPLETED sets bootComplete and starts the service with BOOT_COMPLETE=true, while
        // the other two actions start nothing, as the null next service shows.
        new StartFrameworkService().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(MxFrameworkService.bootComplete);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(MxFrameworkService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("BOOT_COMPLETE", false));

        new StartFrameworkService().onReceive(host.app, new Intent("REQUEST_TO_ACCESS_MX_MANAGEMENT_FRAMEWORK"));
        new StartFrameworkService().onReceive(host.app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void firstStartCachesRegisteredCspsAndStartsThePersistManager() {
        host.boot();

        // The TLC is passed as the assertion message, so a failure names the missing one.
        for (String tlc : new String[] {"CspMgr", "AccessMgr", "XmlMgr", "CertMgr", "PersistMgr", "Wi-Fi", "Clock", "com.example.csp.temperature"})
            assertTrue(tlc, MxFrameworkHelper.isCspRegistered(tlc));
        assertEquals("Wi-Fi,Passphrase", MxFrameworkHelper.getAllParmEncryptionInfo());
        // Built-in CSP packages are kept as one comma-joined string.
        assertEquals("com.symbol.mxmf,com.symbol.mxmf.csp.cspmgr,com.symbol.mxmf.csp.persistmgr", MxFrameworkService.sAllBuiltInCspsList);
        assertTrue(MxFrameworkHelper.isApplicationAllowedDuringMxmfInit("com.symbol.mxmf.csp.persistmgr"));
        assertFalse(MxFrameworkHelper.isApplicationAllowedDuringMxmfInit("com.example.mdm"));
        // The persist manager service is expected to be the last other service started during
        // boot.
        assertEquals(PERSIST_MGR, host.otherServicesStarted.get(host.otherServicesStarted.size() - 1).getComponent().getClassName());
        assertTrue(host.app.getSharedPreferences("MMFW_Prefs", Context.MODE_PRIVATE).getBoolean("DoneCSPRegistration", false));
        assertFalse(MxFrameworkService.bInitDone);
    }

    @Test
    public void laterStartStopsTheTimerAndStartsThePersistManagerAgain() {
        // commit writes synchronously, so the flag is set before boot reads it.
        host.app.getSharedPreferences("MMFW_Prefs", Context.MODE_PRIVATE).edit().putBoolean("DoneCSPRegistration", true).commit();
        host.boot();

        assertEquals(PERSIST_MGR, host.otherServicesStarted.get(host.otherServicesStarted.size() - 1).getComponent().getClassName());
        // On this path the timer is stopped, so ten minutes bring no ready broadcast and bInitDone
        // stays false.
        host.passTime(Duration.ofMinutes(10));
        assertTrue(host.broadcastsSent().isEmpty());
        assertFalse(MxFrameworkService.bInitDone);
    }

    @Test
    public void readyBroadcastWhenTheTimerRunsOut() throws Exception {
        host.boot();
        // Four minutes is one short of the timer span, so nothing has been sent yet.
        host.passTime(Duration.ofMinutes(4));
        assertTrue(host.broadcastsSent().isEmpty());
        assertEquals("IsMxmfInitDone:false", host.value("com.example.mdm", "IsMxmfInitDone"));

        // The fifth minute fires the timer: one ready broadcast with TimeUsedToBeReady, after
        // which IsMxmfInitDone reads true.
        host.passTime(Duration.ofMinutes(1));
        assertEquals(1, host.broadcastsSent().size());
        assertEquals(READY, host.broadcastsSent().get(0).getAction());
        assertTrue(host.broadcastsSent().get(0).hasExtra("TimeUsedToBeReady"));
        assertEquals("IsMxmfInitDone:true", host.value("com.example.mdm", "IsMxmfInitDone"));
    }

    @Test
    public void lowRamDeviceWaitsSevenMinutesAndKeepsItsTimerOnLaterStarts() {
        // On a low-RAM device the timer lasts seven minutes and still runs even though
        // DoneCSPRegistration is already set.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        host.app.getSharedPreferences("MMFW_Prefs", Context.MODE_PRIVATE).edit().putBoolean("DoneCSPRegistration", true).commit();
        host.boot();

        host.passTime(Duration.ofMinutes(6));
        assertTrue(host.broadcastsSent().isEmpty());
        host.passTime(Duration.ofMinutes(1));
        assertEquals(READY, host.broadcastsSent().get(0).getAction());
    }
}
