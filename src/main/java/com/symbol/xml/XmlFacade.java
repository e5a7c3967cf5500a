/*
 * Static entry points for the package. Each one checks that the document is non-null and
 * isValid(), then either hands the work to a new Characteristic wrapping it, walks the elements
 * itself, or passes parameter encryption to a new XmlParamCipher. Exceptions are swallowed and
 * turned into null, so callers must read null as covering missing input, an invalid document, no
 * match and failure alike. No state is kept between calls.
 */
package com.symbol.xml;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class XmlFacade {
    /**
     * Returns a fixed literal that nothing else in the class reads.
     */
    public static String getVersion() {
        return "5.1.2";
    }

    /**
     * Writes out every element of a valid document, passing start and end to each element's toXml;
     * null for a null or invalid document.
     */
    public static String extractXml(XmlDocument xmlDoc, String start, String end) {
        String ret = null;
        try{
            if(xmlDoc != null){
                if(xmlDoc.isValid()){
                    ret = (new Characteristic(xmlDoc)).toXml(xmlDoc, start, end);
                }
            }
            return ret;
        } catch (Exception e) {
        }
        return ret;

    }



    /**
     * Appends a characteristic body built from args, vals and descs to an existing valid document,
     * or frames the body alone with header and footer when xmlDoc is null; an invalid document
     * gives null.
     */
    public static String buildXml(XmlDocument xmlDoc, String collection, String combine, String[] args, String[] vals, String[] descs) {
        String ret = null;
        try {
            if (xmlDoc != null){
                if (xmlDoc == null || xmlDoc.isValid()) {
                    String origXml = xmlDoc.xmlString(false);
                    String newXml = buildXmlString(collection, combine, args, vals, descs);
                    // Cuts the text at its last '<', dropping the final closing tag so the new
                    // body goes inside the root: for "<r><a/></r>" the kept part is "<r><a/>", and
                    // the footer follows the new body.
                    int endIndex = origXml.lastIndexOf("<");
                    String begin = origXml.substring(0, endIndex);
                    ret = begin + newXml + XmlDocument.footer();
                }
            }else{
                ret = XmlDocument.header() + buildXmlString(collection, combine, args, vals, descs) + XmlDocument.footer();
            }
        } catch (Exception e) {
        }
        return ret;
    }



    /**
     * Creates a new XmlParamCipher for each call and returns null if decryption throws.
     */
    public static String decryptParams(String mode, String cryptedXml, List args, PrivateKey key) {
        String ret = null;
        try {
            XmlParamCipher xmlParamEnc = new XmlParamCipher();
            ret = xmlParamEnc.decryptParams(mode, cryptedXml, args, key);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Creates a new XmlParamCipher for each call and returns null if encryption throws.
     */
    public static String encryptParams(String mode, String cryptedXml, List args, PublicKey key, String originalXml) {
        String ret = null;
        try {
            XmlParamCipher xmlParamEnc = new XmlParamCipher();
            ret = xmlParamEnc.encryptParams(mode, cryptedXml, args, key, originalXml);
        } catch (Exception e) {
        }
        return ret;
    }

    //for build xml within xml
    private static String buildXmlString(String collection, String combine, String[] args, String[] vals, String[] descs) {
        // Produces an opening body, one parm element per index and a closing tag. With combine
        // set, openBody receives combine and the body closes with closeParamsBody; otherwise the
        // plain forms are used. A null desc selects paramElement, any other desc selects
        // paramElementDesc. Arrays of unequal length give "", and a null array throws and gives
        // null.
        String ret = null;
        try {
            StringBuilder xmlBuff = new StringBuilder();
            if (args.length == vals.length && descs.length == args.length && descs.length == vals.length) {
                if (combine != null) {
                    xmlBuff.append(XmlDocument.openBody(collection, null, combine));
                } else
                    xmlBuff.append(XmlDocument.openBody(collection));

                for (int i=0; i < args.length; i++) {
                    String desc = descs[i];
                    if (desc == null) {
                        xmlBuff.append(XmlDocument.paramElement(args[i], vals[i]));
                    }else
                        xmlBuff.append(XmlDocument.paramElementDesc(args[i], vals[i], desc));
                }
                if (combine != null) {
                    xmlBuff.append(XmlDocument.closeParamsBody());
                }else
                    xmlBuff.append(XmlDocument.closeBody());
            } else {
                return "";
            }
            return xmlBuff.toString();
        }catch (Exception e) {
        }
        return ret;
    }

    /**
     * Keeps only non-null, valid documents and merges their elements via combineDocs. xmlDocs[0]
     * only constructs the Characteristic, whose own document combineDocs does not read; an empty
     * input array throws on that index and gives null, and input with no valid document gets null
     * from combineDocs.
     */
    public static String combineXml(XmlDocument[] xmlDocs) {
        String ret = null;
        try{            
            ArrayList<XmlDocument> validDocs = new ArrayList<XmlDocument>();
            for (int i = 0; i < xmlDocs.length; i++) {
                if (xmlDocs[i] != null) {
                    if (xmlDocs[i].isValid()) {
                        validDocs.add(xmlDocs[i]);
                    }
                }
            }

            XmlDocument xmlAr[] = new XmlDocument[validDocs.size()];
            xmlAr=validDocs.toArray(xmlAr);
            Characteristic cDoc = new Characteristic(xmlDocs[0]);
            ret = cDoc.combineDocs(xmlAr);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Collects the names of elements whose local name is characteristic-query, compared without
     * case, in document order; returns null rather than an empty array when there are none.
     */
    public static String[] getCharacteristicQueries(XmlDocument doc) {
        try{

            ArrayList<String> iDList = new ArrayList<String>();
            boolean isDef = false;
            if(doc != null){
                if(doc.isValid()){
                    Node characteristicQueryNode = doc.firstElement(null);
                    while (characteristicQueryNode != null) {
                        // in characteristics set?
                        if (characteristicQueryNode.getLocalName().equalsIgnoreCase("characteristic-query")) {
                            isDef = true;
                            String id= doc.getCharacteristicName(characteristicQueryNode);
                            iDList.add(id);
                        }
                        characteristicQueryNode = doc.nextElement(characteristicQueryNode);
                    }
                    return isDef ? iDList.toArray(new String[iDList.size()]) : null;  

                }else{
                    return null;
                }

            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delegates to Characteristic.getCharacteristicValues, which reads only the first
     * characteristic named charId.
     */
    public static String[] getCharacteristicValues(XmlDocument doc, String charId) {
        String[] ret = null;
        try{
            if(doc != null){
                if(doc.isValid()){
                    Characteristic parseMe = new Characteristic(doc);
                    ret = parseMe.getCharacteristicValues(doc, charId);
                }
            }
            return ret;
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * Returns a newly built document in which every characteristic named findMe has value
     * replaceMe, or null for a null or invalid input.
     */
    public static XmlDocument updateCharacteristic(XmlDocument charaDoc, String findMe, String replaceMe) {
        XmlDocument ret = null;
        try {
            if(charaDoc != null){
                if(charaDoc.isValid()){
                    Characteristic parseMe = new Characteristic(charaDoc);
                    ret = parseMe.replaceCharacteristic(findMe, replaceMe);
                }
            }    
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same scan as getCharacteristicQueries, but for characteristic-error elements.
     */
    public static String[] getCharacteristicErrors(XmlDocument doc) {
        try{

            ArrayList<String> iDList = new ArrayList<String>();
            boolean isDef = false;
            if(doc != null){
                if(doc.isValid()){
                    Node characteristicErrorNode = doc.firstElement(null);
                    while (characteristicErrorNode != null) {
                        // in characteristics set?
                        if (characteristicErrorNode.getLocalName().equalsIgnoreCase("characteristic-error")) {
                            isDef = true;
                            String id= doc.getCharacteristicName(characteristicErrorNode);
                            iDList.add(id);
                        }
                        characteristicErrorNode = doc.nextElement(characteristicErrorNode);
                    }
                    return isDef ? iDList.toArray(new String[iDList.size()]) : null;  
                }else{
                    return null;
                }
            }else{
                return null;
            }
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches the child elements of each top-level element in document order and returns the
     * value of the first parm whose name equals pVal without case. The search crosses
     * characteristic boundaries, so when two characteristics hold the same parm name, the first
     * one's value wins.
     */
    public static String getParamValue(XmlDocument xmlDoc, String pVal) {
        String ret = null;
        try{
            if(xmlDoc != null){
                if(xmlDoc.isValid()){
                    Node characteristicNode = xmlDoc.firstElement(null);
                    while (characteristicNode != null) {
                        Node paramNode = xmlDoc.firstChildElement(characteristicNode);
                        while (paramNode != null) {
                            if (xmlDoc.isParm(paramNode)) {
                                // Is the correct name?
                                String paramValue = xmlDoc.getParmName(paramNode);
                                if (paramValue.equalsIgnoreCase(pVal)) {
                                    return (xmlDoc.getParmValue(paramNode));
                                }
                            }
                            paramNode = xmlDoc.nextSiblingElement(paramNode);
                        }
                        characteristicNode = xmlDoc.nextElement(characteristicNode);
                    }
                    return ret;
                }
            }    
            return ret;

        }catch (Exception e) {
            return ret;
        }
    }

    //for getting xml for a given characteristic
    public static String getCharacteristicXml(XmlDocument charaDoc, String id) {
        // Escaped XML of every characteristic named id, framed as one document; null if none
        // matches.
        String ret = null;
        try{
            if(charaDoc != null){
                if(charaDoc.isValid()){
                    Characteristic parseMe = new Characteristic(charaDoc);
                    ret = parseMe.getCharacteristicXml(id);
                }
            }
            return ret;
        }catch (Exception e) {
            return ret;
        }
    }

    //for getting xml lists for a given characteristic
    public static String[] getCharacteristicXmlList(XmlDocument charaDoc, String id) {
        // toXmlList result for the first characteristic named id only.
        String[] ret = null;
        try{
            if(charaDoc != null){
                if(charaDoc.isValid()){
                    Characteristic parseMe = new Characteristic(charaDoc);
                    ret = parseMe.getCharacteristicValueList(id);
                }
            }
            return ret;
        }catch (Exception e) {
            return ret;
        }
    }

    //for getting a single characteristic value by name
    public static String getCharacteristicValue(XmlDocument doc, String findMe) {
        // Value of the first characteristic named id findMe; null when absent or the document is
        // invalid.
        String ret = null;
        try{
            if(doc != null){
                if(doc.isValid()){
                    Characteristic parseMe = new Characteristic(doc);
                    ret = parseMe.getCharacteristicValue(findMe);
                }
            }
            return ret;

        }catch (Exception e) {
            return ret;
        }
    }

}
