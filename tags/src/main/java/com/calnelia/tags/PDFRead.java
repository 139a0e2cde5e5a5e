package com.calnelia.tags;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

/**
 * An existing PDF file, read so that its pages can be inserted into a PDFDoc.
 */
public class PDFRead {
	PdfReader myReader = null;

	/**
	 * constructor
	 * 
	 * @param String
	 *            [strFile] - the PDF file to read
	 */
	public PDFRead(String strFile) throws IOException {
		myReader = new PdfReader(strFile);
	}

	/**
	 * @return int [number of pages]
	 */
	public int getCount() {
		return myReader.getNumberOfPages();
	}

	/**
	 * @return PdfReader
	 */
	public PdfReader getCurrentReader() {
		return myReader;
	}
}
