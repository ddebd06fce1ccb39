package converter.dataStorage;

import converter.ConversionError;
import converter.FileConverter;
import converter.ILogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds lookup sets of term and datatype names from the XSD schemas by following each
 * complexType's extension base chain. The sets are static and shared process-wide.
 */
public class GenericTermCalculator {
    
    private static final Map<String, String> g_Otx2NameToBaseTypeAll = new HashMap<String, String>();
    private static final Set<String> g_Otx2StringTerms = new HashSet<String>();
    private static final Set<String> g_Otx2ByteFieldTerms = new HashSet<String>();
    private static final Map<String, String> g_StxNameToBaseTypeAll = new HashMap<String, String>();
    private static final Set<String> g_StxStringTerms = new HashSet<String>();
    private static final Set<String> g_StxByteFieldTerms = new HashSet<String>();
    private static final Set<String> g_StxListTerms = new HashSet<String>();
    private static final Set<String> g_StxMapTerms = new HashSet<String>();
    private static final Set<String> g_StxStructTerms = new HashSet<String>();
    private static final Set<String> g_StxAllDatatypes = new HashSet<String>();
    
    public static boolean isOtx2ByteFieldTerm(String type) {
        return g_Otx2ByteFieldTerms.contains(type);
    }

    public static boolean isOtx2StringTerm(String type) {
        return g_Otx2StringTerms.contains(type);
    }

    public static boolean isStxStringTerm(String type) {
        return g_StxStringTerms.contains(type);
    }

    public static boolean isStxByteFieldTerm(String type) {
        return g_StxByteFieldTerms.contains(type);
    }

    public static boolean isStxListTerm(String type) {
        return g_StxListTerms.contains(type);
    }

    public static boolean isStxMapTerm(String type) {
        return g_StxMapTerms.contains(type);
    }

    public static boolean isStxStructTerm(String type) {
        return g_StxStructTerms.contains(type);
    }

    public static boolean isAnyStxDatatype(String type) {
        return g_StxAllDatatypes.contains(type);
    }

    
    public static void calculateTypesFromSchema(ILogging logger) throws ConversionError {
        // The OTX2 map doubles as the done flag. If the schemas yield no derived types, the work
        // is redone on every call.
        if (!g_Otx2NameToBaseTypeAll.isEmpty()) {
            return; // the types have already been calculated
        }
        
        // OTX2 schemas are read as class resources (null folder) and STX schemas from a folder on
        // disk. Both maps must be filled before the filter steps walk their base chains.
        getAllTypeRelationsFromSchemas(FileConverter.getSchema100softing(), null, g_Otx2NameToBaseTypeAll, logger);
        getAllTypeRelationsFromSchemas(FileConverter.getSchema300softing(), FileConverter.getStxSchemaRootPath(logger), g_StxNameToBaseTypeAll, logger);
        filterTerms();
        filterDatatypes();
    }

