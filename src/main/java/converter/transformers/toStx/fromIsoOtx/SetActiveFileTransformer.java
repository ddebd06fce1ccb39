/*
 * Converts ISO FlashPlus SetActiveFile to Flash SetActiveFilename. It sets the new xsi type and
 * then converts three ISO children in order: session, block and filePath. Each is handed to
 * whichever transformer fits it, together with a new Flash element to fill under stxElement.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms ISO SetActiveFile to STX SetActiveFilename.
 */
public class SetActiveFileTransformer extends BaseTransformer {

	public SetActiveFileTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByType(this, "SetActiveFile");
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		String flashUri = "http://www.softing.com/SOTX/3.0.0/Flash";
		String flashPrefix = resolveNamespace(flashUri);
		// The xsi type is a prefixed name built from the prefix that resolveNamespace returns for
		// the Flash URI.
		stxElement.setAttributeNode(createXsiTypeAttr(flashPrefix + "SetActiveFilename"));
		Element oldSession = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/FlashPlus", "session");
		Element newSession = getDestDoc().createElementNS(flashUri, flashPrefix + "session");
		getConvData().findFittingTransformer(oldSession).addElementChild(stxElement, oldSession, newSession);
		Element oldBlock = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/FlashPlus", "block");
		Element newBlock = getDestDoc().createElementNS(flashUri, flashPrefix + "block");
		getConvData().findFittingTransformer(oldBlock).addElementChild(stxElement, oldBlock, newBlock);
		// filePath is the only child that changes name: it becomes path, while session and block
		// keep their names.
		Element oldFilePath = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/FlashPlus", "filePath");
		Element newFilePath = getDestDoc().createElementNS(flashUri, flashPrefix + "path");
		getConvData().findFittingTransformer(oldFilePath).addElementChild(stxElement, oldFilePath, newFilePath);
	}
}
