/*
 * Sets up the conversion context for turning STX documents into ISO OTX documents. The constructor
 * builds the transformer set, and each transformer is handed this object so it can register
 * itself, as CreateSQLConnectionTransformer does through addTransformerByType. Three static tables
 * are shared by every instance: source namespace to destination namespace, destination namespace
 * to default prefix, and destination namespace to schema location. Transformers reach them through
 * the protected accessors. The file-utility import is added to the destination document on first
 * request and reused after that.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.ILogging;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;
import converter.transformers.DTypeEnumSignatureTransformer;
import converter.transformers.MetaDataTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Conversion context for the STX to ISO direction; the namespace tables it adds are static and
 * filled once when the class loads.
 */
public class ConversionData extends AbstractConversionData {

	/**
	 * The transformer objects are not kept in locals because their constructors register them with
	 * this context; only the base and namespace transformers are stored, in fields inherited from
	 * the parent.
	 */
	public ConversionData(Document doc, ILogging logger) {
		super(doc, logger);

		// --- Base Transformer, create first --------------------------------
		m_standardTransformer = new BaseTransformer(this);

		// --- Namespace fixing Transformer, create second -------------------
		m_nameSpaceTransformer = new NameSpaceTransformer(this);

		// --- Other Transformer in random order -----------------------------
		
		// Leave unchanged
		new NoConversionTransformer(this);

		// All Generic Terms
		new ForEachLoopTransformer(this);
		
		// ByteFields
		new ByteFieldAssignmentTransformer(this);
		
		// FileAssignment, ersetzen von Variablen
		new FileAssignmentTransformer(this);
		
		// DataType Transformer, attribute change
		new DTypeEnumSignatureTransformer(this, "http://iso.org/OTX/1.0.0/DataType");
		// Registered by name for the source core element "path", but it only takes an element
		// whose parent has xsi:type EnumerationVariable or StructureVariable, and then moves it
		// into the core destination namespace.
		new DTypePathTransformer(this);
		
		// SimpleDataTypesTransformer
		new SimpleDataTypesTransformer(this);

		// Term Transformer, STX -> OTX Terms
		new ToByteFieldToStringTransformer(this);
		// These term transformers register by xsi:type, so each one handles only the source terms
		// whose type names it listed when it was built.
		new TermToProcCallTransformer(this);
		new AssertTransformer(this);
		new GetOwnIdentFromEcuTransformer(this);
		new GetComChannelTransformer(this);
		new DialogTransformer(this);
		new PersistenceTransformer(this);
		new SimpleXmlTransformer(this);
		new IntegerLiteralTransformer(this);
		new UnitLiteralTransformer(this);
		new EqualNotEqualTransformer(this);
		new ReplaceSubStringTransformer(this);
		new RenameTransformer(this);
		
		// SQL Transformer
		new CreateSQLConnectionTransformer(this);
		// EqualNotEqualTransformer, registered above, also declines a term unless one of its term
		// children is a byte field, list, map or structure term.
		new NextSQLResultTransformer(this);
		
		// Softing Zusatzterme
		new StartCommunicationTransformer(this);
		new SetActiveFilenameTransformer(this);
		new ElementIsListTransformer(this);
		new GetElementAsStructureTransformer(this);
		new DeepMonitorChangeEventSourceTransformer(this);
		
		// FileHandle, IsDirectory, SimpleFile, OpenFile
		new FileHandleTransformer(this);
		new IsDirectoryTransformer(this);
		new SimpleFileTransformer(this);
		new OpenFileTransformer(this);
		
		// Exists
		new FileExistsTransformer(this);

		// Meta data transformer for the STX core namespace
		new MetaDataTransformer(this, "http://www.softing.com/SOTX/3.0.0",
									  "http://iso.org/OTX/1.0.0");
	}
	
	// Maps source namespace to corresponding destination namespace.
	protected final static Map<String, String>	m_sourceNameSpaceToDestNameSpace = new HashMap<String, String>();

