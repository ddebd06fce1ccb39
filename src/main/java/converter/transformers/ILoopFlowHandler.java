package converter.transformers;

import org.w3c.dom.Element;

/**
 * Implemented by code that acts on the destination flow of a loop.
 */
public interface ILoopFlowHandler
{
    void handleLoopFlow(Element element);
}