    /**
     * Parses every xsd file and collects the base type of each named complex type.
     * 
     * @param xsdFiles the names of the xsd files
     * @param xsdFolder the folder of the xsd files, or null to load them as class resources
     * @param nameToBaseTypeDest Map<String, String>
     * @param logger ILogging
     * 
     * @throws ConversionError
     *         is thrown, if the importing of one xsd file failed.
     */
    private static void getAllTypeRelationsFromSchemas(String[] xsdFiles, String xsdFolder, Map<String, String> nameToBaseTypeDest, 
            ILogging logger) throws ConversionError {
        try {
            // The shared builder is fetched for each file. The first schema that fails to load or parse
            // aborts everything with CONVERSION_FAILED_COMPLETELY.
            for (String fileName : xsdFiles) {
                Document schemaDoc = null;
                DocumentBuilder docBuilder = FileConverter.getDocumentBuilder();
                
                if(xsdFolder != null)
                {
                    File fIn = new File(xsdFolder, fileName);
                    try (InputStream in = new FileInputStream(fIn)) {
                        schemaDoc = docBuilder.parse(in);
                    }
                }
                else
                {
                    URL resource = FileConverter.class.getResource(fileName);
                    assert resource != null;
                    try (InputStream in = resource.openConnection().getInputStream()) {
                        schemaDoc = docBuilder.parse(in);
                    }
                }
                
                Element root = schemaDoc.getDocumentElement();
  
                NodeList children = root.getChildNodes();
                // Only top-level children of the schema root are examined, so nested types are not
                // visited.
                for (int i = 0; i < children.getLength(); ++i) {
                    addChildToMap(children.item(i), nameToBaseTypeDest);
                }
            }
        } catch (SAXException e) {
            throw new ConversionError("Conversion error: " + e.getMessage(), ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        } catch (IOException e) {
            throw new ConversionError("Conversion error: " + e.getMessage(), ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        } catch (ParserConfigurationException e) {
            throw new ConversionError("Conversion error: " + e.getMessage(), ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        }
    }
    
    /**
     * private static method
     * 
     * filters terms and saves its names in their sets..
     * names get filterd by type and extends
     */
    private static void filterTerms() {
        
        for (Map.Entry<String, String> entry : g_Otx2NameToBaseTypeAll.entrySet()) {
            resolveOtx2TermEntry(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : g_StxNameToBaseTypeAll.entrySet()) {
            resolveStxTermEntry(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Walks the base chain until it reaches StringTerm or ByteFieldTerm, or a type with no
     * recorded base. For A->B->StringTerm, A is added, and B is added when its own entry is
     * resolved. The root names themselves are not added, and the chain must not loop.
     */
    private static void resolveOtx2TermEntry(String name, String base){
        
        if(base == null)
        {
            return;
        }
        else if(base.equals("StringTerm"))
        {
            g_Otx2StringTerms.add(name);
        }
        else if(base.equals("ByteFieldTerm"))
        {
            g_Otx2ByteFieldTerms.add(name);
        }
        else
        {
            resolveOtx2TermEntry(name, g_Otx2NameToBaseTypeAll.get(base));
        }
        
    }
    
    /**
     * Same walk for STX, with ListTerm, MapTerm and StructureTerm as further roots. The first root
     * reached decides the one set a name goes into.
     */
    private static  void resolveStxTermEntry(String name, String base){
        
        if(base == null)
        {
            return;
        }
        else if(base.equals("StringTerm"))
        {
            g_StxStringTerms.add(name);
        }
        else if(base.equals("ByteFieldTerm"))
        {
            g_StxByteFieldTerms.add(name);
        }
        else if(base.equals("ListTerm"))
        {
            g_StxListTerms.add(name);
        }
        else if(base.equals("MapTerm"))
        {
            g_StxMapTerms.add(name);
        }
        else if(base.equals("StructureTerm"))
        {
            g_StxStructTerms.add(name);
        }
        else
        {
            resolveStxTermEntry(name, g_StxNameToBaseTypeAll.get(base));
        }
        
    }
    
    /**
     * private static method
     * 
     * filters datatypes and saves their names in g_StxAllDatatypes.
     * a type is a datatype if it derives, directly or indirectly, from DataType
     */
    private static void filterDatatypes() {
        // start from the base type; all types derived from it get added
        g_StxAllDatatypes.add("DataType");
        // Types that cannot reach DataType are remembered so each chain is walked only once.
        Set<String> failedNames = new HashSet<String>();
        for (String key : g_StxNameToBaseTypeAll.keySet()) {
            isStxDatatypeRec(key, failedNames);
        }
    }
    
    /**
     * private static method
     * 
     * checks whether a type derives from a datatype and saves its name in the matching set
     * (g_StxAllDatatypes if it does, failedNames otherwise)
     * 
     * @param type String
     * @param failedNames Set<String>
     * 
     * @return boolean
     */
    private static boolean isStxDatatypeRec(String type, Set<String> failedNames){
        // Answers from the two memo sets once the base is classified. A null base means the chain
        // ended without reaching DataType. Every type on the walked chain ends up in exactly one
        // of the sets.
        boolean ret;
        String nextType = g_StxNameToBaseTypeAll.get(type);
        if (g_StxAllDatatypes.contains(nextType)) {
            ret = true;
        } else if (failedNames.contains(nextType)) {
            ret = false;
        } else if (nextType == null) {
            ret = false;
        } else {
            ret = isStxDatatypeRec(nextType, failedNames);
        }
        if (ret) {
            g_StxAllDatatypes.add(type);
        } else {
            failedNames.add(type);
        }
        return ret;
    }
    
    /**
     * private static method
     * 
     * fills a map with subtree of complextypes 
     * 
     * @param child node
     * @param map Map<String, String>
     */
    private static void addChildToMap(Node child, Map<String, String> map) {

        if (child.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Element element = (Element) child;
        // getLocalName is non-null only with a namespace-aware parser, which this relies on.
        if (child.getLocalName().equals("complexType")) {
            String name = element.getAttribute("name");
            if (!name.isEmpty()) {
                // getChildElement returns null for a null parent, so a complexType without
                // complexContent simply yields no extension.
                Element complexContent = getChildElement(element, "complexContent");
                Element extension = getChildElement(complexContent, "extension");
                if (extension != null) {
                    String extend = extension.getAttribute("base");
                    if (!extend.isEmpty()) {
                        //cut namespace prefix and put in MAP<type, extends>
                        map.put(name, extend.substring(extend.indexOf(":") + 1));
                    }
                }
            }
        }
    }

    /**
     * private static method
     * 
     * gets the first child element with the given local name
     * 
     * @param element Element
     * @param localName the local name of the child element
     * 
     * @return Element
     */
    private static Element getChildElement(Element element, String localName) {
        if (element == null) {
            return null;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            // Only the first matching element child is returned, and the namespace URI is not
            // compared.
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }
}
