/*
 * Converts ToByteField and ToString into ISO StringUtil Encode and Decode with HEX encoding when
 * the operand's type fits the direction. Otherwise it hands the whole element to the namespace
 * transformer. processElementChild decides the route from the xsi type of the 'term' child, and
 * transformToEncodeDecode builds the destination structure.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.dataStorage.GenericTermCalculator;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/***
 * Transforms ToByteField and ToString terms 
 * (if direction is string-to-bytes or bytes-to-string) into 
 * iso-string util encode/decode, otherwise via the namespace transformer.
 * 
 */
public class ToByteFieldToStringTransformer extends BaseTransformer
{
    public ToByteFieldToStringTransformer(AbstractConversionData data)
    {
        super(data);
        data.addTransformerByTypes(this, "ToByteField", "ToString");
    }
	
	@Override
	protected void processElementChild(Element source, Element dest)
	{
		boolean isEncode = getXsiType(source).equals("ToByteField");
		String otxNamespace = "http://www.softing.com/SOTX/3.0.0";
		final Element child = getChildElement(source, otxNamespace, "term");
		// Example: ToByteField over a string term becomes Encode, while ToByteField over a byte
		// field term fails this check and goes through the namespace transformer.
		boolean isEncodeDecode = isEncode ? 	GenericTermCalculator.isStxStringTerm(getXsiType(child)) :
												GenericTermCalculator.isStxByteFieldTerm(getXsiType(child));
		if(isEncodeDecode)
		{
			// The source xsi type is left out because transformToEncodeDecode sets Encode or
			// Decode instead.
			this.addAttrsWithoutXsiType(dest, source);
			transformToEncodeDecode(dest, child, isEncode);
		}
		else
		{
			((NameSpaceTransformer)getConvData().getNameSpaceTransformer()).processElementChild(source, dest);
		}
	}
	
	protected void transformToEncodeDecode(Element dest, Element source, boolean isEncode)
	{
		String isoStringUtilNamespace = "http://iso.org/OTX/1.0.0/StringUtil";
		String isoStringUtilPrefix = resolveNamespace(isoStringUtilNamespace);

		dest.setAttributeNode(createXsiTypeAttr(isoStringUtilPrefix + ((isEncode)?("Encode"):("Decode"))));

		//encoding
		Element encoding = getDestDoc().createElementNS(isoStringUtilNamespace, isoStringUtilPrefix + "encoding");
		encoding.setAttributeNode(createXsiTypeAttr(isoStringUtilPrefix + "EncodingLiteral"));
		encoding.setAttributeNode(createAttr("value", "HEX"));
		dest.appendChild(encoding);
	
		//string/bytes
		//StringTerm = string
		//ByteFieldTerm = bytes
		String destChildName = isoStringUtilPrefix + ((isEncode)?("string"):("bytes"));
		// Encode reads a 'string' child and Decode a 'bytes' child; the operand is converted by
		// its own transformer into that element.
		Element destString = getDestDoc().createElementNS(isoStringUtilNamespace, destChildName);
		
		getConvData().findFittingTransformer(source).addElementChild(dest, source, destString);
	}

}
