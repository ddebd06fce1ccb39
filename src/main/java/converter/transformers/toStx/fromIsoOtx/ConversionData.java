/*
 * Builds the conversion context for turning ISO OTX documents into the destination format. The
 * constructor first sets the fallback and namespace transformers, then constructs each specialized
 * transformer. The transformers in these files register themselves with this object from their own
 * constructors, so nothing here keeps a reference to them. Three static tables drive the namespace
 * overrides: source namespace to destination namespace, destination namespace to default prefix,
 * and destination namespace to schema location. They are filled once when the class loads and are
 * shared by every instance.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.ILogging;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;
import converter.transformers.DTypeEnumSignatureTransformer;
import converter.transformers.MetaDataTransformer;
import converter.transformers.toStx.AbsTransformer;
import converter.transformers.toStx.GetJobProgressInfoTransformer;
import converter.transformers.toStx.GetOwnIdentFromEcuTransformer;
import converter.transformers.toStx.LocalizeQuantityToUnitGroupTransformer;
import converter.transformers.toStx.LoopTransformer;
import converter.transformers.toStx.NameSpaceTransformer;
import converter.transformers.toStx.ToByteFieldToStringTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/** All conversion data for the conversion, i.e. the destination document
 *  and all transformer objects.
 *
 */
public class ConversionData extends AbstractConversionData
{
	/**
	 * Registration happens inside each transformer's constructor, so the construction order below
	 * is also the order in which transformers are registered with this object.
	 */
	public ConversionData(Document doc, ILogging logger)
	{
		super(doc, logger);

		// Both fields are assigned before any specialized transformer is constructed.
		m_standardTransformer = new BaseTransformer(this);
		m_nameSpaceTransformer = new NameSpaceTransformer(this);

		// first handle ns meta and noconversion, as those belong to the core (special handling there)
		new MetaDataTransformer(this,
				"http://iso.org/OTX/1.0.0", "http://www.softing.com/SOTX/3.0.0");
		new NoConversionTransformer(this);

		// completely supported stuff (NoConversion simplified names or rename transformation):
		new GetOwnIdentFromEcuTransformer(this);
		new RenameTransformer(this);
		new Rename2Transformer(this);
		new AbsTransformer(this);
		new AssertTransformer(this);
		new LoopTransformer(this);

		// OTX deliverables are not 100% valid -> Cure possible violation:
		new InvalidEmptyNodeTransformer(this);
		new InvalidImportTransformer(this);

		// try construct is currently not supported:
		new TryCatchFinallyTransformer(this);

		// supported stuff for more than one version:
		new ToByteFieldToStringTransformer(this);
		// Receives only the destination core namespace, which is the target that both the ISO core
		// and DataType namespaces map to.
		new DTypeEnumSignatureTransformer(this,
				"http://www.softing.com/SOTX/3.0.0");

		// planned (still missing) functionality:
		new SimpleDataTypesTransformer(this);
		new CopyByteFieldTransformer(this);
		new SimpleXmlTransformer(this);
		new LocalizeQuantityToUnitGroupTransformer(this);
		new CreateConnectionTransformer(this);

		// functions currently not expected to be implemented (no SOTX counterpart):
		new NextResultTransformer(this);

		// function currently handled with warning
		new GetJobProgressInfoTransformer(this);

		// further supported functionality:
		new CreateComChannelTransformer(this);
		new SetActiveFileTransformer(this);
		new SimpleFileTransformer(this);
		new FileHandleTransformer(this);
		new OpenFileTransformer(this);
		new IsDirectoryTransformer(this);
		new IsFileTransformer(this);
		new ReadBytesTransformer(this);
		new SaveFileTransformer(this);
	}

	/**
	 * Several ISO namespaces collapse onto one destination. The core and DataType namespaces both
	 * become the destination core, and each "Plus" variant (DiagComPlus, DiagDataBrowsingPlus,
	 * EventPlus, FlashPlus) shares the destination namespace of its base. No value is null, so a
	 * null lookup result always means the key is absent.
	 */
	protected static final Map<String, String> m_sourceNameSpaceToDestNameSpace = new HashMap<>();

	/**
	 * Public and mutable, and also handed out unchanged by getDestNameSpaceToDestDefaultPrefixMap,
	 * so a change made through either route is seen by every instance. The destination core maps
	 * to the empty prefix.
	 */
	public static final Map<String, String> m_destNameSpaceToDestDefaultPrefix = new HashMap<>();

	/**
	 * Keyed by exactly the same 21 namespaces as the prefix map; every value is a relative path.
	 */
	public static final Map<String, String> m_destNameSpaceToDestSchemaLocation = new HashMap<>();

