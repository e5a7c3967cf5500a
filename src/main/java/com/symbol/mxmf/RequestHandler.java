/*
 * Receives configuration XML from a binder caller, checks the caller and the document, and routes
 * each top-level characteristic to its CSP service, then merges the per-characteristic replies
 * into one response. processXml first gates on the service's initialization state and caller
 * permissions. It accepts a request holding a raw '&' when the Wi-Fi PasswordClear value shows the
 * escape, and splits the document into characteristic names and escaped XML fragments. The loop
 * decrypts each fragment, finds or binds a CspManagerProxy, sends the fragment with the shared
 * extras map and re-encrypts the reply. A processing mode taken from an XmlMgr reply decides
 * whether later failures stop the loop, skip ahead to the next XmlMgr, or are simply recorded.
 * Copies of the input and the output go to a separate stats service, and getValue answers simple
 * state queries.
 */
package com.symbol.mxmf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.xml.Characteristic;
import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * Binder endpoint for the service. The caller identity comes from Binder.getCallingUid, so it is
 * only meaningful while an incoming binder call is being handled. The class keeps no per-request
 * fields; the init flag, timer and debug flags it changes are statics on MxFrameworkService and
 * DebugFlags, shared by all callers.
 */
class RequestHandler extends MxFrameworkBinder {

    /**
     * Log tag shared with the service, so this class's output appears under the same tag.
     */
    private static final String TAG = "MxFrameworkService";

    /**
     * Owning service, used for the package manager, its own allow check, starting the stats
     * service, sending broadcasts, boot waiting and CSP registration checks.
     */
    final MxFrameworkService service;

    RequestHandler(final MxFrameworkService service) {
        this.service = service;
    }

    /**
     * Convenience entry without extras. It passes a fresh empty map, so the two-argument overload
     * sees a non-null map and runs its Log.d toggle, but finds no key there and leaves the debug
     * flags unchanged.
     */
    @Override
    public String processXml(String requestXML) {
        if (DebugFlags.debug) Log.d(TAG, "processXML: " + requestXML);
        final HashMap<String, String> hmExtra = new HashMap<String, String>();
        if (DebugFlags.debug) Log.d(TAG, "processXML: hmExtra=" + hmExtra);
        return processXml(requestXML, hmExtra);
    }

