/*
 * STAND-IN for the CSP manager CSP (TLC CspMgr). Holds the registrations of the CSPs installed on
 * the device, answers the registration query with their documents, applies Add and Remove
 * registration requests, and answers AllEncryptParms and AllBuiltInCsps from what it holds.
 */
package com.symbol.mxmf.csp;

import com.symbol.common.provisioning.ProvisioningDocUtil;
import com.symbol.provisioning.xml.ProvisioningQueries;
import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlFacade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CspManagerStandIn extends CspStandIn {

    /** TLC to {package, class} */
    public final Map<String, String[]> registrations = new LinkedHashMap<String, String[]>();
    /** TLC to its parms to encrypt, comma separated */
    final Map<String, String> encryptParms = new LinkedHashMap<String, String>();
    public String builtInCsps;

    public CspManagerStandIn(String builtInCsps) {
        super("CspMgr");
        this.builtInCsps = builtInCsps;
    }

    @Override
    public String sendRequest(String requestXml, Map<String, String> extras) {
        requests.add(requestXml);
        XmlDocument doc = XmlDocument.parse(requestXml);
        if (doc == null)
            return null;
        if (doc.isQuery(doc.firstElement(null))) {
            StringBuilder answer = new StringBuilder(XmlDocument.header());
            for (Map.Entry<String, String[]> csp : registrations.entrySet())
                answer.append(registration("Add", csp.getKey(), csp.getValue()[0], csp.getValue()[1]));
            return answer.append(XmlDocument.footer()).toString();
        }
        String action = ProvisioningQueries.getCharacteristicValue(doc, "CspAction");
        String tlc = ProvisioningQueries.getCharacteristicValue(doc, "Characteristic");
        String pkg = ProvisioningDocUtil.getValue(doc, "Package");
        String cls = ProvisioningDocUtil.getValue(doc, "Class");
        if ("Add".equalsIgnoreCase(action) && tlc != null && pkg != null && cls != null) {
            registrations.put(tlc, new String[] {pkg, cls});
        } else if (!"Remove".equalsIgnoreCase(action) || registrations.remove(tlc) == null) {
            return XmlFacade.extractXml(doc, "CspMgr", action + " " + tlc + " refused");
        }
        return doc.toString();
    }

    @Override
    public String getProperty(String name) {
        if ("AllBuiltInCsps".equals(name))
            return builtInCsps;
        if ("AllEncryptParms".equals(name)) {
            List<String> all = new ArrayList<String>();
            for (Map.Entry<String, String> parms : encryptParms.entrySet()) {
                if (registrations.containsKey(parms.getKey()))
                    all.add(parms.getKey() + "," + parms.getValue());
            }
            return String.join("#", all);
        }
        return super.getProperty(name);
    }

    /**
     * The registration document of one CSP, the form the framework's CspMgr.xml asset has.
     */
    public static String registration(String action, String tlc, String pkg, String cls) {
        return "<characteristic type=\"CspMgr\"><characteristic type=\"CspAction\" value=\"" + action + "\">"
                + "<characteristic type=\"Characteristic\" value=\"" + tlc + "\">"
                + XmlDocument.paramElement("Package", pkg) + XmlDocument.paramElement("Class", cls)
                + "</characteristic></characteristic></characteristic>";
    }
}
