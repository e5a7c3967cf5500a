/*
 * Lets the XML toolkit parse provisioning text, walk characteristics and their entry children, and
 * classify nodes, all through ProvisioningDoc members under the toolkit's names. It also supplies
 * static tag builders. Text comes in through parse, which drops documents that did not parse or
 * that carry the syntax-error marker. xmlString walks characteristics with firstElement and
 * nextElement and writes each one with toEscapedXml between header and footer. openWriteDesc,
 * openIndirectWithName, emptyIndirectWithName and openCharacteristicWithValue put their arguments
 * into the text as given, so escaping is the caller's job; XmlParm, for example, runs values
 * through escape first.
 */
package com.symbol.xml;

import com.symbol.provisioning.ProvisioningDoc;

import java.util.Arrays;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The XML toolkit's view of a provisioning document: ProvisioningDoc's parser and node queries
 * under the names the toolkit calls, plus the escaped writer and the tag builders.
 * "Write desc" marks error nodes, "read desc" query-error nodes and "indirect" query nodes.
 */
public class XmlDocument extends ProvisioningDoc
{
    // attributes written first, in this order; any others follow
    private static final String[] ATTRIBUTE_ORDER = {"type", "name", "value", "version", "recursive", "desc"};

    public XmlDocument(String xmlString)
    {
        super(xmlString);
    }

    /**
     * Returns null when the text does not parse or is no provisioning document (a syntax error).
     * A document without characteristics comes back as its semantic error document.
     */
    public static XmlDocument parse(String xmlString)
    {
        XmlDocument doc = new XmlDocument(xmlString);
        // isValid rejects text that did not parse. A document that parsed but holds the
        // syntax-error marker is caught only by searching its serialized form for that text.
        if (!doc.isValid() || doc.toString().contains("XmlParser Syntax Error"))
            return null;
        return doc;
    }

    /**
     * The escaped form of a parsed document; while the document is not valid yet (or at all),
     * ProvisioningDoc's own form.
     */
    @Override
    public String toString()
    {
        return isValid() ? xmlString(false) : super.toString();
    }

    public String xmlString(boolean prettyPrint)
    {
        StringBuilder sb = new StringBuilder(header());
        // Each node from the findCharacteristic/nextCharacteristic walk is written whole. With
        // prettyPrint, two such nodes give header, first, newline, second, newline, footer.
        for (Node node = firstElement(null); node != null; node = nextElement(node))
        {
            sb.append(toEscapedXml(node));
            if (prettyPrint)
                sb.append('\n');
        }
        return sb.append(footer()).toString();
    }

    public Node firstElement(Node node)
    {
        return findCharacteristic(node);
    }

    public Node nextElement(Node node)
    {
        return nextCharacteristic(node);
    }

    public Node firstChildElement(Node node)
    {
        return firstChildEntry(node);
    }

    public Node nextSiblingElement(Node node)
    {
        return nextEntrySibling(node);
    }

    /**
     * CharacteristicObject walks children through these two methods, so it sees the same entries
     * as firstChildElement/nextSiblingElement, not the raw DOM child list.
     */
    public Node getFirstChild(Node node)
    {
        return firstChildEntry(node);
    }

    public Node getNextSibling(Node node)
    {
        return nextEntrySibling(node);
    }

    public String getCharacteristicName(Node node)
    {
        return getType(node);
    }

    public String getParmName(Node node)
    {
        return getName(node);
    }

    public boolean hasWriteDesc(Node node)
    {
        return isError(node);
    }

    public boolean hasReadDesc(Node node)
    {
        return isQueryError(node);
    }

    public boolean isIndirect(Node node)
    {
        return isQuery(node);
    }

    /**
     * The value attribute of a characteristic, or null when it has none.
     */
    public String getValue(Node node)
    {
        // DOM returns null from getAttributes for non-element nodes, so node must be an element
        // here.
        Node value = node.getAttributes().getNamedItem("value");
        return value == null ? null : value.getNodeValue();
    }

    public static String nodeToString(Node node)
    {
        return serialize(node);
    }

