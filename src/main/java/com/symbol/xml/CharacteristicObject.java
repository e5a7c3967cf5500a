/*
 * Builds a tree of characteristic nodes from a DOM node and writes it back out as XML text. The
 * constructor reads type, flags, name and value through parser.doc, detects a self-closing tag
 * from the serialized node, then recurses into child parm and characteristic nodes. Each child is
 * numbered in document order across both child lists. toXml picks an opening form from the flags
 * and the top-level type, emits children in that shared order, then picks a closing form, while
 * toXmlList wraps each direct subcharacteristic separately. Exceptions are swallowed, so failures
 * yield null results or default fields.
 */
package com.symbol.xml;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class CharacteristicObject
{
	private String type;					//characteristic type
	/**
	 * Assigned by the parent's addChild or addParm and shared with XmlParm positions, so one slot
	 * number identifies a child across both lists.
	 */
	private int position;					//postion of this characteristic within it's parent
	private int sequence;
	private ArrayList<XmlParm> parms;				//parm objects that are children of this characteristic
	private ArrayList<CharacteristicObject> subCharacteristics;	//characteristic objects that are children of this characteristic
	private String value;					//characteristic value
	/**
	 * Filled from the desc attribute only when a write or read description is present; otherwise
	 * it stays empty.
	 */
	private String description;				//write description and read description
	private String name;				//isIndirect name
	private boolean hasWriteDesc;
	private boolean hasReadDesc;
	private boolean isIndirect;
	private boolean selfClosing;
	final Characteristic parser;
	
	public CharacteristicObject(Characteristic parser, Node characteristic)
	{
		this.parser = parser;
		description="";
		name="";
		selfClosing=false;
		value="";
		position=0;
		sequence=0;
		

		try
		{
			// A non-characteristic node returns early with type and both lists null, so later
			// countChildren or toXml calls fail inside their try blocks and return nothing useful.
			if (parser.doc.isCharacteristic(characteristic) == false)
				return;

			type = parser.doc.getType(characteristic);
			hasWriteDesc = parser.doc.hasWriteDesc(characteristic);
			hasReadDesc = parser.doc.hasReadDesc(characteristic);
			if (hasWriteDesc || hasReadDesc)
				description = characteristic.getAttributes().getNamedItem("desc").getNodeValue();
			isIndirect = parser.doc.isIndirect(characteristic);
			name = parser.doc.getName(characteristic);
			value = parser.doc.getValue(characteristic);
			String nodeString = XmlDocument.nodeToString(characteristic);
			if (Characteristic.debugEnabled)
				Log.d("XmlParser","CharacteristicObject: nodeString: "+nodeString);
			 // Example: for "<characteristic type=\"X\"/>" the character before the first '>' is
			 // '/', so selfClosing is true; for "<characteristic type=\"X\">" it is false.
			 if (nodeString.charAt(nodeString.indexOf(">")-1)=='/')
			   	selfClosing=true;
			else
				selfClosing=false;
			if (Characteristic.debugEnabled)
				Log.d("XmlParser","CharacteristicObject: endTag: "+selfClosing);

			subCharacteristics = new ArrayList<CharacteristicObject>();
			parms = new ArrayList<XmlParm>();
			// Children are numbered 0, 1, 2 in document order regardless of kind; nodes that are
			// neither parm nor characteristic are skipped and get no number.
			for(Node child = parser.doc.getFirstChild(characteristic); child != null; child = parser.doc.getNextSibling(child))
			{
				if(parser.doc.isParm(child) == true)
					addParm(new XmlParm(parser, child));
				else if(parser.doc.isCharacteristic(child) == true)
					addChild(new CharacteristicObject(parser, child));
			}
		}
		catch(Exception e)
		{
			if (Characteristic.debugEnabled) Log.d("XmlParser", "CharacteristicObject: Exception: "+e);
			e.getMessage();
		}
	}
	
	private int countChildren()
	{
		return parms.size() + subCharacteristics.size();
	}
	
	public String getValue()
	{
		String s = null;
		try
		{
			s = value;
		}
		catch(Exception e)
		{
		}
		
		return s;
	}

	/**
	 * tlc is compared with type to choose top-level forms, and both tlc and action are passed
	 * unchanged to every nested characteristic.
	 */
	public String toXml(String tlc,String action)
	{
		String s = null;

		try
		{
			boolean bFormCharOpen;
			StringBuilder sb = new StringBuilder();

			// The top-level non-indirect form passes action where lower levels pass their
			// description.
			if(type.equals(tlc) && !isIndirect)
			{
				sb.append(XmlDocument.openWriteDesc(type, value, action));
				bFormCharOpen=false;
			}
			else if(!type.equals(tlc) && hasWriteDesc && !isIndirect && !hasReadDesc)
			{
				sb.append(XmlDocument.openWriteDesc(type, value, description));
				bFormCharOpen=false;
			}
			else if(type.equals(tlc) && isIndirect)
			{
				if (selfClosing)
				{
					sb.append(XmlDocument.emptyReadDesc(type, action));
					bFormCharOpen=false;
				} else
				{
					sb.append(XmlDocument.openReadDesc(type, action));
					bFormCharOpen=false;
				}
			}
			else if(!type.equals(tlc) && !hasWriteDesc && !isIndirect && hasReadDesc )
			{
				if(selfClosing)
				{
					sb.append(XmlDocument.emptyReadDesc(type,description));
					bFormCharOpen=false;
				}
				else
				{
					sb.append(XmlDocument.openReadDesc(type,description));
					bFormCharOpen=false;
				}
			}
			else
			{
				// A self-closing indirect characteristic with no descriptions returns at once,
				// emitting no children and no closing tag.
				if(isIndirect && !hasWriteDesc && !hasReadDesc && selfClosing)
				{
					// name defaults to the empty string, so this branch runs only if doc.getName
					// returned null.
					if (name==null)
						sb.append(XmlDocument.emptyIndirect(type));
					else
						sb.append(XmlDocument.emptyIndirectWithName(type,name));
					return sb.toString();
				}
				else if (isIndirect && !hasWriteDesc && !hasReadDesc && !selfClosing)
				{
					if (name==null)
					{
						sb.append(XmlDocument.openIndirect(type));
						bFormCharOpen=false; 
					} 
					else
					{
						sb.append(XmlDocument.openIndirectWithName(type,name));
						bFormCharOpen=false; 
					}
				}
				else
				{
					if(value == null)
						sb.append(XmlDocument.openCharacteristic(type));
					else		
						sb.append(XmlDocument.openCharacteristicWithValue(type, value));
					if (Characteristic.debugEnabled) Log.d("XmlParser","ToXML: bFormCharOpen="+true);
					// Only this plain-characteristic path sets the flag; the final close branch
					// uses it to close self-closing plain characteristics.
					bFormCharOpen=true; 
				}
			}

			// Rebuilds document order: for each slot i a parm with that position is emitted, else
			// the subcharacteristic holding it. Example: parm at 0, sub at 1, parm at 2 gives
			// parm, sub, parm.
			int totalItems = countChildren();
			for(int i = 0; i < totalItems; i++)
			{
				boolean done = false;
				for(int j = 0; j < parms.size(); j++)
				{
					if(parms.get(j).position == i)
					{
						if(parms.get(j).hasWriteDesc() || parms.get(j).hasReadDesc())
						{
							if(parms.get(j).hasReadDesc())
							{
								sb.append(parms.get(j).toReadDescXml());
							}
							else
							{
								sb.append(parms.get(j).toWriteDescXml());
							}
						}
						else
						{
							sb.append(parms.get(j).toXml());
						}
						
						done = true;

						break;
					}
				}

				if(!done)
				{
					for(int j = 0; j < subCharacteristics.size(); j++)
					{
						if(subCharacteristics.get(j).position == i)
						{
							sb.append(subCharacteristics.get(j).toXml(tlc,action));
							break;
						}
					}
				}
			}
			if (Characteristic.debugEnabled) Log.d("XmlParser","ToXML: append formCharClose: builder.toString()="+sb.toString());
			// The close is chosen separately from the opening, so condition order matters:
			// write-desc close first, then read-desc close for non-self-closing nodes, then
			// indirect close, then plain close.
			if((type.equals(tlc) || hasWriteDesc) && (!isIndirect) && (!hasReadDesc))
				sb.append(XmlDocument.closeWriteDesc());
			else if((type.equals(tlc) || hasReadDesc == true) && (hasWriteDesc == false) && (!selfClosing))
				sb.append(XmlDocument.closeReadDesc());
			else if (isIndirect && !hasWriteDesc && !selfClosing && !hasReadDesc)
			{ 
				sb.append(XmlDocument.closeIndirect());
			}	
			else if(!selfClosing)
				sb.append(XmlDocument.closeCharacteristic());
			else if(bFormCharOpen&& selfClosing){
					sb.append(XmlDocument.closeCharacteristic());	
					if (Characteristic.debugEnabled) Log.d("XmlParser","ToXML: append formCharClose: bFormCharOpen="+bFormCharOpen);
			}
			
			return sb.toString();
		}
		catch(Exception e) { }
		
		return s;
	}

	public void setPosition(int position)
	{
		try
		{
			this.position = position;
		}
		catch(Exception e) { }
	}

	public void addChild(CharacteristicObject characteristic)
	{
		try
		{
			// The position is read before the add, so it equals the child's index in the combined
			// parm and subcharacteristic order.
			characteristic.setPosition(countChildren());
			subCharacteristics.add(characteristic);
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}

	public void addParm(XmlParm parm)
	{
		try
		{
			parm.setPosition(countChildren());
			parms.add(parm);
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}

	public void setValue(String value)
	{
		try
		{
			this.value = value;
		}
		catch(Exception e) { }
	}

	/**
	 * Returns the names of parms that carry a write description, in insertion order; an empty
	 * array when none do, null if parms was never created.
	 */
	public String[] getParmTypes()
	{
		String[] sa = null;
		
		try
		{
			ArrayList<String> types = new ArrayList<String>();
			
			for(int i = 0; i < parms.size(); i++)
			{
				if(parms.get(i).hasWriteDesc())
					types.add(parms.get(i).name);
			}
			
			String[] strings = new String[types.size()];
			sa = types.toArray(strings);
		}
		catch(Exception e) { }
		
		return sa;
	}

	/**
	 * Produces one wrapped string per direct subcharacteristic; this object's own parms are not
	 * included, and the builder is cleared after each entry.
	 */
	public String[] toXmlList(String tlc,String action)
	{
		String[] sa = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			ArrayList<String> characteristics = new ArrayList<String>();
			
			for(int i = 0; i < subCharacteristics.size(); i++)
			{
				sb.append(XmlDocument.openWrapper());
				sb.append(subCharacteristics.get(i).toXml(tlc,action));
				sb.append(XmlDocument.closeWrapper());
				characteristics.add(sb.toString());
				sb.setLength(0);
			}
			
			String[] strings = new String[characteristics.size()];
			sa = characteristics.toArray(strings);
		}
		catch(Exception e) { }
		
		return sa;
	}

	@Override
	public String toString()
	{
		String s = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			// The prefix is repeated before every child line, and nested characteristics add their
			// own prefixes recursively.
			s = "Char: Type=" + type;
			sb.append(s + "\n\n");
			
			for(int i = 0; i < parms.size(); i++)
			{
				sb.append(s + "; " + parms.get(i).toString());
				sb.append("\n");
				sb.append("\n");
			}

			for(int i = 0; i < subCharacteristics.size(); i++)
			{
				sb.append(s + "; " + subCharacteristics.get(i).toString());
			}
			
			s = sb.toString();
		}
		catch(Exception e) { }
		return s;
	}
}
