/*
 * Re-types a DeepMonitorChangeEventSource element into the EventPlus namespace, keeping its
 * attributes other than xsi:type and copying its children with the default namespace mapping.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseNameSpaceTransformer;

import org.w3c.dom.Element;

public class DeepMonitorChangeEventSourceTransformer extends BaseNameSpaceTransformer {

	public DeepMonitorChangeEventSourceTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "DeepMonitorChangeEventSource");
	}

	protected void processElementChild(Element srcEl, Element destEl) {
		addAttrsWithoutXsiType(destEl, srcEl);
		
		// The first value from the source xsi:type information becomes the local type name placed
		// under the EventPlus prefix.
		String evName = getInformationFromXsi(srcEl)[0];
		destEl.setAttributeNode(createXsiTypeAttr(resolveNamespace("http://iso.org/OTX/1.0.0/EventPlus") + evName));
		
		appendChilds(destEl, srcEl, null, null, null);
	}
	
}
