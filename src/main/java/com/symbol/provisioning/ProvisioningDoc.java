/*
 * Parses a WAP provisioning XML string into a DOM, swaps in a marker error document when the input
 * renders as a document-level error, and writes nodes back out as text. The constructor passes the
 * bytes to setDocument, which parses with a namespace-aware builder and compares toString()
 * against four document-level error strings. On a match it reparses a document whose error type
 * carries an "XmlParser Semantic Error" or "XmlParser Syntax Error" marker, and fromString rejects
 * results that contain either marker or that failed to parse. Output runs from documentToString
 * into nodeToString, which recurses over characteristic and parm elements through firstValidChild
 * and nextValidSibling and assembles text with the static tag builders. The instance state is just
 * doc and valid, and setDocument sets both once during construction.
 */
package com.symbol.provisioning;

import com.symbol.xml.XmlDocument;

import lib.shared.util.text.ValueDecoder;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one parsed document. The static helpers build tag strings for callers and for nodeToString
 * and do not touch instance state.
 */
public class ProvisioningDoc
{
    /**
     * Gates all Log output and the node walk in setDocument. Because it is static, it applies to
     * every instance.
     */
    private static boolean debug = false;
    /**
     * Parsed DOM, or a marker error document that replaced it. It stays null if parsing throws,
     * and documentToString and nodeToString(null, ...) read it directly, so they need a successful
     * parse.
     */
    private Document doc;
    /**
     * Set true only after parsing, and any reparse, finish without an exception. It says nothing
     * about whether the content is a usable provisioning document.
     */
    private boolean valid;

    /**
     * The bytes come from String.getBytes() with the platform default charset. A null string
     * throws NullPointerException before setDocument runs.
     */
    public ProvisioningDoc(String xmlString)
    {
        this.doc = null;
        this.valid = false;
        setDocument(new ByteArrayInputStream(xmlString.getBytes()));
    }

    /**
     * Returns null both when the string fails to parse and when setDocument replaced it with a
     * marker document. Example: "<foo/>" parses, but its root is not wap-provisioningdoc, so
     * toString() gives the "is malformed" document; setDocument swaps in the "XmlParser Syntax
     * Error" document, and the contains check here returns null.
     */
    public static ProvisioningDoc fromString(String xmlString)
    {
        ProvisioningDoc newXml = new ProvisioningDoc(xmlString);
        if(debug) {
            Log.d("XmlDoc", "getNewXmlDoc: after new XmlDoc");
        }
        if(newXml.isValid()) {
            // Each toString() call serializes the whole document again. An input whose serialized
            // form itself contains either marker text is rejected the same way.
            if(newXml.toString().contains("XmlParser Semantic Error") ||
               newXml.toString().contains("XmlParser Syntax Error")) {
                return null;
            }
            return newXml;
        }
        return null;
    }

    public static String openWapDoc()
    {
        return "<wap-provisioningdoc>";
    }

    /**
     * The annotation covers toLowerCase() without a locale. The version is lowercased here but
     * left as given by the error builders, and like every tag builder in this class, attribute
     * values are concatenated as given with no escaping.
     */
    @SuppressLint("DefaultLocale")
    public static String openVersionedCharacteristic(String type, String version)
    {
        if(version == null || version.length() == 0) {
            return "<characteristic type=\"" + type + "\">";
        } else {
            return "<characteristic type=\"" + type + "\" version=\"" + version.toLowerCase() + "\">";
        }
    }

    /**
     * A null or empty version drops the attribute. setDocument builds its four comparison
     * documents with this form and a null version.
     */
    public static String selfClosingCharacteristicError(String type, String version, String desc)
    {
        if(version == null || version.length() == 0) {
            return "<characteristic-error type=\"" + type + "\" desc=\"" + desc + "\"/>";
        } else {
            return "<characteristic-error type=\"" + type + "\" version=\"" + version + "\" desc=\"" + desc + "\"/>";
        }
    }

