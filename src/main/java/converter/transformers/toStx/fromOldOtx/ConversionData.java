/*
 * Sets up the conversion context for old OTX sources. The constructor fills the inherited
 * transformer fields and creates the specific transformers, and those shown in this package
 * register themselves with this object by type or by name. A static table maps each old source
 * namespace to its destination namespace. Prefixes and schema locations are read from the ISO OTX
 * converter's static tables, so both converters share them.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.ILogging;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;
import converter.transformers.MetaDataTransformer;
import converter.transformers.toStx.AbsTransformer;
import converter.transformers.toStx.GetJobProgressInfoTransformer;
import converter.transformers.toStx.GetOwnIdentFromEcuTransformer;
import converter.transformers.toStx.LocalizeQuantityToUnitGroupTransformer;
import converter.transformers.toStx.LoopTransformer;
import converter.transformers.toStx.NameSpaceTransformer;
import converter.transformers.toStx.ToByteFieldToStringTransformer;
import converter.transformers.toStx.fromOldOtx.xml.CreateNewXMLChildTransformer;
import converter.transformers.toStx.fromOldOtx.xml.GetChildByNameTransformer;
import converter.transformers.toStx.fromOldOtx.xml.GetXMLChildNodesTransformer;
import converter.transformers.toStx.fromOldOtx.xml.MoveXMLChildToTransformer;
import converter.transformers.toStx.fromOldOtx.xml.ParseXMLTransformer;
import converter.transformers.toStx.fromOldOtx.xml.RemoveXMLChildByIndexTransformer;
import converter.transformers.toStx.fromOldOtx.xml.RemoveXMLChildTransformer;
import converter.transformers.toStx.fromOldOtx.xml.SaveXMLFileTransformer;
import converter.transformers.toStx.fromOldOtx.xml.SetXMLNodeValueTransformer;
import converter.transformers.toStx.fromOldOtx.xml.SimpleXmlTransformer;
import converter.transformers.toStx.fromOldOtx.xml.XMLNodeTransformer;
import converter.transformers.toStx.fromOldOtx.xml.XMLNodeTypeTransformer;
import converter.transformers.toStx.fromOldOtx.xml.XmlNodetoStringTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ConversionData extends AbstractConversionData {

    public ConversionData(Document srcDoc, ILogging _logging) {
        super(srcDoc, _logging);

        // The base and namespace transformers are stored in inherited fields. The transformers
        // created below are not stored here; the only reference to each is whatever its own
        // constructor registers.
        m_standardTransformer = new BaseTransformer(this);

        m_nameSpaceTransformer = new NameSpaceTransformer(this);

        // The results are discarded on purpose, because construction itself performs the
        // registration; for example, AssertTransformer registers under the type Assert.
        new AbsTransformer(this);
        new AssertTransformer(this);
        new GetOwnIdentFromEcuTransformer(this);
        new LoopTransformer(this);
        new ToByteFieldToStringTransformer(this);
        new VariablePathTransformer(this);
        // The metadata transformer is told the source core namespace and the destination core
        // namespace explicitly, rather than looking them up in the table below.
        new MetaDataTransformer(this, "http://iso.org/OTX/1.0.0", "http://www.softing.com/SOTX/3.0.0");
        new GetVCISerialNumberTransformer(this);
        new ReplaceSubStringTransformer(this);
        new LocalizeQuantityToUnitGroupTransformer(this);
        new GetJobProgressInfoTransformer(this);
        new OpenFileTransformer(this);
        new FileValueTransformer(this);
        new CreateNewXMLChildTransformer(this);
        new ParseXMLTransformer(this);
        new GetChildByNameTransformer(this);
        new GetXMLChildNodesTransformer(this);
        new MoveXMLChildToTransformer(this);
        new RemoveXMLChildByIndexTransformer(this);
        new RemoveXMLChildTransformer(this);
        new SaveXMLFileTransformer(this);
        new SetXMLNodeValueTransformer(this);
        new SimpleXmlTransformer(this);
        new XmlNodetoStringTransformer(this);
        new XMLNodeTransformer(this);
        new XMLNodeTypeTransformer(this);
    }

    /**
     * Static and shared by every instance; it is filled once in the static block below and only
     * read afterwards by getDestNameSpaceFromSourceNameSpace.
     */
    protected final static Map<String, String> m_sourceNameSpaceToDestNameSpace = new HashMap<>();

    static {
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0", "http://www.softing.com/SOTX/3.0.0");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagCom", "http://www.softing.com/SOTX/3.0.0/DiagCom");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/DiagDataBrowsing", "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Event", "http://www.softing.com/SOTX/3.0.0/Event");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Flash", "http://www.softing.com/SOTX/3.0.0/Flash");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/HMI", "http://www.softing.com/SOTX/3.0.0/HMI");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/Math", "http://www.softing.com/SOTX/3.0.0/Math");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/StringUtil", "http://www.softing.com/SOTX/3.0.0/StringUtil");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/i18n", "http://www.softing.com/SOTX/3.0.0/i18n");
        m_sourceNameSpaceToDestNameSpace.put("http://iso.org/OTX/1.0.0/SQL", "http://www.softing.com/SOTX/3.0.0/SQL");

        // softingExtensions
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/ExternCall",
                "http://www.softing.com/SOTX/3.0.0/ExternCall");
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/GenericIO",
                "http://www.softing.com/SOTX/3.0.0/GenericIO");
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/File",
                "http://www.softing.com/SOTX/3.0.0/File");
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/dom",
                "http://www.softing.com/SOTX/3.0.0/Xml");
        // These three extension namespaces map to an empty string. Because that value is not null,
        // the lookup returns it instead of falling back to the source namespace.
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/SoftingCore", "");
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/SoftingDiagnostics", "");
        m_sourceNameSpaceToDestNameSpace.put("http://www.softing.com/OTX/softingExtensions/Assert", "");
    }

    @Override
    protected String getDestNameSpaceFromSourceNameSpace(String sourceNameSpace) {
        // A null result means the namespace is not in the table, so it passes through unchanged.
        // For example, the ISO 1.0.0 DiagCom namespace yields the 3.0.0 DiagCom namespace, while
        // an unlisted namespace is returned as given.
        String destNameSpace = m_sourceNameSpaceToDestNameSpace.get(sourceNameSpace);
        return destNameSpace == null ? sourceNameSpace : destNameSpace;
    }

    @Override
    protected Map<String, String> getDestNameSpaceToDestDefaultPrefixMap() {
        // This returns the ISO converter's map object itself rather than a copy, so any change
        // made through it would also affect that converter.
        return converter.transformers.toStx.fromIsoOtx.ConversionData.m_destNameSpaceToDestDefaultPrefix;
    }

    @Override
    protected String getDestSchemaLocationFromDestNameSpace(String destNameSpace) {
        // For a destination namespace missing from the ISO converter's table, get returns null and
        // that null is passed straight to the caller.
        return converter.transformers.toStx.fromIsoOtx.ConversionData.m_destNameSpaceToDestSchemaLocation.get(destNameSpace);
    }
}
