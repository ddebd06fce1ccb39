/*
 * Starts an ISO-to-STX conversion by giving the root transformer a new ConversionData built from
 * the destination document and logger.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.ILogging;
import converter.transformers.OtxRootTransformer;

import org.w3c.dom.Document;

public class IsoOtxToStx_ConverterStart extends OtxRootTransformer {

	public IsoOtxToStx_ConverterStart(final Document destDoc, final ILogging logger) {
		super(new ConversionData(destDoc, logger));
	}

}
