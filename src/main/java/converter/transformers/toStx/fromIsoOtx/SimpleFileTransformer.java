package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transformers the ISO File types ReadLine, IsEndOfFileReached, WriteBytes, WriteLine, CloseFile and FileException.<br>
 * ReadLine => ReadLine (handle => file), IsEndOfFileReached => EndOfFileReached (handle => file),
 * WriteBytes => WriteBytes (handle => file, value => bytes), WriteLine => WriteLine (handle => file, value => text),
 * CloseFile => CloseFile (handle => file), FileException => FileException (no core interface child)
 */
public class SimpleFileTransformer extends BaseTransformer {

	private static final String END_OF_FILE_REACHED = "EndOfFileReached";
	private static final String IS_END_OF_FILE_REACHED = "IsEndOfFileReached";
	private static final String CLOSE_FILE = "CloseFile";
	private static final String READ_LINE = "ReadLine";
	private static final String WRITE_LINE = "WriteLine";
	private static final String WRITE_BYTES = "WriteBytes";
	private static final String FILE_EXCEPTION = "FileException";

	public SimpleFileTransformer(final ConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, CLOSE_FILE, IS_END_OF_FILE_REACHED, READ_LINE, WRITE_BYTES, WRITE_LINE, FILE_EXCEPTION);
	}

	/**
	 * Matching uses the namespace bound to the xsi:type prefix, so the same type names from other
	 * packages are not claimed. For example, file:ReadLine matches only if the prefix file
	 * resolves to the ISO File namespace. An unprefixed type uses the default namespace.
	 */
	@Override
	public boolean isFittingTransformer(Element element) {
		String xsiType = getXsiTypeWithPrefix(element);
		String prefix;
		if (xsiType.indexOf(":") < 0)
			prefix = null;
		else
			prefix = xsiType.substring(0, xsiType.indexOf(":"));
		return "http://iso.org/OTX/1.0.0/File".equals(element.lookupNamespaceURI(prefix)); 
	}
	
	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		String xsiType = getXsiType(otxElement);
		// FileException has no handle child, so only its type is set.
		if (xsiType.equals(FILE_EXCEPTION)) {
			stxElement.setAttributeNode(createXsiTypeAttr(filePrefix + xsiType));
			return;
		}
		// IsEndOfFileReached is the only renamed type; all others keep their ISO names in the STX
		// File namespace.
		if (xsiType.equals(IS_END_OF_FILE_REACHED))
			xsiType = END_OF_FILE_REACHED;
		stxElement.setAttributeNode(createXsiTypeAttr(filePrefix + xsiType));
		Element oldHandle = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/File", "handle");
		Element newHandle = getDestDoc().createElementNS(fileUri, filePrefix + "file");
		// handle becomes file and is converted without a null check.
		getConvData().findFittingTransformer(oldHandle).addElementChild(stxElement, oldHandle, newHandle);
		// WriteBytes and WriteLine also have a value child, which becomes bytes or text respectively.
		if (xsiType.equals(WRITE_BYTES) || xsiType.equals(WRITE_LINE)) {
			Element oldValue = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/File", "value");
			Element newValue;
			if (xsiType.equals(WRITE_BYTES))
				newValue = getDestDoc().createElementNS(fileUri, filePrefix + "bytes");
			else
				newValue = getDestDoc().createElementNS(fileUri, filePrefix + "text");
			getConvData().findFittingTransformer(oldValue).addElementChild(stxElement, oldValue, newValue);
		}
	}
}
