package com.calnelia.tags;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A run of text for the PDF tags: its content items in order (Chunk, Phrase, Paragraph, Image,
 * PDFBarCode, PDFTable or nested PDFText), with its own font and colour, or none to take the
 * caller's, and underline and strike-through flags.
 */
public class PDFText {
	public boolean myUnderLine = false;

	public boolean myStrikeThru = false;

	Font myFont = null;

	String myColor = null;

	ArrayList myText = new ArrayList();

	/**
	 * constructor
	 * 
	 * @param Font
	 *            [theFont] - null takes the caller's font
	 * @param String
	 *            [strColor] - such as "#FF0000"; null or empty takes the caller's colour
	 */
	public PDFText(Font theFont, String strColor) {
		myFont = theFont;
		myColor = strColor;
	}

	/**
	 * Add a content item; a String is added as a Chunk.
	 * 
	 * @param Object
	 *            [item]
	 * @return int [status] - always successful
	 */
	public int add(Object item) {
		if (item instanceof String)
			item = new Chunk((String) item);
		myText.add(item);
		return 0;
	}

	/**
	 * @return Font [the text's own font, or null]
	 */
	public Font getFont() {
		return myFont;
	}

	/**
	 * @return String [the text's own colour, or null or empty]
	 */
	public String getColor() {
		return myColor;
	}

	/**
	 * @return ArrayList [the content items in order]
	 */
	public ArrayList getText() {
		return myText;
	}

	/**
	 * The whole content as one Phrase in the text's font and colour; a barcode becomes an image
	 * drawn through cb (left out without one), and tables are left out.
	 * 
	 * @param PdfContentByte
	 *            [cb]
	 * @return Phrase
	 */
	public Phrase getNestedText(PdfContentByte cb) {
		return getNestedText(cb, null, null);
	}

	Phrase getNestedText(PdfContentByte cb, Font theFont, String strColor) {
		// own font, else a copy of the fallback font, and the same for the colour
		Font font = new Font(myFont != null ? myFont : theFont != null ? theFont : new Font());
		if (myColor != null && myColor.length() > 0)
			font.setColor(Color.decode(myColor));
		else if (font.color() == null && strColor != null && strColor.length() > 0)
			font.setColor(Color.decode(strColor));
		if (myUnderLine)
			font.setStyle("underline");
		if (myStrikeThru)
			font.setStyle("line-through");

		Phrase phrase = new Phrase();
		for (Object obj : myText) {
			if (obj instanceof Chunk)
				phrase.add(new Chunk(((Chunk) obj).content(), font));
			else if (obj instanceof Phrase)
				phrase.add(new Chunk(((Phrase) obj).content(), font));
			else if (obj instanceof Image)
				phrase.add(new Chunk((Image) obj, 0, 0));
			else if (obj instanceof PDFBarCode && cb != null) {
				PDFBarCode bc = (PDFBarCode) obj;
				phrase.add(new Chunk(bc.getBarcode().createImageWithBarcode(cb,
						bc.getBarcodeColor(), bc.getBarTextColor()), 0, 0));
			} else if (obj instanceof PDFText)
				phrase.add(((PDFText) obj).getNestedText(cb, font, null));
		}
		return phrase;
	}
}
