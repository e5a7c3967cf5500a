/*
 * Exercises processXml end to end through AndroidHost. It covers which callers are served before
 * and after initialisation, how a provisioning document is checked, sent to each CSP and combined
 * back, and how extras, processing modes, registrations, marked parameters and log switches change
 * that. Documents are built with doc and characteristic and sent with request. Results are read
 * from the CSP recorders in host.device. Most tests first call bootAndInit so that ordinary
 * callers are served.
 */
package com.symbol.mxmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.symbol.common.crypto.KeyDecoder;
import com.symbol.mxmf.csp.CspManagerStandIn;
import com.symbol.mxmf.csp.CspStandIn;
import com.symbol.mxmf.csp.StandInDevice;
import com.symbol.xml.XmlFacade;
import com.symbol.xml.XmlParamCipher;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static final String MDM = "com.example.mdm";
    private static final String PERSIST_MGR = "com.symbol.mxmf.csp.persistmgr";

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /**
     * Five minutes is the normal device's init timer span, so after this call a package such as
     * MDM is no longer refused as initializing.
     */
    private void bootAndInit() {
        host.boot();
        host.passTime(Duration.ofMinutes(5));
    }

    private static String doc(String... characteristics) {
        return "<wap-provisioningdoc>" + String.join("", characteristics) + "</wap-provisioningdoc>";
    }

    /**
     * parms alternates name and value, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last name. For example, characteristic("Clock", "TimeZone", "UTC") gives <characteristic
     * type="Clock"><parm name="TimeZone" value="UTC"/></characteristic>. Values are inserted
     * unescaped, which the '&' checks rely on.
     */
    private static String characteristic(String type, String... parms) {
        StringBuilder sb = new StringBuilder("<characteristic type=\"" + type + "\">");
        for (int i = 0; i < parms.length; i += 2)
            sb.append("<parm name=\"" + parms[i] + "\" value=\"" + parms[i + 1] + "\"/>");
        return sb.append("</characteristic>").toString();
    }

    /**
     * An empty map means no extras; tests that need extras or null call host.request directly.
     */
    private String request(String caller, String xml) throws Exception {
        return host.request(caller, xml, new HashMap<String, String>());
    }

    /**
     * Returns null for a TLC the device does not host.
     */
    private CspStandIn csp(String tlc) {
        return host.device.byTlc.get(tlc);
    }

    /**
     * Only starts of the stats package count; the other services started are left out.
     */
    private List<Intent> statsStarts() {
        return host.otherServicesStarted.stream()
                .filter(i -> i.getComponent().getPackageName().equals("com.symbol.mxmf.csp.stats")).toList();
    }

    @Test
    public void requestIsRoutedToEachCspAndTheResultsCombined() throws Exception {
        bootAndInit();
        String request = doc(characteristic("Clock", "TimeZone", "GMT+1"), characteristic("Wi-Fi", "SSID", "office"));

        String answer = request(MDM, request);

        // An answer equal to the request means every characteristic came back without an error.
        assertEquals(request, answer);
        assertEquals("GMT+1", csp("Clock").store.get("TimeZone"));
        assertEquals("office", csp("Wi-Fi").store.get("SSID"));
        assertEquals(1, csp("Clock").requests.size());
        assertEquals(1, csp("Wi-Fi").requests.size());
        // Each request starts the stats service twice: index 0 carries InputXML and the caller,
        // and index 1 carries OutputXML.
        List<Intent> stats = statsStarts();
        assertEquals(request, stats.get(0).getStringExtra("InputXML"));
        assertEquals(MDM, stats.get(0).getStringExtra("callerName"));
        assertEquals(answer, stats.get(1).getStringExtra("OutputXML"));
    }

    @Test
    public void everyoneWaitsWhileTheCspManagerHasNotAnswered() throws Exception {
        // With no built-in list, the CSP manager gives no answer during boot, so even the persist
        // manager, which is allowed during initialisation, is told to wait.
        host.device.cspManager.builtInCsps = null;
        host.boot();
        assertTrue(request(PERSIST_MGR, doc(characteristic("Clock"))).contains("CSP Manager is not ready"));
    }

    @Test
    public void permissionsBeforeAndAfterInitialisation() throws Exception {
        host.boot();
        String clock = doc(characteristic("Clock", "TimeZone", "UTC"));
        // Before the timer runs out, the MDM package is refused while the persist manager is
        // served.
        assertTrue(request(MDM, clock).contains("MX Management System is initializing"));
        assertEquals(clock, request(PERSIST_MGR, clock));

        host.passTime(Duration.ofMinutes(5));
        String refused = request("com.example.stranger", clock);
        // After initialisation an unknown package is refused and named in brackets, while the
        // settings app and MDM are served.
        assertTrue(refused.contains("Permission Error") && refused.contains("[com.example.stranger] is NOT allowed"));
        assertEquals(clock, request("com.android.settings", clock));
        assertEquals(clock, request(MDM, clock));
    }

    @Test
    public void documentChecks() throws Exception {
        bootAndInit();
        // Empty text and an unclosed tag both yield a Syntax Error, null gets its own message, and
        // a well-formed document with no characteristic is a Semantics Error.
        assertTrue(request(MDM, "").contains("type=\"Syntax Error\""));
        assertTrue(request(MDM, "<wap-provisioningdoc><characteristic").contains("type=\"Syntax Error\""));
        assertTrue(host.request(MDM, null, null).contains("request/configuration information is null"));
        assertTrue(request(MDM, "<wap-provisioningdoc/>").contains("type=\"Semantics Error\""));

        // an unescaped '&' is accepted inside a Wi-Fi PasswordClear value and comes back as sent
        String password = doc(characteristic("Wi-Fi", "PasswordClear", "fish&chips"));
        assertEquals(password, request(MDM, password));
        assertEquals("fish&chips", csp("Wi-Fi").store.get("PasswordClear"));

        // A bare '&' outside PasswordClear is reported, with a message that depends on whether a
        // PasswordClear parm exists at all.
        assertTrue(request(MDM, doc(characteristic("Clock", "TimeZone", "a&b"))).contains("might not be escaped properly"));
        assertTrue(request(MDM, doc(characteristic("Wi-Fi", "SSID", "a&b"))).contains("Parm PasswordClear is not in WiFi config either"));
        assertTrue(request(MDM, doc(characteristic("Wi-Fi", "SSID", "a&b", "PasswordClear", "plain")))
                .contains("it is not part of PasswordClear's value"));
        // An escaped '&amp;' mixed with a bare '&' in PasswordClear is rejected, unlike fish&chips
        // above.
        assertTrue(request(MDM, doc(characteristic("Wi-Fi", "PasswordClear", "a&amp;b&c")))
                .contains("is NOT part of parm PasswordClear's value"));

        // processing stops before the Wi-Fi characteristic, so the answer holds no PasswordClear
        String stopped = request(MDM, doc(characteristic("XmlMgr", "ProcessingMode", "2"),
                characteristic("Clock", "Colour", "red"), characteristic("Wi-Fi", "PasswordClear", "fish&chips")));
        assertTrue(stopped.contains("<parm-error name=\"Colour\"") && !stopped.contains("PasswordClear"));
    }

    @Test
    public void unregisteredTlcsAndCspErrors() throws Exception {
        bootAndInit();
        String answer = request(MDM, doc(characteristic("Bluetooth", "Enable", "1"), characteristic("Clock", "Colour", "red")));

        // The desc begins with a space, and the expected text must match it exactly.
        assertTrue(answer.contains("<characteristic-error type=\"Bluetooth\" desc=\" has not registered with MX Framework yet\">"));
        assertTrue(answer.contains("<parm-error name=\"Colour\" value=\"red\" desc=\"unknown parm\"/>"));

        // registered for an app that is not installed: binding fails, the rest is still served
        String ghost = "com.example.csp.ghost";
        // Registers the TLC through the CSP manager characteristic, naming a service class in a
        // package that is not installed.
        request(MDM, doc(CspManagerStandIn.registration("Add", ghost, ghost, ghost + ".GhostService")));
        answer = request(MDM, doc(characteristic(ghost, "Boo", "1"), characteristic("Clock", "TimeZone", "UTC")));
        assertTrue(answer.contains("<characteristic-error type=\"" + ghost + "\" desc=\"Cannot bind to CSP service\">"));
        assertEquals("UTC", csp("Clock").store.get("TimeZone"));
    }

    @Test
    public void certAndPersistManagersGetTheirExtras() throws Exception {
        bootAndInit();
        String cert = doc(characteristic("CertMgr", "CertName", "root"));
        request(PERSIST_MGR, cert);
        request(MDM, cert);
        // requestExtras keeps one map per request in order: the persist manager's call carries
        // RegisteredCsp=1 and MDM's call carries 0.
        assertEquals("1", csp("CertMgr").requestExtras.get(0).get("RegisteredCsp"));
        assertEquals("0", csp("CertMgr").requestExtras.get(1).get("RegisteredCsp"));

        String persist = doc(characteristic("Clock", "Colour", "red"), characteristic("PersistMgr", "PersistAs", "clock"));
        request(MDM, persist);
        Map<String, String> extras = csp("PersistMgr").requestExtras.get(0);
        // Clock's unknown parm puts an error in the earlier results, so PersistMgr receives
        // ErrorInResults=1 and the whole input document.
        assertEquals("1", extras.get("ErrorInResults"));
        assertEquals(persist, extras.get("InputXML"));
    }

    @Test
    public void xmlManagerProcessingModes() throws Exception {
        bootAndInit();
        String badClock = characteristic("Clock", "Colour", "red");
        String wifi = characteristic("Wi-Fi", "SSID", "office");

        // 2: stop at the first CSP error
        String answer = request(MDM, doc(characteristic("XmlMgr", "ProcessingMode", "2"), badClock, wifi));
        assertTrue(answer.contains("parm-error"));
        // Wi-Fi comes after the failing Clock, so it is never called.
        assertTrue(csp("Wi-Fi").requests.isEmpty());

        // 3: after an error skip to the next XmlMgr characteristic with mode 4
        answer = request(MDM, doc(characteristic("XmlMgr", "ProcessingMode", "3"), badClock, wifi,
                characteristic("XmlMgr", "ProcessingMode", "4"), characteristic("Clock", "TimeZone", "UTC")));
        assertTrue(csp("Wi-Fi").requests.isEmpty());
        // The second XmlMgr characteristic appears in the answer and the Clock after it is
        // applied, so processing resumed there after skipping Wi-Fi.
        assertTrue(answer.contains("<parm name=\"ProcessingMode\" value=\"4\"/>"));
        assertEquals("UTC", csp("Clock").store.get("TimeZone"));

        // 4: keep the XmlMgr result and stop
        answer = request(MDM, doc(characteristic("XmlMgr", "ProcessingMode", "4"), wifi));
        // The answer holds only the XmlMgr characteristic; Wi-Fi is neither called nor echoed.
        assertEquals(doc(characteristic("XmlMgr", "ProcessingMode", "4")), answer);
        assertTrue(csp("Wi-Fi").requests.isEmpty());
    }

    @Test
    public void cspManagerRegistrationUpdates() throws Exception {
        bootAndInit();
        // The device hosts this CSP, but the framework did not register it at boot, so it is
        // reachable only after the Add.
        String tlc = StandInDevice.UNREGISTERED_PLUG_IN;
        CspStandIn torch = csp(tlc);
        String torchOn = doc(characteristic(tlc, "On", "1"));

        request(MDM, doc(CspManagerStandIn.registration("Add", tlc, tlc, tlc + ".TorchService")));
        assertTrue(MxFrameworkHelper.isCspRegistered(tlc));
        assertEquals(torchOn, request(MDM, torchOn));
        assertEquals("1", torch.store.get("On"));

        // Remove is given only the TLC; the package and service arguments are empty.
        request(MDM, doc(CspManagerStandIn.registration("Remove", tlc, "", "")));
        assertFalse(MxFrameworkHelper.isCspRegistered(tlc));
        assertTrue(request(MDM, torchOn).contains("has not registered with MX Framework yet"));
    }

    @Test
    public void emptyDsdValueIsSentAsZero() throws Exception {
        bootAndInit();
        // The characteristic's own value attribute is empty, and the CSP is expected to receive
        // value="0" instead.
        request(MDM, doc("<characteristic type=\"Clock\" value=\"\"><parm name=\"TimeZone\" value=\"UTC\"/></characteristic>"));
        assertTrue(csp("Clock").requests.get(0).contains("<characteristic type=\"Clock\" value=\"0\">"));
    }

    @Test
    public void markedParameterIsDecryptedForTheCspAndEncryptedBack() throws Exception {
        bootAndInit();
        // Encrypted with the service's public key, so the framework can decrypt it before the
        // Wi-Fi CSP sees it.
        String marked = new XmlParamCipher().encrypt("0", "secret", MxFrameworkService.publicKey);

        String answer = request(MDM, doc(characteristic("Wi-Fi", "Passphrase", marked)));
        assertEquals("secret", csp("Wi-Fi").store.get("Passphrase"));
        // The answer carries the request's own marked text, not the plain secret.
        assertTrue(answer.contains(marked));

        // The query answer lists the stored passphrase encrypted; decrypting it with KeyDecoder's
        // private key recovers the plain value.
        String queried = request(MDM, doc("<characteristic-query type=\"Wi-Fi\"/>"));
        assertFalse(queried.contains("secret"));
        String decrypted = XmlFacade.decryptParams("0", queried, Arrays.asList("Passphrase"), new KeyDecoder().decode(""));
        assertTrue(decrypted.contains("<parm name=\"Passphrase\" value=\"secret\"/>"));

        // a marked value that does not decrypt is not sent on as the text "null"
        answer = request(MDM, doc(characteristic("Wi-Fi", "Passphrase", "&amp;#127 0 &amp;#127AAAA")));
        // The failed request leaves the earlier stored value untouched.
        assertEquals("secret", csp("Wi-Fi").store.get("Passphrase"));
        assertTrue(answer.contains("<characteristic-error type=\"Wi-Fi\" desc=\"Cannot decrypt parameters\">"));
    }

    @Test
    public void valueQueries() throws Exception {
        host.boot();
        // AllEncryptParms joins TLC and parm with commas, and a package name as key is answered
        // true or false, true for MDM even before initialisation.
        assertEquals("Wi-Fi,Passphrase", host.value(MDM, "AllEncryptParms"));
        assertEquals("IsMxmfInitDone:false", host.value(MDM, "IsMxmfInitDone"));
        assertEquals("true", host.value(MDM, MDM));
        assertEquals("false", host.value(MDM, "com.example.stranger"));
    }

    @Test
    public void logExtraIsIgnoredWhenDebugLoggingIsNotAllowed() throws Exception {
        bootAndInit();
        // The MXMF tag is not loggable at DEBUG here, so the Log.d extra leaves the flags alone.
        host.request(MDM, doc(characteristic("Clock")), Map.of("Log.d", "true"));
        assertFalse(DebugFlags.debug);
    }

    @Test
    public void logExtraSwitchesFlagsWhenDebugLoggingIsAllowed() throws Exception {
        // Making the MXMF tag loggable at DEBUG allows the Log.d extra to switch the flags.
        ShadowLog.setLoggable("MXMF", Log.DEBUG);
        bootAndInit();
        host.request(MDM, doc(characteristic("Clock")), Map.of("Log.d", "true"));
        assertTrue(DebugFlags.debug);
        host.request(MDM, doc(characteristic("Clock")), Map.of("Log.d", "false"));
        // Log.d=false clears debug, info and error together.
        assertFalse(DebugFlags.debug || DebugFlags.info || DebugFlags.error);
    }
}
