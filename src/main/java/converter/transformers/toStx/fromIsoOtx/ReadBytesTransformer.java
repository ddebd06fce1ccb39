/*
 * Converts ISO ReadBytes, whose optional index selects where to read. Without an index, the term
 * is simply retyped as File ReadBytes with file and count children. With an index, four actions
 * are inserted before the term's action, in this order: save the current file pointer, move to the
 * index, read into a temporary ByteField variable, and restore the pointer. The term itself then
 * becomes a ByteFieldValue that reads the temporary variable, so the file position is unchanged
 * afterwards.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms ISO ReadBytes to STX ReadBytes.<br>
 * handle => file, count => count<br>
 * If index is given: backup the file pointer to a variable -> set file pointer to index -> read bytes into a
 * temporary ByteField variable -> set file pointer back to the backup -> use the temporary variable as value.
 */
public class ReadBytesTransformer extends BaseTransformer {

	public ReadBytesTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByType(this, "ReadBytes");
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		Element oldHandle = getChildElement(otxElement, null, "handle");
		Element oldIndex = getChildElement(otxElement, null, "index");
		Element oldCount = getChildElement(otxElement, null, "count");
		// A read without an index happens at the current pointer, so no pointer handling is
		// needed.
		if (oldIndex == null) {
			setXsiType(stxElement, "http://www.softing.com/SOTX/3.0.0/File", "ReadBytes");
			addReadBytesChilds(oldHandle, oldCount, stxElement);
		} else {
			// The backup must be taken before the pointer moves, and the restore must run after
			// the read. The calls below follow that execution order.
			String backupVarName = createFilePointerBackup(stxElement, oldHandle);
			createSetFilePointer(stxElement, oldHandle, oldIndex, null);
			String bytesVarName = createReadBytesAssignment(stxElement, oldHandle, oldCount);
			createSetFilePointer(stxElement, oldHandle, null, backupVarName);
			setXsiType(stxElement, getCoreDestNameSpace(), "ByteFieldValue");
			stxElement.setAttribute("valueOf", bytesVarName);
		}
	}

	/**
	 * Creates a new ByteField variable seeded from "byteFieldTmp" and an assignment action
	 * inserted before stxElement's action. The result is the variable and the value is a ReadBytes
	 * term. Returns the variable name so the caller can reference it.
	 */
	private String createReadBytesAssignment(final Element stxElement, final Element oldHandle,
			final Element oldCount) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String fileNsPrefix = resolveNamespace(fileUri);
		String byteFieldVar = createNewVariable("byteFieldTmp", createByteFieldVariableType());
		Element assign = createActionAssignment();
		// The assignment's parent is the action node, and that whole action is what gets inserted.
		insertActionBefore(stxElement, (Element) assign.getParentNode());
		createAssignmentResult(assign, getConvData().getCoreDestPrefix() + "ByteFieldVariable", byteFieldVar);
		Element term = createTermElement(assign, fileNsPrefix + "ReadBytes");
		addReadBytesChilds(oldHandle, oldCount, term);
		return byteFieldVar;
	}

	/**
	 * Shared by both branches: fills either the retyped term itself or the ReadBytes term inside
	 * the temporary assignment. count is converted only when present.
	 */
	private void addReadBytesChilds(final Element oldHandle, final Element oldCount, final Element stxElement) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		Element file = getDestDoc().createElementNS(fileUri, filePrefix + "file");
		getConvData().findFittingTransformer(oldHandle).addElementChild(stxElement, oldHandle, file);
		if (oldCount != null) {
			Element count = getDestDoc().createElementNS(fileUri, filePrefix + "count");
			getConvData().findFittingTransformer(oldCount).addElementChild(stxElement, oldCount, count);
		}
	}

	/**
	 * Inserts a SetFilePointer action. When oldIndex is given, the offset is converted from the
	 * ISO index. Otherwise the offset is an IntegerValue that reads filePointerVarName. Callers
	 * pass exactly one of the two.
	 */
	private void createSetFilePointer(final Element stxElement, final Element oldHandle, final Element oldIndex,
			final String filePointerVarName) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		Element action = createAction(null);
		insertActionBefore(stxElement, action);
		Element realisation = createRealisation(action, filePrefix + "SetFilePointer");
		Element file = getDestDoc().createElementNS(fileUri, filePrefix + "file");
		getConvData().findFittingTransformer(oldHandle).addElementChild(realisation, oldHandle, file);
		if (oldIndex != null) {
			Element offset = getDestDoc().createElementNS(fileUri, filePrefix + "offset");
			getConvData().findFittingTransformer(oldIndex).addElementChild(realisation, oldIndex, offset);
		} else {
			Element offset = createNodeWithNS(realisation, fileUri, "offset", getConvData().getCoreDestPrefix()
					+ "IntegerValue");
			offset.setAttribute("valueOf", filePointerVarName);
		}
	}

	/**
	 * Stores GetFilePointer on the handle into a new integer variable. Returns that variable's
	 * name, which the restoring SetFilePointer later reads.
	 */
	private String createFilePointerBackup(final Element stxElement, final Element oldHandle) {
		String fileUri = "http://www.softing.com/SOTX/3.0.0/File";
		String filePrefix = resolveNamespace(fileUri);
		String filePointerVarName = createNewVariable("filePointerBackup", createIntegerVariableType(),
				"filePointer");
		Element assign = createActionAssignment();
		insertActionBefore(stxElement, (Element) assign.getParentNode());
		createAssignmentResult(assign, getConvData().getCoreDestPrefix() + "IntegerVariable", filePointerVarName);
		Element term = createTermElement(assign, filePrefix + "GetFilePointer");
		Element file = getDestDoc().createElementNS(fileUri, filePrefix + "file");
		getConvData().findFittingTransformer(oldHandle).addElementChild(term, oldHandle, file);
		return filePointerVarName;
	}
}
