package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts STX OpenFile into ISO OpenFileForRead or OpenFileForWrite in the File namespace.
 */
public class OpenFileTransformer extends BaseTransformer {

  private final static String READ = "Read";
  private final static String WRITE = "Write";
  private final static String CLOSE_FILE = "CloseFile";
  private final static String END_OF_FILE_REACHED = "EndOfFileReached";
  private final static String OPEN_FILE_FOR_READ = "OpenFileForRead";
  private final static String OPEN_FILE_FOR_WRITE = "OpenFileForWrite";

  public OpenFileTransformer(ConversionData convData) {
    super(convData);

    convData.addTransformerByType(this, "OpenFile");
  }

  @Override
  protected void processElementChild(final Element srcElement, final Element destElement) {
    // The type must be known before the children are processed, because processAppendChild keeps
    // append only for write.
    String newXsiType = this.determineType(srcElement);
    String currNameSpace = "http://iso.org/OTX/1.0.0/File";

    this.setXsiType(destElement, currNameSpace, newXsiType);

    this.processPathChild(srcElement, destElement);
    this.processAppendChild(srcElement, destElement, newXsiType);
    this.processEncodingChild(srcElement, destElement);
  }

  private String determineType(final Element srcElement) {
    Element readOnlyElement = getChildElement(srcElement, null, "readOnly");

    // If the readOnly element is missing the file is opened for read.
    if (readOnlyElement == null) {
      return OPEN_FILE_FOR_READ;
    }

    // A literal readOnly decides directly. Any value other than exactly "false" opens the file for
    // read.
    if (this.getXsiType(readOnlyElement).equals("BooleanLiteral")) {
      if (readOnlyElement.getAttribute("value").equals("false")) {
        return OPEN_FILE_FOR_WRITE;
      } else {
        return OPEN_FILE_FOR_READ;
      }
    }

    // For a non-literal readOnly, the mode is inferred from the enclosing command. The cast
    // requires the OpenFile element's parent to be an element.
    Element parentElement = (Element) srcElement.getParentNode();
    String parentXsiType = this.getXsiType(parentElement);

    // If the file is used by a reading command, it is opened for read.
    if (parentXsiType.startsWith(READ) || parentXsiType.equals(END_OF_FILE_REACHED)) {
      return OPEN_FILE_FOR_READ;
    }

    // If the file is used by a writing command or is closed, it is opened for write.
    if (parentXsiType.startsWith(WRITE) || parentXsiType.equals(CLOSE_FILE)) {
      return OPEN_FILE_FOR_WRITE;
    }

    // Otherwise the type cannot be determined and the file is opened for read.
    getConvData().getLogger().writeWarning(
        "The read/write type of 'OpenFile' could not be determined. Please verify that the converted script works correctly.");

    return OPEN_FILE_FOR_READ;
  }

  private void processPathChild(final Element srcElement, final Element destElement) {
    String currNameSpace = "http://iso.org/OTX/1.0.0/File";
    // Unlike append and encoding, path is assumed to be present and is not null-checked.
    Element srcPath = getChildElement(srcElement, null, "path");
    Document destDoc = getDestDoc();
    String prefix = resolveNamespace(currNameSpace);
    final Element newPath = destDoc.createElementNS(currNameSpace, prefix + "path");

    // Process the path.
    getConvData().findFittingTransformer(srcPath).addElementChild(destElement, srcPath, newPath);
  }

  /**
   * For a read open, a source append child is dropped without any message.
   */
  private void processAppendChild(final Element srcElement, final Element destElement, final String newXsiType) {

    // An append element has to be created when the type OpenFileForWrite is determined and the append element exists
    // in the source.
    if (newXsiType.equals(OPEN_FILE_FOR_WRITE)) {
      Element srcAppend = getChildElement(srcElement, null, "append");

      if (srcAppend != null) {
        String currNameSpace = "http://iso.org/OTX/1.0.0/File";
        Document destDoc = getDestDoc();
        String prefix = resolveNamespace(currNameSpace);
        final Element newAppend = destDoc.createElementNS(currNameSpace, prefix + "append");

        // Process the append child.
        getConvData().findFittingTransformer(srcAppend).addElementChild(destElement, srcAppend, newAppend);
      }
    }
  }

  private void processEncodingChild(final Element srcElement, final Element destElement) {
    Element srcEncoding = getChildElement(srcElement, null, "encoding");

    if (srcEncoding != null) {
      String currNameSpace = "http://iso.org/OTX/1.0.0/File";
      Document destDoc = getDestDoc();
      String prefix = resolveNamespace(currNameSpace);
      final Element newEncoding = destDoc.createElementNS(currNameSpace, prefix + "encoding");

      // Process the encoding child.
      getConvData().findFittingTransformer(srcEncoding).addElementChild(destElement, srcEncoding,
          newEncoding);
    }
  }

}
