/*
 * Rewrites an ISO IsFile term as an STX LogicAnd of FileExists on the path and LogicNot of
 * IsDirectory on that same path. The constructor registers the instance for IsFile.
 * processElementChild converts the single ISO path child twice: once as the file operand and once
 * as the directory operand.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms ISO IsFile to STX FileExists and not IsDirectory.
 */
public class IsFileTransformer extends BaseTransformer {

	public IsFileTransformer(final ConversionData convData) {
		super(convData);
		convData.addTransformerByType(this, "IsFile");
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		stxElement.setAttributeNode(createXsiTypeAttr("LogicAnd"));
		Element child = createTermElement(stxElement, filePrefix + "FileExists");
		Element oldPath = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/File", "path");
		Element newPath = getDestDoc().createElementNS(fileUri, filePrefix + "file");
		getConvData().findFittingTransformer(oldPath).addElementChild(child, oldPath, newPath);
		Element not = createTermElement(stxElement, "LogicNot");
		// Putting IsDirectory inside the LogicNot makes the whole term read as "exists and is not
		// a directory".
		child = createTermElement(not, filePrefix + "IsDirectory");
		newPath = getDestDoc().createElementNS(fileUri, filePrefix + "directory");
		getConvData().findFittingTransformer(oldPath).addElementChild(child, oldPath, newPath);
	}
}
