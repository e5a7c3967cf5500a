package com.symbol.provisioning.xml;

import com.symbol.provisioning.ProvisioningDoc;
import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlFacade;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Queries on CSP registration documents. Characteristics are searched depth first through the
 * whole document; a characteristic's value is its value attribute.
 */
public class ProvisioningQueries
{
    public static String getParserVersion()
    {
        return XmlFacade.getVersion();
    }

    /**
     * Each child characteristic of the first characteristic of the given type, as a document.
     */
    public static String[] findCspMgrChildren(ProvisioningDoc doc, String type)
    {
        List<String> children = new ArrayList<String>();
        Node parent = findByType(doc, doc.findCharacteristic(null), type);
        for (Node child = doc.firstChildEntry(parent); child != null; child = doc.nextEntrySibling(child))
        {
            if (doc.isCharacteristic(child))
                children.add(toDocument(child));
        }
        return children.toArray(new String[children.size()]);
    }

    public static String getCharacteristicValue(ProvisioningDoc doc, String type)
    {
        Node node = findByType(doc, doc.findCharacteristic(null), type);
        if (node == null)
            return null;
        Node value = node.getAttributes().getNamedItem("value");
        return value == null ? null : value.getNodeValue();
    }

    /**
     * The first characteristic-error or parm-error in the document, or null.
     */
    public static Node getErrorNode(ProvisioningDoc doc)
    {
        for (Node node = doc.findCharacteristic(null); node != null; node = doc.nextCharacteristic(node))
        {
            Node error = findError(doc, node);
            if (error != null)
                return error;
        }
        return null;
    }

    private static Node findError(ProvisioningDoc doc, Node node)
    {
        if (doc.isError(node))
            return node;
        for (Node child = doc.firstChildEntry(node); child != null; child = doc.nextEntrySibling(child))
        {
            Node error = findError(doc, child);
            if (error != null)
                return error;
        }
        return null;
    }

    /**
     * The first characteristic of the given type at or below node and its following siblings.
     */
    public static Node findByType(ProvisioningDoc doc, Node node, String type)
    {
        for (; node != null; node = doc.nextEntrySibling(node))
        {
            if (!doc.isCharacteristic(node))
                continue;
            if (type.equals(doc.getType(node)))
                return node;
            Node found = findByType(doc, doc.firstChildEntry(node), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A node wrapped as a document of its own.
     */
    public static String toDocument(Node node)
    {
        return XmlDocument.header() + XmlDocument.toEscapedXml(node) + XmlDocument.footer();
    }
}