    /**
     * Parses the stream into doc and, when the result renders as a document-level error, replaces
     * it with a marker document. Any exception leaves valid false.
     */
    private void setDocument(InputStream sourceStream)
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives every element a local name. Every isXxx test reads
            // getLocalName(), which is null for elements built by a parser that is not
            // namespace-aware, so nothing would match.
            factory.setNamespaceAware(true);
            // Coalescing turns CDATA into text nodes and ignoring comments removes comment nodes,
            // so nextValidSibling, which skips only text, does not throw on either.
            factory.setCoalescing(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setIgnoringComments(true);
            // Keep external entities out where the parser allows it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DocumentBuilder.parse throws on XML that is not well formed. The catch below then
            // leaves doc null and valid false.
            this.doc = builder.parse(sourceStream);

            // Debug-only walk that logs the name of each top-level node of the document.
            if(debug) {
                if(this.doc != null) {
                    Node nodeElement = this.doc.getFirstChild();
                    NodeList nodelist = nodeElement.getChildNodes();
                    Node firstChild = nodeElement.getFirstChild();
                    nodelist.getLength();
                    if(debug) {
                        Log.d("XmlDoc", "getDoc: m_doc.getChildNodes().getLength():" + this.doc.getChildNodes().getLength());
                    }
                    if(debug) {
                        Log.d("XmlDoc", "getDoc: nodelist.getLength():" + nodelist.getLength());
                    }
                    do {
                        if(debug) {
                            Log.d("XmlDoc", "getDoc:" + firstChild.getNodeName());
                        }
                        firstChild = firstChild.getNextSibling();
                    }
                    while(firstChild != null);
                }
            }

            // These four strings are the exact compact forms toString() gives for document-level
            // errors. documentToString produces "is empty", "is malformed" and "has no
            // characteristic", while "has a bad node" appears when nodeToString reports it for the
            // only top-level characteristic. An input that is literally one of these strings does
            // not match, because nodeToString writes a parsed characteristic-error with separate
            // open and close tags.
            String wrongxml0 = openWapDoc() + selfClosingCharacteristicError("document", null, "has no characteristic") + closeWapDoc();
            String wrongxml1 = openWapDoc() + selfClosingCharacteristicError("document", null, "is empty") + closeWapDoc();
            String wrongxml2 = openWapDoc() + selfClosingCharacteristicError("document", null, "is malformed") + closeWapDoc();
            String wrongxml3 = openWapDoc() + selfClosingCharacteristicError("document", null, "has a bad node") + closeWapDoc();
            // toString runs documentToString(false), so the text has no line feeds and exact
            // comparison with the strings above works.
            String cmpXmlString = toString();
            if (cmpXmlString.equals(wrongxml0)) {
                // The no-characteristic and empty cases get semantic markers, and the malformed
                // and bad-node cases get syntax markers. Reparsing with the same builder keeps the
                // factory settings.
                String semanticErrorXML = openWapDoc() + selfClosingCharacteristicError("XmlParser Semantic Error", null, "has no characteristic") + closeWapDoc();
                this.doc = builder.parse(new ByteArrayInputStream(semanticErrorXML.getBytes()));
            }
            else if (cmpXmlString.equals(wrongxml1)) {
                String semanticErrorXML = openWapDoc() + selfClosingCharacteristicError("XmlParser Semantic Error", null, "is empty") + closeWapDoc();
                this.doc = builder.parse(new ByteArrayInputStream(semanticErrorXML.getBytes()));
            }
            else if (cmpXmlString.equals(wrongxml2)) {
                String syntaxErrorXML = openWapDoc() + selfClosingCharacteristicError("XmlParser Syntax Error", null, "is malformed") + closeWapDoc();
                this.doc = builder.parse(new ByteArrayInputStream(syntaxErrorXML.getBytes()));
            }
            else if (cmpXmlString.equals(wrongxml3)) {
                String syntaxErrorXML = openWapDoc() + selfClosingCharacteristicError("XmlParser Syntax Error", null, "has a bad node") + closeWapDoc();
                this.doc = builder.parse(new ByteArrayInputStream(syntaxErrorXML.getBytes()));
            }

            // Reached after the first parse and any marker reparse. A marker document still counts
            // as valid, and fromString screens it out by its text.
            this.valid = true;
        }
        catch (Exception e) {
            if(debug) {
                Log.e("XmlDoc", "getDoc: Exception e=" + e.getMessage() + " m_isValid=" + this.valid);
            }
            e.getMessage();
        }
    }

    public static String closeWapDoc()
    {
        return "</wap-provisioningdoc>";
    }

    public static String openCharacteristic(String type)
    {
        return "<characteristic type=\"" + type + "\">";
    }

    public static String openRecursiveCharacteristicQuery(String type, String recursive)
    {
        return "<characteristic-query type=\"" + type + "\" recursive=\"" + recursive + "\">";
    }

    /**
     * Open form that nodeToString uses for characteristic-error elements. Children follow it, and
     * closeCharacteristicError ends it.
     */
    public static String openCharacteristicError(String type, String version, String desc)
    {
        if(version == null || version.length() == 0) {
            return "<characteristic-error type=\"" + type + "\" desc=\"" + desc + "\">";
        } else {
            return "<characteristic-error type=\"" + type + "\" version=\"" + version + "\" desc=\"" + desc + "\">";
        }
    }

    public static String closeCharacteristic()
    {
        return "</characteristic>";
    }

    public static String selfClosingCharacteristicQuery(String type)
    {
        return "<characteristic-query type=\"" + type + "\"/>";
    }

    public static String selfClosingRecursiveQuery(String type, String recursive)
    {
        return "<characteristic-query type=\"" + type + "\" recursive=\"" + recursive + "\"/>";
    }

    /**
     * Used for parm-error output. nodeToString passes the value already escaped with
     * XmlDocument.escape, but name and desc go in unchanged.
     */
    public static String selfClosingParmErrorValue(String name, String value, String desc)
    {
        return "<parm-error name=\"" + name + "\" value=\"" + value + "\" desc=\"" + desc + "\"/>";
    }

    public static String closeCharacteristicQuery()
    {
        return "</characteristic-query>";
    }

    public static String openCharacteristicQuery(String type)
    {
        return "<characteristic-query type=\"" + type + "\">";
    }

    public static String selfClosingCharacteristicQueryError(String type, String desc)
    {
        return "<characteristic-query-error type=\"" + type + "\" desc=\"" + desc + "\"/>";
    }

    public static String closeCharacteristicQueryError()
    {
        return "</characteristic-query-error>";
    }

    public static String selfClosingParmQuery(String name)
    {
        return "<parm-query name=\"" + name + "\"/>";
    }

    public static String openCharacteristicQueryError(String type, String desc)
    {
        return "<characteristic-query-error type=\"" + type + "\" desc=\"" + desc + "\">";
    }

    public static String closeCharacteristicError()
    {
        return "</characteristic-error>";
    }

    public static String selfClosingParm(String name, String value)
    {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    public static String selfClosingParmErrorDesc(String name, String desc)
    {
        return "<parm-error name=\"" + name + "\" desc=\"" + desc + "\"/>";
    }

    public static String selfClosingParmQueryError(String name, String desc)
    {
        return "<parm-query-error name=\"" + name + "\" desc=\"" + desc + "\"/>";
    }

    /**
     * Uses an identity Transformer with no XML declaration and indenting on, and returns null on
     * TransformerException. nodeToString calls it only to see whether an element is written in
     * self-closing form.
     */
    public static String serialize(Node node)
    {
        String xmlString = null;
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            xmlString = writer.toString();
        }
        catch (TransformerException e) {
            return xmlString;
        }
        return xmlString;
    }

    /**
     * Returns the first child of ELEMENT_NODE type, skipping text and other nodes. It returns null
     * when node is null or has no element child.
     */
    private Node firstElementChild(Node node)
    {
        Node firstElem = null;

        if(node == null)
            return firstElem;

        NodeList childNodes = node.getChildNodes();
        if(childNodes == null)
            return firstElem;

        for(int i=0; i<childNodes.getLength(); i++) {
            firstElem = childNodes.item(i);
            if(firstElem.getNodeType() == Node.ELEMENT_NODE) {
                return firstElem;
            }
        }

        return null;
    }

    /**
     * Returns the first characteristic or parm element among the children of a characteristic
     * node, skipping non-element children. If the first element child is anything else,
     * BadNodeException is thrown. A null or non-characteristic node yields null.
     */
    private Node firstValidChild(Node node) throws BadNodeException
    {
        NodeList children;
        Node child = null;

        if(node == null)
            return child;

        if(!isCharacteristic(node))
            return child;

        children = node.getChildNodes();
        if(children == null)
            return child;

        for(int i=0; i<children.getLength(); i++) {
            child = children.item(i);
            if(child.getNodeType() == Node.ELEMENT_NODE) {
                if (isCharacteristic(child) || isParm(child))
                    return child;

                if (child != null)
                    throw new BadNodeException();
            }
        }

        return null;
    }

    /**
     * Walks the following siblings of node, skipping text nodes, and returns the first
     * characteristic or parm. Any other sibling, such as an unknown element or a processing
     * instruction, throws BadNodeException. It returns null when the siblings run out.
     */
    private Node nextValidSibling(Node node) throws BadNodeException
    {
        Node child = node;
        Node returnval = null;

        while(child != null)
        {
            child = child.getNextSibling();
            if(child == null)
                break;

            if(child.getNodeType() == Node.TEXT_NODE)
                continue;

            if (isCharacteristic(child) || isParm(child))
            {
                returnval = child;
                break;
            }

            if (child != null)
                throw new BadNodeException();
        }

        return returnval;
    }

    /**
     * Matches the attribute name ignoring case and returns the first hit. By contrast, desc,
     * version and recursive are looked up with getNamedItem, which is case-sensitive.
     */
    public String getType(Node node)
    {
        if(node == null)
            return null;

        NamedNodeMap attrs = node.getAttributes();
        if(attrs == null)
            return null;

        for(int i=0; i<attrs.getLength(); i++){
            Node attr = attrs.item(i);
            if((attr != null)&&(attr.getNodeName().equalsIgnoreCase("type"))){
                return attr.getNodeValue();
            }
        }

        return null;
    }

    /**
     * A null node means the whole document. Characteristics recurse through their children, and a
     * child that returns null turns into a "recurse returns null" error element. A
     * BadNodeException anywhere below aborts with a document-level error that has no line feed;
     * inside a query or query-error it turns that element into a "recurse returns null" error.
     * Outside them, missing desc attributes on error nodes are not caught here and propagate.
     */
    public String nodeToString(Node node, boolean prettyPrint)
    {
        // lf follows each written element when prettyPrint is set. The compact form that toString
        // compares uses an empty lf.
        String lf = "";
        if (prettyPrint) {
            lf = "\n";
        }

        String xml = null;

        try
        {
            // Check for null
            if(node == null) {
                // A null node means the Document itself, which is neither parm nor characteristic
                // and so falls to the last branch.
                node = this.doc;
            }

            // Check for parm nodes
            if(isParm(node)) {
                // User data stored under "text" on a node, if any, is returned in place of
                // generated markup. Characteristic nodes get the same check below.
                String s = (String)node.getUserData("text");
                if((s != null)&&(s != "")) {
                    return s + lf;
                }

                // Example: <parm value="1"/> has no name and yields <parm-error name="unknown"
                // desc="missing parm"/>.
                String name = getName(node);
                if(name == null) {
                    return selfClosingParmErrorDesc("unknown", "missing parm") + lf;
                }

                // The query check comes before the value lookup, so a parm-query is written with
                // its name only, even if it has a value.
                if(isQuery(node)) {
                    return selfClosingParmQuery(name) + lf;
                }

                // The value is decoded by ValueDecoder and escaped again when it is re-emitted.
                String value = getParmValue(node);
                // parm-error is tested before the null-value check, so it is written with its
                // decoded value and its desc. A missing desc throws NullPointerException, which
                // this method does not catch.
                if(isError(node)) {
                    String desc = node.getAttributes().getNamedItem("desc").getNodeValue();
                    return selfClosingParmErrorValue(name, XmlDocument.escape(value), desc) + lf;
                }

                // parm-query-error keeps only name and desc, and any value attribute is dropped.
                if(isQueryError(node)) {
                    String desc = node.getAttributes().getNamedItem("desc").getNodeValue();
                    return selfClosingParmQueryError(name, desc) + lf;
                }

                // Example: <parm name="A"/> reaches here with a null value and yields <parm-error
                // name="A" desc="missing value"/>.
                if(value == null) {
                    return selfClosingParmErrorDesc(name, "missing value") + lf;
                }
                xml = selfClosingParm(name, XmlDocument.escape(value)) + lf;
            }

            // Check for characteristic nodes
            else if(isCharacteristic(node)) {
                StringBuilder builder = new StringBuilder();
                String type;

                // Use cached text if present
                String s = (String)node.getUserData("text");
                if((s != null)&&(s != "")) {
                    return s + lf;
                }

                // Example: <characteristic/> with no type attribute becomes <characteristic-error
                // type="unknown" desc="missing characteristic"/>.
                type = getType(node);
                if(type == null) {
                    return selfClosingCharacteristicError("unknown", null, "missing characteristic") + lf;
                }

                // Check for some kind of query
                if(isQuery(node)) {
                    // Any exception in this block, including a null from serialize, yields a
                    // "recurse returns null" error element in place of the query.
                    try {
                        // The node is serialized only to read the character before the first '>';
                        // a '/' there means the element was written with no content. Example: for
                        // <characteristic-query type="A"/> that character is '/', so the
                        // self-closing query is returned without visiting children.
                        xml = serialize(node);
                        int closeTagIndex = xml.indexOf(">");
                        char c = xml.charAt(closeTagIndex-1); // last character before >
                        String recursive;

                        // Check for recursive query
                        Node namedItem = node.getAttributes().getNamedItem("recursive");
                        if(namedItem == null) {

                            // Return self-closing characteristic query
                            if(c == '/') {
                                return selfClosingCharacteristicQuery(type) + lf;
                            }

                            // Return open characteristic query
                            builder.append(openCharacteristicQuery(type));
                            builder.append(lf);
                            // A direct child that is neither characteristic nor parm makes
                            // firstValidChild or nextValidSibling throw. The catch below then
                            // turns the whole query into the recurse error element.
                            Node child = firstValidChild(node);
                            while(child != null) {
                                // Each recursive call has its own catch for BadNodeException. A
                                // bad node deeper down therefore comes back as an error element
                                // string and is appended here like any other child.
                                String childXML = nodeToString(child, prettyPrint);
                                if(childXML == null) {
                                    return selfClosingCharacteristicError("recurse", null, "returns null") + lf;
                                }
                                builder.append(childXML);
                                child = nextValidSibling(child);
                            }
                            builder.append(closeCharacteristicQuery());
                            builder.append(lf);
                            xml = builder.toString();
                        } else {
                            // The recursive attribute is copied as given into both the
                            // self-closing and the open recursive forms.
                            recursive = namedItem.getNodeValue();

                            // Return self-closing recursive query
                            if(c == '/') {
                                return selfClosingRecursiveQuery(type, recursive) + lf;
                            }

                            // Return open recursive query
                            builder.append(openRecursiveCharacteristicQuery(type, recursive));
                            builder.append(lf);
                            Node child = firstValidChild(node);
                            while(child != null) {
                                String childXML = nodeToString(child, prettyPrint);
                                if(childXML == null) {
                                    return selfClosingCharacteristicError("recurse", null, "returns null") + lf;
                                }
                                builder.append(childXML);
                                child = nextValidSibling(child);
                            }
                            builder.append(closeCharacteristicQuery());
                            builder.append(lf);
                            xml = builder.toString();
                        }
                    }
                    catch (Exception e) {
                        return selfClosingCharacteristicError("recurse", null, "returns null") + lf;
                    }
                }

                // Check for some sort of query error
                else if(isQueryError(node)) {
                    try {
                        // characteristic-query-error must carry desc. Its absence is caught below
                        // and yields a "recurse returns null" error element.
                        String desc = node.getAttributes().getNamedItem("desc").getNodeValue();
                        xml = serialize(node);
                        int closeTagIndex = xml.indexOf(">");
                        char c = xml.charAt(closeTagIndex-1); // last character before >

                        if(c == '/') {
                            return selfClosingCharacteristicQueryError(type, desc) + lf;
                        }

                        builder.append(openCharacteristicQueryError(type, desc));
                        builder.append(lf);
                        Node child = firstValidChild(node);
                        while(child != null) {
                            String childXML = nodeToString(child, prettyPrint);
                            if(childXML == null) {
                                // A null child result here gives a characteristic-query-error with
                                // type recurse, not the characteristic-error used by the other
                                // branches.
                                return selfClosingCharacteristicQueryError("recurse", "returns null") + lf;
                            }
                            builder.append(childXML);
                            child = nextValidSibling(child);
                        }
                        builder.append(closeCharacteristicQueryError());
                        builder.append(lf);
                        xml = builder.toString();
                    }
                    catch (Exception e) {
                        return selfClosingCharacteristicQueryError("recurse", "returns null") + lf;
                    }
                }

                // Plain characteristic or characteristic error
                else {
                    String version;

                    // Check for version attribute
                    Node namedItem = node.getAttributes().getNamedItem("version");

                    // Check for characteristic error
                    if(isError(node)) {
                        String desc = node.getAttributes().getNamedItem("desc").getNodeValue();
                        if(namedItem == null) {
                            builder.append(openCharacteristicError(type, null, desc));
                            builder.append(lf);
                            xml = builder.toString();
                            // s now holds the closing tag, which is appended after the children
                            // below.
                            s = closeCharacteristicError();
                        } else {
                            version = namedItem.getNodeValue();
                            builder.append(openCharacteristicError(type, version, desc));
                            builder.append(lf);
                            xml = builder.toString();
                            s = closeCharacteristicError();
                        }
                    }

                    // Just a regular open characteristic with or without version
                    else {
                        if(namedItem == null) {
                            builder.append(openCharacteristic(type));
                        } else {
                            version = namedItem.getNodeValue();
                            builder.append(openVersionedCharacteristic(type, version));
                        }
                        builder.append(lf);
                        xml = builder.toString();
                        s = closeCharacteristic();
                    }

                    // Children go between the open tag built above and the closing tag in s, so a
                    // characteristic-error keeps its children too. A bad direct child throws to
                    // the outer catch, and this whole characteristic becomes the has-a-bad-node
                    // element.
                    Node child = firstValidChild(node);
                    while(child != null) {
                        String childXML = nodeToString(child, prettyPrint);
                        if(childXML == null) {
                            return selfClosingCharacteristicError("recurse", null, "returns null") + lf;
                        }
                        builder.append(childXML);
                        child = nextValidSibling(child);
                    }
                    builder.append(s);
                    builder.append(lf);
                    xml = builder.toString();
                }

                if(builder.length() == 0) {
                    return selfClosingCharacteristicError("result", null, "empty xml") + lf;
                }
                xml = builder.toString();
            }

            // Check for some other node type (document)
            else {
                // Only item(0) is examined. A Document whose first child is a doctype or
                // processing instruction, or an element whose first child is text, therefore ends
                // in the is-malformed error.
                NodeList children = node.getChildNodes();
                if(children != null) {
                    node = children.item(0);
                }
                if(node == null) {
                    return selfClosingCharacteristicError("document", null, "is empty") + lf;
                }

                // Are we pointing to an orphan characteristic node?
                if(isCharacteristic(node)) {
                    StringBuilder builder = new StringBuilder();
                    while(node != null) {
                        if(isCharacteristic(node)) {
                            String childXML = nodeToString(node, prettyPrint);
                            if(childXML == null) {
                                return selfClosingCharacteristicError("recurse", null, "returns null") + lf;
                            }
                            builder.append(childXML);
                            builder.append(lf);
                        }
                        // nextValidSibling throws on any sibling that is not text, characteristic
                        // or parm. The outer catch turns that into the bad-node error.
                        node = nextValidSibling(node);
                    }

                    if(builder.length() == 0) {
                        return selfClosingCharacteristicError("result", null, "empty xml") + lf;
                    }
                    xml = builder.toString();
                }

                // Check for a wap-provisioningdoc node
                else if(isDocument(node)) {
                    Node characteristic;
                    String childXML;
                    // Only the first characteristic found is written on this path, whereas
                    // documentToString writes every top-level characteristic. The
                    // has-no-characteristic result is the only error from this method wrapped in
                    // wap-provisioningdoc tags.
                    if ((characteristic = findCharacteristic(node)) == null) {
                        return openWapDoc() + selfClosingCharacteristicError("document", null, "has no characteristic") + closeWapDoc() + lf;
                    }

                    childXML = nodeToString(characteristic, prettyPrint);
                    StringBuilder fullXml = new StringBuilder();
                    fullXml.append(openWapDoc());
                    fullXml.append(lf);
                    fullXml.append(childXML);
                    fullXml.append(closeWapDoc());
                    fullXml.append(lf);
                    xml = fullXml.toString();
                }

                // It didn't quack like a characteristic or a document
                else {
                    // Any other first child gives a bare is-malformed element, not wrapped in
                    // wap-provisioningdoc tags.
                    return new StringBuilder().append(selfClosingCharacteristicError("document", null, "is malformed")).append(lf).toString();
                }
            }
        }
        catch (BadNodeException e) {
            // No lf is added here. When this is the only top-level characteristic of a compact
            // document, documentToString's result equals the has-a-bad-node string that
            // setDocument compares against.
            return selfClosingCharacteristicError("document", null, "has a bad node");
        }

        return xml;
    }

    /**
     * Writes the whole document. The first child of doc must be wap-provisioningdoc, and each
     * top-level characteristic from findCharacteristic onward is written through nodeToString. The
     * three error returns have no trailing line feed even when prettyPrint is set. Example:
     * "<wap-provisioningdoc/>" has no element child, so findCharacteristic gives null and the
     * has-no-characteristic document is returned.
     */
    public String documentToString(boolean prettyPrint)
    {
        String lf = "";
        if(prettyPrint) {
            lf = "\n";
        }

        Node firstChild = this.doc;
        NodeList children = firstChild.getChildNodes();
        if(children != null) {
            // Only the Document's first child is checked, so a leading doctype or processing
            // instruction makes the document count as malformed here.
            firstChild = children.item(0);
        }
        if(firstChild == null) {
            return openWapDoc() + selfClosingCharacteristicError("document", null, "is empty") + closeWapDoc();
        }

        // Should be a wap-provisioning doc node
        if(!isDocument(firstChild)) {
            return openWapDoc() + selfClosingCharacteristicError("document", null, "is malformed") + closeWapDoc();
        }

        Node characteristic;
        if((characteristic = findCharacteristic(firstChild)) == null) {
            return openWapDoc() + selfClosingCharacteristicError("document", null, "has no characteristic") + closeWapDoc();
        }

        // Found at least one characteristic so output wap header
        StringBuilder builder = new StringBuilder();
        builder.append(openWapDoc());
        builder.append(lf);

        // nextCharacteristic silently skips any sibling that is not a characteristic, parm
        // elements included. Each nodeToString result is appended as returned.
        while(characteristic != null) {
            builder.append(nodeToString(characteristic, prettyPrint));
            characteristic = nextCharacteristic(characteristic);
        }
        builder.append(closeWapDoc());
        builder.append(lf);

        return builder.toString();
    }

    /**
     * Covers all four characteristic element kinds, matched on local name ignoring case. Text
     * nodes and the Document have no local name and give false.
     */
    public boolean isCharacteristic(Node node)
    {
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-query")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-error")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-query-error")) {
            return true;
        }

        return false;
    }

    public boolean isQuery(Node node) {// characteristic-query or parm-query node
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-query")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-query")) {
            return true;
        }

        return false;
    }

    /**
     * Query errors count for neither isQuery nor isError, which is why nodeToString handles them
     * in a branch of their own.
     */
    public boolean isQueryError(Node node) {
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-query-error")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-query-error")) {
            return true;
        }

        return false;
    }

    /**
     * Reads the attribute only from query elements. The name match is case-sensitive, unlike in
     * getType and getName.
     */
    public String getRecursive(Node node)
    {
        if(!isQuery(node))
            return null;

        Node namedItem = node.getAttributes().getNamedItem("recursive");
        if(namedItem !=null)
            return namedItem.getNodeValue();

        return null;
    }

    /**
     * Any of the four characteristic kinds qualifies. The attribute is looked up with
     * case-sensitive getNamedItem.
     */
    public String getVersion(Node node)
    {
        if(!isCharacteristic(node))
            return null;

        Node namedItem = node.getAttributes().getNamedItem("version");
        if(namedItem !=null){
            return namedItem.getNodeValue();
        }
        return null;
    }

    /**
     * True once construction parsed the input without an exception, including when a marker error
     * document replaced it.
     */
    public boolean isValid()
    {
        return this.valid;
    }

    public boolean isError(Node node) {
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("characteristic-error")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-error")) {
            return true;
        }

        return false;
    }

    /**
     * Matched on local name ignoring case, so a prefixed wap-provisioningdoc root is accepted too.
     */
    public boolean isDocument(Node node) {
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("wap-provisioningdoc")) {
            return true;
        }
        return false;
    }

    /**
     * Searches a fixed depth rather than the whole tree. It checks the node itself, then its first
     * element child, then, when that child is wap-provisioningdoc, that element's first element
     * child; failing those, it scans the direct children of the last element reached. A null node
     * starts from doc. Example: with root <wap-provisioningdoc><characteristic
     * type="A"/></wap-provisioningdoc>, the search reaches the root and then the characteristic,
     * which is returned.
     */
    public Node findCharacteristic(Node node)
    {
        if(isCharacteristic(node))
            return node;

        if(node == null) {
            node = this.doc;
        }

        if(isCharacteristic(node))
            return node;

        node = firstElementChild(node);
        if(node == null)
            return null;
        else
        {
            if(isDocument(node)) {
                node = firstElementChild(node);
                if (node == null)
                    return null;
            }

            if (isCharacteristic(node))
                return node;

            NodeList children = node.getChildNodes();
            if(children == null)
                return null;

            for (int i = 0; i < children.getLength(); i++) {
                node = children.item(i);
                if (isCharacteristic(node)) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Returns the next following sibling of any characteristic kind, skipping other nodes without
     * throwing. It returns null when none remains or when the input is not a characteristic.
     */
    public Node nextCharacteristic(Node node)
    {
        if(node == null)
            return null;

        if(!isCharacteristic(node))
            return null;

        for(node = node.getNextSibling();  node != null; node = node.getNextSibling())
        {
            if(isCharacteristic(node)) {
                return node;
            }
            if(debug) {
                Log.d("XmlDoc", "getNextCharacteristic: Find a node but it is not Charateristic, so find next node ...");
            }
        }

        // Reached only when the loop has run out, so node is null here.
        return node;
    }

    /**
     * Same case-insensitive attribute scan as getType, here for the name attribute.
     */
    public String getName(Node node)
    {
        if(node == null)
            return null;

        NamedNodeMap attrs = node.getAttributes();
        if(attrs == null){
            return null;
        }

        for(int i=0; i<attrs.getLength(); i++){
            Node attr = attrs.item(i);
            if((attr != null)&&(attr.getNodeName().equalsIgnoreCase("name"))) {
                return attr.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Only the four parm kinds have a value read. The first attribute named value, ignoring case,
     * is passed through ValueDecoder.decode before being returned.
     */
    public String getParmValue(Node node)
    {
        if(!isParm(node))
            return null;

        NamedNodeMap attrs = node.getAttributes();
        if(attrs == null){
            return null;
        }

        for(int i =0; i <attrs.getLength(); i++){
            Node attr = attrs.item(i);
            if((attr != null)&&(attr.getNodeName().equalsIgnoreCase("value"))) {
                return ValueDecoder.decode(attr.getNodeValue());
            }
        }

        return null;
    }

    /**
     * parm-query, parm-error and parm-query-error also count as parms, so nodeToString tells these
     * kinds apart inside its parm branch.
     */
    public boolean isParm(Node node) {
        if((node == null)||(node.getLocalName() == null)){
            return false;
        }
        if(node.getLocalName().equalsIgnoreCase("parm")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-query")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-error")) {
            return true;
        }
        if(node.getLocalName().equalsIgnoreCase("parm-query-error")) {
            return true;
        }

        return false;
    }

    /**
     * Same search as firstValidChild, but an unexpected element is skipped instead of throwing. It
     * returns the first characteristic or parm child, or null.
     */
    public Node firstChildEntry(Node node)
    {
        NodeList children;
        Node child = null;

        if(node == null)
            return child;

        if(!isCharacteristic(node))
            return child;

        children = node.getChildNodes();
        if(children == null)
            return null;

        for(int i=0; i<children.getLength(); i++) {
            child = children.item(i);
            if(child.getNodeType() == Node.ELEMENT_NODE) {
                if (isCharacteristic(child) || isParm(child)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Lenient counterpart of nextValidSibling. Every sibling that is not a characteristic or parm
     * is skipped, so it never throws, and it returns null at the end.
     */
    public Node nextEntrySibling(Node node)
    {
        Node child = node;
        Node returnval = null;
        while(child != null) {
            child = child.getNextSibling();

            if(child == null)
                break;

            if(child.getNodeType() == Node.TEXT_NODE)
                continue;

            if (isCharacteristic(child) || isParm(child)) {
                returnval = child;
                break;
            }
        }
        return returnval;
    }

    /**
     * Compact form without line feeds. setDocument and fromString compare against and search this
     * exact text.
     */
    @Override
    public String toString()
    {
        return documentToString(false);
    }
}
