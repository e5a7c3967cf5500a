/*
 * STAND-IN for a CSP app on the device, the plug-in service the framework binds by component
 * name. Not the real CSP: it keeps the parm values it is sent in its own store, answers queries
 * from that store, refuses parms it does not know with a parm-error, and records each request.
 */
package com.symbol.mxmf.csp;

import android.os.Binder;
import android.os.IBinder;

import com.symbol.mxmf.CspManagerProxy;
import com.symbol.xml.XmlDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class CspStandIn extends Binder implements CspManagerProxy {

    final String tlc;
    private final List<String> knownParms;
    /** parm name to the value last set */
    public final Map<String, String> store = new LinkedHashMap<String, String>();
    /** the requests received, in order, and the extras of each */
    public final List<String> requests = new ArrayList<String>();
    public final List<Map<String, String>> requestExtras = new ArrayList<Map<String, String>>();

    public CspStandIn(String tlc, String... knownParms) {
        this.tlc = tlc;
        this.knownParms = Arrays.asList(knownParms);
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public String sendRequest(String requestXml, Map<String, String> extras) {
        requests.add(requestXml);
        requestExtras.add(extras == null ? new HashMap<String, String>() : new HashMap<String, String>(extras));
        XmlDocument doc = XmlDocument.parse(requestXml);
        StringBuilder answer = new StringBuilder(XmlDocument.header());
        for (Node c = doc.firstElement(null); c != null; c = doc.nextElement(c)) {
            answer.append(XmlDocument.openBody(doc.getType(c)));
            if (doc.isQuery(c)) {
                for (Map.Entry<String, String> parm : store.entrySet())
                    answer.append(XmlDocument.paramElement(parm.getKey(), XmlDocument.escape(parm.getValue())));
            }
            for (Node p = doc.firstChildElement(c); p != null && !doc.isQuery(c); p = doc.nextSiblingElement(p)) {
                String name = doc.getParmName(p);
                String value = doc.getParmValue(p);
                if (!doc.isParm(p) || value == null)
                    continue;
                if (knownParms.contains(name)) {
                    store.put(name, value);
                    answer.append(XmlDocument.paramElement(name, XmlDocument.escape(value)));
                } else {
                    answer.append(XmlDocument.paramElementDesc(name, XmlDocument.escape(value), "unknown parm"));
                }
            }
            answer.append(XmlDocument.closeBody());
        }
        return answer.append(XmlDocument.footer()).toString();
    }

    /**
     * A stored parm value; for no name, the TLC (the framework asks so to see that the CSP is
     * alive).
     */
    @Override
    public String getProperty(String name) {
        return name == null ? tlc : store.get(name);
    }
}
