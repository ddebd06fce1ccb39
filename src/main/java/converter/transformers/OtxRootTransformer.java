/*
 * Drives conversion of a whole OTX document from its root element. convert creates the destination
 * root, processes root attributes and copies all children. It then appends new variable
 * declarations and imports and rewrites xsi:schemaLocation. It returns the post-validation result,
 * with post-validation switched on first. While children are copied, doTransform only records
 * where sections such as imports and declarations land in the destination; it claims none of them.
 * The schemaLocation rewrite maps each source namespace to its destination namespace and schema,
 * and adds pairs for used destination namespaces not yet listed.
 */
package converter.transformers;

import converter.ConversionError;
import converter.dataStorage.Procedure;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class OtxRootTransformer extends BaseTransformer
{
    /**
     * Schema whose schemaLocation entries are dropped rather than carried over.
     */
    public static final String UNUSED_AUXILIARY_SCHEMA = "otxinformationmetadata.xsd";

    /**
     * Maps a root child's local name to its section, for the switch in doTransform.
     */
    private static Map<String, OtxChild> m_namesToOtxChilds = new HashMap<String, OtxChild>();
    static {
        m_namesToOtxChilds.put("imports", OtxChild.IMPORTS);
        m_namesToOtxChilds.put("declarations", OtxChild.DECLARATIONS);
        m_namesToOtxChilds.put("validities", OtxChild.VALIDITES);
        m_namesToOtxChilds.put("signatures", OtxChild.SIGNATURES);
        m_namesToOtxChilds.put("procedures", OtxChild.PROCEDURES);
    }

    private enum OtxChild
    {
        IMPORTS
        , DECLARATIONS
        , VALIDITES
        , SIGNATURES
        , PROCEDURES;
    }

    public OtxRootTransformer(AbstractConversionData conversionData)
    {
        super(conversionData);
    }

    public boolean convert(Document srcDocument) throws ConversionError
    {
        getConvData().setPostValidate(true);
        Element srcOtxRoot = srcDocument.getDocumentElement();
        Element destOtxRoot = createRootElement(srcOtxRoot);
        processOtxAttributes(destOtxRoot, srcOtxRoot);
        appendChilds(destOtxRoot, srcOtxRoot, null, null, null);
        addNewDeclarations();
        // The imports element used here can be the one doTransform recorded via setImportsDest
        // while the children were copied, so this must come after appendChilds.
        addNewImports();
        postProcessSchemaLocation(destOtxRoot, srcOtxRoot);
        return getConvData().postValidate();
    }

    private void postProcessSchemaLocation(Element destOtxRoot, Element srcOtxRoot)
    {
        Attr schemaLocation = srcOtxRoot.getAttributeNodeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation");
        if (schemaLocation != null) {
            Set<String> allUsedNamespaces = getConvData().getUsedNamespaces();
            String nsLocValues = schemaLocation.getNodeValue();
            // The attribute holds whitespace-separated pairs of namespace and schema location.
            String[] nsLocParts = nsLocValues.split("\\s+");
            String newNsLocValues = "";
            // start at 1 so the namespace preceding each schema location (i-1) can be read
            for (int i = 1; i < nsLocParts.length; i++) {
                String locPart = nsLocParts[i];
                String locPartLowerCaseName = locPart.toLowerCase();
                // Lowercasing makes the ".xsd" and auxiliary-schema checks case-insensitive.
                if (locPartLowerCaseName.endsWith(".xsd") && !locPartLowerCaseName.contains(UNUSED_AUXILIARY_SCHEMA)) {

                    String srcNSLocPart = nsLocParts[i-1];

                    String destNSUrlLocPart = getConvData().getDestNameSpaceFromSourceNameSpace(srcNSLocPart);
                    String destSchemaLocationLocPart = null;
                    // With no destination namespace for this source namespace, the original pair
                    // is kept unchanged.
                    if (destNSUrlLocPart == null || destNSUrlLocPart.isEmpty()) {
                        destNSUrlLocPart = srcNSLocPart;
                        destSchemaLocationLocPart = locPart;
                    }
                    else {
                        destSchemaLocationLocPart =
                            getConvData().getDestSchemaLocationFromDestNameSpace(destNSUrlLocPart);
                        // With a destination namespace but no known schema for it, the old
                        // location is paired with the new namespace.
                        if (destSchemaLocationLocPart == null || destSchemaLocationLocPart.isEmpty()) {
                            destSchemaLocationLocPart = locPart;
                        }

                    }

                    newNsLocValues = newNsLocValues + destNSUrlLocPart + " "+ destSchemaLocationLocPart + " ";
                    // Taken out of the used set so the following loop does not list this namespace
                    // a second time.
                    allUsedNamespaces.remove(destNSUrlLocPart);
                }
            }

            // Used namespaces not yet listed are appended only when a schema location is known for
            // them; the rest are skipped.
            for(String destNameSpace : allUsedNamespaces) {
                String destSchemaLocation = getConvData().getDestSchemaLocationFromDestNameSpace(destNameSpace);
                if (destSchemaLocation == null || destSchemaLocation.isEmpty()) {
                    continue;
                }
                newNsLocValues = newNsLocValues + destNameSpace + " "+ destSchemaLocation + " ";
            }
            // Each pair is written with a trailing space; the last one is trimmed here.
            if (newNsLocValues.endsWith(" ")) {
                newNsLocValues = newNsLocValues.substring(0, newNsLocValues.length() - 1);
            }

            destOtxRoot.setAttributeNS(
                schemaLocation.getNamespaceURI(), schemaLocation.getNodeName(),newNsLocValues);
        }
    }

    private void addNewDeclarations()
    {
        // Variable types are changed before the new variables are read; a declarations element is
        // fetched or created only for procedures that have new variables.
        for (Procedure procedure : getConvData().m_procedures.values()) {

            procedure.changeVarTypes();
            Map<String, Element> newVars = procedure.getNewVariables();
            if (newVars.isEmpty()) {
                continue;
            }
            Element declarations = procedure.getOrCreateDeclarationsDest(
                getDestDoc(), getConvData().getCoreDestNameSpace(), getConvData().getCoreDestPrefix());
            for (Entry<String, Element> newVar : newVars.entrySet()) {
                declarations.appendChild(
                    createNewVariableDeclaration(newVar.getKey(),newVar.getValue()));

            }
        }
    }

    private void addNewImports()
    {
        Map<String, Element> newImports = getConvData().getNewImports();
        // Returning early leaves the document without an imports element when nothing new was
        // imported.
        if (newImports.isEmpty()) {
            return;
        }
        Element importsDest = getConvData().getOrCreateImportsDest();
        for (Element newImport : newImports.values()) {
            importsDest.appendChild(newImport);
        }
    }

    private Element createRootElement(Element srcOtxRoot)
    {
        // The root keeps the source root's qualified name, prefix included, but is placed in the
        // core destination namespace and registered as the destination root.
        Element destRoot = getDestDoc().createElementNS(getCoreDestNameSpace(), srcOtxRoot.getNodeName());
        getDestDoc().appendChild(destRoot);
        getConvData().setOtxDestRoot(destRoot);
        return destRoot;
    }


    @Override
    protected boolean doTransform(Element elementSrc, Element parentDest, Element newDomElement)
    {
        String key = elementSrc.getLocalName();
        // Names not in the map, and every section, fall through to returning false, so the element
        // is never claimed here.
        OtxChild typeOfChild = m_namesToOtxChilds.get(key);
        if (typeOfChild != null) {
            switch (typeOfChild) {
                // Cases fall through on purpose. Imports record their destination and jump to
                // default. Declarations also register global names and the sibling after imports.
                // Validities do the last two. Signatures and procedures only set that sibling.
                case IMPORTS:
                    getConvData().setImportsDest(elementSrc, newDomElement);
                default:
                    return false;
                case DECLARATIONS:
                    getConvData().setGlobalDeclDest(newDomElement);
                    //no break here because we can set VALIDITES directly
                case VALIDITES:
                    getConvData().addGlobalNames(elementSrc);
                case SIGNATURES:
                case PROCEDURES:
                    getConvData().setSiblingAfterImportsDest(newDomElement);
            }
        }
        return false;
    }

    /**
     * Exposes the set of new imports held in the conversion data.
     */
    public Set<String> getNewImports()
    {
      return this.getConvData().getNewImportsSet();
    }

}
