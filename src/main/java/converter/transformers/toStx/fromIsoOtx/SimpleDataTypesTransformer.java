/*
 * Moves EnumerationLiteral and GetEnumerationByName into the core STX namespace through the
 * xsi-type base class. The one extra step is in doTransform, which renames a child to "name" when
 * the ISO element is named elementName.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

/**
 * Transformers the ISO types EnumerationLiteral and GetEnumerationByName to STX types in the core namespace.
 */
public class SimpleDataTypesTransformer extends AbstractXsiTypeTransformer {

	public SimpleDataTypesTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "EnumerationLiteral", "GetEnumerationByName");
	}

	@Override
	public String getDestNameSpace() {
		return getCoreDestNameSpace();
	}

	@Override
	protected boolean doTransform(Element otxElement, Element stxElement, Element child) {
		String coreNsUri = child.getNamespaceURI();
		// The test is on the ISO element's local name, not the child's. The renamed child keeps
		// its own namespace URI.
		if (otxElement.getLocalName().equals("elementName"))
			getDestDoc().renameNode(child, coreNsUri, resolveNamespace(coreNsUri) + "name");
		return false;
	}

}