	// Maps destination namespace to corresponding default prefix.
	protected final static Map<String, String>	m_destNameSpaceToDestDefaultPrefix = new HashMap<String, String>();
		
	// Maps destination namespace to corresponding schemalocation.
	protected final static Map<String, String>	m_destNameSpaceToDestSchemaLocation	= new HashMap<String, String>();

	
	static {
		
		// Setup mapping: STX source namespace -> destination ISO namespace
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0",				"http://iso.org/OTX/1.0.0");

		// Each source sub-namespace maps to the ISO namespace with the same suffix; a source
		// namespace not listed here passes through getDestNameSpaceFromSourceNameSpace unchanged.
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/DiagCom",		"http://iso.org/OTX/1.0.0/DiagCom");
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing", 	"http://iso.org/OTX/1.0.0/DiagDataBrowsing");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Event",			"http://iso.org/OTX/1.0.0/Event");
		
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/File",			"http://iso.org/OTX/1.0.0/File");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Flash",			"http://iso.org/OTX/1.0.0/Flash");
		
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/HMI",			"http://iso.org/OTX/1.0.0/HMI");
		
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Math",			"http://iso.org/OTX/1.0.0/Math");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/StringUtil",	"http://iso.org/OTX/1.0.0/StringUtil");

		// The suffix changes case here (Xml to XML, and Json to JSON below), and the prefix and
		// schema tables are keyed by the upper-case form.
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Xml",			"http://iso.org/OTX/1.0.0/XML");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Json",			"http://iso.org/OTX/1.0.0/JSON");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/Persistence",	"http://iso.org/OTX/1.0.0/Persistence");

		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/i18n",			"http://iso.org/OTX/1.0.0/i18n");
		
		m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/SOTX/3.0.0/SQL",			"http://iso.org/OTX/1.0.0/SQL");

		
		// Setup mapping: ISO_DestinationNameSpace-> ISO default namespace prefix.
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0", 					  ""); // Extra handling of core namespace (no prefix).

		// Several destination namespaces here have no source mapping, such as Assertion, DataType,
		// Util and EventPlus, because transformers write them directly; EqualNotEqualTransformer
		// uses Util and DeepMonitorChangeEventSourceTransformer uses EventPlus.
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Assertion",          "assert");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DataType",           "dtype");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DateTime",           "date");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DiagCom",            "diag");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DiagComPlus", 		  "diagplus");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DiagDataBrowsing",   "diagbr");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Event", 			  "ev");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/EventPlus", 		  "evplus");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/File", 			  "file");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Flash",             "flash");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/FlashPlus",         "flashplus");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/HMI",               "hmi");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/i18n",              "i18n");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Job",               "job");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Logging",           "log");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Math",              "math");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Quantities",        "quant");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/StringUtil",        "str");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Util",              "extensionUtil");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/XML",               "extensionXml");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/JSON",              "json");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/ZipHandling",       "zip");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Persistence", 		 "persist");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DiagConfiguration", "diagConfig");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/SQL",               "sql");

		
		// Setup mapping: ISO_DestinationNameSpace-> ISO schemalocation.
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0", 						"/Core/otx.xsd");

		// Paths are kept without a base directory; any destination namespace missing from this
		// table, such as Util, has no schema location.
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DataType", 			"/StandardInterface/otxIFD_DataType.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Assertion", 			"/StandardInterface/otxIFD_Assertion.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DiagCom", 			"/StandardInterface/otxIFD_DiagCom.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DiagComPlus", 		"/StandardInterface/otxIFD_DiagComPlus.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DiagDataBrowsing", 	"/StandardInterface/otxIFD_DiagDataBrowsing.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/File",      			"/StandardInterface/otxIFD_File.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/HMI", 				"/StandardInterface/otxIFD_HMI.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/XML",                 "/StandardInterface/otxIFD_Xml.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/JSON",                "/StandardInterface/otxIFD_JSON.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/ZipHandling",         "/StandardInterface/otxIFD_ZipHandling.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Event", 				"/StandardInterface/otxIFD_Event.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/EventPlus", 			"/StandardInterface/otxIFD_EventPlus.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Flash", 				"/StandardInterface/otxIFD_Flash.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/FlashPlus", 			"/StandardInterface/otxIFD_FlashPlus.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Math",                "/StandardInterface/otxIFD_Math.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/StringUtil",          "/StandardInterface/otxIFD_StringUtil.xsd");
		
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DiagConfiguration",   "/StandardInterface/otxIFD_DiagConfiguration.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DateTime",			"/StandardInterface/otxIFD_DateTime.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/i18n",				"/StandardInterface/otxIFD_I18n.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Job",					"/StandardInterface/otxIFD_Job.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Logging",				"/StandardInterface/otxIFD_Logging.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Quantities",			"/StandardInterface/otxIFD_Quantities.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Persistence",			"/StandardInterface/otxIFD_Persistence.xsd");

		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/SQL",					"/StandardInterface/otxIFD_SQL.xsd");
	}

	/*
	 * Return destination namespace corresponding to source namespace.
	 * 
	 * @param sourceNameSpace String containing source namespace.
	 * @return String containing the corresponding destination namespace.
	 */
	protected String getDestNameSpaceFromSourceNameSpace(String sourceNameSpace) {
		String destNameSpace = m_sourceNameSpaceToDestNameSpace.get(sourceNameSpace);
		return destNameSpace == null ? sourceNameSpace : destNameSpace;
	}

	/**
	 * Returns the static map itself, so any change a caller makes is seen by every instance.
	 */
	protected Map<String, String> getDestNameSpaceToDestDefaultPrefixMap() {
		return m_destNameSpaceToDestDefaultPrefix;
	}

	/*
	 * Return the schemalocation for the given destination namespace.
	 * 
	 * @param destNameSpace - String containing the destination namespace for which the schemalocation is requested.
	 * @return String containing the corresponding schemalocation.
	 */
	protected String getDestSchemaLocationFromDestNameSpace(String destNameSpace) {
		// Returns null for any namespace not in the table, so callers must handle a missing
		// location.
		return (m_destNameSpaceToDestSchemaLocation.get(destNameSpace));
	}
	
	// File Utils für FileExists
	private static String FILEUTIL = "FileUtil";
	/**
	 * Together with FILEUTIL this gives the import's package and document attributes and its URL,
	 * which is built as package, a dot, document name, then ".otx".
	 */
	private static String FILEUTILPACKAGE = "softing.conversion.util.file";

	/*
	 * Adds new Import of FileUtil
	 * 
	 * @return String containing prefix.
	 */
	public String addNewFileUtilImport() {
		// The new-imports table is keyed by the document name, so only the first call creates an
		// import; later calls read the prefix back from the stored element, and every call returns
		// the same prefix.
		if(!getNewImports().containsKey(FILEUTIL)) {
			String uniquePrefix = generateUniqueImportPrefix();
			// The import element goes into the core destination namespace under the core prefix,
			// which is empty for the core namespace in the prefix table.
			Element importElem = getDestDoc().createElementNS(getCoreDestNameSpace(), getCoreDestPrefix() + "import");
			importElem.setAttribute("prefix", uniquePrefix);
			importElem.setAttribute("package", FILEUTILPACKAGE);
			importElem.setAttribute("document", FILEUTIL);
			final String URL = FILEUTILPACKAGE + "." + FILEUTIL + ".otx";
			// Registering under FILEUTIL is what sends the next call to the else branch.
			addNewImport(FILEUTIL, uniquePrefix, importElem, URL);
			return uniquePrefix;
		}
		else
			return getNewImports().get(FILEUTIL).getAttribute("prefix");
	}

}