    /**
     * Main request path. Every early rejection returns an error document from XmlFacade.buildXml.
     * The PersistMgr readiness signal gets the request string echoed back. Any other request
     * returns the trimmed combination of all CSP replies. A map supplied by the caller is the same
     * object handed to each CSP, and entries are written into it during the call.
     */
    @Override
    public String processXml(String requestXML, final Map extra) {

        // A null map is replaced so later get and put calls need no null checks; the original
        // parameter is still consulted at the Log.d step to tell whether the caller supplied a map
        // at all.
        Map<String, String> hmExtra = extra;

        if (hmExtra == null) {
            hmExtra = new HashMap<String, String>();
        }

        // Starts at 1, where failures are recorded and the loop goes on. Only an XmlMgr reply with
        // a nonzero ProcessingMode changes it: 2 makes the next failure break the loop, 3 makes it
        // set the skip flag below, and 4 is handled inside the XmlMgr branch.
        int intCurrentXmlProcessingMode = 1;
        // Cleared only when the request parsed after escaping every '&' and the Wi-Fi
        // PasswordClear value showed '&amp;'; the final response then has that value's '&amp;'
        // turned back into '&'.
        boolean bWiFiAmpEscape = true;
        // While true, each characteristic other than XmlMgr is passed over without being sent to
        // any CSP. A failure in mode 3 sets it, and an XmlMgr reply reporting mode 4 clears it.
        boolean bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;

        // Identity is taken before anything else, because the init gate, both permission checks
        // and the CertMgr cache lookup all use this package name.
        final int intCallerUid = Binder.getCallingUid();
        final String sCallerName = service.getPackageManager().getNameForUid(intCallerUid);
        if (DebugFlags.debug) {
            Log.d(TAG, "processXmlRequest: 1. find out who is the caller: "
                    + "intCallerUid=" + intCallerUid + "  sCallerName=" + sCallerName);
        }

        if (DebugFlags.info) {
            Log.i(TAG, "processXmlRequest: MXMF initialization Done? *********** "
                    + "bInitDone =" + MxFrameworkService.bInitDone + ", mapExtra=" + hmExtra);
        }

        // Before initialization finishes, only callers accepted by
        // isApplicationAllowedDuringMxmfInit get past, and nobody does while the built-in CSP list
        // is still null.
        if (!MxFrameworkService.bInitDone) {
            if (MxFrameworkService.sAllBuiltInCspsList == null) {
                // Until the built-in CSP list exists every caller is refused, including those
                // normally allowed during initialization; the reply asks the caller to try again.
                requestXML = XmlFacade.buildXml(null, "Permission Error",
                        "MxFrameworkService: Not allowed to access MXMF, "
                                + "CSP Manager is not ready!!! "
                                + sCallerName + ": please try again.",
                                new String[0], new String[0], new String[0]);
                if (DebugFlags.error) {
                    Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                }
                return requestXML;
            } else if (!MxFrameworkHelper.isApplicationAllowedDuringMxmfInit(sCallerName)) {
                // The list exists but this package is not among those allowed during
                // initialization, so it is refused until bInitDone becomes true.
                requestXML = XmlFacade.buildXml(null, "Permission Error",
                        "MxFrameworkService: MX Management System is initializing at this moment! "
                                + sCallerName + ": please try again.",
                                new String[0], new String[0], new String[0]);
                if (DebugFlags.error) {
                    Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                }
                return requestXML;
            }
            // if the caller is PersistMgr and input parm is "ReApplyDone", it means PersistMgr has reapplied last config successfully.
            // MX Framework can now set initialization is done (over) to true. So other applications, in the mean time,
            // can also access to MX Management System under MXMF's watch.
            final String sPersistMgr_ReApplyDone = hmExtra.get("ReApplyDone");
            if (DebugFlags.debug || DebugFlags.info) {
                Log.i(TAG, "processXmlRequest: sPersistMgr_ReApplyDone:" + sPersistMgr_ReApplyDone);
            }
            // All three conditions must hold: the key is present, the package name contains
            // 'persistmgr', and the value parses as true, which Boolean.parseBoolean grants only
            // to 'true' in any letter case. Any other caller allowed during init falls through and
            // is processed like a normal request.
            if (sPersistMgr_ReApplyDone != null && sCallerName.contains("persistmgr")
                    && Boolean.parseBoolean(sPersistMgr_ReApplyDone)) {
                // Setting the flag first means requests after this one skip the whole
                // initialization gate; the countdown timer is cancelled so it does not fire
                // against a service that is already marked ready.
                MxFrameworkService.bInitDone = true;
                MxFrameworkService.countDownTimer.cancel();
                // waitForBootComplete runs synchronously on this call, so the PersistMgr request
                // does not return until it does.
                MxFrameworkService.bootComplete = service.waitForBootComplete();
                final Intent broadcastIntent = new Intent();
                // The readiness broadcast carries the milliseconds elapsed since lCreateTime, for
                // example 4200 when the service was created 4.2 seconds earlier.
                broadcastIntent.putExtra("TimeUsedToBeReady",
                        (System.currentTimeMillis() - MxFrameworkService.lCreateTime));
                broadcastIntent.setAction("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY");
                service.sendBroadcast(broadcastIntent);
                Log.i(TAG, "[MXMF]  MxFrameworkServiceFRER: MXMF is ready! "
                        + (System.currentTimeMillis() - MxFrameworkService.lCreateTime) + " BOOT_COMPLETE: "
                        + MxFrameworkService.bootComplete);
                // The readiness signal is answered by echoing the request string back, without
                // parsing it or contacting any CSP.
                return requestXML;
            }
        }

        // verify whether or not the client is allowed to access MX Framework
        if (!MxFrameworkHelper.isApplicationAllowed(sCallerName)
                && !service.isApplicationAllowed(sCallerName)) {
            // Access is refused only when both the helper's list and the service's own check
            // reject the package; either one accepting is enough.
            requestXML = XmlFacade.buildXml(null, "Permission Error",
                    "MxFrameworkService: [" + sCallerName
                            + "] is NOT allowed to access MX Framework!",
                            new String[0], new String[0], new String[0]);
            if (DebugFlags.error) {
                Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
            }
            return requestXML;
        }

        // The Log.d extra switches all three DebugFlags at once, and because the flags are static
        // the change lasts for every later call. 'true' in any case turns them on; any other
        // present value, such as 'yes' or 'false', turns them off; an absent key changes nothing.
        // It is honored only when the caller passed its own map and isReadyForApplication is set.
        if (extra != null && MxFrameworkService.isReadyForApplication) {
            String logD = hmExtra.get("Log.d");
            if (logD != null && Boolean.parseBoolean(logD)) {
                DebugFlags.debug = DebugFlags.info = DebugFlags.error = true;
            } else if (logD != null && !Boolean.parseBoolean(logD)) {
                DebugFlags.debug = DebugFlags.info = DebugFlags.error = false;
            }
        }

        if (DebugFlags.debug) {
            Log.d(TAG, "processXmlRequest: 2. syntax and "
                    + "semantics check on received request from the caller: sRequest="
                    + requestXML);
        }

        XmlDocument xdRequest = null;

        // 2. syntax and semantics check on received request from the caller
        // 2a. syntax and semantics check on received request from the caller
        if (requestXML == null) {
            // A null request cannot be parsed, so it is rejected before XmlDocument.parse is
            // called; the message then reads 'sRequest: null'.
            requestXML = XmlFacade.buildXml(null, "Syntax Error",
                    "MxFrameworkService: received request/configuration information is null. "
                            + "sRequest: " + requestXML,
                            new String[0], new String[0], new String[0]);
            if (DebugFlags.error) {
                Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
            }
            return requestXML;
        }

        // Keeps the caller's exact text. This copy, not the escaped variants, goes to the stats
        // service and to PersistMgr, unless the password repair below replaces it.
        String sRequestOrig = requestXML;
        // A null result means the text is not well-formed XML. The case handled here is a bare
        // '&', which XML only allows as the start of an entity reference.
        xdRequest = XmlDocument.parse(requestXML);
        if (xdRequest == null) {
            // The second attempt escapes every '&', including those that already start entities.
            // Example: 'a&b' becomes 'a&amp;b', but an existing '&lt;' also becomes '&amp;lt;';
            // the entity restore further down undoes that second kind.
            final String sRequestAddExtraEscape = requestXML.replaceAll("&", "&amp;");
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sRequestAddExtraEscape:"
                        + sRequestAddExtraEscape);
            }
            // If even the escaped text fails to parse, the problem is more than a bare '&', and
            // the reply quotes the caller's request.
            xdRequest = XmlDocument.parse(sRequestAddExtraEscape);
            if (xdRequest == null) {
                requestXML = XmlFacade.buildXml(null, "Syntax Error",
                        "MxFrameworkService: received request/configuration information is: "
                                + requestXML,
                                new String[0], new String[0], new String[0]);
                if (DebugFlags.error) {
                    Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                }
                return requestXML;
            }