    /**
     * Writes an element and its element children with escaped attribute values, attributes in
     * ATTRIBUTE_ORDER, an element without children self-closing.
     */
    public static String toEscapedXml(Node node)
    {
        StringBuilder sb = new StringBuilder("<").append(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        // Attributes named in ATTRIBUTE_ORDER are written first, in that order, whatever their
        // order in the document. For example, <characteristic desc="d" type="T"/> comes out as
        // <characteristic type="T" desc="d"/>.
        for (String name : ATTRIBUTE_ORDER)
            appendAttribute(sb, attrs.getNamedItem(name));
        for (int i = 0; i < attrs.getLength(); i++)
        {
            // The remaining attributes follow in NamedNodeMap order. Skipping the ordered names
            // keeps any attribute from being written twice.
            if (!Arrays.asList(ATTRIBUTE_ORDER).contains(attrs.item(i).getNodeName()))
                appendAttribute(sb, attrs.item(i));
        }
        boolean empty = true;
        // Only element children are written; text and comments are dropped. So <parm
        // name="a">x</parm> comes out as <parm name="a"/>. The start tag's '>' is written just
        // before the first element child.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (empty)
                sb.append('>');
            empty = false;
            sb.append(toEscapedXml(child));
        }
        return sb.append(empty ? "/>" : "</" + node.getNodeName() + ">").toString();
    }

    private static void appendAttribute(StringBuilder sb, Node attr)
    {
        if (attr != null)
            sb.append(' ').append(attr.getNodeName()).append("=\"").append(escape(attr.getNodeValue())).append('"');
    }

    public static String escape(String value)
    {
        if (value == null)
            return null;
        // Replacing '&' first keeps the entities added by the later replacements from being
        // escaped again: a<b& becomes a&lt;b&amp;. Single quotes stay as they are, since
        // attributes are written in double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String header()
    {
        return openWapDoc();
    }

    public static String footer()
    {
        return closeWapDoc();
    }

    public static String paramElement(String name, String value)
    {
        return selfClosingParm(name, value);
    }

    public static String paramElementDesc(String name, String value, String desc)
    {
        return selfClosingParmErrorValue(name, value, desc);
    }

    public static String openBody(String type)
    {
        return openCharacteristic(type);
    }

    /**
     * Unlike the one-argument form, this overload opens an error element, so it pairs with
     * closeParamsBody, not closeBody.
     */
    public static String openBody(String type, String version, String desc)
    {
        return openCharacteristicError(type, version, desc);
    }

    public static String closeBody()
    {
        return closeCharacteristic();
    }

    public static String closeParamsBody()
    {
        return closeCharacteristicError();
    }

    public static String openWriteDesc(String type, String value, String desc)
    {
        // A null value goes to the builder without a value attribute, so the text never reads
        // value="null".
        if (value == null)
            return openCharacteristicError(type, null, desc);
        return "<characteristic-error type=\"" + type + "\" value=\"" + value + "\" desc=\"" + desc + "\">";
    }

    public static String closeWriteDesc()
    {
        return closeCharacteristicError();
    }

    public static String openReadDesc(String type, String desc)
    {
        return openCharacteristicQueryError(type, desc);
    }

    public static String emptyReadDesc(String type, String desc)
    {
        return selfClosingCharacteristicQueryError(type, desc);
    }

    public static String closeReadDesc()
    {
        return closeCharacteristicQueryError();
    }

    public static String openIndirect(String type)
    {
        return openCharacteristicQuery(type);
    }

    public static String openIndirectWithName(String type, String name)
    {
        return "<characteristic-query type=\"" + type + "\" name=\"" + name + "\">";
    }

    public static String emptyIndirect(String type)
    {
        return selfClosingCharacteristicQuery(type);
    }

    public static String emptyIndirectWithName(String type, String name)
    {
        return "<characteristic-query type=\"" + type + "\" name=\"" + name + "\"/>";
    }

    public static String closeIndirect()
    {
        return closeCharacteristicQuery();
    }

    public static String openCharacteristicWithValue(String type, String value)
    {
        // String concatenation would write value="null" for a null value.
        // CharacteristicObject.toXml calls this only when value is non-null.
        return "<characteristic type=\"" + type + "\" value=\"" + value + "\">";
    }

    /**
     * Gives the same text as header and footer. toXmlList wraps each sub-characteristic between
     * this and closeWrapper.
     */
    public static String openWrapper()
    {
        return openWapDoc();
    }

    public static String closeWrapper()
    {
        return closeWapDoc();
    }
}
