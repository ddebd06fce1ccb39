/*
 * Maps both OpenFileForWrite and OpenFileForRead to STX OpenFile, which tells them apart by a
 * readOnly flag. The flag comes from the ISO xsi type. The path child is always converted,
 * encoding and append only when they are present, and readOnly is written directly.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms ISO OpenFileForWrite and OpenFileForRead to STX OpenFile.
 */
public class OpenFileTransformer extends BaseTransformer {

	public OpenFileTransformer(final ConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "OpenFileForWrite", "OpenFileForRead");
	}

	@Override
	protected void processElementChild(Element otxElement, Element stxElement) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		String otxFileUri = "http://iso.org/OTX/1.0.0/File";
		String readOnly;
		// Any type other than OpenFileForWrite gives readOnly "true". The constructor registers
		// only one other type, OpenFileForRead.
		if (getXsiType(otxElement).equals("OpenFileForWrite"))
			readOnly = "false";
		else
			readOnly = "true";
		stxElement.setAttributeNode(createXsiTypeAttr(filePrefix + "OpenFile"));
		Element oldElement = getChildElement(otxElement, otxFileUri, "path");
		Element newElement = getDestDoc().createElementNS(fileUri, filePrefix + "path");
		getConvData().findFittingTransformer(oldElement).addElementChild(stxElement, oldElement, newElement);
		// ISO has no readOnly child to convert, so a BooleanLiteral is built and appended here.
		newElement = getDestDoc().createElementNS(fileUri, filePrefix + "readOnly");
		newElement.setAttribute("value", readOnly);
		newElement.setAttribute("xsi:type", "BooleanLiteral");
		stxElement.appendChild(newElement);
		Element oldEncoding = getChildElement(otxElement, otxFileUri, "encoding");
		// encoding and append are optional in the ISO input. When one is absent, no STX
		// counterpart is created.
		if (oldEncoding != null) {
			Element newEncoding = getDestDoc().createElementNS(fileUri, filePrefix + "encoding");
			getConvData().findFittingTransformer(oldEncoding).addElementChild(stxElement, oldEncoding, newEncoding);
		}
		Element oldAppend = getChildElement(otxElement, otxFileUri, "append");
		if (oldAppend != null) {
			Element newAppend = getDestDoc().createElementNS(fileUri, filePrefix + "append");
			getConvData().findFittingTransformer(oldAppend).addElementChild(stxElement, oldAppend, newAppend);
		}
	}

}
