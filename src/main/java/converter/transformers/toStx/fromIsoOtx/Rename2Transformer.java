/*
 * Renames four ISO types whose STX equivalents sit in different namespaces. Load and Save go to
 * the Persistence namespace, and ListIndexOfAny and Compare go to the core namespace. The element
 * keeps its non-type attributes, gets the new xsi type, and has its children appended in the
 * destination namespace. For LoadPersistent, the isLoaded child is then moved to the end.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Transformers all OTX types which were renamed and are not in the same OTX package.<br>
 */
public class Rename2Transformer extends BaseTransformer {
	private static final String LOAD_ISO = "Load";
	private static final String LOAD_STX = "LoadPersistent";
	private static final String SAVE_ISO = "Save";
	private static final String SAVE_STX = "StorePersistent"; 
	private static final String INDICESOF_ISO = "ListIndexOfAny";
	private static final String INDICESOF_STX = "ListIndicesOf"; 
	private static final String COMPARE_ISO = "Compare";
	private static final String ISEQUAL_STX = "IsEqual";

    /**
     * Maps the ISO xsi type to the STX xsi type. For example, Compare becomes IsEqual.
     */
    private final static Map<String, String> TYPE_MAP = new HashMap<String, String>();
    static {
        TYPE_MAP.put(LOAD_ISO, LOAD_STX);
        TYPE_MAP.put(SAVE_ISO, SAVE_STX);
        TYPE_MAP.put(INDICESOF_ISO, INDICESOF_STX);
        TYPE_MAP.put(COMPARE_ISO, ISEQUAL_STX);
    }

	public Rename2Transformer(final AbstractConversionData convData) {
		super(convData);
        convData.addTransformerByTypes(this, LOAD_ISO, SAVE_ISO, INDICESOF_ISO, COMPARE_ISO);
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		String newXsiType = TYPE_MAP.get(getXsiType(otxElement));
        String destNsUri = null;
        // The destination namespace depends on which STX name was chosen, not on the ISO name.
        if (newXsiType.equals(LOAD_STX) || newXsiType.equals(SAVE_STX))
			destNsUri = "http://www.softing.com/SOTX/3.0.0/Persistence";
		else if (newXsiType.equals(INDICESOF_STX) 
				|| newXsiType.equals(ISEQUAL_STX))
			destNsUri = getCoreDestNameSpace();
		String destPrefix = resolveNamespace(destNsUri);

		addAttrsWithoutXsiType(stxElement, otxElement);
		setXsiType(stxElement, destNsUri, newXsiType);  
		appendChilds(stxElement, otxElement, destNsUri, destPrefix, null);
		if (newXsiType.equals(LOAD_STX)) {
			// Appending a node that is already a child moves it. This leaves isLoaded as the last
			// child of stxElement.
			Element newIsLoadedElement = getChildElement(stxElement, destNsUri, "isLoaded");
			if (newIsLoadedElement != null)
				stxElement.appendChild(newIsLoadedElement);
		}
	}
}
