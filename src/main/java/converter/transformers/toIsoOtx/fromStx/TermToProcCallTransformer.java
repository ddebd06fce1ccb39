/*
 * Turns the STX path terms GetParentDirectory, GetListOfFiles and GetPathSeparator into procedure
 * calls through the hooks of AbstractToProcCallTransformer. The two single-value terms produce a
 * String result variable, and GetListOfFiles produces a List of String. The procedure call keeps
 * the source name unchanged.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;

import org.w3c.dom.Element;

public class TermToProcCallTransformer extends AbstractToProcCallTransformer
{
    private static final String GETPARENTDIR = "GetParentDirectory";
    private static final String GETLISTOFFILES = "GetListOfFiles";
    private static final String GETPATHSEPARATOR = "GetPathSeparator";
    
    public TermToProcCallTransformer(AbstractConversionData data)
    {
        super(data);
        data.addTransformerByType(this, GETPARENTDIR);
        data.addTransformerByType(this, GETLISTOFFILES);
        data.addTransformerByType(this, GETPATHSEPARATOR);
    }

    @Override
    protected String getResultType(String sourceName)
    {
    	// Any other registered name, which here is only GetListOfFiles, falls through to List.
    	if(sourceName.equals(GETPARENTDIR) || sourceName.equals(GETPATHSEPARATOR))
    	{
    		return "String";
    	}
        return "List";
    }
    
    @Override
    protected String getProcCallName(String sourceName)
    {
        return sourceName;
    }
    
    @Override
    protected String createResultVariable(String sourceName)
    {
    	// For example, GetListOfFiles gets the result variable "GetListOfFilesResult1".
    	String varName = sourceName + "Result";
    	
    	if(      sourceName.equals(GETPARENTDIR)
    		  || sourceName.equals(GETPATHSEPARATOR))
    	{
    		return createNewVariable(varName, this.createStringVariableType(), sourceName);
    	}
        return createNewVariable(varName, this.createListVariableType(getCoreDestNameSpace(), "String"), sourceName);
    }
    
    @Override
    protected void createInputProcCallChilds(Element source, Element dest, String sourceName)
    {
    	if(sourceName.equals(GETPATHSEPARATOR)) //no input params
    	{
    		return;
    	}
    	
    	// Stays empty only for names not registered here; the two names that reach this point pick
    	// 'directory' or 'path'.
    	String nameSrcChild = "";
    	if(sourceName.equals(GETLISTOFFILES))
    	{
    		nameSrcChild = "directory";
    	}
    	else if(sourceName.equals(GETPARENTDIR))
    	{
    		nameSrcChild = "path";
    	}
    	
    	final Element termSource = this.getChildElement(source, null, nameSrcChild);

    	// GetListOfFiles and GetParentDirectory both pass their operand as the in-argument named
    	// 'path', wrapped in a core 'term' element.
    	final Element inArgPath = createParam(dest, "inArg", "path");
    	final Element term = getDestDoc().createElementNS(getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "term");
    	getConvData().findFittingTransformer(termSource).addElementChild(inArgPath, termSource, term);
    }
}