            // A request that needed the blanket escape is accepted only when it has a Wi-Fi
            // characteristic containing PasswordClear and the extracted value shows '&amp;'; every
            // other outcome is reported as a syntax error.
            final String sXmlStringForWiFiCharacteristic = XmlFacade.getCharacteristicXml(
                    xdRequest, "Wi-Fi");
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: return sXmlStringForCharacteristics="
                        + sXmlStringForWiFiCharacteristic);
            }
            // Without a Wi-Fi characteristic the bare '&' cannot belong to a password, so the
            // request is rejected as improperly escaped.
            if (sXmlStringForWiFiCharacteristic == null) {
                requestXML = XmlFacade.buildXml(null, "Syntax Error",
                        "MxFrameworkService: character [&] might not be escaped properly: "
                                + sRequestOrig, new String[0], new String[0], new String[0]);
                if (DebugFlags.error) {
                    Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                }
                return requestXML;
            } else if (!sXmlStringForWiFiCharacteristic.contains("PasswordClear")) {
                requestXML = XmlFacade.buildXml(null, "Syntax Error",
                        "MxFrameworkService: char '&' is NOT escaped properly. "
                                + "Parm PasswordClear is not in WiFi config either: "
                                + sRequestOrig, new String[0], new String[0], new String[0]);
                if (DebugFlags.error) {
                    Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                }
                return requestXML;
            } else {
                String sParmValue_PasswordClear = "";

                if (DebugFlags.debug) Log.d(TAG, "processXmlRequest: parm PasswordClear");

                // value of parm PasswordClear[="....."]
                int intP1 = sXmlStringForWiFiCharacteristic.indexOf("PasswordClear");
                // The four substring steps take the text from 'PasswordClear', then from the next
                // '=', then after the next double quote, then up to the following quote. For
                // name="PasswordClear" value="a&amp;b"/> they end at a&amp;b. Only the first
                // PasswordClear occurrence is examined.
                sParmValue_PasswordClear = sXmlStringForWiFiCharacteristic.substring(intP1);
                if (DebugFlags.debug) {
                    Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: "
                            + sParmValue_PasswordClear);
                }

                // value of parm PasswordClear[="....."]
                int intP2 = sParmValue_PasswordClear.indexOf("=");
                sParmValue_PasswordClear = sParmValue_PasswordClear.substring(intP2);
                if (DebugFlags.debug) {
                    Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: =: "
                            + sParmValue_PasswordClear);
                }

                // value of parm PasswordClear["....."]
                int intP3 = sParmValue_PasswordClear.indexOf('"');
                sParmValue_PasswordClear = sParmValue_PasswordClear.substring(intP3 + 1);
                if (DebugFlags.debug) {
                    Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: \": "
                            + sParmValue_PasswordClear);
                }

                // value of parm PasswordClear[".....]
                int intP4 = sParmValue_PasswordClear.indexOf('"');
                sParmValue_PasswordClear = sParmValue_PasswordClear.substring(0, intP4);
                if (DebugFlags.debug) {
                    Log.d(TAG, "processXmlRequest: PasswordClear value = ["
                            + sParmValue_PasswordClear + "]");
                }

                // The blanket escape turns an '&amp;' already present in the request into
                // '&amp;amp;'; a value containing that is rejected. A value with only '&amp;' is
                // accepted as a password holding a raw '&'.
                if (true == sParmValue_PasswordClear.contains("&amp;amp;")) {
                    requestXML = XmlFacade.buildXml(null, "Syntax Error",
                            "MxFrameworkService: found un-escaped char '&' is NOT part of parm PasswordClear's value: "
                                    + sRequestOrig, new String[0], new String[0], new String[0]);
                    if (DebugFlags.error) {
                        Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                    }
                    return requestXML;
                } else if (true == sParmValue_PasswordClear.contains("&amp;")) {
                    // Recorded so the final response gets this password's '&amp;' turned back into
                    // the '&' the caller sent.
                    bWiFiAmpEscape = false;
                    if (DebugFlags.info) {
                        Log.i(TAG, "processXmlRequest: set un-escape flag! bWiFiAmpEscape = "
                                + bWiFiAmpEscape);
                    }

                    // all possible escape characters in XML
                    // &apos; &amp; &lt; &gt; &quot;
                    sRequestOrig = sRequestAddExtraEscape.replaceAll("&amp;amp;", "&amp;");
                    // Each replace restores one predefined XML entity that the blanket escape
                    // doubled, working on the escaped text rather than the original. Example:
                    // '&lt;' had become '&amp;lt;' and returns to '&lt;', while the password's
                    // bare '&' stays '&amp;'. The result is well-formed and replaces sRequestOrig
                    // for stats and PersistMgr.
                    sRequestOrig = sRequestOrig.replaceAll("&amp;gt;", "&gt;");
                    sRequestOrig = sRequestOrig.replaceAll("&amp;lt;", "&lt;");
                    sRequestOrig = sRequestOrig.replaceAll("&amp;apos;", "&apos;");
                    sRequestOrig = sRequestOrig.replaceAll("&amp;quot;", "&quot;");

                    if (DebugFlags.info) {
                        Log.i(TAG, "processXmlRequest: sRequestComplyWithXmlStandard="
                                + sRequestOrig);
                    }

                    // The document is re-parsed from the restored text, so characteristics are
                    // extracted from it rather than from the doubly escaped form.
                    xdRequest = XmlDocument.parse(sRequestOrig);
                } else {
                    // The value held no escaped '&', so the '&' that broke parsing lies elsewhere
                    // in the request.
                    requestXML = XmlFacade.buildXml(null, "Syntax Error",
                            "MxFrameworkService: found un-escaped char '&'. "
                                    + "BUT it is not part of PasswordClear's value: "
                                    + sRequestOrig, new String[0], new String[0], new String[0]);
                    if (DebugFlags.error) {
                        Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
                    }
                    return requestXML;
                }
            }
        }

        // 2b. semantic check of received request from the caller
        Characteristic cr = new Characteristic(xdRequest);
        // Names of the top-level characteristics; the names array and the fragments array share
        // indexes, and the loop below walks both together.
        String[] tlcNames = cr.getCharacteristicNames();

        // A first name equal to 'XmlParser Semantic Error', compared ignoring case, is treated the
        // same as having no names at all.
        if ((tlcNames == null) || (tlcNames.length == 0) || (tlcNames[0] == null)
          || (tlcNames[0].compareToIgnoreCase("XmlParser Semantic Error") == 0)) {
            // The message quotes requestXML, which is still the caller's original text even when
            // the parsed document came from the repaired string.
            requestXML = XmlFacade.buildXml(null, "Semantics Error",
                    "MxFrameworkService: received request/configuration information is: "
                            + requestXML,
                            new String[0], new String[0], new String[0]);
            if (DebugFlags.error) {
                Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
            }
            return requestXML;
        }

        // One escaped XML fragment per name; a null array ends the request before any CSP is
        // contacted, and the message then ends in 'null'.
        String[] tlcValues = cr.getCharacteristicEscapedXmlArray(tlcNames);
        if (tlcValues == null) {
            requestXML = XmlFacade.buildXml(null, "Xml Parser Error",
                    "MxFrameworkService: getXmlStringEscapeForCharacteristics() returns "
                            + tlcValues, new String[0], new String[0], new String[0]);
            if (DebugFlags.error) {
                Log.e(TAG, "processXmlRequest: return sError=" + requestXML);
            }
            return requestXML;
        }

        // 3. process the request xml
        Intent serviceCSPForStats = new Intent();
        // The stats service is started with the request before any CSP runs, together with the
        // caller name and the current encryption-parameter table. The result of startService is
        // not checked, so stats never changes the response.
        serviceCSPForStats.setComponent(
                new ComponentName("com.symbol.mxmf.csp.stats",
                        "com.symbol.mxmf.csp.stats.MxStatsCSPService"));
        // sent original request xml here, NOT to send all these escaped characters
        serviceCSPForStats.putExtra("InputXML", sRequestOrig);
        serviceCSPForStats.putExtra("callerName", sCallerName);
        // The table attached here is read before this request's CspMgr handling can rebuild it;
        // the second stats intent reads it again afterwards.
        serviceCSPForStats.putExtra("AllEncryptParms",
                MxFrameworkHelper.getAllParmEncryptionInfo());

        // run stats service in foreground
        serviceCSPForStats.setFlags(Intent.FLAG_RECEIVER_FOREGROUND
                | Intent.FLAG_RECEIVER_NO_ABORT);
        if (DebugFlags.debug || DebugFlags.info) {
            Log.i(TAG, "processXmlRequest: send InputXML to StatsMgr CSP");
        }
        service.startService(serviceCSPForStats);

        if (DebugFlags.debug || DebugFlags.info) {
            Log.i(TAG, "processXmlRequest: 3. process received request from Client: "
                    + "sRequest=" + requestXML
                    + ", sRequestTLCsXML[0]:" + tlcValues[0]);
        }

        // One reply slot per characteristic. A slot stays null when the loop breaks before
        // reaching it or when a skipped characteristic produces nothing, and combineXml receives
        // the array as it is.
        XmlDocument[] xdReturns = new XmlDocument[tlcNames.length];
        // Counts only characteristics whose parsed reply carried parameter or characteristic
        // errors; exceptions, bind failures and null replies are not counted. PersistMgr receives
        // the count reached before its own turn.
        int intErrorInResults = 0;
        // Copy of the fragments taken before decryption. encryptParms receives the matching
        // original fragment with each reply, and the failed-decryption reply is built from it.
        String[] sRequestTLCsXMLClone = tlcValues.clone();

        for (int i = 0; i < tlcNames.length; i++) {
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sRequestTLCs[" + i + "] = "
                        + tlcNames[i]
                        + "\n sRequestTLCsXML[" + i + "] = " + tlcValues[i]
                        + "\n sRequestTLCs.length = " + tlcNames.length);
            }

            // Decryption runs for every characteristic, even one the skip flag will pass over, and
            // overwrites the working array, so later steps and error replies use the decrypted
            // fragment.
            tlcValues[i] = MxFrameworkHelper.decryptParms(tlcNames[i], tlcValues[i]);

            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: after decryption: sRequestTLCs[" + i
                        + "] = " + tlcNames[i]
                        + "\n sRequestTLCsXML[" + i + "] = " + tlcValues[i]
                        + "\n sRequestTLCs.length = " + tlcNames.length);
            }

            // With the skip flag set, only XmlMgr is processed; other characteristics reach the
            // final else, which only logs, so their slots stay null.
            if (!bSkipTo_XML_MGR_PROCESSING_MODE_4 ||
                    tlcNames[i].equalsIgnoreCase("XmlMgr")) {
                    if (tlcValues[i] == null) {
                        // a marked value did not decrypt: answer the characteristic as sent
                        xdReturns[i] = new XmlDocument(XmlFacade.extractXml(new XmlDocument(
                                sRequestTLCsXMLClone[i]), tlcNames[i], "Cannot decrypt parameters"));
                        continue;
                    }
                    // An unregistered characteristic gets an error reply. In mode 2 the loop ends
                    // here, in mode 3 later characteristics up to the next XmlMgr are skipped, and
                    // in other modes processing continues with the next one. The same three-way
                    // handling recurs after each failure below.
                    if (!MxFrameworkHelper.isCspRegistered(tlcNames[i])) {
                        String sError = XmlFacade.extractXml(new XmlDocument(tlcValues[i]),
                                tlcNames[i], " has not registered with MX Framework yet");

                        xdReturns[i] = new XmlDocument(sError);

                        if (DebugFlags.error) {
                            Log.e(TAG,
                                    "processXmlRequest: serviceCSPForThisTLC: " + sError);
                        }
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG,
                                        "processXmlRequest: break out of loop. "
                                                + " intCurrentXmlProcessingMode="
                                                + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }
                        continue;
                    }

                    // 3a. bind to CSP service for current Characteristic
                    // extract the first csp information for current tlc
                    CspManagerProxy serviceCSPForThisTLC = MxFrameworkHelper
                            .findMxFrameworkCSPService(tlcNames[i]);
                    // A cached proxy is probed with getProperty(null) before use. Any exception,
                    // DeadObjectException or otherwise, evicts it from the cache and forces a
                    // fresh bind below, so a cached proxy whose remote side has gone is not
                    // reused.
                    if (serviceCSPForThisTLC != null) {
                        try {
                            Log.i(TAG,
                                    "processXmlRequest: call AIDL getValue() on: "
                                            + tlcNames[i]);
                            String sTmp = serviceCSPForThisTLC.getProperty(null);
                            Log.i(TAG,
                                    "processXmlRequest: AIDL getValue(): return value = "
                                            + sTmp);
                        } catch (DeadObjectException dox) {
                            Log.i(TAG,
                                    "processXmlRequest: DeadObject detection: caught " + dox
                                            + " while trying to access: " + tlcNames[i]);
                            MxFrameworkHelper.removeMxFrameworkCSPService(tlcNames[i]);
                            serviceCSPForThisTLC = null;
                        } catch (Exception ex) {
                            Log.e(TAG, "processXmlRequest: DeadObject detection: caught "
                                    + ex + " while trying to access: " + tlcNames[i]);
                            MxFrameworkHelper.removeMxFrameworkCSPService(tlcNames[i]);
                            serviceCSPForThisTLC = null;
                        }
                    }

                    // Reached when nothing was cached or the probe failed. A new helper built on
                    // the service context performs the bind, then getCSPService returns the
                    // connected proxy; either step failing gives an error reply for this
                    // characteristic only.
                    if (serviceCSPForThisTLC == null) {
                        // extract the first csp information for current tlc
                        if (DebugFlags.debug) {
                            Log.d(TAG, "processXmlRequest: serviceCSPForThisTLC = "
                                    + serviceCSPForThisTLC);
                        }

                        final MxFrameworkHelper mxFxHelper = new MxFrameworkHelper(
                                MxFrameworkService.serviceContext);

                        if (!mxFxHelper.bindCSP(tlcNames[i])) {
                            String sError = XmlFacade.extractXml(
                                    new XmlDocument(tlcValues[i]), tlcNames[i],
                                    "Cannot bind to CSP service");

                            xdReturns[i] = new XmlDocument(sError);
                            if (DebugFlags.error) {
                                Log.e(TAG,
                                        "processXmlRequest: serviceCSPForThisTLC: " + sError);
                            }
                            if (2 == intCurrentXmlProcessingMode) {
                                if (DebugFlags.debug) {
                                    Log.d(TAG,
                                            "processXmlRequest: break out of loop. "
                                                    + " intCurrentXmlProcessingMode="
                                                    + intCurrentXmlProcessingMode);
                                }
                                break;
                            } else if (3 == intCurrentXmlProcessingMode) {
                                bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                if (DebugFlags.debug) {
                                    Log.d(
                                            TAG,
                                            "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                    + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                }
                            }
                            continue;
                        }

                        serviceCSPForThisTLC = mxFxHelper.getCSPService(tlcNames[i]);

                        if (serviceCSPForThisTLC == null) {
                            String sError = XmlFacade.extractXml(
                                    new XmlDocument(tlcValues[i]), tlcNames[i],
                                    "CSP service connection is not available");

                            xdReturns[i] = new XmlDocument(sError);
                            if (DebugFlags.error) {
                                Log.e(TAG,
                                        "processXmlRequest: serviceCSPForThisTLC: " + sError);
                            }
                            if (2 == intCurrentXmlProcessingMode) {
                                if (DebugFlags.debug) {
                                    Log.d(TAG,
                                            "processXmlRequest: break out of loop. "
                                                    + " intCurrentXmlProcessingMode="
                                                    + intCurrentXmlProcessingMode);
                                }
                                break;
                            } else if (3 == intCurrentXmlProcessingMode) {
                                bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                if (DebugFlags.debug) {
                                    Log.d(
                                            TAG,
                                            "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                    + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                }
                            }
                            continue;
                        }
                    }

                    // 3b. a single CSP service has been found for current XML
                    // Characteristic, pass on the received Characteristic XML to CSP service.
                    String sRespXmlFromCSP = null;
                    // Sending is wrapped as one unit, so any remote or local failure becomes an
                    // error reply in this characteristic's slot. sRespXmlFromCSP stays null until
                    // a branch below assigns the encrypted reply.
                    try {
                        // DSD version special case handling
                        if (tlcValues[i].contains("\"\"")) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: begin DSD version special "
                                        + "case handling: sRequestTLCsXML[i]="
                                        + tlcValues[i]);
                            }
                            // Only fragments containing a pair of adjacent double quotes are
                            // examined; when the characteristic's own value is the empty string it
                            // is rewritten to '0' before sending. Failures here are logged and
                            // ignored, leaving the fragment as it was.
                            final XmlDocument xdTlcValue = new XmlDocument(tlcValues[i]);
                            try {
                                String xmlDsdVersion = XmlFacade.getCharacteristicValue(
                                        xdTlcValue, tlcNames[i]);
                                if (DebugFlags.debug) {
                                    Log.d(TAG, "processXmlRequest: "
                                            + "DSD version special case handling: "
                                            + "xmlDsdVersion=[" + xmlDsdVersion + "]");
                                }
                                if (xmlDsdVersion != null
                                        && xmlDsdVersion.compareTo("") == 0) {

                                    final XmlDocument newXdTlcValue = XmlFacade
                                            .updateCharacteristic(xdTlcValue, tlcNames[i],
                                                    "0");

                                    tlcValues[i] = newXdTlcValue.toString();

                                    if (DebugFlags.debug) {
                                        Log.d(TAG, "processXmlRequest: "
                                                + "DSD version special case done: "
                                                + "sRequestTLCsXML[i]="
                                                + tlcValues[i]);
                                    }
                                }
                            } catch (final Exception dsdException) {
                                if (DebugFlags.debug) {
                                    Log.d(TAG, "processXmlRequest: DSD version special "
                                            + "case Exception:" + dsdException);
                                }
                            }
                        }

                        if (DebugFlags.debug) {
                            Log.d(TAG, "processXmlRequest: serviceCSPForThisTLC = "
                                    + serviceCSPForThisTLC);
                        }
                        // CertMgr receives RegisteredCsp '1' when findXmlInCacheTable finds the
                        // caller's package and '0' otherwise. The key is written into the shared
                        // extras map and stays there for characteristics handled later in the same
                        // request.
                        if (tlcNames[i].equalsIgnoreCase("CertMgr")) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Special case:  Certificate manager: TLC_CERT_MANAGER  = CertMgr"
                                        + ", sCallerName" + sCallerName);
                            }

                            if (true == MxFrameworkHelper.findXmlInCacheTable(sCallerName)) {
                                if (DebugFlags.debug) {
                                    Log.d(TAG, "processXmlRequest: "
                                            + "Special case:  Certificate manager: the caller is registered");
                                }

                                hmExtra.put("RegisteredCsp", "1");
                                final String sReturnValueFromCSP = serviceCSPForThisTLC
                                        .sendRequest(tlcValues[i], hmExtra);

                                sRespXmlFromCSP = MxFrameworkHelper.encryptParms(
                                        tlcNames[i], sReturnValueFromCSP,
                                        sRequestTLCsXMLClone[i], MxFrameworkService.publicKey);
                            } else {
                                if (DebugFlags.debug) {
                                    Log.d(TAG, "processXmlRequest: "
                                            + "Special case:  Certificate manager: the caller is NOT registered");
                                }
                                hmExtra.put("RegisteredCsp", "0");
                                final String sReturnValueFromCSP = serviceCSPForThisTLC
                                        .sendRequest(tlcValues[i], hmExtra);

                                sRespXmlFromCSP = MxFrameworkHelper.encryptParms(
                                        tlcNames[i], sReturnValueFromCSP,
                                        sRequestTLCsXMLClone[i], MxFrameworkService.publicKey);
                            }
                        } else if (tlcNames[i].equalsIgnoreCase("PersistMgr")) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Special case:  Persist manager: TLC_PERSIST_MANAGER  = PersistMgr");
                            }

                            // PersistMgr also receives the error count so far and the request text
                            // held in sRequestOrig. InputXML is removed after the call so later
                            // CSPs do not see it, while ErrorInResults stays in the map.
                            hmExtra.put("ErrorInResults", String.valueOf(intErrorInResults));
                            hmExtra.put("InputXML", sRequestOrig);
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Special case: " + tlcValues[i]
                                        + ", mapExtra:" + hmExtra);
                            }
                            final String sReturnValueFromCSP = serviceCSPForThisTLC
                                    .sendRequest(tlcValues[i], hmExtra);

                            sRespXmlFromCSP = MxFrameworkHelper.encryptParms(tlcNames[i],
                                    sReturnValueFromCSP, sRequestTLCsXMLClone[i],
                                    MxFrameworkService.publicKey);

                            hmExtra.remove("InputXML");

                        } else if (tlcNames[i].equalsIgnoreCase("XmlMgr")) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Special case:  XML manager: TLC_XML_MANAGER  = XmlMgr");
                            }

                            // The XmlMgr reply is encrypted first, then its ProcessingMode
                            // property is read as an integer. A missing or non-numeric value makes
                            // parseInt throw, and the generic handler turns that into an error
                            // reply.
                            String sReturnValueFromCSP = serviceCSPForThisTLC.sendRequest(
                                    tlcValues[i], hmExtra);

                            sRespXmlFromCSP = MxFrameworkHelper.encryptParms(tlcNames[i],
                                    sReturnValueFromCSP, sRequestTLCsXMLClone[i],
                                    MxFrameworkService.publicKey);

                            int intXmlMgrProcessingMode = Integer
                                    .parseInt(serviceCSPForThisTLC
                                            .getProperty("ProcessingMode"));

                            // Zero leaves the mode unchanged. A nonzero mode lasts for the rest of
                            // this request, so one XmlMgr reply governs failure handling for every
                            // characteristic after it.
                            if (intXmlMgrProcessingMode != 0) {
                                intCurrentXmlProcessingMode = intXmlMgrProcessingMode;
                            }

                            // While skipping, only a mode-4 reply is kept; it clears the flag and
                            // goes straight to the next characteristic without the post-processing
                            // error scan. A reply in any other mode is dropped and its slot stays
                            // null.
                            if (bSkipTo_XML_MGR_PROCESSING_MODE_4) {
                                if (4 == intXmlMgrProcessingMode) {
                                    xdReturns[i] = XmlDocument.parse(sRespXmlFromCSP);
                                    // the final result will be integrated from
                                    // intXmlMgrProcessingMode == 4
                                    bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;
                                    continue;
                                } else {
                                    // go to next iteration
                                    continue;
                                }
                            } else {
                                // Outside skipping, mode 4 stores the reply and ends the loop
                                // without post-processing; any other mode stores it and goes on to
                                // post-processing, which parses the same string again.
                                if (4 == intXmlMgrProcessingMode) {
                                    // mode 4: keep this result and stop processing further TLCs
                                    xdReturns[i] = XmlDocument.parse(sRespXmlFromCSP);
                                    break;
                                } else {
                                    xdReturns[i] = XmlDocument.parse(sRespXmlFromCSP);
                                }
                            }
                        } else {
                            // Ordinary characteristics: the reply is reparsed, and only its first
                            // top-level characteristic fragment is kept and encrypted; further
                            // characteristics in a CSP reply are dropped.
                            final String sReturnValueFromCSP = serviceCSPForThisTLC
                                    .sendRequest(tlcValues[i], hmExtra);

                            if (DebugFlags.debug || DebugFlags.info) {
                                Log.e(TAG, "processXmlRequest: Return from CSP service: "
                                        + "sRespXmlFromCSP=" + sReturnValueFromCSP);
                            }

                            // A null reply gets its own error slot and skips post-processing.
                            if (sReturnValueFromCSP == null) {
                                String sError = XmlFacade.buildXml(null, tlcNames[i],
                                        "Returned CSP value is null",
                                        new String[0], new String[0], new String[0]);
                                xdReturns[i] = new XmlDocument(sError);

                                if (DebugFlags.error) {
                                    Log.e(TAG,
                                            "processXmlRequest: Regular TLC handling ...: "
                                                    + sError);
                                }
                                continue;
                            }

                            Characteristic crResponse = new Characteristic(XmlDocument
                                    .parse(sReturnValueFromCSP));
                            String[] responseTlcNames = crResponse.getCharacteristicNames();
                            // The reply must yield at least one characteristic name that is not
                            // the semantic-error marker; otherwise a parser-error document fills
                            // the slot.
                            if ((responseTlcNames == null) || (responseTlcNames.length == 0)
                                || (responseTlcNames[0] == null) || (responseTlcNames[0]
                                    .compareToIgnoreCase("XmlParser Semantic Error") == 0)) {
                                String sError = XmlFacade.buildXml(null,
                                        "Xml Parser Error",
                                        "MxFrameworkService: received null: getCharacteristicTypes",
                                        new String[0], new String[0], new String[0]);
                                xdReturns[i] = new XmlDocument(sError);
                                continue;
                            }
                            String[] responseTlcValues = crResponse
                                    .getCharacteristicEscapedXmlArray(responseTlcNames);
                            if (responseTlcValues == null) {
                                String sError = XmlFacade.buildXml(null,
                                        "Xml Parser Error",
                                        "MxFrameworkService: received null: getXmlStringEscapeForCharacteristics",
                                        new String[0], new String[0], new String[0]);
                                xdReturns[i] = new XmlDocument(sError);
                                continue;
                            }

                            sRespXmlFromCSP = responseTlcValues[0];

                            if (DebugFlags.debug || DebugFlags.info) {
                                Log.e(TAG, "processXmlRequest: Return from CSP service: "
                                        + "test escape character in sRespXmlFromCSP=" + sRespXmlFromCSP);
                            }

                            // encryptParms gets the reply fragment, the original still-encrypted
                            // request fragment from the clone and the service's public key.
                            sRespXmlFromCSP = MxFrameworkHelper.encryptParms(tlcNames[i],
                                    sRespXmlFromCSP, sRequestTLCsXMLClone[i],
                                    MxFrameworkService.publicKey);
                        }
                    } catch (DeadObjectException dox) {
                        // DeadObjectException is caught ahead of its superclass RemoteException,
                        // so the dead proxy is evicted from the cache and the next request binds
                        // afresh; the general RemoteException handler leaves the cache alone.
                        MxFrameworkHelper.removeMxFrameworkCSPService(tlcNames[i]);
                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: "
                                    + "DeadObjectException: " + dox.toString());
                        }
                        String sError = XmlFacade.extractXml(new XmlDocument(
                                tlcValues[i]), tlcNames[i], dox.toString());
                        xdReturns[i] = new XmlDocument(sError);
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "DeadObjectException: "
                                        + "break out of loop. "
                                        + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: "
                                                + "DeadObjectException: "
                                                + "bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }

                        continue;
                    } catch (RemoteException rx) {
                        // Any other RemoteException records its text in an error reply built from
                        // the request fragment, and the cached proxy is kept.
                        if (DebugFlags.error) {
                            Log.e(TAG,
                                    "processXmlRequest: RemoteException: " + rx.toString());
                        }
                        String sError = XmlFacade.extractXml(new XmlDocument(
                                tlcValues[i]), tlcNames[i], rx.toString());
                        xdReturns[i] = new XmlDocument(sError);
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "RemoteException: "
                                        + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: "
                                                + "RemoteException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }

                        continue;
                    } catch (Exception ex) {
                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: Exception: " + ex);
                        }

                        // Unexpected exceptions are reported with only the exception's class name,
                        // and the error document is built from scratch rather than from the
                        // request fragment as the remote handlers do.
                        String sError = XmlFacade.buildXml(null, tlcNames[i],
                                "Exception: " + ex.getClass().getName(),
                                new String[0], new String[0], new String[0]);

                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: Exception: sError="
                                    + sError);
                        }

                        xdReturns[i] = new XmlDocument(sError);
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Exception: " + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "Exception: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                        + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }

                        continue;
                    }

                    // Post-processing runs for replies that reached this point: parse the
                    // encrypted reply, update CSP registration data for CspMgr, then scan for
                    // errors that feed the count and the mode-driven flow.
                    try {
                        if (DebugFlags.info) {
                            Log.i(TAG, "processXmlRequest: Post processXmlRequest() process starts >>> ");
                        }

                        if (DebugFlags.debug || DebugFlags.info) {
                            Log.i(TAG, "processXmlRequest: Return from CSP service: "
                                    + "encrypted if needed.  returnValueFromCSP=" + sRespXmlFromCSP);
                        }

                        // A null here means encryptParms returned null for this characteristic;
                        // the slot gets an error and the error scan is skipped.
                        if (sRespXmlFromCSP == null) {
                            String sError = XmlFacade.buildXml(null, tlcNames[i],
                                    "Process returned CSP value is null",
                                    new String[0], new String[0], new String[0]);
                            xdReturns[i] = new XmlDocument(sError);

                            if (DebugFlags.error) {
                                Log.e(TAG, "processXmlRequest: post bind process: "
                                        + sError);
                            }

                            continue;
                        }

                        // The stored slot comes from the encrypted reply string; if that cannot be
                        // parsed, the slot gets an error built from the request fragment instead.
                        xdReturns[i] = XmlDocument.parse(sRespXmlFromCSP);

                        if (xdReturns[i] == null) {
                            String sError = XmlFacade.extractXml(new XmlDocument(
                                    tlcValues[i]), tlcNames[i],
                                    "it is not a valid MSPROV document");
                            xdReturns[i] = new XmlDocument(sError);

                            if (DebugFlags.error) {
                                Log.e(TAG, "processXmlRequest: post bind process: " + sError);
                            }

                            continue;
                        }
                        if (DebugFlags.debug) {
                            Log.d(TAG,
                                    "processXmlRequest: Return from CSP service: "
                                            + ">>> xdReturns[" + i + "]:"
                                            + xdReturns[i].toString());
                        }

                        // if received XML string is for CSP registration / update
                        // update CSP manifest information to ensure successful invoke
                        // of CSP from CSP Mgr CSP
                        if (tlcNames[i].equalsIgnoreCase("CspMgr")) {
                            if (DebugFlags.info) {
                                Log.i(TAG, "processXmlRequest:"
                                        + " checkCSPResultForCSPRegistrationUpdate:"
                                        + " returnValueFromCSP = "
                                        + sRespXmlFromCSP);
                            }
                            // When checkCspRegistrationResult reports a change, the CSP's
                            // AllEncryptParms property is used to rebuild the
                            // characteristic-to-encrypted-parameter table; a failed rebuild is
                            // only logged and the reply is still kept.
                            boolean bCspUpdate = service.checkCspRegistrationResult(sRespXmlFromCSP);
                            if (DebugFlags.info) {
                                Log.i(TAG, "processXmlRequest: "
                                        + "checkCSPResultForCSPRegistrationUpdate:"
                                        + " bCspUpdate = " + bCspUpdate);
                            }
                            if (true == bCspUpdate) {

                                final String sAllEncryptParms = serviceCSPForThisTLC
                                        .getProperty("AllEncryptParms");

                                if (!MxFrameworkHelper
                                        .createMapCspTlcToEncryptParms(sAllEncryptParms)) {
                                    if (DebugFlags.error) {
                                        Log.e(TAG,
                                                "processXmlRequest: "
                                                        + "checkCSPResultForCSPRegistrationUpdate:"
                                                        + " building <TLC, Encrypt Parms> cache table failed!");
                                    }
                                }
                            }
                        }

                        // A reply counts as clean only when both getCharacteristicValues and
                        // getCharacteristicErrors return null; any non-null array adds one error
                        // for this characteristic, however many entries it holds.
                        String[] parmErrors =
                                XmlFacade.getCharacteristicValues(xdReturns[i], tlcNames[i]);
                        String[] characteristicErrors = XmlFacade.getCharacteristicErrors(xdReturns[i]);
                        if (parmErrors == null && characteristicErrors == null) {
                            continue;
                        } else {
                            if (DebugFlags.error) {
                                Log.e(TAG,
                                        "processXmlRequest: Post processXmlRequest() process: "
                                                + "error found in TLC =" + tlcNames[i]
                                                + ", return from CSP =" + xdReturns[i]);
                            }
                        }

                        // The count is read by a PersistMgr characteristic that comes later in the
                        // same request; after counting, mode 2 ends the loop and mode 3 starts
                        // skipping to the next XmlMgr.
                        intErrorInResults = intErrorInResults + 1;

                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: Post processXmlRequest() process: "
                                    + "intErrorInResults=" + intErrorInResults);
                        }

                        // exit if error occurs
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG,
                                        "processXmlRequest: Post process. "
                                                + "break out of loop. "
                                                + " intCurrentXmlProcessingMode="
                                                + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG,
                                        "processXmlRequest: Post process. intCurrentXmlProcessingMode = "
                                                + intCurrentXmlProcessingMode);
                            }
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: Post process. bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }
                    } catch (DeadObjectException dox) {
                        // These handlers mirror the sending handlers for exceptions raised during
                        // post-processing and replace the stored slot with an error document; as
                        // the last statement of the loop body they need no continue.
                        MxFrameworkHelper.removeMxFrameworkCSPService(tlcNames[i]);
                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: "
                                    + "DeadObjectException: " + dox.toString());
                        }
                        String sError = XmlFacade.extractXml(new XmlDocument(
                                tlcValues[i]), tlcNames[i], dox.toString());
                        xdReturns[i] = new XmlDocument(sError);
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "DeadObjectException: "
                                        + "break out of loop. "
                                        + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: "
                                                + "DeadObjectException: "
                                                + "bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }
                    } catch (RemoteException rx) {
                        if (DebugFlags.error) {
                            Log.e(TAG,
                                    "processXmlRequest: RemoteException: " + rx.toString());
                        }
                        String sError = XmlFacade.extractXml(new XmlDocument(
                                tlcValues[i]), tlcNames[i], rx.toString());
                        xdReturns[i] = new XmlDocument(sError);
                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: "
                                        + "RemoteException: "
                                        + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(
                                        TAG,
                                        "processXmlRequest: "
                                                + "RemoteException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                                + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }
                    } catch (Exception ex) {
                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: Exception: " + ex);
                        }

                        String sError = XmlFacade.buildXml(null, tlcNames[i], "Exception: "
                                + ex.getClass().getName(), new String[0],
                                new String[0], new String[0]);

                        if (DebugFlags.error) {
                            Log.e(TAG, "processXmlRequest: Exception: sError=" + sError);
                        }

                        xdReturns[i] = new XmlDocument(sError);

                        if (2 == intCurrentXmlProcessingMode) {
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: Exception: "
                                        + " intCurrentXmlProcessingMode="
                                        + intCurrentXmlProcessingMode);
                            }
                            break;
                        } else if (3 == intCurrentXmlProcessingMode) {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (DebugFlags.debug) {
                                Log.d(TAG, "processXmlRequest: Exception: "
                                        + "bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                                        + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }
                    }
            } else if (DebugFlags.debug) {
                // Characteristics passed over while skipping are only logged here; their slots
                // remain null for combineXml.
                Log.d(TAG, "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "
                        + bSkipTo_XML_MGR_PROCESSING_MODE_4);
            }
        }

        if (DebugFlags.debug) {
            Log.d(TAG, "processXmlRequest: Combine CSP results together: "
                    + "xdReturns.length = \n" + xdReturns.length);
        }

        String sFinalResultEscape = null;
        try {
            // combineXml merges the slots into one document; a null result or an exception is
            // replaced by an error document, so the stats service and the un-escape step always
            // get a buildXml result when combining fails.
            sFinalResultEscape = XmlFacade.combineXml(xdReturns);
            if (sFinalResultEscape == null) {
                sFinalResultEscape = XmlFacade.buildXml(null,
                        "Error response from CSP",
                        "Final combined responses from CSPs: null",
                        new String[0], new String[0], new String[0]);
                Log.e(TAG, "processXmlRequest: combineXmlEscapeDocs: sError="
                        + sFinalResultEscape);
            }
        } catch (Exception e) {
            sFinalResultEscape = XmlFacade.buildXml(
                    null,
                    "Exception from combined responses of CSPs: ",
                    "MxFrameworkServiceprocessXmlRequest: xdFinalResult: combineXmlEscapeDocs: exception: "
                            + e.toString(), new String[0], new String[0],
                            new String[0]);
            Log.e(TAG, "processXmlRequest: combineXmlEscapeDocs: exception sError="
                    + sFinalResultEscape);
        }

        // The un-escaped variant goes back to the caller, while sFinalResultEscape, left as it is,
        // is sent to stats.
        String sFinalResult = sFinalResultEscape;

        // Runs only when the request needed the password repair and the merged response still
        // contains PasswordClear; it extracts the first PasswordClear value with the same four
        // substring steps used on the request.
        if (false == bWiFiAmpEscape && sFinalResultEscape.contains("PasswordClear")) {
            if (DebugFlags.info) {
                Log.i(TAG, "processXmlRequest: bWiFiAmpEscape:" + bWiFiAmpEscape);
            }
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sFinalResult:" + sFinalResultEscape);
            }

            // e.g. sParmValue_PasswordClear = PasswordClear=""<reallyboth&amp;sdfsdf""/>
            String sParmValue_PasswordClear = (sFinalResultEscape.substring(sFinalResultEscape.indexOf("PasswordClear")));
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: " + sParmValue_PasswordClear);
            }

            // e.g. sParmValue_PasswordClear = """<reallyboth&amp;sdfsdf""/>
            sParmValue_PasswordClear = (sParmValue_PasswordClear.substring(sParmValue_PasswordClear.indexOf("=")));
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: =: " + sParmValue_PasswordClear);
            }

            // e.g. sParmValue_PasswordClear = <really&both&amp;sdfsdf""/>
            sParmValue_PasswordClear = (sParmValue_PasswordClear.substring(sParmValue_PasswordClear.indexOf('"') + 1));
            if (DebugFlags.debug) {
                Log.d(TAG, "processXmlRequest: sParmValue_PasswordClear: \": " + sParmValue_PasswordClear);
            }

            // e.g. sParmValue_PasswordClear = <really&both&amp;sdfsdf
            sParmValue_PasswordClear = (sParmValue_PasswordClear.substring(0, sParmValue_PasswordClear.indexOf('"')));
            if (DebugFlags.debug) Log.d(TAG, "processXmlRequest: PasswordClear value = [" + sParmValue_PasswordClear + "]");

            // turn "&amp;" in the password value back into "&"
            String sParmValue_PasswordClear_UnEscape = sParmValue_PasswordClear.replaceAll("&amp;", "&");

            // String.replace substitutes every literal occurrence of the escaped value anywhere in
            // the response, not just inside the attribute. Example: a value a&amp;b becomes a&b.
            sFinalResult = sFinalResult.replace(sParmValue_PasswordClear, sParmValue_PasswordClear_UnEscape);
            if (DebugFlags.info) {
                Log.i(TAG, "processXmlRequest: PasswordClear value un-escaped,  sFinalResult = [" + sFinalResult + "]");
            }
        }

        // trimXml is applied after the un-escape, so the caller receives the trimmed, un-escaped
        // text.
        String processedXML = MxFrameworkHelper.trimXml(sFinalResult);

        // sent original response xml here, NOT to send all these escaped characters
        serviceCSPForStats = new Intent();
        // A second stats start reports the merged response, this time without a caller name.
        serviceCSPForStats.setComponent(
                new ComponentName("com.symbol.mxmf.csp.stats",
                        "com.symbol.mxmf.csp.stats.MxStatsCSPService"));
        serviceCSPForStats.putExtra("OutputXML", sFinalResultEscape);
        serviceCSPForStats.putExtra("AllEncryptParms",
                MxFrameworkHelper.getAllParmEncryptionInfo());

        // run stats service in foreground
        serviceCSPForStats.setFlags(Intent.FLAG_RECEIVER_FOREGROUND
                | Intent.FLAG_RECEIVER_NO_ABORT);
        if (DebugFlags.info) {
            Log.i(TAG, "processXmlRequest: send response XML to Stats");
        }
        service.startService(serviceCSPForStats);

        return processedXML;
    }

    /**
     * Answers three kinds of key: 'AllEncryptParms' returns the helper's encryption-parameter
     * table, 'IsMxmfInitDone' returns a prefixed true or false, and any other key is taken as a
     * package name and answered 'true' or 'false'. Matching ignores case, and a null key throws
     * because equalsIgnoreCase is called on it.
     */
    @Override
    public String getValue(String key) {
        String returnValue = null;
        if (key.equalsIgnoreCase("AllEncryptParms")) {
            returnValue = MxFrameworkHelper.getAllParmEncryptionInfo();

            if (DebugFlags.debug) {
                Log.d(TAG, "getValue: return ALL_ENCRYPT_PARMS =" + returnValue);
            }
        } else if (key.equalsIgnoreCase("IsMxmfInitDone")) {
            String sTmp = String.valueOf(MxFrameworkService.bInitDone);

            if (DebugFlags.debug) {
                Log.d(TAG,
                        "getValue: return IS_MXMF_INIT_DONE =" + sTmp);
            }
            // The prefix lets the reply be split on ':' into key and value, for example
            // 'IsMxmfInitDone:false' while initialization is still pending.
            String sKey = "IsMxmfInitDone" + ":";
            returnValue = sKey + sTmp;
        } else {
            if (DebugFlags.debug) Log.d(TAG, "getValue: sKey=" + key);

            // Only the service's own isApplicationAllowed is consulted here, not
            // MxFrameworkHelper.isApplicationAllowed, so this answer can differ from the access
            // decision processXml makes for the same package.
            final String sIsAllowed = String
                    .valueOf(service.isApplicationAllowed(key));

            if (DebugFlags.debug) {
                Log.d(TAG, "getValue: return sIsAllowed =" + sIsAllowed);
            }

            returnValue = sIsAllowed;
        }
        return returnValue;
    }
}
