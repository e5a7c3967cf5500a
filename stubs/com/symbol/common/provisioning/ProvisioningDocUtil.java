/*
 * REPLACEMENT for the outside library class com.symbol.common.provisioning.ProvisioningDocUtil:
 * the calls MxFrameworkHelper makes, written on the project's own ProvisioningQueries, XmlFacade
 * and XmlParamCipher.
 */
package com.symbol.common.provisioning;

import android.util.Base64;

import com.symbol.provisioning.ProvisioningDoc;
import com.symbol.provisioning.xml.ProvisioningQueries;
import com.symbol.xml.XmlFacade;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.w3c.dom.Node;

public class ProvisioningDocUtil {

    /**
     * Each characteristic of the given type, searched through the whole document, as a document
     * of its own.
     */
    public static String[] getSections(ProvisioningDoc doc, String type) {
        List<String> sections = new ArrayList<String>();
        Node node = ProvisioningQueries.findByType(doc, doc.findCharacteristic(null), type);
        while (node != null) {
            sections.add(ProvisioningQueries.toDocument(node));
            node = ProvisioningQueries.findByType(doc, doc.nextEntrySibling(node), type);
        }
        return sections.toArray(new String[sections.size()]);
    }

    /**
     * The value of the first parm with the given name, searched through the whole document, or
     * null.
     */
    public static String getValue(ProvisioningDoc doc, String parmName) {
        return findParmValue(doc, doc.findCharacteristic(null), parmName);
    }

    private static String findParmValue(ProvisioningDoc doc, Node node, String parmName) {
        for (; node != null; node = doc.nextEntrySibling(node)) {
            if (doc.isParm(node) && parmName.equals(doc.getName(node)))
                return doc.getParmValue(node);
            String value = findParmValue(doc, doc.firstChildEntry(node), parmName);
            if (value != null)
                return value;
        }
        return null;
    }

    /**
     * Decrypts the listed parms' marked values (XmlParamCipher's form) with the private key.
     */
    public static String decryptParms(String tlc, String xml, List parms, PrivateKey key) {
        return XmlFacade.decryptParams("0", xml, parms, key);
    }

    /**
     * Decrypts the listed parms' values marked as RSA-encrypted (XmlParamCipher's mode 0 form)
     * with the given key; the mode and policy string is not read.
     */
    public static String decryptParmsWithMode(String tlc, String xml, List parms, PublicKey key, String modeAndPolicy) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            for (Object parm : parms) {
                Matcher m = Pattern.compile("(<parm name=\"" + Pattern.quote((String) parm)
                        + "\" value=\")&amp;#127\\s*0\\s*&amp;#127([^\"]*)\"").matcher(xml);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    byte[] plain = cipher.doFinal(Base64.decode(m.group(2), Base64.DEFAULT));
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + new String(plain, "UTF-8") + "\""));
                }
                xml = m.appendTail(sb).toString();
            }
            return xml;
        } catch (Exception e) {
            return null;
        }
    }
}
