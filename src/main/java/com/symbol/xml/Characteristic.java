/*
 * Reads and rewrites the characteristic elements of a wrapped XmlDocument. Each method walks the
 * top-level elements in order with firstElement(null) and nextElement, compares each element's
 * characteristic name to a requested id without regard to case, and either returns data from the
 * match or builds an XML string. Output documents are framed by XmlDocument.header() and footer(),
 * with matched elements written either through XmlDocument.toEscapedXml or through a
 * CharacteristicObject. Every public method catches all exceptions and returns null, so null can
 * mean no match, a null input or a failure.
 */
package com.symbol.xml;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Characteristic {
    /**
     * Document that the lookup methods walk; toXml, combineDocs and getCharacteristicValues walk
     * the document passed to them instead.
     */
    XmlDocument doc = null;
    /**
     * Static and false by default, so once set it turns logging on for every instance.
     */
    static boolean debugEnabled = false;

    public Characteristic(XmlDocument xmlDoc) {
        try {
            doc = xmlDoc;
        }catch(Exception exc) {
            exc.getMessage();
        }
    }


    /**
     * Builds a new document in which every characteristic whose name matches findMe has its value
     * set to replaceMe, while non-matching ones are written out unchanged through
     * CharacteristicObject.toXml(null, null). Returns null when the field doc is null or any step
     * throws.
     */
    public XmlDocument replaceCharacteristic(String findMe, String replaceMe) {
        XmlDocument ret = null;
        try{
            if (doc != null) {
                StringBuilder buff = new StringBuilder();
                buff.append(XmlDocument.header());
                Node node = doc.firstElement(null);
                for ( ; node != null; node = doc.nextElement(node)) {
                    CharacteristicObject c = new CharacteristicObject(this, node);
                    String idValsString= doc.getCharacteristicName(node);
                    if (idValsString.equalsIgnoreCase(findMe)) {
                        c.setValue(replaceMe);
                    }
                    buff.append(c.toXml(null, null));
                }
                buff.append(XmlDocument.footer());
                // Parses the assembled text again so the caller receives a document rather than a
                // string.
                return new XmlDocument(buff.toString());
            }    
            return ret;

        }catch (Exception e) {
            return ret;

        }
    }

    /**
     * Writes out every element of set, not of the field doc, between header and footer, passing
     * start and end to each CharacteristicObject.toXml; a null set throws and gives null.
     */
    public String toXml(XmlDocument set, String start, String end) {
        String ret = null;
        try{
            String xml = XmlDocument.header();
            for ( Node node=set.firstElement(null); node != null; node = set.nextElement(node)) {
                CharacteristicObject c = new CharacteristicObject(this, node);
                xml += c.toXml(start, end);
            }
            xml += XmlDocument.footer();
            return xml;

        }catch (Exception e) {
            return ret;
        }
    }

    /**
     * Appends the escaped XML of every element named id, so duplicates all land in one document.
     * If nothing matches, the footer is never added and null is returned rather than an empty
     * document.
     */
    public String getCharacteristicXml(String id) {
        String ret = null;
        try {
            String xmlString = XmlDocument.header();
            boolean isDef = false;
            Node node = doc.firstElement(null);
            for ( ; node != null; node = doc.nextElement(node)) {
                String idValsString= doc.getCharacteristicName(node);
                if (idValsString.equalsIgnoreCase(id)) {
                    // Get charcteristic XML as string
                    String nodeString = XmlDocument.toEscapedXml(node);
                    xmlString += nodeString;
                    if(debugEnabled) {
                        Log.d("XmlParser", "getXmlStringEscapeForCharacteristics(String): node: xmlString="+xmlString);
                    }
                    isDef = true;
                }
            }
            if (isDef) {
                xmlString += XmlDocument.footer();
                if(debugEnabled) {
                    Log.d("XmlParser", "getXmlStringEscapeForCharacteristics(String): Doc Close: xmlString="+xmlString);
                }
                ret = xmlString;
                return ret;
            }
            return ret;    
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * Merges all top-level elements of every document in ar, in array order, into one
     * header/footer frame. An empty array, or documents without elements, leave isDef false and
     * return null; a null entry throws and also gives null.
     */
    public String combineDocs(XmlDocument ar[]) {
        String ret = null;
        try {
            String xmlString = XmlDocument.header();
            boolean isDef = false;

            for (int i = 0; i< ar.length; i++){
                // This local doc shadows the field, so only the passed documents are read.
                XmlDocument doc = ar[i];
                Node node = doc.firstElement(null);
                for ( ; node != null; node = doc.nextElement(node)) {
                    String nodeString = XmlDocument.toEscapedXml(node);
                    xmlString += nodeString;
                    if(debugEnabled) {
                        Log.i("XmlParser", "combineXmlEscapeDocs: xmlString="+xmlString);
                    }
                    isDef = true;
                }
            }
            if (isDef) {
                xmlString += XmlDocument.footer();
                if(debugEnabled) {
                    Log.i("XmlParser", "combineXmlEscapeDocs: final xmlString="+xmlString);
                }
                ret = xmlString;
                return ret;
            }

            return ret;
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * Lists characteristic names in document order, duplicates included; returns null, not an
     * empty array, when doc is null or has no elements.
     */
    public String[] getCharacteristicNames() {
        String[] ret = null;
        try{
            ArrayList<String> iDList = new ArrayList<String>();
            if(doc == null){
                return null;
            }
            Node node = doc.firstElement(null);
            if (node != null) {
                for ( ; node != null; node = doc.nextElement(node)) {
                    String id = doc.getCharacteristicName(node);
                    iDList.add(id);
                }
                return iDList.toArray(new String[iDList.size()]);
            }
            return ret;
        } catch (Exception e) {
            return ret;
        }
    }



    /**
     * Looks only at the first element of set named findMe and returns its parm types; no match or
     * an empty type list gives null.
     */
    public String[] getCharacteristicValues(XmlDocument set, String findMe) {
        String[] ret = null;
        try{
            for (Node node=set.firstElement(null); node != null; node = set.nextElement(node)) {
                int numParms = 0;
                String id = set.getCharacteristicName(node);
                if (id.equalsIgnoreCase(findMe)) {
                    CharacteristicObject c = new CharacteristicObject(this, node);
                    ret = c.getParmTypes();
                    numParms = ret.length;
                    return (numParms > 0) ? ret : null;
                }
            }
            return null;
        } catch (Exception e) {
            return null;

        }

    }

    /**
     * Returns one framed document per id, built with CharacteristicObject.toXml. The node cursor
     * is not reset between ids, so ids must follow document order: over elements A, C, B the ids
     * {"A","B"} both resolve, while {"B","A"} finds B and then cannot reach A. If any id is not
     * found the whole result is null.
     */
    public String[] getCharacteristicXmlArray(String[] id) {
        String[] ret = null;
        try{
            boolean isDef = false;
            String[] xmlStrings = new String[id.length];
            Node node = doc.firstElement(null);
            for (int i = 0; i < id.length ; i++ ) {
                String xmlString = XmlDocument.header();
                isDef = false;
                if(debugEnabled) {
                    Log.d("XmlParser", "getXmlStringForCharacteristics(String[]): Doc Open: xmlString="+xmlString);
                }
                // After a match the for-update has already advanced node, so the break leaves the
                // cursor on the element after the match, where the next id's search starts.
                for ( ; node != null; node = doc.nextElement(node)) {
                    if (isDef) {
                        break;
                    }
                    String idValsString= doc.getCharacteristicName(node);
                    if (idValsString.equalsIgnoreCase(id[i])) {
                        CharacteristicObject charNode = new CharacteristicObject(this, node);
                        xmlString += charNode.toXml(null, null);
                        isDef = true;
                        if(debugEnabled) {
                            Log.i("XmlParser", "getXmlStringForCharacteristics(String[]): xmlString="+xmlString);
                        }
                    }
                }
                if (isDef) {
                    xmlString += XmlDocument.footer();
                    if(debugEnabled) {
                        Log.d("XmlParser", "getXmlStringForCharacteristics(String[]): Doc Close: xmlString="+xmlString);
                    }
                    xmlStrings[i] = xmlString;
                }else {
                    return ret;
                }
            }
            return xmlStrings;
        } catch (Exception e) {
            return ret;
        }
    }
    //For the charateristic list:
    public String[] getCharacteristicValueList(String id) {
        // Returns CharacteristicObject.toXmlList for the first element named id only; null when
        // nothing matches.
        String[] ret = null;
        try{
            Node node = doc.firstElement(null);
            for (; node != null; node = doc.nextElement(node)) {
                String idValsString= doc.getCharacteristicName(node);
                if (idValsString.equalsIgnoreCase(id)) {
                    CharacteristicObject c = new CharacteristicObject(this, node);
                    String [] resultsLine = c.toXmlList(null, null);
                    return(resultsLine);
                }
            }
            return ret;
        }catch (Exception e) {
            return ret;
        }
    }

    /**
     * Escaped counterpart of getCharacteristicXmlArray: each id takes the escaped XML of its first
     * match at or after the shared cursor, with the same ordering rule and the same all-or-nothing
     * null result.
     */
    public String[] getCharacteristicEscapedXmlArray(String[] id) {
        String[] ret = null;
        try{
            boolean isDef = false;
            String[] xmlStrings = new String[id.length];
            Node node = doc.firstElement(null);
            for (int i = 0; i < id.length ; i++ ) {
                String xmlString = XmlDocument.header();

                isDef = false;
                if(debugEnabled) {
                    Log.d("XmlParser", "getXmlStringEscapeForCharacteristics(String[]): Doc Open: xmlString="+xmlString);
                }
                for ( ; node != null; node = doc.nextElement(node)) {
                    if (isDef) {
                        break;
                    }
                    String idValsString= doc.getCharacteristicName(node);
                    if (idValsString.equalsIgnoreCase(id[i])) {
                        isDef = true;
                        // Get charcteristic XML as string
                        String singleNode = XmlDocument.toEscapedXml(node);
                        xmlString += singleNode;
                        if(debugEnabled) {
                            Log.d("XmlParser", "getXmlStringEscapeForCharacteristics(String[]): node: xmlString="+xmlString);
                        }
                    }
                }
                if (isDef) {
                    xmlString += XmlDocument.footer();
                    if(debugEnabled) {
                        Log.d("XmlParser", "getXmlStringEscapeForCharacteristics(String[]): Doc Close: xmlString="+xmlString);
                    }
                    xmlStrings[i] = xmlString;
                }else {
                    return ret;
                }
            }
            return xmlStrings;
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * Returns getValue of the first element named findMe; later duplicates are ignored, and a null
     * doc throws and gives null.
     */
    public String getCharacteristicValue(String findMe) {
        String ret = null;
        try{
            Node node = doc.firstElement(null);
            for (; node != null; node = doc.nextElement(node)) {
                String id = doc.getCharacteristicName(node);
                if (id.equalsIgnoreCase(findMe)) {
                    CharacteristicObject c = new CharacteristicObject(this, node);
                    return c.getValue();
                }
            }
            return ret;

        }catch(Exception e){
            return ret;
        }
    }
}
