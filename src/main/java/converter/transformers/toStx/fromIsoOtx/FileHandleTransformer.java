/*
 * Maps the six file-handle types into the destination File namespace by replacing FileReadHandle
 * or FileWriteHandle in the type name with File. For example, FileReadHandleVariable becomes
 * FileVariable and FileWriteHandle becomes File; other attributes and children are copied.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class FileHandleTransformer extends BaseTransformer
{

	public FileHandleTransformer(ConversionData convData)
	{
		super(convData);
		convData.addTransformerByTypes(this,
				"FileReadHandle",
				"FileReadHandleVariable",
				"FileReadHandleValue",
				"FileWriteHandle",
				"FileWriteHandleVariable",
				"FileWriteHandleValue");
	}

	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		addAttrsWithoutXsiType(destElem, sourceElem);
		setXsiType(destElem, "http://www.softing.com/SOTX/3.0.0/File", getXsiType(sourceElem)
				.replace("FileReadHandle", "File")
				.replace("FileWriteHandle", "File"));
		appendChilds(destElem, sourceElem, null, null, null);
	}
}
