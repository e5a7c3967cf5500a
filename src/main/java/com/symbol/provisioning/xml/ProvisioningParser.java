package com.symbol.provisioning.xml;

import com.symbol.provisioning.ProvisioningDoc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Splits a provisioning document into one document per top-level characteristic.
 */
public class ProvisioningParser
{
    private final ProvisioningDoc doc;

    public ProvisioningParser(ProvisioningDoc doc)
    {
        this.doc = doc;
    }

    /**
     * The node that holds the top-level characteristics (wap-provisioningdoc), or null when the
     * document has no characteristic.
     */
    public Node getRootNode()
    {
        Node first = doc.findCharacteristic(null);
        return first == null ? null : first.getParentNode();
    }

    public String[] getTlcStrings(Node root)
    {
        List<String> tlcs = new ArrayList<String>();
        for (Node node = root == null ? null : root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (doc.isCharacteristic(node))
                tlcs.add(ProvisioningQueries.toDocument(node));
        }
        return tlcs.toArray(new String[tlcs.size()]);
    }
}
