/*
 * Copies a source element into its destination element and rewrites the prefix of its xsi:type
 * through the conversion data's prefix and namespace tables. getInformationFromXsi splits the
 * source type into local name, prefix and source namespace. getNewPrefixAndNS picks the
 * destination namespace and prefix, and subclasses can override it. processElementChild then
 * writes the new xsi:type and appends the children, passing the new namespace down only when the
 * result marks it as changed.
 */
package converter.transformers;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class BaseNameSpaceTransformer extends BaseTransformer {

    public BaseNameSpaceTransformer(AbstractConversionData conversionData) {
        super(conversionData);
    }
    
    protected String[] getInformationFromXsi(Element srcElement) {
        // Returns a three-element array: the local type name, the source prefix and the source
        // namespace.
        String srcType       = getXsiTypeWithPrefix(srcElement);
        String sourcePrefix  = "";
        int    indexOfColon  = srcType.indexOf(":");
        // For example, "p:Foo" splits into "Foo" and "p". A type without a colon keeps its full
        // text and an empty prefix.
        if (indexOfColon >= 0) {
            sourcePrefix = srcType.substring(0, indexOfColon);
            srcType      = srcType.substring(indexOfColon + 1, srcType.length());
        }
        String sourceNameSpace = getConvData().getSourceNameSpaceFromSourcePrefix(sourcePrefix);
        String result[] = {srcType, sourcePrefix, sourceNameSpace};
        return result;
    }
    
    @Override
    protected void processElementChild(Element srcElement, Element elementToInsert) {
        addAttrsWithoutXsiType(elementToInsert, srcElement);
        
        String[] xsiInfo = getInformationFromXsi(srcElement);
        String srcType       = xsiInfo[0];
        String sourcePrefix  = xsiInfo[1];
        String sourceNameSpace = xsiInfo[2];
        
        GetNewPrefixAndNSResult nsChanged = getNewPrefixAndNS(srcElement, elementToInsert, srcType, sourcePrefix, sourceNameSpace);

        Attr  type           = createXsiTypeAttr(nsChanged.m_newPrefix + srcType);
        elementToInsert.setAttributeNode(type);

        // The base getNewPrefixAndNS always reports no change, so children get null namespace and
        // prefix here. Only an override that reports a change renames the children.
        if (nsChanged.m_nameSpaceChanged == false) {
        	nsChanged.m_newNS     = null;
        	nsChanged.m_newPrefix = null;
        }
        appendChilds(elementToInsert, srcElement, nsChanged.m_newNS, nsChanged.m_newPrefix, null);
    }

    /**
     * Bundles the destination namespace and prefix with a flag telling processElementChild whether
     * to apply them to the children.
     */
    protected class GetNewPrefixAndNSResult {
        public boolean m_nameSpaceChanged;
        public String  m_newNS;
        public String  m_newPrefix;
    
        public GetNewPrefixAndNSResult(boolean nameSpaceChanged, String newNS, String newPrefix) {
            m_nameSpaceChanged = nameSpaceChanged;
            m_newNS            = newNS;
            m_newPrefix        = newPrefix;
        }
    }
    
    protected GetNewPrefixAndNSResult getNewPrefixAndNS(Element srcElement, Element elementToInsert, String srcType, String sourcePrefix, String sourceNameSpace) {
    	// TODO: what to do if not found in work ns, should we show error
        String[] info = getConvData().getDestNameSpaceAndPrefixFromSourcePrefix(sourcePrefix, true);
        // The returned array holds the destination namespace at index 0 and the prefix at index 1.
        String newNameSpace = info[0];
        String destPrefix   = info[1];
        return new GetNewPrefixAndNSResult(false, newNameSpace, destPrefix);
    }
}
