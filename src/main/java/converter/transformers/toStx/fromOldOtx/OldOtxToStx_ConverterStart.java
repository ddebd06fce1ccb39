/*
 * Starts an old OTX conversion by passing the root transformer this package's ConversionData,
 * built from the source document and logger.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.ILogging;
import converter.transformers.OtxRootTransformer;

import org.w3c.dom.Document;

public class OldOtxToStx_ConverterStart extends OtxRootTransformer {

    public OldOtxToStx_ConverterStart(Document srcDoc, ILogging _logging) {
        super(new ConversionData(srcDoc, _logging));
    }
}
