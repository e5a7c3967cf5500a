/*
 * Checks how a booted framework reacts to two lifecycle events: a request carrying the ReApplyDone
 * extra, which can end initialisation before the timer does, and a package-removed broadcast,
 * which can drop a plug-in's registration. Each test drives a fresh AndroidHost through request,
 * broadcast and passTime. It then reads back the broadcasts sent, the IsMxmfInitDone answer and
 * the CSP manager's registrations.
 */
package com.symbol.mxmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private static final String READY = "com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY";
    private static final String PERSIST_MGR = "com.symbol.mxmf.csp.persistmgr";
    private static final String PLUG_IN = "com.example.csp.temperature";
    private static final String REQUEST = "<wap-provisioningdoc><characteristic type=\"Clock\"><parm name=\"TimeZone\" value=\"UTC\"/></characteristic></wap-provisioningdoc>";

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Booting in setUp gives every test a framework whose CSPs are registered but whose
        // initialisation is not yet done.
        host.boot();
    }

    @Test
    public void reApplyDoneFromThePersistManagerEndsInitialisation() throws Exception {
        // ReApplyDone=true from the persist manager's package ends initialisation, and the request
        // itself is still answered with its own document.
        assertEquals(REQUEST, host.request(PERSIST_MGR, REQUEST, Map.of("ReApplyDone", "true")));

        assertEquals(1, host.broadcastsSent().size());
        assertEquals(READY, host.broadcastsSent().get(0).getAction());
        assertTrue(host.broadcastsSent().get(0).hasExtra("TimeUsedToBeReady"));
        assertEquals("IsMxmfInitDone:true", host.value("com.example.mdm", "IsMxmfInitDone"));
        // Once the ready broadcast is out, an ordinary MDM package is served instead of being told
        // the system is initializing.
        assertEquals(REQUEST, host.request("com.example.mdm", REQUEST, null));
        // Ten minutes is longer than the init timer, and the count stays at one, so ending early
        // leads to no second ready broadcast.
        host.passTime(Duration.ofMinutes(10));
        assertEquals(1, host.broadcastsSent().size());
    }

    @Test
    public void reApplyDoneFromAnotherPackageOrFalseChangesNothing() throws Exception {
        // The same extra is ignored from the CSP manager's package, and from the persist manager
        // when its value is false.
        host.request("com.symbol.mxmf.csp.cspmgr", REQUEST, Map.of("ReApplyDone", "true"));
        host.request(PERSIST_MGR, REQUEST, Map.of("ReApplyDone", "false"));

        assertTrue(host.broadcastsSent().isEmpty());
        assertEquals("IsMxmfInitDone:false", host.value("com.example.mdm", "IsMxmfInitDone"));
    }

    @Test
    public void removedPackageIsDroppedAndUnregistered() throws Exception {
        // Initialisation ends first, so the later MDM request reaches routing rather than the
        // initializing refusal.
        host.passTime(Duration.ofMinutes(5));
        // The name differs from PLUG_IN in letter case, so removal is expected to match the
        // registered name regardless of case.
        host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:COM.example.csp.Temperature")));

        assertFalse(MxFrameworkHelper.isCspRegistered(PLUG_IN));
        assertFalse(host.device.cspManager.registrations.containsKey(PLUG_IN));
        String answer = host.request("com.example.mdm", "<wap-provisioningdoc><characteristic type=\"" + PLUG_IN
                + "\"><parm name=\"Unit\" value=\"C\"/></characteristic></wap-provisioningdoc>", null);
        assertTrue(answer.contains("has not registered with MX Framework yet"));
    }

    @Test
    public void replacingRemovalOrUnknownPackageChangesNothing() {
        // The count is taken before the broadcasts, to show that neither of them sends a request
        // to the CSP manager.
        int requestsToCspManager = host.device.cspManager.requests.size();
        Intent replacing = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PLUG_IN));
        // EXTRA_REPLACING marks an update rather than an uninstall, so the plug-in must stay
        // registered.
        replacing.putExtra(Intent.EXTRA_REPLACING, true);
        host.broadcast(replacing);
        host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));

        assertTrue(MxFrameworkHelper.isCspRegistered(PLUG_IN));
        assertTrue(host.device.cspManager.registrations.containsKey(PLUG_IN));
        assertEquals(requestsToCspManager, host.device.cspManager.requests.size());
    }
}
