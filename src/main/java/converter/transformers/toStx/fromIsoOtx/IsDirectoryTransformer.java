/*
 * Moves an IsDirectory term into the destination File namespace, keeping the source type name
 * behind the File prefix. The ISO File path child is converted into a new directory element by
 * that child's fitting transformer.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class IsDirectoryTransformer extends BaseTransformer
{
	public IsDirectoryTransformer(ConversionData convData)
	{
		super(convData);
		convData.addTransformerByType(this, "IsDirectory");
	}

	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		String namespace = "http://www.softing.com/SOTX/3.0.0/File";

		String prefix = resolveNamespace(namespace);

		destElem.setAttributeNode(createXsiTypeAttr(prefix + getXsiType(sourceElem)));

		// The path child is fetched without a null check, so it is expected to be present.
		Element childElementPath = getChildElement(sourceElem,
				"http://iso.org/OTX/1.0.0/File", "path");
		Element directoryElement = getDestDoc().createElementNS(namespace, prefix + "directory");
		getConvData().findFittingTransformer(childElementPath).addElementChild(destElem, childElementPath, directoryElement);
	}
}
