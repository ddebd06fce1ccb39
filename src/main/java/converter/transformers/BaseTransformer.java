package converter.transformers;

import converter.dataStorage.Procedure;

import jakarta.xml.bind.DatatypeConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for Transformers
 * this transformer is used also as common base class 
 */
public class BaseTransformer implements Transformer {

	/**
	 * This is a qualified name, so attributes created with it always carry the prefix "xsi".
	 */
	public static final String XSITYPE = "xsi:type";
    public static final String XMLNS   = "xmlns";
	/**
	 * common data of the conversion process
	 */
	private AbstractConversionData m_convData;

	public BaseTransformer(AbstractConversionData convData) {
		m_convData = convData;
	}

	/**
	 * @return destination xml document
	 */
	protected Document getDestDoc() {
		return  m_convData.getDestDoc();
	}

	/**
	 * @return conversion data
	 */
	protected AbstractConversionData getConvData() {
		return m_convData;
	}

	public static String getXsiType(Element element) {
		String xsiType = element.getAttributeNS(AbstractConversionData.getXsiNameSpace(), "type");
		// The namespace prefix is stripped: "core:List" gives "List". Without a colon, indexOf
		// returns -1, so the whole value is kept. A missing attribute yields "".
		return xsiType.substring(xsiType.indexOf(":") + 1);

	}

	protected String getCoreDestNameSpace() {
		return m_convData.getCoreDestNameSpace();
	}

	/**
     * returns true if this transformer as a fitting transformer for this element
     * which would be used for transformation
     * overwrite if the transformer supports specific terms
     * @return true
     */
    @Override
    public boolean isFittingTransformer(Element element) {
        return true;
    }

    //list of mapping terms
    private static final Set<String> m_mapTerms;
    static {
    	// Entries have no namespace prefix, so isMapTerm expects the local type name, as
    	// getXsiType returns it.
    	m_mapTerms = new HashSet<>(); 
    	m_mapTerms.add("MapValue");
    	m_mapTerms.add("MapLiteral");
		m_mapTerms.add("MapCreate");
		m_mapTerms.add("MapCopy");
		m_mapTerms.add("GetXMLAttributes");
    }

    //some terms like mapping terms need some more processing
    protected boolean isMapTerm(String xsiType) {
    	return m_mapTerms.contains(xsiType);
    }

