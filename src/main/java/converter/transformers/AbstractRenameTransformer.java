/*
 * Copies a source element into its destination element under a new xsi:type, taken from a
 * subclass-supplied map from old type names to a new name and namespace. Subclasses fill that map
 * with put or putDatatype. processElementChild looks up the source xsi:type, writes the new type
 * and carries attributes and children over into the new namespace.
 */
package converter.transformers;

import java.util.Map;

import org.w3c.dom.Element;

public abstract class AbstractRenameTransformer extends BaseTransformer {
    
    protected static void put(Map<String, String[]> renameMap, String oldName, String newName, String newNS) {
        renameMap.put(oldName, new String[] {newName, newNS});
    }

    /**
     * Registers three entries at once: for example, old "A" to new "B" also maps "AValue" to
     * "BValue" and "AVariable" to "BVariable", all in the same namespace.
     */
    protected static void putDatatype(Map<String, String[]> renameMap, String oldName, String newName, String newNS) {
        renameMap.put(oldName, new String[] {newName, newNS});
        renameMap.put(oldName + "Value", new String[] {newName + "Value", newNS});
        renameMap.put(oldName + "Variable", new String[] {newName + "Variable", newNS});
    }
    
    public AbstractRenameTransformer(AbstractConversionData conversionData) {
        super(conversionData);
    }

    protected abstract Map<String, String[]> getRenameMap();
    
    @Override
    protected final void processElementChild(Element src_element, Element elemToInsert) {
        String xsitype = getXsiType(src_element);
        
        String[] oldNew = getRenameMap().get(xsitype);
        
        addAttrsWithoutXsiType(elemToInsert, src_element);
        // Each map value holds the new name at index 0 and the namespace at index 1, while
        // setXsiType takes the namespace first.
        setXsiType(elemToInsert, oldNew[1], oldNew[0]);
        appendChilds(elemToInsert, src_element, oldNew[1], resolveNamespace(oldNew[1]), null);
    }
}
