/*
 * Holds the shared state that transformers use while they rewrite a source XML document into a
 * destination document. It keeps a scoped stack of source prefix bindings and a map from
 * destination namespace to destination prefix. Each destination namespace is declared on the
 * destination root when it is first used. It also picks a transformer for each source element by
 * element path or xsi type, and records ids, procedures, global names, imports and loop-flow
 * handlers. Subclasses supply the namespace mapping. Callers must set the destination root before
 * any namespace is declared, and must pair addTempPrefixesForOldNS with removeTempPrefixesForOldNS
 * around each element.
 */
package converter.transformers;

import converter.ILogging;
import converter.dataStorage.Procedure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class AbstractConversionData
{
	// Namespaces (old)
	public static final String oldSoftingAssertNameSpace = "http://www.softing.com/OTX/softingExtensions/Assert";
	public static final String oldSoftingXmlNameSpace = "http://www.softing.com/OTX/softingExtensions/dom";
	public static final String oldSoftingExtCallNameSpace = "http://www.softing.com/OTX/softingExtensions/ExternCall";
	public static final String oldSoftingFileNameSpace = "http://www.softing.com/OTX/softingExtensions/File";
	public static final String oldSoftingGenericIONameSpace = "http://www.softing.com/OTX/softingExtensions/GenericIO";
	public static final String oldSoftingSoftingCoreNameSpace = "http://www.softing.com/OTX/softingExtensions/SoftingCore";
	public static final String oldSoftingSoftingDiagNameSpace = "http://www.softing.com/OTX/softingExtensions/SoftingDiagnostics";

	// Namespaces (new)
	public static final String newSoftingCoreNameSpace = "http://www.softing.com/SOTX/3.0.0";
	public static final String newSoftingDiagNameSpace = "http://www.softing.com/SOTX/3.0.0/DiagCom";
	public static final String newSoftingDiagBrNameSpace = "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing";
	public static final String newSoftingEventNameSpace = "http://www.softing.com/SOTX/3.0.0/Event";
	public static final String newSoftingExtCallNameSpace = "http://www.softing.com/SOTX/3.0.0/ExternCall";
	public static final String newSoftingFileNameSpace = "http://www.softing.com/SOTX/3.0.0/File";
	public static final String newSoftingFlashNameSpace = "http://www.softing.com/SOTX/3.0.0/Flash";
	public static final String newSoftingGenericIONameSpace = "http://www.softing.com/SOTX/3.0.0/GenericIO";
	public static final String newSoftingHmiNameSpace = "http://www.softing.com/SOTX/3.0.0/HMI";
	public static final String newSoftingMathNameSpace = "http://www.softing.com/SOTX/3.0.0/Math";
	public static final String newSoftingStrUtilNameSpace = "http://www.softing.com/SOTX/3.0.0/StringUtil";
	public static final String newSoftingXmlNameSpace = "http://www.softing.com/SOTX/3.0.0/Xml";
	public static final String newSoftingJsonNameSpace = "http://www.softing.com/SOTX/3.0.0/Json";
	public static final String newSoftingPersistenceNameSpace = "http://www.softing.com/SOTX/3.0.0/Persistence";
	public static final String newSoftingI18nNameSpace = "http://www.softing.com/SOTX/3.0.0/i18n";
	public static final String newSoftingSQLNameSpace = "http://www.softing.com/SOTX/3.0.0/SQL";

	// Namespaces (Misc)
	public static final String xsiNameSpace = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String xmlnsNameSpace = "http://www.w3.org/2000/xmlns/";


	// Prefix => list of NameSpaces. (First entry is the actual one)
	protected Map<String, LinkedList<String>> m_sourcePrefixToSourceNameSpace = new HashMap<String, LinkedList<String>>();  // Map that holds the actual prefixes of all valid NameSpaces.
	/**
	 * An entry is made either when a permanent source prefix's destination namespace is first
	 * seen, or lazily from the subclass default map. An existing entry is never replaced, so the
	 * first prefix chosen wins and matches the single xmlns attribute written for it.
	 */
	protected final Map<String, String> m_destNameSpaceToDestPrefix = new HashMap<String, String>();                          // Map that holds the destination prefix for each dest namespace.


	/**
	 * Only assertions run here; the destination root is still unset, so nothing that writes
	 * namespace attributes may run until setOtxDestRoot.
	 */
	public AbstractConversionData(Document destDoc, ILogging logger)
	{
		assert destDoc != null;
		assert logger != null;
		m_logger= logger;
		m_destDoc = destDoc;		
	}


	// SOURCE & DEST PREFIXES AND NAMESPACES

	public void setPermanentPrefixAndNS(String sourceNameSpace, String sourcePrefix)
	{
		addPermanentPrefixForOldNS(sourceNameSpace, sourcePrefix);
		addPermanentPrefixForNewNS(sourceNameSpace, sourcePrefix);
	}

	private void addPermanentPrefixForOldNS(String sourceNameSpace, String sourcePrefix)
	{
		LinkedList<String> temp = new LinkedList<String>();
		temp.addFirst(sourceNameSpace);
		// Any existing stack for the prefix is replaced by a fresh one-entry stack, which discards
		// temporary bindings already pushed for it.
		m_sourcePrefixToSourceNameSpace.put(sourcePrefix, temp);
	}

	private void addPermanentPrefixForNewNS(String sourceNameSpace, String sourcePrefix) 
	{
		String destNameSpace = getDestNameSpaceFromSourceNameSpace(sourceNameSpace);
		// A source namespace that the subclass cannot map yields an empty string and gets no
		// destination prefix or declaration.
		if (destNameSpace.isEmpty()) { return; }
		// Returning here keeps the first prefix and avoids writing a second xmlns attribute for
		// the same namespace.
		if (m_destNameSpaceToDestPrefix.containsKey(destNameSpace)) { return; }
		m_destNameSpaceToDestPrefix.put(destNameSpace, sourcePrefix);
		createDestNameSpaceAttr(destNameSpace, sourcePrefix);
	}

	/**
	 * Each namespace declaration on the element pushes its namespace onto that prefix's stack, so
	 * inner declarations shadow outer ones until they are popped. Example: the root binds a to N1
	 * and a child binds a to N2; inside the child the stack for a is [N2, N1] and lookups give N2.
	 */
	public void addTempPrefixesForOldNS(Node elem)
	{
		NamedNodeMap attributes = elem.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr attr = (Attr)attributes.item(i);
			// Only attributes in the xmlns namespace are declarations; in DOM a default
			// declaration has local name xmlns, so it is stacked under that key.
			if (xmlnsNameSpace.equals(attr.getNamespaceURI()) == false) { continue; }
			String prefix = attr.getLocalName();
			String sourceNameSpace = attr.getNodeValue();
			if (m_sourcePrefixToSourceNameSpace.containsKey(prefix)) { m_sourcePrefixToSourceNameSpace.get(prefix).addFirst(sourceNameSpace); }
			else
			{
				LinkedList<String> temp = new LinkedList<String>();
				temp.addFirst(sourceNameSpace);
				m_sourcePrefixToSourceNameSpace.put(prefix, temp);
			}
		}
	}

	/**
	 * Pops one entry per declaration on the same element, undoing addTempPrefixesForOldNS. The
	 * element's declarations must be unchanged between the two calls, or the stacks fall out of
	 * step. Empty stacks are removed so that containsKey reflects only live bindings.
	 */
	public void removeTempPrefixesForOldNS(Node elem)
	{
		NamedNodeMap attributes = elem.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr attr = (Attr)attributes.item(i);
			if (xmlnsNameSpace.equals(attr.getNamespaceURI()) == false) { continue; }
			String prefix = attr.getLocalName();
			// A prefix that was never pushed is skipped instead of popping an empty list.
			if (m_sourcePrefixToSourceNameSpace.containsKey(prefix) == false) { continue; }
			LinkedList<String> temp = m_sourcePrefixToSourceNameSpace.get(prefix);
			temp.removeFirst();
		    if (temp.size() == 0) { m_sourcePrefixToSourceNameSpace.remove(prefix); }
		}
	}

	/**
	 * Implementations return an empty string for a source namespace with no destination, as
	 * addPermanentPrefixForNewNS relies on.
	 */
	abstract protected String getDestNameSpaceFromSourceNameSpace(String sourceNameSpace);
	
	/**
	 * The entry with an empty prefix is taken as the core namespace by getCoreDestNameSpace.
	 */
	abstract protected Map<String, String> getDestNameSpaceToDestDefaultPrefixMap();
	
	abstract protected String getDestSchemaLocationFromDestNameSpace(String destNameSpace);

	/**
	 * Resolving the prefix can declare the destination namespace on the root as a side effect.
	 */
	protected String[] getDestNameSpaceAndPrefixFromSourceNameSpace(String sourceNameSpace, boolean needColon)
	{
		String[] result = new String[2];
		String destNameSpace = this.getDestNameSpaceFromSourceNameSpace(sourceNameSpace);
		String destPrefix = getDestPrefixFromDestNameSpace(destNameSpace, needColon);
		result[0] = destNameSpace;
		result[1] = destPrefix;
		return result;
	}

	/**
	 * The first request for a namespace with no recorded prefix takes the subclass default,
	 * records it, marks the namespace as used and writes its xmlns attribute. Later requests reuse
	 * the record. A namespace missing from the default map is recorded as null and falls back to
	 * zzz, matching the attribute createDestNameSpaceAttr builds for null. Example: default hmi
	 * with needColon true returns "hmi:", while the empty core prefix stays empty.
	 */
	public String getDestPrefixFromDestNameSpace(String destNameSpace, boolean needColon)
	{ 
		String prefix;
		if (m_destNameSpaceToDestPrefix.containsKey(destNameSpace)) { prefix = m_destNameSpaceToDestPrefix.get(destNameSpace); }
		else
		{
			prefix = getDestNameSpaceToDestDefaultPrefixMap().get(destNameSpace);
			m_destNameSpaceToDestPrefix.put(destNameSpace, prefix);
			// Only namespaces reached through this lazy path enter the used set; those set through
			// setPermanentPrefixAndNS do not.
			m_usedNamespaces.add(destNameSpace);
			createDestNameSpaceAttr(destNameSpace, prefix);
		}
		if (prefix == null) { prefix = "zzz"; }
		if ((needColon == true) && (prefix.isEmpty() == false))  { prefix += ":"; }
		return prefix;
	}

	private String m_CoreDestNameSpace = null;
	/**
	 * The result is computed once and cached: it is the key of the first entry met in the default
	 * prefix map whose prefix is empty.
	 */
	public String getCoreDestNameSpace()
	{
		if (m_CoreDestNameSpace == null)
		{
			m_CoreDestNameSpace = "?"; // will not occur
			for (Map.Entry<String, String> pair : getDestNameSpaceToDestDefaultPrefixMap().entrySet())
			{
				String prefix = pair.getValue();
				if (prefix.isEmpty() == true)
				{
					m_CoreDestNameSpace = pair.getKey();
					break;
				}
			}
			assert(m_CoreDestNameSpace.equals("?") == false);
		}
		return m_CoreDestNameSpace;
	}

	private String m_CoreDestPrefix = null;
	/**
	 * Reads the recorded prefix rather than the default, so a permanent prefix given to the core
	 * namespace is honoured. It expects the core namespace to already have an entry. The value
	 * with its colon is cached on the first call, so later remapping does not change it.
	 */
	public String getCoreDestPrefix()
	{
		String coreDestNameSpace = getCoreDestNameSpace();
		if (m_CoreDestPrefix == null)
		{
			String corePrefix = m_destNameSpaceToDestPrefix.get(coreDestNameSpace);
			if (corePrefix.isEmpty() == false) { corePrefix += ":"; }
			m_CoreDestPrefix = corePrefix;
		}
		return m_CoreDestPrefix;		
	}


	private Document m_destDoc;
	private Element m_destRootElement = null;

	/**
	 * Builds the name xmlns, xmlns:zzz or xmlns:prefix in the xmlns namespace. setAttributeNode
	 * replaces an existing attribute of the same name. setOtxDestRoot must have been called first.
	 */
	protected void createDestNameSpaceAttr(String newNameSpace, String newPrefix)
	{
		String attrName = "xmlns";
		if      (newPrefix == null)     { attrName += ":zzz"; }
		else if (newPrefix.isEmpty())   { } // do nothing
		else                            { attrName += ":" + newPrefix; }
		Attr attr = m_destDoc.createAttributeNS(xmlnsNameSpace, attrName);
		attr.setNodeValue(newNameSpace);
		m_destRootElement.setAttributeNode(attr);
	}

	
	/**
	 * Each stack is copied into a new list, so later pushes and pops on the live map leave the
	 * snapshot unchanged; setTempPrefixes restores it.
	 */
	public HashMap<String, LinkedList<String>> getTempPrefixesClone()
	{
		HashMap<String, LinkedList<String>> clone = new HashMap<String, LinkedList<String>>();
		for (Map.Entry<String, LinkedList<String>> pair : m_sourcePrefixToSourceNameSpace.entrySet())
		{
			clone.put(pair.getKey(), new LinkedList<String>(pair.getValue()));
		}
		return clone;
	}

	public void setTempPrefixes(HashMap<String, LinkedList<String>> originalPrefixesClone)
	{
		// The given map itself becomes the live map, so later pushes and pops change the caller's
		// object.
		m_sourcePrefixToSourceNameSpace = originalPrefixesClone;
	}

	/**
	 * Returns the top of the prefix's stack, which is the innermost binding. An unknown prefix
	 * yields null, which is caught only when assertions are enabled.
	 */
	public String getSourceNameSpaceFromSourcePrefix(String sourcePrefix)
	{
		String sourceNameSpace = null;
		if (m_sourcePrefixToSourceNameSpace.containsKey(sourcePrefix))
		{
			sourceNameSpace = m_sourcePrefixToSourceNameSpace.get(sourcePrefix).getFirst();
		}	
		assert(sourceNameSpace != null);
		return sourceNameSpace;
	}

	protected String[] getDestNameSpaceAndPrefixFromSourcePrefix(String sourcePrefix, boolean needColon)
	{
		// Chains source prefix to source namespace, then to destination namespace and prefix.
		return getDestNameSpaceAndPrefixFromSourceNameSpace(getSourceNameSpaceFromSourcePrefix(sourcePrefix), needColon);
	}


	public void setOtxDestRoot(Element destRoot)
	{
		m_destRootElement = destRoot;
	}



	// TRANFORMERS

	public static String getXsiNameSpace()
	{
		return xsiNameSpace;
	}

	public static final String isoCoreNameSpace 			= "http://iso.org/OTX/1.0.0";
	public static final String isoAssertNameSpace 			= "http://iso.org/OTX/1.0.0/Assertion";
	public static final String isoDataTypeNameSpace 		= "http://iso.org/OTX/1.0.0/DataType";
	public static final String isoDateTimeNameSpace 		= "http://iso.org/OTX/1.0.0/DateTime";
	public static final String isoDiagComNameSpace 			= "http://iso.org/OTX/1.0.0/DiagCom";
	public static final String isoDiagComPlusNameSpace  	= "http://iso.org/OTX/1.0.0/DiagComPlus";
	public static final String isoDiagBrNameSpace 			= "http://iso.org/OTX/1.0.0/DiagDataBrowsing";
	public static final String isoDiagBrPlusNameSpace   	= "http://iso.org/OTX/1.0.0/DiagDataBrowsingPlus";
	public static final String isoEventNameSpace 			= "http://iso.org/OTX/1.0.0/Event";
	public static final String isoEventPlusNameSpace 		= "http://iso.org/OTX/1.0.0/EventPlus";
	public static final String isoFileNameSpace 			= "http://iso.org/OTX/1.0.0/File";
	public static final String isoFlashNameSpace 			= "http://iso.org/OTX/1.0.0/Flash";
	public static final String isoFlashPlusNameSpace 		= "http://iso.org/OTX/1.0.0/FlashPlus";
	public static final String isoHmiNameSpace 				= "http://iso.org/OTX/1.0.0/HMI";
	public static final String isoI18nNameSpace 			= "http://iso.org/OTX/1.0.0/i18n";
	public static final String isoJobNameSpace 				= "http://iso.org/OTX/1.0.0/Job";
	public static final String isoLoggingNameSpace 			= "http://iso.org/OTX/1.0.0/Logging";
	public static final String isoMathNameSpace 			= "http://iso.org/OTX/1.0.0/Math";
	public static final String isoQuantitiesNameSpace 		= "http://iso.org/OTX/1.0.0/Quantities";
	public static final String isoStrUtilNameSpace 			= "http://iso.org/OTX/1.0.0/StringUtil";
	public static final String isoUtilNameSpace 			= "http://iso.org/OTX/1.0.0/Util";
	public static final String isoXmlNameSpace 				= "http://iso.org/OTX/1.0.0/XML";
	public static final String isoJsonNameSpace 			= "http://iso.org/OTX/1.0.0/JSON";
	public static final String isoZipHandlingNameSpace 		= "http://iso.org/OTX/1.0.0/ZipHandling";
	public static final String isoPersistenceNameSpace 		= "http://iso.org/OTX/1.0.0/Persistence";
	public static final String isoDiagConfigNameSpace 		= "http://iso.org/OTX/1.0.0/DiagConfiguration";
	public static final String isoSQLNameSpace 				= "http://iso.org/OTX/1.0.0/SQL";

	private static int m_RandomRunner = -1;
	private static SimpleDateFormat idFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * The id is the prefix, then the current time formatted down to milliseconds, then a
	 * four-digit counter. The counter is seeded once from a time-based Random in 0..9999, then
	 * increases on each call and wraps to 0 at 10000. Example: counter 42 adds "0042", so two ids
	 * made in the same millisecond still differ.
	 */
	protected static String getUniqueID(String prefix)
	{
		Date now = new Date();
		if (m_RandomRunner < 0)
			{ m_RandomRunner = (new Random(now.getTime())).nextInt(10000); }
		String id = prefix;
		// SimpleDateFormat keeps internal state and is not thread-safe, so formatting locks on the
		// shared formatter.
		synchronized (idFormatter) { id += idFormatter.format(now); }

		String rand = m_RandomRunner + "";
		while (rand.length()<4) rand="0"+rand;
		id += rand;
		m_RandomRunner++;
		if (m_RandomRunner >= 10000) { m_RandomRunner=0; }
		return id;
	}


	/**
	 * Keys are "!ns:local" for an element, with up to three such parts outermost first for
	 * ancestor paths, or "%" plus an xsi type; each list keeps registration order.
	 */
	protected final Map<String, List<Transformer>> m_Transformers = new HashMap<String, List<Transformer> >();
	protected Transformer m_nameSpaceTransformer;
	protected Transformer m_standardTransformer;
	private final Set<String> m_allOtxIDs = new HashSet<String>();

	/**
	 * The first use of an id returns it unchanged. A duplicate gets an underscore and the lowest
	 * free number, and the returned id is recorded too. Example: if a and a_1 are taken, a becomes
	 * a_2.
	 */
	public String checkOtxID(String id)
	{
		if (m_allOtxIDs.contains(id))
		{
			m_logger.writeInfo("Curing iso violation: Replacing duplicate 'id' with a unique one.");
			String newID = id + "_";
			for(int i=1;;i++)
				if(!m_allOtxIDs.contains(newID+i)){id=newID+i;break;}
		}
		m_allOtxIDs.add(id);
		return id;
	}

	public void addTransformerByName(Transformer trafo, String nsElement1, String localElement1)
	{
		// Example: namespace urn:x and local name if give the key "!urn:x:if".
		addTransformerByKey(trafo, "!" + nsElement1+":"+localElement1);
	}

	public void addTransformerByName(Transformer trafo, String nsElement1, String localElement1, String nsElement2, String localElement2)
	{
		// The parent comes before the child, matching how findFittingTransformer builds ancestor
		// keys.
		addTransformerByKey(trafo, "!" + nsElement1+":"+localElement1 + "!" + nsElement2+":"+localElement2);
	}

	public void addTransformerByName(Transformer trafo, String nsElement1, String localElement1, String nsElement2, String localElement2, String nsElement3, String localElement3)
	{
		addTransformerByKey(trafo, "!" + nsElement1+":"+localElement1 + "!" + nsElement2+":"+localElement2 + "!" + nsElement3+":"+localElement3);
	}

	/**
	 * The same transformer instance is registered under every given type.
	 */
	public void addTransformerByTypes(Transformer trafo, String... xsiTypes)
	{
		for(String t : xsiTypes)
		{
			addTransformerByType(trafo, t);
		}
	}

	public void addTransformerByType(Transformer trafo, String xsiType)
	{
		addTransformerByKey(trafo, "%" + xsiType);
	}


	protected void addTransformerByKey(Transformer trafo, String key)
	{
		List<Transformer> transformerList = m_Transformers.get(key);
		if (transformerList == null)
		{
			transformerList = new ArrayList<Transformer>();
			m_Transformers.put(key, transformerList);
		}
		// Several transformers may share a key; the list is tried in this order on lookup.
		transformerList.add(trafo);
	}

	/**
	 * Lookup goes from the element alone, to parent plus element, to grandparent plus parent plus
	 * element, then to its xsi type. In each list, the first transformer whose
	 * isFittingTransformer accepts the element wins. With no name match, an element without an xsi
	 * type gets the standard transformer, and an unmatched xsi type gets the namespace
	 * transformer.
	 */
	public Transformer findFittingTransformer(Element e)
	{
		if (e == null)
		{
			// A missing element disables post validation and yields a NullTransformer instead of
			// null, so callers can carry on.
			setPostValidate(false);
			getLogger().writeError("Conversion error. (Necessary child element does not exist)");
			return new NullTransformer();
		}

		String ns = e.getNamespaceURI();
		String lo = e.getLocalName();
		// String concatenation writes a missing namespace as "null", so namespaceless elements
		// only match keys registered with that text.
		String key = ns + ":" + lo;

		List<Transformer> l = m_Transformers.get("!" + key);
		Transformer t = findFittingTransformer(l, e);
		if (t != null)
			return t;

		Node p = e.getParentNode();
		// The root element's parent is the document node, not an Element, so path matching stops
		// there.
		if (p instanceof Element)
		{
			ns = p.getNamespaceURI();
			lo = p.getLocalName();
			String key2 = ns + ":" + lo;

			l = m_Transformers.get("!" + key2 + "!" + key);
			t = findFittingTransformer(l, e);
			if (t != null)
				return t;

			Node gp = p.getParentNode();
			if (gp instanceof Element)
			{
				ns = gp.getNamespaceURI();
				lo = gp.getLocalName();
				String key3 = ns + ":" + lo;

				l = m_Transformers.get("!" + key3 + "!" + key2 + "!" + key);
				t = findFittingTransformer(l, e);
				if (t != null)
					return t;
			}
		}

		String xsit = BaseTransformer.getXsiType(e);
		// An element without an xsi type skips the type lookup entirely.
		if (xsit.isEmpty() == true)
		{
			return getStandardTransformer();
		}

		l = m_Transformers.get("%" + xsit);
		t = findFittingTransformer(l, e);
		if (t != null)
			return t;

		return getNameSpaceTransformer();
	}

	/**
	 * Returns null when no list exists or no transformer in it accepts the element.
	 */
	private Transformer findFittingTransformer(List<Transformer> l, Element e)
	{
		if (l == null)
			return null;

		for(Transformer t : l)
			if (t.isFittingTransformer(e))
			{
				return t;
			}

		return null;		
	}






	// Logger:

	private ILogging m_logger;

	public ILogging getLogger() { return m_logger; }

	public Transformer getNameSpaceTransformer() { return m_nameSpaceTransformer; }

	public Transformer getStandardTransformer() { return m_standardTransformer; }


	// **********************************
	// *    Global Declarations         *
	// **********************************


	private final Set<String> m_globalNames = new HashSet<String>();

	private Element m_globalDeclDest = null;

	protected void setGlobalDeclDest(Element globalDeclDest)
	{
		m_globalDeclDest = globalDeclDest;
	}

	protected Element getGlobalDeclDest()
	{
		return m_globalDeclDest;
	}

	/**
	 * Collects the name attribute of each direct child element; in DOM a missing attribute reads
	 * as an empty string, which is then added too. Text and comment children are skipped.
	 */
	protected void addGlobalNames(Element decls)
	{
		NodeList nodes = decls.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)node;
				String n = e.getAttribute("name");
				m_globalNames.add(n);
			}
		}
	}

	protected Set<String> getGlobalNames()
	{
		return m_globalNames;
	}


	// **********************************
	// *    (local) declarations        *
	// **********************************

	public final HashMap<String, Procedure> m_procedures = new HashMap<String, Procedure>();

	/**
	 * An empty name means no procedure is being converted.
	 */
	protected String m_currProcName = "";


	private Procedure createCurrentProc(String currProcName, Element srcRealisation, Element procDest)
	{
		// A procedure name registered twice is detected only when assertions are enabled.
		assert(!m_procedures.containsKey(currProcName));
		Procedure currentProcedure = new Procedure(currProcName, procDest, m_logger);
		// The variable names come from the declarations and parameters children of the
		// realisation.
		Element srcDeclarations = BaseTransformer.getChildElement(srcRealisation, null, "declarations");
		Element prms = BaseTransformer.getChildElement(srcRealisation, null, "parameters");
		currentProcedure.initVariableNames(srcDeclarations, prms);
		return currentProcedure;
	}

	private Procedure getProcedure(String currProcName)
	{
		return (currProcName != null)? m_procedures.get(currProcName) : null;
	}

	/**
	 * The name becomes current even without a realisation, but then no Procedure is stored and
	 * getCurrentProc yields null for that name.
	 */
	public void enterProcedure(Element proc, Element procDest)
	{
		m_currProcName = proc.getAttribute("name");
		Element srcRealisation = BaseTransformer.getChildElement(proc, null, "realisation");
		if (srcRealisation != null)
		{
			Procedure procedure = createCurrentProc(m_currProcName, srcRealisation, procDest);
			m_procedures.put(m_currProcName, procedure);
		}
	}

	public void leaveProcedure()
	{
		// The procedure stays in m_procedures; only the current name is cleared.
		m_currProcName = "";
	}

	protected Procedure getCurrentProc()
	{
		return getProcedure(m_currProcName);
	}

	/**
	 * Starts true; findFittingTransformer clears it when a required child element is missing.
	 */
	private boolean m_postValidate = true;

	public void setPostValidate(boolean postValidate)
	{
		m_postValidate = postValidate;
	}

	public boolean postValidate()
	{
		return m_postValidate;
	}


	/**
	 * Maps a global variable id to the type last set through changeVariableType.
	 */
	private final Map<String, String> m_newVariableTypes = new HashMap<String, String>();

	/**
	 * Variables of the current procedure are retyped in its Procedure object. Other variables are
	 * searched in the destination global declarations, and an error is logged with nothing
	 * recorded if they are not found. Setting a global to the same type again is silent. A
	 * different type logs a FileHandle error when the new type contains File, and a general error
	 * otherwise. In every found case the latest type is stored.
	 */
	public void changeVariableType(String variableID, String newOtxType)
	{
		Procedure runningProcedure = getCurrentProc();
		if (runningProcedure.getVariableNames().contains(variableID))
		{
			runningProcedure.changeVariableType(variableID, newOtxType);
		}
		else
		{
			Element globalDecls = getGlobalDeclDest();
			if ((globalDecls == null) || (BaseTransformer.changeTypeOfVariable(globalDecls, variableID, newOtxType) == false))
			{
				m_logger.writeError("The variable '" + variableID + "' could not be found in the script.");
				return;
			}
			if (m_newVariableTypes.containsKey(variableID) == true)
			{
				String prevType = m_newVariableTypes.get(variableID);
				if (newOtxType.equals(prevType) == true) { ; } // do nothing
				else if (newOtxType.contains("File"))    { m_logger.writeError("The FileHandle variable '"+variableID+"' was used for reading and for writing simultaneously."); }
				else                                     { m_logger.writeError("The type of the variable '"+variableID+"' was changed more than once"); }
			}
			m_newVariableTypes.put(variableID, newOtxType);
		}
	}

	public String getVariableType(String variableID)
	{
		Procedure runningProcedure = getCurrentProc();
		if (runningProcedure.getVariableNames().contains(variableID))
		{
			// Local variables take their type from the current procedure.
			return runningProcedure.getVariableType(variableID);
		}
		else
		{
			// Gives null for a global whose type was never changed here.
			return m_newVariableTypes.get(variableID);
		}
	}

	// **********************************
	// *     Imports                    *
	// **********************************

	private Element m_siblingAfterImportsDest = null;
	private Element m_importsDest = null;
	/**
	 * Keyed by namespace, so a second import for the same namespace replaces the stored element.
	 */
	private Map<String, Element> m_newImports = new HashMap<String, Element>();
	private Set<String> m_usedImportPrefixes = new HashSet<String>();

	/**
	 * Every prefix used by source imports is reserved so that generated prefixes cannot clash with
	 * them.
	 */
	protected void setImportsDest(Element importsSrc, Element importsDest)
	{
		m_importsDest = importsDest;

		NodeList nodes = importsSrc.getChildNodes();
		for (int i =0; i<nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem = (Element)nodes.item(i);
				String prefix = elem.getAttribute("prefix");
				m_usedImportPrefixes.add(prefix);
			}
		}		
	}

	/**
	 * Only the first sibling offered before any imports element exists is kept, as the insertion
	 * point for a later one.
	 */
	protected void setSiblingAfterImportsDest(Element sibling)
	{
		if ((m_importsDest == null) && (m_siblingAfterImportsDest == null))
		{
			m_siblingAfterImportsDest = sibling;
		}
	}

	/**
	 * The imports element is created lazily in the core namespace. insertBefore with a null
	 * reference appends it as the last child of the root.
	 */
	protected Element getOrCreateImportsDest()
	{
		if (m_importsDest == null)
		{
			m_importsDest = getDestDoc().createElementNS(getCoreDestNameSpace(), getCoreDestPrefix() + "imports");
			m_destRootElement.insertBefore(m_importsDest, m_siblingAfterImportsDest);
		}
		return m_importsDest;
	}

	public Document getDestDoc()
	{
		return m_destDoc;
	}

	/**
	 * Example: if imp1 and imp2 are used, this returns imp3. It does not reserve the prefix;
	 * addNewImport does.
	 */
	protected String generateUniqueImportPrefix()
	{
		int i = 1;
		while (m_usedImportPrefixes.contains("imp" + i)) { i++; }
		return "imp" + i;
	}

	protected void addNewImport(String namespace, String prefix, Element element, String defaultSourcePrefix)
	{
		m_usedImportPrefixes.add(prefix);
		m_newImports.put(namespace, element);
		// A null default source prefix is simply not recorded.
		if (defaultSourcePrefix != null) { m_newImportsSet.add(defaultSourcePrefix); }
	}

	protected Map<String, Element> getNewImports()
	{
		return m_newImports;
	}

	private Set<String> m_usedNamespaces = new HashSet<String>();

	protected Set<String> getUsedNamespaces()
	{
		return m_usedNamespaces;
	}

	private Set<String> m_newImportsSet = new HashSet<String>();

	public Set<String> getNewImportsSet()
	{
		return m_newImportsSet;
	}






	// **********************************
	// *     Loop Flow Handling         *
	// **********************************

	private Map<Element, ILoopFlowHandler> m_loopFlowHandler = new HashMap<Element, ILoopFlowHandler>();

	/**
	 * Keeps one handler per loop element; setting it again replaces the old one.
	 */
	public void setLoopFlowHandler(Element loop, ILoopFlowHandler handler)
	{
		m_loopFlowHandler.put(loop, handler);
	}

	public void resetLoopFlowHandler(Element loop)
	{
		m_loopFlowHandler.remove(loop);
	}

	/**
	 * Returns null when no handler is registered for the loop.
	 */
	public ILoopFlowHandler getLoopFlowHandler(Element loop)
	{
		return m_loopFlowHandler.get(loop);
	}
}
