/*
 * Transformer that fits no element and ignores every element and text child it is handed,
 * producing no output.
 */
package converter.transformers;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NullTransformer implements Transformer
{

    @Override public boolean isFittingTransformer(Element element)
    {
        return false;
    }

    @Override public void addElementChild(Element parentDest, Element elementSrc, Element destElement)
    {
    }

    @Override public void addTxtChild(Node parentDest, Node textNode)
    {
    }

}
