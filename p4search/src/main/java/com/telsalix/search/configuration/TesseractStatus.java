/*
 * Checks Tesseract OCR in order: first the configuration switch, then whether Tika finds the
 * tesseract program, then whether ImageMagick can be run. The first missing piece decides the
 * result. A disabled switch or missing ImageMagick gives WARNING, while missing Tesseract or a
 * Tika configuration error gives FAIL.
 */
package com.telsalix.search.configuration;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.parser.ocr.TesseractOCRParser;
import org.apache.tika.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TesseractStatus extends ServiceStatus {

	private static final Logger LOGGER = LoggerFactory.getLogger(TesseractStatus.class);

	public TesseractStatus() {
		super("tess-status", "Tesseract");
		boolean tessEnabled = ServiceConfiguration.getTesseract();
		if (!tessEnabled) {
			status = STATUS.WARNING;
			description = "Tesseract not enabled";
			return;
		}

		try {
			if (!hasTesseract()) {
				status = STATUS.FAIL;
				description = "Tesseract unavailable";
				return;
			}
			if (!hasImageMagick()) {
				status = STATUS.WARNING;
				description = "Tesseract installed, but ImageMagick is missing";
				return;
			}
		} catch (TikaConfigException exc) {
			status = STATUS.FAIL;
			description = "Tesseract error: " + exc.getLocalizedMessage();
			return;
		}

		status = STATUS.SUCCESS;
		description = "Tesseract installed and enabled";
	}

	@Override
	public String getDescription() {
		return description;
	}

	public static boolean hasTesseract() throws TikaConfigException {
		TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();
		return tesseractOCRParser.hasTesseract();
	}

	public static boolean hasImageMagick() throws TikaConfigException {
		String[] checkCmd = getImageMagick();
		// Tika's ExternalParser.check tries to run the command and reports whether it succeeded.
		return ExternalParser.check(checkCmd);
	}

	public static String[] getImageMagick() throws TikaConfigException {
		TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();
		String imPath = tesseractOCRParser.getImageMagickPath();
		String imProg = TesseractOCRParser.getImageMagickProg();


		if (!StringUtils.isBlank(imPath) && !Files.isDirectory(Paths.get(imPath))) {
			throw new TikaConfigException("imageMagickPath (" + imPath + ") does not exist");
		}
		// Path and program name are joined without a separator, so a configured path must end with
		// one. An empty path leaves just the program name, to be resolved when the command runs.
		String[] checkCmd = {imPath + imProg};
		return checkCmd;
	}


}
