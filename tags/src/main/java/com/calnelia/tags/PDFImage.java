package com.calnelia.tags;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.IOException;

/**
 * An image for the PDF tags, read from a file or URL when it is made.
 */
public class PDFImage {
	Image myImage = null;

	/**
	 * constructor
	 * 
	 * @param String
	 *            [strImage] - file name or URL
	 */
	public PDFImage(String strImage) throws BadElementException, IOException {
		myImage = Image.getInstance(strImage);
	}

	/**
	 * @return Image
	 */
	public Image getImage() {
		return myImage;
	}
}
