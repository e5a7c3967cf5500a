package com.symbol.xml;

import org.w3c.dom.Node;

/**
 * A parm of a CharacteristicObject tree: its name, value and desc, and its place among the
 * characteristic's children.
 */
public class XmlParm
{
	int position;		//position of this parm within its characteristic
	String name;
	private String value;
	private String description;
	private boolean hasWriteDesc;	//parm-error
	private boolean hasReadDesc;	//parm-query-error
	private boolean isQuery;		//parm-query

	public XmlParm(Characteristic parser, Node parm)
	{
		name = parser.doc.getParmName(parm);
		value = parser.doc.getParmValue(parm);
		hasWriteDesc = parser.doc.hasWriteDesc(parm);
		hasReadDesc = parser.doc.hasReadDesc(parm);
		isQuery = parser.doc.isQuery(parm);
		Node desc = parm.getAttributes().getNamedItem("desc");
		description = desc == null ? "" : desc.getNodeValue();
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public boolean hasWriteDesc()
	{
		return hasWriteDesc;
	}

	public boolean hasReadDesc()
	{
		return hasReadDesc;
	}

	public String toXml()
	{
		if (isQuery)
			return XmlDocument.selfClosingParmQuery(name);
		return XmlDocument.paramElement(name, XmlDocument.escape(value));
	}

	public String toWriteDescXml()
	{
		return XmlDocument.paramElementDesc(name, XmlDocument.escape(value), description);
	}

	public String toReadDescXml()
	{
		return XmlDocument.selfClosingParmQueryError(name, description);
	}

	@Override
	public String toString()
	{
		return "Parm: Name=" + name + " Value=" + value;
	}
}
