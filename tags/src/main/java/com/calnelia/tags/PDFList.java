package com.calnelia.tags;

import com.lowagie.text.Font;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.ArrayList;

/**
 * A list for the PDF tags: numbered, lettered or with a symbol, whose items are strings or
 * PDFText.
 */
public class PDFList {
	String mySymbol = null;

	Font myFont = null;

	String myColor = null;

	ArrayList myItems = new ArrayList();

	/**
	 * constructor
	 * 
	 * @param String
	 *            [symbol] - "Number" (also for null), "Letter", or the symbol to show
	 * @param Font
	 *            [theFont] - null takes the caller's font
	 * @param String
	 *            [strColor] - null or empty takes the caller's colour
	 */
	public PDFList(String symbol, Font theFont, String strColor) {
		mySymbol = symbol == null ? "Number" : symbol;
		myFont = theFont;
		myColor = strColor;
	}

	/**
	 * Add an item, a String or a PDFText.
	 * 
	 * @param Object
	 *            [item]
	 * @return int [status] - always successful
	 */
	public int addItem(Object item) {
		myItems.add(item);
		return 0;
	}

	/**
	 * @param Font
	 *            [font] - fallback font
	 * @param String
	 *            [color] - fallback colour
	 * @param PdfContentByte
	 *            [cb] - draws barcodes inside PDFText items
	 * @return List
	 */
	public List getNestedList(Font font, String color, PdfContentByte cb) {
		List theList;
		if (mySymbol.equalsIgnoreCase("Number"))
			theList = new List(true, 10);
		else if (mySymbol.equalsIgnoreCase("Letter"))
			theList = new List(false, true, 10);
		else {
			theList = new List(false, 10);
			theList.setListSymbol(mySymbol);
		}

		// each item in its own font and colour, else the list's, else the ones given
		for (Object obj : myItems) {
			PDFText item = new PDFText(myFont, myColor);
			item.add(obj instanceof PDFText ? obj : String.valueOf(obj));
			theList.add(new ListItem(item.getNestedText(cb, font, color)));
		}
		return theList;
	}
}
