/*
 * Converts STX file actions and the end-of-file term into the ISO-OTX File namespace. The
 * constructor registers the instance for seven source types. processElementChild first picks the
 * destination xsi type. It then converts the file operand into a 'handle' child through
 * handleFileChild and findFileType, and finally converts the data child through handleOtherChilds.
 * findFileType compares the handle kind implied by the action with the type recorded for the file
 * variable in the shared conversion data, and logs an error when they disagree.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms simple otx file related types located other than OTX.Core to OTX-File 
 */
public class SimpleFileTransformer extends BaseTransformer
{
	/**
	 * Destination xsi types for the 'handle' child. Only CloseFile can yield a Variable kind; all
	 * other actions get a Value kind.
	 */
	private static final String FILE_WRITE_HANDLE_VALUE = "FileWriteHandleValue";
	private static final String FILE_READ_HANDLE_VALUE = "FileReadHandleValue";
	private static final String FILE_WRITE_HANDLE_VARIABLE = "FileWriteHandleVariable";
	private static final String FILE_READ_HANDLE_VARIABLE = "FileReadHandleVariable";
	private static final String END_OF_FILE_SOURCE = "EndOfFileReached";
	private static final String END_OF_FILE_DEST = "IsEndOfFileReached";
	private static final String CLOSE_FILE = "CloseFile";
	private static final String READ_LINE = "ReadLine";
	private static final String READ_BYTES = "ReadBytes";
	private static final String WRITE_LINE = "WriteLine";
	private static final String WRITE_BYTES = "WriteBytes";
	private static final String WRITE = "Write";
	
    public SimpleFileTransformer(ConversionData convData)
    {
        super(convData);
        convData.addTransformerByTypes(this, END_OF_FILE_SOURCE, CLOSE_FILE, READ_LINE, READ_BYTES,
        								WRITE_LINE, WRITE_BYTES, WRITE);
    }
    
	@Override
	protected void processElementChild(Element source, Element dest)
	{
		String xsiTypeSource = getXsiType(source);
		// Most types keep their name; only EndOfFileReached and Write are renamed below.
		String xsiTypeDest = xsiTypeSource;
		
		if(xsiTypeSource.equals(END_OF_FILE_SOURCE))
		{
			xsiTypeDest = END_OF_FILE_DEST;
		}
        else if(xsiTypeSource.equals(WRITE))
        {
        	/*incompatability between STX and ISO-OTX - ISO-OTX does not have a "Write" command like "WriteLine".
        	 Therefore the generated script could behave differently than the source script.
        	 The source term "Write" is generated as "WriteLine", which will add a line break. */
            xsiTypeDest = WRITE_LINE;
        }
		
		setXsiType(dest, "http://iso.org/OTX/1.0.0/File", xsiTypeDest);
		
		if(xsiTypeSource.equals(WRITE))
		{
			getConvData().getLogger().writeWarning("The term 'Write' was converted to 'WriteLine'. Please verfiy that the converted script works as intended.");
		}
		
		handleFileChild(source, dest, xsiTypeSource); //most reference 'handle'

		handleOtherChilds(source, dest, xsiTypeSource);
	}
	
	/**
	 * Returns the handle type for the file operand. Example: a variable whose type contains
	 * FileReadHandle, used by WriteLine, gives FileReadHandleValue from the variable and
	 * FileWriteHandleValue from the action. They differ, so an error is logged and
	 * FileWriteHandleValue is returned. For CloseFile the action gives no type, so the variable's
	 * Variable kind wins, or FileWriteHandleValue when the variable type is unknown.
	 */
	private String findFileType(Element source, Element fileSource, String xsiTypeSource)
	{
		String fileType = null;
		String fileVarName = fileSource.getAttribute("valueOf");
		String varFileType = getConvData().getVariableType(fileVarName);
		if(varFileType != null)
		{
			if(CLOSE_FILE.equals(xsiTypeSource)) //closefile should have variable as parameter
			{
				if(varFileType.contains("FileReadHandle"))
				{
					fileType = FILE_READ_HANDLE_VARIABLE;
				}
				else
				{
					fileType = FILE_WRITE_HANDLE_VARIABLE;
				}
			}
			else  //all other actions should have values
			{
				if(varFileType.contains("FileReadHandle"))
				{
					fileType = FILE_READ_HANDLE_VALUE;
				}
				else
				{
					fileType = FILE_WRITE_HANDLE_VALUE;
				}
			}
		}
		
		String actionFileType = null;
		// Write, WriteLine and WriteBytes all match this prefix; ReadLine and ReadBytes match the
		// Read prefix below.
		if(xsiTypeSource.startsWith("Write"))
		{
			actionFileType = FILE_WRITE_HANDLE_VALUE;
		}
		else if(xsiTypeSource.startsWith("Read") || xsiTypeSource.equals(END_OF_FILE_SOURCE))
		{
			actionFileType = FILE_READ_HANDLE_VALUE;
		}
		
		
		if(actionFileType == null)
		{
			actionFileType = fileType != null ? fileType : FILE_WRITE_HANDLE_VALUE;
		}
		else if(fileType != null && !fileType.equals(actionFileType))
		{
			getConvData().getLogger().writeError("The file-variable '" + fileVarName + "' was used for reading and writing simultaneously.");
		}
//		else var-filetype exists and is fitting
		return actionFileType;
	}
	
