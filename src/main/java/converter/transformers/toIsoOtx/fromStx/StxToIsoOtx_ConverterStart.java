package converter.transformers.toIsoOtx.fromStx;

import converter.ILogging;
import converter.transformers.OtxRootTransformer;

import org.w3c.dom.Document;

//Entry point of the STX to ISO-OTX conversion.
public class StxToIsoOtx_ConverterStart extends OtxRootTransformer
{

    public StxToIsoOtx_ConverterStart(Document sourceDoc, ILogging logger)
    {
        // Each conversion gets its own ConversionData, built from the source document and logger.
        super(new ConversionData(sourceDoc, logger));
    }
}
