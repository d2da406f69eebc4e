/*
 * Reports the OCR service's health from a new OcrFactory's description and status. Only
 * HSRequestException is turned into FAIL; any other exception leaves the constructor.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.OcrFactory;

public class OcrStatus extends ServiceStatus {

	public OcrStatus() {
		super("OCR", "Optical Character Recognition service");
		try {
			OcrFactory ocrFactory = new OcrFactory();
			description = ocrFactory.description();
			status = ocrFactory.status();
		} catch (HSRequestException exc) {
			description = exc.getLocalizedMessage();
			status = STATUS.FAIL;
		}
	}
	
	@Override
	public String getDescription() {
		return description;
	}
}