    /**
     * A FileValue operand is rebuilt directly as a handle value or variable. Any other term is
     * passed to its own transformer under a new 'handle' element. For CloseFile, a non-value
     * operand is logged as an error and switches off post-validation, but the handle is still
     * converted.
     */
    private void handleFileChild(Element source, Element dest, String xsiTypeSource)
    {
		String fileNamespace = "http://iso.org/OTX/1.0.0/File";
        Element fileSource = getChildElement(source, "http://www.softing.com/SOTX/3.0.0/File", "file");

		String sourceType = getXsiType(fileSource);
		if(sourceType.equals("FileValue"))
		{
			// A 'path' child only triggers a warning; conversion continues.
			if(getChildElement(fileSource, null, "path") != null)
			{
				getConvData().getLogger().writeWarning("Collections/Structs holding FileHandles may produce defect scripts.");
			}
			
			String fileHandleType = findFileType(source, fileSource, xsiTypeSource);
			if(fileHandleType.contains(":"))
			{
				fileHandleType = fileHandleType.substring(fileHandleType.indexOf(":") + 1);
			}
			// Only CloseFile with a known variable type reaches the Variable branch.
			if(fileHandleType.endsWith("Variable"))
			{
				this.createVariableFromValue(dest, fileNamespace, "handle", fileNamespace, fileHandleType, fileSource);
			}
			else
			{
				this.createValueFromValue(dest, fileNamespace, "handle", fileNamespace, fileHandleType, fileSource);
			}
		}
		else
		{
			if(CLOSE_FILE.equals(xsiTypeSource))
			{
				getConvData().setPostValidate(false);
				getConvData().getLogger().writeError("The action '" + xsiTypeSource + 
						"' cannot be converted when it's fileterm is not a value term (variable read)." );
			}
			Element handleElement = getDestDoc().createElementNS(fileNamespace, resolveNamespace(fileNamespace) + "handle");
			getConvData().findFittingTransformer(fileSource).addElementChild(dest, fileSource, handleElement);
		}
    }
    
    /**
     * Maps the action's data child to its ISO name. WriteBytes takes 'bytes' and Write and
     * WriteLine take 'text', both becoming 'value'; ReadBytes keeps 'count'. CloseFile,
     * EndOfFileReached and ReadLine carry no such child and return early, as does any action whose
     * child is absent.
     */
    private void handleOtherChilds(Element source, Element dest, String xsiTypeSource)
    {
    	String fileNamespace = "http://iso.org/OTX/1.0.0/File";
		String fileNamespacePrefix = resolveNamespace(fileNamespace);
    	
    	Element childSource = null;
    	String namespaceSource = null;
    	String childNameSource = null;
    	String childNameDest = null;

    	if(xsiTypeSource.equals(CLOSE_FILE) 
    			|| xsiTypeSource.equals(END_OF_FILE_SOURCE)
    			|| xsiTypeSource.equals(READ_LINE))
    	{
    		return;
    	}
    	else if(xsiTypeSource.startsWith("Write"))
    	{
    		childNameSource = xsiTypeSource.equals(WRITE_BYTES) ? "bytes" : "text";
    		childNameDest = "value";
    	}
    	else
    	{
    		childNameSource = "count";
    		childNameDest = "count";
    	}
    	childSource = getChildElement(source, namespaceSource, childNameSource);
    	
    	if(childSource == null)
    	{
    		return; //no child, no problem, i guess
    	}
    	childNameDest = fileNamespacePrefix + childNameDest;
    	
    	Element childDest = getDestDoc().createElementNS(fileNamespace, childNameDest);
    	getConvData().findFittingTransformer(childSource).addElementChild(dest, childSource, childDest);
    }

}
