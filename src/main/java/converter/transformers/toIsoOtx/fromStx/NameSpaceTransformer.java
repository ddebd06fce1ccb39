/*
 * Chooses the destination namespace and prefix for source types that move to a different ISO
 * namespace. getNewPrefixAndNS checks the type name against six static sets. The sets are filled
 * once in the static initializer and are only read afterwards. Any type not listed falls back to
 * the base class's choice. The nested NameSpace class holds the type names and namespace URIs that
 * most of these sets and branches use.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseNameSpaceTransformer;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class NameSpaceTransformer extends BaseNameSpaceTransformer {

    /**
     * Constants grouped by target set: type names first, then the namespace URIs the matching sets
     * map to.
     */
    public class NameSpace{
        // TO_DATA_TYPE ENTRIES
        public final static String ENUMERATION_TERM = "EnumerationTerm";
        public final static String GET_ENUMERATION_BY_NAME = "GetEnumerationByName";
        public final static String GET_ENUMERATION_BY_VALUE = "GetEnumerationByValue";
        public final static String ENUMERATION_CONTAINS_NAME = "EnumerationContainsName";
        public final static String ENUMERATION_CONTAINS_VALUE = "EnumerationContainsValue";
        public final static String ENUMERATION_GET_ENTRY_LIST = "EnumerationGetEntryList";
        public final static String STRUCTURE_CREATE = "StructureCreate";
        public final static String STRUCTURE_VALUE = "StructureValue";
        public final static String ENUMERATION_VALUE = "EnumerationValue";
        public final static String ENUMERATION_LITERAL = "EnumerationLiteral";
        public final static String STRUCTURE_COPY = "StructureCopy";
        public final static String STRUCTURE_TERM = "StructureTerm";
        public final static String STRUCTURE_VARIABLE = "StructureVariable";
        public final static String ENUMERATION_VARIABLE = "EnumerationVariable";
        public final static String USER_DEFINED_TYPE = "UserDefinedType";
        public final static String STRUCTURE = "Structure";
        public final static String ENUMERATION_SIGNATURE = "EnumerationSignature";
        public final static String ENUMERATION_ELEMENT_DECLARATIONS = "EnumerationElementDeclarations";
        public final static String ENUMERATION_ELEMENT_DECLARATION_BASE = "EnumerationElementDeclarationBase";
        public final static String ENUMERATION_ELEMENT_DECLARATION = "EnumerationElementDeclaration";
        public final static String ENUMERATION = "Enumeration";
        public final static String DATATYPE_SIGNATURE = "DatatypeSignature";
        public final static String DATATYPE_ELEMENT_DECLARATIONS = "DatatypeElementDeclarations";
        public final static String DATATYPE_ELEMENT_DECLARATION = "DatatypeElementDeclaration";

        //TO_UTIL
        public final static String LIST_INDEX_OF = "ListIndexOf";
        public final static String LIST_REVERSE = "ListReverse";
        public final static String LIST_SORT = "ListSort";
        public final static String IS_INITIALIZED = "IsInitialized";
        public final static String MIN = "Min";
        public final static String MAX = "Max";
        public final static String STRING_FORMAT = "StringFormat";
        public final static String STRING_FORMAT_EXCEPTION = "StringFormatException";
        public final static String GET_RANDOM_NUMBER = "GetRandomNumber";

        //TO_FLASHPLUS
        public final static String IS_LATE_BOUND = "IsLateBound";
        public final static String GET_FLASH_DATA_FILE_NAMES = "GetFlashDataFileNames";
        public final static String GET_ACTIVE_FILENAME = "GetActiveFilename";

        //NameSpaces
        public final static String DATATYPE = "http://iso.org/OTX/1.0.0/DataType";
        public final static String UTIL = "http://iso.org/OTX/1.0.0/Util";
        public final static String EVENTPLUS = "http://iso.org/OTX/1.0.0/EventPlus";
        public final static String FLASHPLUS = "http://iso.org/OTX/1.0.0/FlashPlus";
    }


    /**
     * Type names that move to the DataType namespace, such as enumeration and structure
     * declarations, variables and terms.
     */
    private static final Set<String> TO_DATATYPES = new HashSet<>();

    /**
     * Type names that move to the Util namespace.
     */
    private static final Set<String> TO_UTIL = new HashSet<>();

    /**
     * Type names that move to the FlashPlus namespace.
     */
    private static final Set<String> TO_FLASHPLUS = new HashSet<>();

    /**
     * Type names that move to the EventPlus namespace.
     */
    private static final Set<String> TO_EVENTPLUS = new HashSet<>();

    /**
     * Type names that move to the DiagComPlus namespace.
     */
    private static final Set<String> TO_DIAGCOMPLUS = new HashSet<>();

    /**
     * Type names that move to the DiagDataBrowsingPlus namespace.
     */
    private static final Set<String> TO_DIAGDATABROWSINGPLUS = new HashSet<>();



    public NameSpaceTransformer(AbstractConversionData convData) {
        super(convData);
    }

    /**
     * Passes straight to the base class. This class changes behaviour only in getNewPrefixAndNS.
     */
    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        super.processElementChild(srcElem, destElem);
    }

    @Override
    protected BaseNameSpaceTransformer.GetNewPrefixAndNSResult getNewPrefixAndNS(Element srcElem, Element elementToInsert, String srcType, String sourcePrefix, String sourceNameSpace) {
        // Matching uses srcType alone; sourcePrefix and sourceNameSpace are only passed on to the
        // base class. The sets are checked in this order and the first hit wins, so a name added
        // to two sets takes the earlier one. For example, StringFormat is found in TO_UTIL and
        // gets the Util namespace.
        String destNs;
        if (TO_DATATYPES.contains(srcType)) {
            destNs = NameSpace.DATATYPE;
        } else if (TO_UTIL.contains(srcType)) {
            destNs = NameSpace.UTIL;
        } else if (TO_EVENTPLUS.contains(srcType)) {
            destNs = NameSpace.EVENTPLUS;
        } else if (TO_FLASHPLUS.contains(srcType)) {
            destNs = NameSpace.FLASHPLUS;
        } else if (TO_DIAGCOMPLUS.contains(srcType)) {
            // These two URIs are written here directly rather than taken from NameSpace constants.
            destNs = "http://iso.org/OTX/1.0.0/DiagComPlus";
        } else if (TO_DIAGDATABROWSINGPLUS.contains(srcType)) {
            destNs = "http://iso.org/OTX/1.0.0/DiagDataBrowsingPlus";
        }
        else return super.getNewPrefixAndNS(srcElem, elementToInsert, srcType, sourcePrefix, sourceNameSpace);

        // The prefix comes from resolveNamespace for the chosen URI, so each moved element gets
        // whatever prefix that namespace maps to in the destination document.
        String destPrefix = resolveNamespace(destNs);
        // Every path that reaches this point passes true together with the chosen namespace and
        // prefix. Unmatched types have already returned through the base class.
        return new BaseNameSpaceTransformer.GetNewPrefixAndNSResult(true, destNs, destPrefix);
    }


    static {
        // Keys are compared exactly against srcType, so spelling and case must match.
        TO_DATATYPES.add(NameSpace.DATATYPE_ELEMENT_DECLARATION);
        TO_DATATYPES.add(NameSpace.DATATYPE_ELEMENT_DECLARATIONS);
        TO_DATATYPES.add(NameSpace.DATATYPE_SIGNATURE);
        TO_DATATYPES.add(NameSpace.ENUMERATION);
        TO_DATATYPES.add(NameSpace.ENUMERATION_ELEMENT_DECLARATION);
        TO_DATATYPES.add(NameSpace.ENUMERATION_ELEMENT_DECLARATION_BASE);
        TO_DATATYPES.add(NameSpace.ENUMERATION_ELEMENT_DECLARATIONS);
        TO_DATATYPES.add(NameSpace.ENUMERATION_SIGNATURE);
        TO_DATATYPES.add(NameSpace.STRUCTURE);
        TO_DATATYPES.add(NameSpace.USER_DEFINED_TYPE);
        TO_DATATYPES.add(NameSpace.ENUMERATION_VARIABLE);
        TO_DATATYPES.add(NameSpace.STRUCTURE_VARIABLE);
        TO_DATATYPES.add(NameSpace.ENUMERATION_CONTAINS_NAME);
        TO_DATATYPES.add(NameSpace.ENUMERATION_CONTAINS_VALUE);
        TO_DATATYPES.add(NameSpace.ENUMERATION_GET_ENTRY_LIST);
        TO_DATATYPES.add(NameSpace.ENUMERATION_LITERAL);
        TO_DATATYPES.add(NameSpace.ENUMERATION_TERM);
        TO_DATATYPES.add(NameSpace.ENUMERATION_VALUE);
        TO_DATATYPES.add(NameSpace.GET_ENUMERATION_BY_NAME);
        TO_DATATYPES.add(NameSpace.GET_ENUMERATION_BY_VALUE);
        TO_DATATYPES.add(NameSpace.STRUCTURE_COPY);
        TO_DATATYPES.add(NameSpace.STRUCTURE_CREATE);
        TO_DATATYPES.add(NameSpace.STRUCTURE_TERM);
        TO_DATATYPES.add(NameSpace.STRUCTURE_VALUE);

        // Util receives list helpers, minimum and maximum, string formatting and its exception,
        // random numbers and the initialization check.
        TO_UTIL.add(NameSpace.LIST_INDEX_OF);
        TO_UTIL.add(NameSpace.LIST_REVERSE);
        TO_UTIL.add(NameSpace.LIST_SORT);
        TO_UTIL.add(NameSpace.IS_INITIALIZED);
        TO_UTIL.add(NameSpace.MAX);
        TO_UTIL.add(NameSpace.MIN);
        TO_UTIL.add(NameSpace.STRING_FORMAT);
        TO_UTIL.add(NameSpace.STRING_FORMAT_EXCEPTION);
        TO_UTIL.add(NameSpace.GET_RANDOM_NUMBER);

        // FlashPlus receives the late-bound check and the flash data file name lookups.
        TO_FLASHPLUS.add(NameSpace.IS_LATE_BOUND);
        TO_FLASHPLUS.add(NameSpace.GET_FLASH_DATA_FILE_NAMES);
        TO_FLASHPLUS.add(NameSpace.GET_ACTIVE_FILENAME);

        // The last three sets use string literals rather than NameSpace constants, so their
        // spelling must be kept in step with the source type names by hand.
        TO_EVENTPLUS.add("DeepMonitorChangeEventSource");
        TO_EVENTPLUS.add("IsDeepMonitorChangeEvent");

        TO_DIAGCOMPLUS.add("ExecuteHexDiagServiceFunctional");
        TO_DIAGCOMPLUS.add("StopCommunication");
        TO_DIAGCOMPLUS.add("StartCommunication");

        // Only the integer, float and text table parameter checks move to DiagDataBrowsingPlus.
        // Other parameter type checks keep the base class's namespace.
        TO_DIAGDATABROWSINGPLUS.add("IsIntegerParameter");
        TO_DIAGDATABROWSINGPLUS.add("IsFloatParameter");
        TO_DIAGDATABROWSINGPLUS.add("IsTextTableParameter");

    }

}
