package converter.transformers;

import org.w3c.dom.Element;

/**
 * Implemented by code that acts on loop-flow source elements.
 */
public interface ILoopFlowHandler
{
    void handleLoopFlow(Element element);
}