	/**
	 * add child nodes of source to parent dest
	 * @param parent dest parent node
	 * @param source source parent node
     * @param ns namespace of the children, if null source is used
     * @param prefix prefix of the children namespace
     * @param allowedChildren if not null only these children are copied
     */
	protected final void appendChilds(Element parent, Element source, String ns, String prefix,
                                   Set<String> allowedChildren) {
		if (!source.hasChildNodes())
			return;
		NodeList children = source.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (isTextOrCData(child))
				addTxtChild(parent, child);
			else if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childName = child.getLocalName();
				//check that element is in the list (if a list exists)
                if (allowedChildren != null && !allowedChildren.contains(childName))
                    continue;
                Element destChild;
                // metaData children keep their own namespace even when ns and prefix are given.
                // Both ns and prefix must be non-null for the override to apply.
                if (ns != null && prefix != null && !childName.equals("metaData")) {
                    //this is no OTX meta data -> use the given namespace and prefix
                    destChild = getDestDoc().createElementNS(ns, prefix + child.getLocalName());
                }
                else
                    destChild = createElementInCorrectNS(child);

				// If doTransform returns true, it has fully handled the child. Otherwise the
				// transformer chosen for the child, which may differ from this one, adds it.
				if (!doTransform((Element) child, parent, destChild)) {
                    Transformer transformer = getConvData().findFittingTransformer((Element) child);
                    if (transformer == null) {
						assert (false);
						getConvData().findFittingTransformer((Element) child);
					}

					transformer.addElementChild(parent, (Element) child, destChild);
				}
			}
			else
				getConvData().getLogger().writeWarning("Unexpected XML-Child type while converting: " + child.getNodeType());
       }
	}

	protected boolean isTextOrCData(Node n) {
		short nt = n.getNodeType();
		return nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE;
	}

	/**
     * adds a child node while transferring some additional information
	 * this method does the transformation for old xml
     * @param parent parent to which the child should be added
     * @param source child node from the source DOM
     * @param dest child node in the result dom
     */
	@Override
    public final void addElementChild(Element parent, Element source, Element dest) {
        // The order of these steps matters. Temporary prefixes for old namespaces stay registered
        // while the whole subtree is processed. preProcess runs before dest is appended and before
        // any child is visited, so a procedure context is entered before its contents. dest is
        // attached before its children are processed, so lookups that walk up from those children
        // reach it. postProcess and the prefix removal close what was opened, in reverse order.
        getConvData().addTempPrefixesForOldNS(source);

		preProcessElementChild(source, dest);

		parent.appendChild(dest);

        processElementChild(source, dest);

        postProcessElementChild(source.getLocalName());

        getConvData().removeTempPrefixesForOldNS(source);
	}

	/**
	 * Use doTransform, for additional pre processing use preProcess
	 * use this method if a transformer has to create nodes in parent other
	 * than dest
	 *                   
	 * @param source child node from the source DOM    
	 * @param dest the result node
	 */
	protected void processElementChild(Element source, Element dest) {
        //add the attributes
        addAttributes(dest, source);
        //add the childs
        appendChilds(dest, source, null, null, null);
    }

	/**
	 * Intercept in derived class, if you want to transform element source to dest nodes in DOM tree
	 * if it returns true standard transformation won't be applied
	 */
	protected boolean doTransform(Element source, Element parent, Element dest) {
		return false;
	}

	/**
	 * Intercept in derived class, if you want to apply transformation before source
	 * element is added to the parent
	 * Use doTransform, do add additional pre processing 
     * @param dest the result node
     */
	protected void preProcessElementChild(Element source, Element dest) {
		//procedure nodes open a new procedure context
		if(source.getLocalName().equals("procedure"))
			getConvData().enterProcedure(source, dest);

		// Only the presence of "invalid" matters, not its value.
		if (source.hasAttribute("invalid")) {
			//indicates that the validation of the transformation file must fail, but some
			//messages should be shown
			getConvData().setPostValidate(false);
			getConvData().getLogger().writeError("A term is invalid (and therefore marked with an invalid " +
				"flag). Please delete the action holding the term if it's not needed.");
		}
	}

	/**
	 * Intercept in derived class, if you want to apply transformation after processElementChild
	 *                      
	 * @param localName the name of the created node
	 */
	protected void postProcessElementChild(String localName) {
		//procedure nodes close the current procedure context
		if(localName.equals("procedure"))
			getConvData().leaveProcedure();
	}

    /**
     * creates the child in source and adds it to dest document 
     * @param child from source document
     * @return child in dest doc with NS right namespace
     */
    protected Element createElementInCorrectNS(Node child) {
        String[] nsAndPrfx = getConvData().getDestNameSpaceAndPrefixFromSourceNameSpace(
                child.getNamespaceURI(), true);
        return getDestDoc().createElementNS(nsAndPrfx[0], nsAndPrfx[1] + child.getLocalName());
    }

    /**
	 * Get Child of element for given nameSpace with local Name
	 * @param element 
	 * @param nameSpace if null ignored
	 * @param localName of the child to be searched for
	 * @return first Element that matches 
	 */
	public static Element getChildElement(Element element, String nameSpace, String localName) {
		NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
			Node childN = children.item(i);
			// A null nameSpace matches any namespace. Only direct children are searched, and the
			// first match in document order wins.
			if (childN.getNodeType() == Node.ELEMENT_NODE && localName.equals(childN.getLocalName()) &&
                (nameSpace == null || nameSpace.equals(childN.getNamespaceURI())))
					return (Element)childN;
        }
		return null;
	}

	/**
     * @param element 
     * @param name local name of the childs searched for
     * @return list of child elements with the given name
     */
	public static List<Element> getChildElementsByName(Element element, String name) {
		List<Element> results = new ArrayList<>();
		NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
			Node childN = children.item(i);
			if (childN.getNodeType() == Node.ELEMENT_NODE && name.equals(childN.getLocalName()))
				results.add((Element)childN);
        }
		return results;
	}

	public static void changeVarType(Element var, String newType) {
		Element real = getChildElement(var, null, "realisation");
		Element dataType = getChildElement(real, null, "dataType");
		changeTypeOrSubtype(dataType, newType);
	}
		
	private static void changeTypeOrSubtype(Element type, String newType) {
		String xsiType = getXsiType(type);
		// This descends through List item types and Map, OrderedMap and SortedMap value types to
		// the innermost non-container type, and replaces only that type. For example, a List of
		// Map of String changes the String. Key types are never touched.
		if (xsiType.equals("List")) {
			Element subType = getChildElement(type, null, "itemType");
			changeTypeOrSubtype(subType, newType);
		} else if (xsiType.equals("Map") || xsiType.equals("OrderedMap") || 
			xsiType.equals("SortedMap")) {
			Element subType = getChildElement(type, null, "valueType");
			changeTypeOrSubtype(subType, newType);
		} else 
			type.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", XSITYPE, newType);
	}

	public static boolean changeTypeOfVariable(Element container, String varName, String newType) {
		NodeList vars = container.getChildNodes();
		// Only direct element children are compared by name, and only the first match is changed.
		for (int i = 0; i < vars.getLength(); i++) {
			if (vars.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element var = (Element)vars.item(i);
		    if (var.getAttribute("name").equals(varName)) {
		    	changeVarType(var, newType);
		    	return true;
		    }
		}
		return false;
	}

	/**
	 * if child is just a white space node the node is skipped otherwise we use
	 * the text content of the child to create a text child of the parent
	 */
	@Override
	public void addTxtChild(Node parent, Node child) {
		if (child.getNodeType() == Node.CDATA_SECTION_NODE)
			parent.appendChild(getDestDoc().importNode(child, true));
		else {
			// Whitespace-only text is dropped. CDATA sections are always imported, even when
			// blank.
			if(!onlyWhiteSpace(child.getTextContent()))
		 		parent.appendChild(getDestDoc().createTextNode(child.getTextContent()));
		}
	}

    /**
     * @param text
     * @return true if the text is only whitespace
     */
    protected boolean onlyWhiteSpace(String text) {
        return text.trim().isEmpty();
    }

    /**
     * adds all attributes of source to dest
     *  except the namespace
     * id attrs are filled with other ids
     *                 
     * @param dest
     * @param src
     */
    protected void addAttributes(Element dest, Node src) {
        addAttrs(dest, src, true);
    }

    protected void addAttrsWithoutXsiType(Element dest, Node src) {
        addAttrs(dest, src, false);
    }

    private void addAttrs(Element dest, Node src, boolean withXsiType) {
        if (src.hasAttributes()) {
			NamedNodeMap nodeMap = src.getAttributes();
			for (int i = 0; i < nodeMap.getLength(); i++) {
				Node attr = nodeMap.item(i);
				if(!withXsiType && isXsiTypeAttr(attr))
					continue;

				// Namespace declarations are not copied, because prefixes in the destination are
				// managed by the conversion data.
				if("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
					continue;

				String attrName = attr.getNodeName();
				String normalizedValue;
				// Only the attribute named "id" goes through checkOtxID. All other values are
				// copied unchanged, keeping the qualified name and its prefix.
				if(!attrName.equals("id"))
					normalizedValue = attr.getNodeValue();
				else normalizedValue = m_convData.checkOtxID(attr.getNodeValue());
				Attr newAttr = getDestDoc().createAttributeNS(attr.getNamespaceURI(), attrName);
				newAttr.setNodeValue(normalizedValue);
				// setAttributeNode replaces an existing attribute of the same name on dest.
				dest.setAttributeNode(newAttr);
			}
		}
    }

    /**
     * Unlike addAttributes, this copies namespace declarations and ids unchanged.
     */
    protected void addAllAttributes(Element dest, Node src) {
	    if (src.hasAttributes()) {
			NamedNodeMap nodeMap = src.getAttributes();
			for (int i = 0; i < nodeMap.getLength(); i++) {
				Attr attr = (Attr)nodeMap.item(i);
				Attr newAttr = getDestDoc().createAttributeNS(attr.getNamespaceURI(), attr.getNodeName());
				newAttr.setNodeValue(attr.getNodeValue());
				dest.setAttributeNode(newAttr);
			}
		}
	}

	protected boolean isXsiTypeAttr(Node attr) {
		// This matches only an attribute in the xsi namespace whose qualified name is literally
		// XSITYPE. The same attribute under another prefix is not recognised.
		return attr.getNamespaceURI() == null  || 
			   !attr.getNamespaceURI().equals(AbstractConversionData.getXsiNameSpace()) ? false 
		       : attr.getNodeName().equals(XSITYPE);
	}

	/**
     * sets an xsi type as attribute to node dest
     * @param dest
     * @param nameSpace namespace of the typeNameExtension (can be null if local)
     * @param typeNameExtension gives the named that shall be extended with namespace
     */
	protected void setXsiType(Element dest, String nameSpace, String typeNameExtension) {
		// The resolved prefix is concatenated directly, so it must already contain its separator.
		String xsiPrefixedvalue = resolveNamespace(nameSpace) +typeNameExtension;
        dest.setAttributeNode(createXsiTypeAttr(xsiPrefixedvalue));
	}

	protected Attr createXsiTypeAttr(String xsiPrefixedValue) {
		return createAttr(AbstractConversionData.getXsiNameSpace(), XSITYPE, xsiPrefixedValue) ;
	}

	protected Attr createAttr(String name, String value) {
		return createAttr(null, name, value);
	}

	protected Attr createAttr(String nameSpace, String name, String value) {
		Attr ret;
		if(nameSpace != null)
			ret = getDestDoc().createAttributeNS(nameSpace, name);
		else ret = getDestDoc().createAttribute(name);
		ret.setNodeValue(value);
		return ret;
	}

	protected String getXsiTypeWithPrefix(Element element) {
	    return element.getAttributeNS(AbstractConversionData.getXsiNameSpace(), "type");
	}

	protected String getAttribute(Node element, String name) {
        return ((Element)element).getAttribute(name);
	}

    /**
     * returns the attribute text from a child
     * @param element to search childs from
     * @param childName name of the child
     * @param nodeName name of the attribute
     * @return the attribute text or empty string
     */
	protected String getAttributeFromChilds(Element element, String childName, String nodeName) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE  && child.getLocalName().equals(childName)) {
			    return ((Element) child).getAttribute(nodeName);
			}
		}
		// "" is also returned when the child exists but lacks the attribute.
		return "";
    }

	protected String resolveNamespace(String namespace) {
		return getConvData().getDestPrefixFromDestNameSpace(namespace, true);
	}

	/**
	 * copies some additional OTX attributes like variable visibility
     * @param dest
     * @param source
     */
	protected void processOtxAttributes(Element dest, Element source) {
		NamedNodeMap nodeMap = source.getAttributes();
		for(int i = 0; i < nodeMap.getLength(); i++) {
			Attr attr = (Attr)nodeMap.item(i);
			String ns = attr.getNamespaceURI();
			// Namespace declarations are not copied to dest. They become permanent prefix mappings
			// instead.
			if("http://www.w3.org/2000/xmlns/".equals(ns)) {
				//normalize local name to fit to namespace
				String nsVal = attr.getNodeValue();
				String prefix = attr.getLocalName();
				//the default namespace declaration has the local name xmlns
				if(prefix.equals(XMLNS))
					prefix = "";
				getConvData().setPermanentPrefixAndNS(nsVal, prefix);
			}
			else {
				String attrValue = attr.getNodeValue();
				String attrName = attr.getNodeName();
				// schemaLocation is dropped from dest.
				if("http://www.w3.org/2001/XMLSchema-instance".equals(ns) &&
						"schemaLocation".equals(attr.getLocalName()))
					continue;
                //replace an invalid timestamp by the current time
				if(attrName.equals("timestamp") && !checkDateTime(attrValue)) {
					getConvData().getLogger().writeInfo("Curing iso violation: Replacing invalid timestamp attribute.");
					attrValue = DatatypeConverter.printDateTime(Calendar.getInstance());
                }
                //remove underscores from package
				if(attrName.equals("package") && attrValue.contains("_")) {
                    getConvData().getLogger().writeInfo("Curing iso violation: Removing underscore(s) from package.");
					// Every underscore is removed: "my_pkg_a" becomes "mypkga".
					attrValue = attrValue.replaceAll("_", "");
				}
				dest.setAttributeNode(createAttr(attr.getNamespaceURI(), attr.getNodeName(), attrValue));
			}
		}
	}

	//checks whether the text is a valid xsd dateTime
	private boolean checkDateTime(String text) {
		try {
			DatatypeConverter.parseDateTime(text);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		return true;
   }
	
    /**
     * The element must be a grandchild of a procedure element. At the document root the parent is
     * not an Element, so false is returned.
     */
    protected boolean parentIsProcedure(Element elem) {
        Node parent = elem.getParentNode();
        if (!(parent instanceof Element)) {
            return false;
        }
        Node gParent = parent.getParentNode();
        if (!(gParent instanceof Element)) {
            return false;
        }
        return gParent.getLocalName().equals("procedure");
	}

	/**
	 * The nearest OTX node is returned, the element itself included. null is returned if none
	 * exists up to the root.
	 */
	protected Element getOtxNode(Element elem) {
		if (elem == null)
			return null;
		if (isOtxNode(elem.getLocalName()))
			return elem;
		Node parent = elem.getParentNode();
        if (!(parent instanceof Element)) {
            return null;
        }
        return getOtxNode((Element) parent);
    }

    protected boolean isOtxNode(String localName) {
        return localName.equals("action") || localName.equals("branch") || localName.equals("loop") ||
		   localName.equals("break") || localName.equals("continue") || localName.equals("return") ||
		   localName.equals("throw") || localName.equals("mutex") || localName.equals("parallel") ||
		   localName.equals("terminateLanes") || localName.equals("handler") || localName.equals("group");
    }

    /**
     * The path followed is loop, realisation, configuration, realisation. null is returned if the
     * nearest OTX node is not a loop or any step is missing.
     */
    protected Element getLoopConfigurationRealisation(Element elem) {
        Element loopNode = getOtxNode(elem);
		if (loopNode == null)
    			return null;
    	if (!"loop".equals(loopNode.getLocalName()))
			return null;
		Element loopRealisation = getChildElement(loopNode, null, "realisation");
		if (loopRealisation == null)
			return null;
		Element loopConfig = getChildElement(loopRealisation, null, "configuration");
		if (loopConfig == null)
			return null;
		return getChildElement(loopConfig, null, "realisation");
    }
	protected boolean isWhileLoop(Element loopRealisation) {
		if (loopRealisation == null)
			return false;
		if (!"WhileLoop".equals(getXsiType(loopRealisation)))
			return false;
		String isPostTested = loopRealisation.getAttribute("isPostTested");
		if (isPostTested == null)
			return true;
		// "1" and "true" are the xsd boolean forms of true, so only those mark a post-tested loop.
		if (isPostTested.equals("1") || isPostTested.equals("true"))
			return false;
		return true;
	}

	//creation methods

	/**
	 * @return a new String type node of the core namespace
	 */
	public Element createStringVariableType() {
		return createVariableType(getCoreDestNameSpace(), "String");
	}

	/**
	 * @return a new File type node of the file namespace
	 */
	public Element createFileVariableType() {
		return createVariableType("http://www.softing.com/SOTX/3.0.0/File", "File");
	}

	/**
	 * @return a new XmlDocument type node of the xml namespace
	 */
	public Element createXmlDocumentVariableType() {
		return createVariableType("http://www.softing.com/SOTX/3.0.0/Xml", "XmlDocument");
	}

	/**
	 * @return a new XmlElement type node of the xml namespace
	 */
	public Element createXmlElementVariableType() {
		return createVariableType("http://www.softing.com/SOTX/3.0.0/Xml", "XmlElement");
	}

	/**
	 * @return a new Integer type node of the core namespace
	 */
	public Element createIntegerVariableType() {
		return createVariableType(getConvData().getCoreDestNameSpace(), "Integer");
	}

	/**
	 * @return a new Boolean type node of the core namespace
	 */
	public Element createBooleanVariableType() {
		return createVariableType(getConvData().getCoreDestNameSpace(), "Boolean");
	}

	/**
	 * @return a new ByteField type node of the core namespace
	 */
	public Element createByteFieldVariableType() {
		return createVariableType(getConvData().getCoreDestNameSpace(), "ByteField");
	}

	/**
	 * @param enumNS namespace of the Encoding enumeration type
	 */
	public Element createEncodingType(String enumNS) {
		return createVariableType(enumNS, "Encoding");
	}

	/**
	 * @param subtypeNS namespace of the subtype
	 * @param subtypeName name of the subtype
	 *
	 * @return a new List Variable type of
	 */
	public Element createListVariableType(String subtypeNS, String subtypeName) {
		String prefixedValue = resolveNamespace(subtypeNS) +  subtypeName;
		return createListVariableType(prefixedValue);
	}

	/**
	 * @param subtypeName prefixed name of the subtype
	 *
	 * @return a new List Variable type of
	 */
	public Element createListVariableType(String subtypeName) {
		Element parent = createVariableType(getConvData().getCoreDestNameSpace(), "List");
		parent.appendChild(createCoreNode("itemType", subtypeName));
		return parent;
	}

	private Element createVariableType(String namespace, String typeName) {
		return createCoreNode("dataType", resolveNamespace(namespace) + typeName);
	}

	/**
	 * The default prefix is built from the unprefixed xsi:type, for example "generatedStringVar".
	 */
	public String createNewVariable(Element varNode) {
		return createNewVariable("generated" + getXsiType(varNode) + "Var", varNode);
	}

	public String createNewVariable(String idPrefix, Element varNode) {
		return createNewVariable(idPrefix, varNode, null);
	}

	/**
	 * Generated variables are reused per variableMapKey. If the key already has one, its name is
	 * returned and varNode is ignored. Otherwise the numeric suffix starts at 1 and counts up past
	 * names used in the procedure or globally. For example, with generatedStringVar1 taken,
	 * generatedStringVar2 is created. Without a current procedure the error is logged and "" is
	 * returned.
	 */
	public String createNewVariable(String idPrefix, Element varNode, String variableMapKey) {
		Procedure proc = getConvData().getCurrentProc();
		if (proc == null) {
			getConvData().getLogger().writeError("A new variable shall be generated although there is no" +
            " current procedure.");
			assert false;
			return "";
		}
		if (!proc.hasGeneratedVariableByType(variableMapKey)) {
			int i = 1;
			Set<String> globalNames = getConvData().getGlobalNames();
			Set<String> localNames = proc.getVariableNames();
			while (localNames.contains(idPrefix+i) || globalNames.contains(idPrefix+i))
				i++;
			String varName = idPrefix + i;
			proc.addNewVariable(varName, varNode);
			proc.setGeneratedVariableByType(variableMapKey, varName);
			return varName;
		}
		else
			return proc.getGeneratedVariableByType(variableMapKey);
	}

	/**
	 * @param name of the created variable
	 * @param staticReal static copy of the realisation node of the variable
	 */
	protected Element createNewVariableDeclaration(String name, Element staticReal) {
		// This produces a variable with a generated id, a name, and an untyped realisation that
		// holds staticReal.
		Element var = createCoreNodeWithID(null, "variable", "VariableDeclaration");
		var.setAttributeNode(createAttr("name", name));
		Element real = createRealisation(var, "");
		real.appendChild(staticReal);
		return var;
	}

	/**
	 * creates an element in core namespace with xsiType given
	 * @param name of the element
	 * @param xsiType if string is empty that no xsi:type attr is created
	 * @return created node
	 */
	protected Element createCoreNode(String name, String xsiType) {
		return createCoreNode(null, name, xsiType);
	}

	/**
	 * creates an element in core namespace with xsiType given
	 * @param parent the parent element to which the new element must be added if not null
	 * @param name of the element
	 * @param xsiType if string is empty that no xsi:type attr is created
	 * @return created node
	 */
	protected Element createCoreNode(Element parent, String name, String xsiType) {
		Element elem = getDestDoc().createElementNS(getCoreDestNameSpace(), 
			  											getConvData().getCoreDestPrefix() + name);
		// A null or empty xsiType leaves the element without an xsi:type attribute.
		if(xsiType != null && !xsiType.isEmpty())
			elem.setAttributeNode(createXsiTypeAttr(xsiType));
		if(parent != null)
			parent.appendChild(elem);
		return elem;
	}

	/**
	 * creates a node in core namespace with a unique ID
	 * @param name of the node
	 * @param idPrefix prefix used for the generated ID
	 *
	 * @return created element
	 */
	protected Element createCoreNodeWithID(Element parent, String name, String idPrefix) {
		// idPrefix is only used for the generated ID. No xsi:type attribute is set here.
		Element node = createCoreNode(parent, name, null);
		node.setAttributeNode(createIDAttribute(idPrefix));
		return node;
	}

	/**
	 * @param parent the parent element to which the new element must be added if not null
	 * @param namespace of the node to create
	 * @param name of the node
	 * @param xsiType if null or empty no xsi:type attr is created
	 *
	 * @return created element
	 */
	protected Element createNodeWithNS(Element parent, String namespace, String name, String xsiType) {
		String prefix = resolveNamespace(namespace);
		Element dest = getDestDoc().createElementNS(namespace, prefix + name);
		if (xsiType != null && !xsiType.isEmpty())
			dest.setAttributeNode(createXsiTypeAttr(xsiType));
		if (parent != null)
			parent.appendChild(dest);
		return dest;
	}

	/**
	 * @param parent
	 * @param realisationType no xsi:type attr is created if empty or null
	 * 
	 * @return new created realisation node
	 */
	protected Element createRealisation(Element parent, String realisationType) {
		Element real = getDestDoc().createElementNS(getCoreDestNameSpace(), 
			getConvData().getCoreDestPrefix() + "realisation");
		if(realisationType != null && !realisationType.isEmpty())
			real.setAttributeNode(createXsiTypeAttr(realisationType));
		parent.appendChild(real);
		return real;
	}

	protected Element createAction(Element parent) {
		return createCoreNodeWithID(parent, "action", "Action");
	}

	protected Element createActionAssignment() {
		return createActionAssignment(null);
	}

	protected Element createActionAssignment(Element parent) {
		// The realisation's xsi:type is the core prefix plus "Assignment".
		return createRealisation(createAction(parent), getConvData().getCoreDestPrefix() + "Assignment");
	}

	/**
	 * creates a result element for an assignment action
	 * @param assignment parent action node
	 * @param type xsiType of the result
	 * @param var name of the result variable
	 */
	protected Element createAssignmentResult(Element assignment, String type, String var) {
		Element result = getDestDoc().createElementNS(getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "result");
		result.setAttributeNode(createXsiTypeAttr(type));
		result.setAttributeNode(createAttr("name", var));
		assignment.appendChild(result);
		return result;
	}

	/**
	 * create term in core name space
	 * @param parent the element the term is appended to
	 * @param xsiType type name to be used eg OperationReference
	 */
	protected Element createTermElement(Element parent, String xsiType) {
	 	Element term = getDestDoc().createElementNS(getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "term");
	 	term.setAttributeNode(createXsiTypeAttr(xsiType));
	 	parent.appendChild(term);
	 	return term;
	}

	public class CreateBranchResult {
	  public Element m_branch;
	  public Element m_ifCondReal; //OTX condition expression
	  public Element m_ifFlow;
	  public Element m_elseFlow;     //can be null if not creation was requested
	}

	/**
	 * creates a branch element
	 * @param parent can be null then the branch is not inserted
	 * @param before where the branch should be added
	 * @param createElseBranch if false no else branch is created (m_elseFlow will be null)
	 * @return with all created elements 
	 */
	protected CreateBranchResult createBranch(Element parent, Element before, boolean createElseBranch) {
		CreateBranchResult result = new CreateBranchResult();
		//create branch node
		Element branch = createCoreNodeWithID(null, "branch", "Branch");
		if (parent != null) {
			// insertBefore with a null before appends at the end. A non-null before must be a
			// child of parent.
			parent.insertBefore(branch, before);
		}
		//create and add realisation and if block	
		Element realisation = createRealisation(branch, null);
		Element ifBlock = createCoreNode(realisation, "if", null);
		// m_ifCondReal is the realisation inside the condition, not the condition node itself.
		result.m_ifCondReal = createRealisation(createIfCondition(ifBlock), null);
		result.m_ifFlow = createCoreNode(ifBlock, "flow", null);
		//add else if flow requested
        if (createElseBranch)
		  result.m_elseFlow = createCoreNode(realisation, "else", null);
		else result.m_elseFlow = null;

		result.m_branch = branch;
		return result;
	}

	/**
	 * creates a condition element
	 * @param parent the element the condition is appended to, if not null
	 *
	 * @return created condition node
	 */
	protected Element createIfCondition(Element parent) {
		return createCoreNodeWithID(parent, "condition", "ConditionHeader");
	}

	protected Element createBreak() {
		return createCoreNodeWithID(null, "break", "Break");
	}

	//create id for entity id
	protected Attr createIDAttribute(String idPrefix) {
		return createAttr("id", AbstractConversionData.getUniqueID(idPrefix));
	}

	protected Element createVariableFromVariable(Element parent, String namespace,
			String realName, String typeNS, String type, Element source) {
		return createValOrVar(parent, namespace, realName, typeNS, type, source, false, false);
	}

	protected Element createValueFromValue(Element parent, String namespace,
			String realName, String typeNS, String type, Element source) {
		return createValOrVar(parent, namespace, realName, typeNS, type, source, true, true);
	}

	protected Element createValueFromVariable(Element parent, String namespace,
			String realName, String typeNS, String type, Element source) {
		return createValOrVar(parent, namespace, realName, typeNS, type, source, true, false);
	}

	protected Element createVariableFromValue(Element parent, String namespace, String realName, String typeNS,
                                              String type, Element source) {
		return createValOrVar(parent, namespace, realName, typeNS, type, source, false, true);
	}

	/**
	 * @param parent parent to add the created element to
	 * @param namespace of the newly created element
	 * @param realName of the newly created element
	 * @param typeNS namespace of the new xsi:type
	 * @param type xsi:type following the namespace (without prefix)
	 * @param source containing the name copied (used as value or var name)
	 * @param destIsValue if true a valueOf will be created otherwise a name attribute
	 * @param srcIsValue if true the name from a valueOf, else from the name attr
	 *
	 * @return created element
	 */
	private Element createValOrVar(Element parent, String namespace,
			String realName, String typeNS, String type, Element source,
			boolean destIsValue, boolean srcIsValue) {
		// createNodeWithNS sets xsi:type to the bare prefix, and setXsiType then replaces it. The
		// final value is always the resolved prefix followed by type.
		String typePrefix = resolveNamespace(typeNS);
		Element element = createNodeWithNS(parent, namespace, realName, typePrefix);
		setXsiType(element, typeNS, type);

		String attr = srcIsValue ? "valueOf" : "name";
		String attrValue = source.getAttribute(attr);
		assert (!attrValue.isEmpty());
		element.setAttributeNode(createAttr(destIsValue ? "valueOf" : "name", attrValue));

		Element path = getChildElement(source, null, "path");
		//copy path
		if (path != null) {	
			Element copiedPath;
			// A value reference keeps its path in typeNS. A variable's path always goes into the
			// core namespace.
			if (destIsValue)
				copiedPath = getDestDoc().createElementNS(typeNS, typePrefix + "path");
			else
				copiedPath = getDestDoc().createElementNS(
						getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "path");
			// The path is copied by the standard transformer, which resolves the source's
			// namespaces. The old-namespace prefixes of source must be registered around this
			// call, as addElementChild does for its own source.
			getConvData().addTempPrefixesForOldNS(source);
			getConvData().getStandardTransformer().addElementChild(element, path, copiedPath);
			getConvData().removeTempPrefixesForOldNS(source);
		}
		return element;
	}

	/**
	* creates an element e.g. StringLiteral with value
	*/
	protected void createLiteralElement(Element parent, String ns,
			String elementName, String type, String value) {
		Element elem = createNodeWithNS(parent, ns, elementName, type);
		elem.setAttributeNode(createAttr("value", value));
	}

	/**
	* creates needed elements for a procedure call action (the arguments
	* must be added to the returned node)
	*/
	protected Element createProcedureCall(String method) {
		Element realisation = createRealisation(
						createAction(null), getConvData().getCoreDestPrefix() + "ProcedureCall");
		realisation.setAttribute("procedure", method);
		return createCoreNode(realisation, "arguments", null);
	}

	/**
	 * insert action before parentAction, recursive loop to find real action parent
	 */
	protected void insertActionBefore(Element parentAction, Element action) {
		// This walks up from parentAction until its parent is a flow-like container. action is
		// then inserted before the ancestor that is a direct child of that container, not
		// necessarily before parentAction itself.
		Element parent = (Element)parentAction.getParentNode();
		if (isFlow(parent))
			parent.insertBefore(action, parentAction);
		else
			insertActionBefore(parent, action);
	}

	/**
	 * inserts a new element as first element of parent (hint: the element dont
	 * have to be the first element but we promise to add it before the current first element
	 */
	protected void insertAsFirstElement(Element parent, Element firstElem) {
		// The first child may be a text node. The new element is placed before it.
		Node firstChild = parent.getFirstChild();
		if (firstChild == null)
			parent.appendChild(firstElem);
		else
			parent.insertBefore(firstElem, firstChild);
	}

	/**
	 * realisation counts as a flow container only directly under mutex or group. Otherwise the
	 * local name must be one of the listed block names.
	 */
	private boolean isFlow(Element elem) {
		if (elem.getLocalName().equals("realisation")) {
			Node parent = elem.getParentNode();
			return "mutex".equals(parent.getLocalName()) || "group".equals(parent.getLocalName());
		}
		Set<String> flowTerms = new HashSet<>();
		flowTerms.add("flow");
		flowTerms.add("try");
		flowTerms.add("finally");
		flowTerms.add("lane");
		flowTerms.add("else");
		return flowTerms.contains(elem.getLocalName());
	}

	/**
	* calls standard process method as needed e.g. to process stringLiteral
	*/
	protected Element findFittingTransformer(Element parent, Element source, String namespace, String elementName) {
		//create destination node
		Element dest = createNodeWithNS(null, namespace, elementName, null);
		// dest is created without an xsi:type. The transformer is chosen for source, not for this
		// instance.
		getConvData().findFittingTransformer(source).addElementChild(parent, source, dest);
		return dest;
	}
}