	/**
	 * Runs once when the class is loaded, before any constructor, so all three tables are complete
	 * before the first lookup from an instance.
	 */
	static
	{
		// core (not core schema) is also part of the conversion data object
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0", "http://www.softing.com/SOTX/3.0.0");
		// core Datatype
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DataType", "http://www.softing.com/SOTX/3.0.0");
		// DIAG
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagCom", "http://www.softing.com/SOTX/3.0.0/DiagCom");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagComPlus", "http://www.softing.com/SOTX/3.0.0/DiagCom");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagDataBrowsing", "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagDataBrowsingPlus", "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing");
		// Event
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Event", "http://www.softing.com/SOTX/3.0.0/Event");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/EventPlus", "http://www.softing.com/SOTX/3.0.0/Event");
		// Flash
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Flash", "http://www.softing.com/SOTX/3.0.0/Flash");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/FlashPlus", "http://www.softing.com/SOTX/3.0.0/Flash");
		// UT
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/HMI", "http://www.softing.com/SOTX/3.0.0/HMI");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Math", "http://www.softing.com/SOTX/3.0.0/Math");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/StringUtil", "http://www.softing.com/SOTX/3.0.0/StringUtil");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/XML", "http://www.softing.com/SOTX/3.0.0/Xml");
		// extensions
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/JSON", "http://www.softing.com/SOTX/3.0.0/Json");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Persistence", "http://www.softing.com/SOTX/3.0.0/Persistence");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/i18n", "http://www.softing.com/SOTX/3.0.0/i18n");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/SQL", "http://www.softing.com/SOTX/3.0.0/SQL");
		// special cases: not relevant for conversion
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Assertion", "");
		m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Util", "");

		// we use this namespaces for the common SOTX => no prefix
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0", "");
		// SOTX diagnosis stuff
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/DiagCom", "diag");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing", "diagbr");
		// extensions
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/File", "file");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/HMI", "hmi");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/Xml", "extensionXml");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/Event", "ev");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/ExternCall", "externcall");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/Flash", "flash");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/GenericIO", "genericIO");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/Math", "math");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/StringUtil", "str");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/Persistence", "persist");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/i18n", "i18n");
		m_destNameSpaceToDestDefaultPrefix.put("http://www.softing.com/SOTX/3.0.0/SQL", "sql");
		// TODO: capture namespaces also used in schemas but do not have prefix:
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DateTime", "datetime");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Job", "job");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Logging", "log");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/Quantities", "quant");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/DiagConfiguration", "diagConfig");
		m_destNameSpaceToDestDefaultPrefix.put("http://iso.org/OTX/1.0.0/ZipHandling", "zip");

		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0",
				"../../../Schema/softing/sotx.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/DiagCom",
				"../../../Schema/softing/sotxIFD_DiagCom.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing",
				"../../../Schema/softing/sotxIFD_DiagDataBrowsing.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/File",
				"../../../Schema/softing/sotxIFD_File.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/HMI",
				"../../../Schema/softing/sotxIFD_HMI.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/Xml",
				"../../../Schema/softing/sotxIFD_Xml.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/Event",
				"../../../Schema/softing/sotxIFD_Event.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/ExternCall",
				"../../../Schema/softing/sotxIFD_ExternCall.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/Flash",
				"../../../Schema/softing/sotxIFD_Flash.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/GenericIO",
				"../../../Schema/softing/sotxIFD_GenericIO.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/Math",
				"../../../Schema/softing/sotxIFD_Math.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/StringUtil",
				"../../../Schema/softing/sotxIFD_StringUtil.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/Persistence",
				"../../../Schema/softing/sotxIFD_Persistence.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/i18n",
				"../../../Schema/softing/sotxIFD_I18n.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://www.softing.com/SOTX/3.0.0/SQL",
				"../../../Schema/softing/sotxIFD_SQL.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DateTime",
				"../../../Schema/softing/sotxIFD_DateTime.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Job",
				"../../../Schema/softing/sotxIFD_Job.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Logging",
				"../../../Schema/softing/sotxIFD_Logging.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/Quantities",
				"../../../Schema/softing/sotxIFD_Quantities.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/DiagConfiguration",
				"../../../Schema/softing/sotxIFD_DiagConfiguration.xsd");
		m_destNameSpaceToDestSchemaLocation.put("http://iso.org/OTX/1.0.0/ZipHandling",
				"../../../Schema/softing/sotxIFD_ZipHandling.xsd");
	}

	@Override
	protected String getDestNameSpaceFromSourceNameSpace(
			String sourceNameSpace)
	{
		// Trace: DiagComPlus yields the destination DiagCom namespace. The ISO Job namespace has
		// no entry, so null comes back and the source namespace itself is returned.
		String ret = m_sourceNameSpaceToDestNameSpace.get(sourceNameSpace);
		if(ret == null)
			return sourceNameSpace;
		return ret;
	}

	@Override
	protected Map<String, String> getDestNameSpaceToDestDefaultPrefixMap()
	{
		// Hands out the static map itself, not a copy, so all callers and instances share one
		// table.
		return m_destNameSpaceToDestDefaultPrefix;
	}

	@Override
	protected String getDestSchemaLocationFromDestNameSpace(
			String destNameSpace)
	{
		// Returns null for any namespace outside the 21 keys. That includes "" from Assertion and
		// Util, and any unmapped ISO namespace other than the six listed.
		return m_destNameSpaceToDestSchemaLocation.get(destNameSpace);
	}
}
