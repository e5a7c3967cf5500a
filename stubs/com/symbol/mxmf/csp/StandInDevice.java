/*
 * STAND-IN for the device's installed CSP apps: builds the stand-in CSP manager, access manager
 * and setting CSPs from the table below, each at the component name the CSP manager registers
 * for it.
 */
package com.symbol.mxmf.csp;

import android.content.ComponentName;

import java.util.LinkedHashMap;
import java.util.Map;

public class StandInDevice {

    public static final String CSP_MANAGER_PACKAGE = "com.symbol.mxmf.csp.cspmgr";
    public static final String CSP_MANAGER_CLASS = "com.symbol.mxmf.csp.cspmgr.MxCSPManagerService";
    /** packages allowed while the framework initialises */
    public static final String BUILT_IN_CSPS = "com.symbol.mxmf,com.symbol.mxmf.csp.cspmgr,com.symbol.mxmf.csp.persistmgr";
    /** packages the access manager allows */
    public static final String[] ACCESS_ALLOWED = {"com.example.mdm"};

    public static final String UNREGISTERED_PLUG_IN = "com.example.csp.torch";

    // TLC, package, class, parms the CSP knows, parms the CSP manager lists for encryption
    private static final String[][] INSTALLED = {
        {"AccessMgr", "com.symbol.mxmf.csp.accessmgr", "com.symbol.mxmf.csp.accessmgr.MxAccessCSPService", "", ""},
        {"XmlMgr", "com.symbol.mxmf.csp.xmlmgr", "com.symbol.mxmf.csp.xmlmgr.MxXmlCSPService", "ProcessingMode", ""},
        {"CertMgr", "com.symbol.mxmf.csp.certmgr", "com.symbol.mxmf.csp.certmgr.MxCertCSPService", "CertName,CertData", ""},
        {"PersistMgr", "com.symbol.mxmf.csp.persistmgr", "com.symbol.mxmf.csp.persistmgr.MxPersistCSPService", "PersistAs", ""},
        {"Wi-Fi", "com.symbol.mxmf.csp.wifi", "com.symbol.mxmf.csp.wifi.MxWifiCSPService", "SSID,PasswordClear,Passphrase", "Passphrase"},
        {"Clock", "com.symbol.mxmf.csp.clock", "com.symbol.mxmf.csp.clock.MxClockCSPService", "TimeZone,Date,Time", ""},
        {"com.example.csp.temperature", "com.example.csp.temperature", "com.example.csp.temperature.TemperatureCspService", "Unit", ""},
    };

    public final CspManagerStandIn cspManager = new CspManagerStandIn(BUILT_IN_CSPS);
    public final Map<String, CspStandIn> byTlc = new LinkedHashMap<String, CspStandIn>();
    public final Map<ComponentName, CspStandIn> byComponent = new LinkedHashMap<ComponentName, CspStandIn>();

    public StandInDevice() {
        install("CspMgr", CSP_MANAGER_PACKAGE, CSP_MANAGER_CLASS, cspManager);
        for (String[] csp : INSTALLED) {
            CspStandIn standIn = csp[0].equals("AccessMgr") ? new AccessManagerStandIn(ACCESS_ALLOWED)
                    : new CspStandIn(csp[0], csp[3].split(","));
            install(csp[0], csp[1], csp[2], standIn);
            cspManager.registrations.put(csp[0], new String[] {csp[1], csp[2]});
            if (!csp[4].isEmpty())
                cspManager.encryptParms.put(csp[0], csp[4]);
        }
        byTlc.get("XmlMgr").store.put("ProcessingMode", "1");
        // installed, but registers itself only through a CspMgr request
        install(UNREGISTERED_PLUG_IN, UNREGISTERED_PLUG_IN, UNREGISTERED_PLUG_IN + ".TorchService", new CspStandIn(UNREGISTERED_PLUG_IN, "On"));
    }

    private void install(String tlc, String pkg, String cls, CspStandIn standIn) {
        byTlc.put(tlc, standIn);
        byComponent.put(new ComponentName(pkg, cls), standIn);
    }
}
