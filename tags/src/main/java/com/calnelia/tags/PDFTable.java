package com.calnelia.tags;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfContentByte;

/**
 * A table for the PDF tags, filled cell by cell, left to right and row by row, with strings or
 * PDFText.
 */
public class PDFTable {
	Table myTable = null;

	/**
	 * constructor
	 * 
	 * @param int
	 *            [columns]
	 */
	public PDFTable(int columns) throws BadElementException {
		myTable = new Table(columns);
	}

	/**
	 * Add the next cell, a String or a PDFText (a barcode in it is left out).
	 * 
	 * @param Object
	 *            [cell]
	 * @return int [status] - 0 = success 1 = failure
	 */
	public int addCell(Object cell) {
		try {
			if (cell instanceof PDFText)
				myTable.addCell(((PDFText) cell).getNestedText(null));
			else
				myTable.addCell(String.valueOf(cell));
		} catch (BadElementException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * @param PdfContentByte
	 *            [cb]
	 * @return Table
	 */
	public Table getNestedTable(PdfContentByte cb) {
		return myTable;
	}
}
