/*
 * Contract for converting a source element: deciding whether a transformer fits an element, and
 * adding converted element and text children to a destination parent.
 */
package converter.transformers;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface Transformer
{
    boolean isFittingTransformer(Element element);
    void addElementChild(Element parentDest, Element elementSrc, Element destElement);
    void addTxtChild(Node parentDest, Node textNode);
}
