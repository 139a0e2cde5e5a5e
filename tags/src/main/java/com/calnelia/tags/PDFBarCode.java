package com.calnelia.tags;

import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;

import java.awt.Color;

/**
 * A barcode for the PDF tags, with its colours, alignment and text wrapping.
 */
public class PDFBarCode {
	Barcode myBarcode = null;

	Color myBarColor = null;

	Color myTextColor = null;

	String myAlignment = "left";

	boolean myWrap = false;

	/**
	 * constructor
	 * 
	 * @param String
	 *            [type] - CODE39, EAN13, EAN8, UPCA, UPCE, INTER25, CODABAR, POSTNET, PLANET;
	 *            anything else gives CODE128
	 * @param String
	 *            [code] - null gives no barcode
	 * @param Color
	 *            [barColor] - null draws black
	 * @param Color
	 *            [textColor] - null draws black
	 * @param String
	 *            [align] - left, center, middle or right
	 * @param boolean
	 *            [bWrap] - whether surrounding text wraps around it
	 */
	public PDFBarCode(String type, String code, Color barColor,
			Color textColor, String align, boolean bWrap) {
		if (type == null)
			type = "";
		if (code != null) {
			if (type.equalsIgnoreCase("CODE39"))
				myBarcode = new Barcode39();
			else if (type.equalsIgnoreCase("INTER25"))
				myBarcode = new BarcodeInter25();
			else if (type.equalsIgnoreCase("CODABAR"))
				myBarcode = new BarcodeCodabar();
			else if (type.equalsIgnoreCase("POSTNET")
					|| type.equalsIgnoreCase("PLANET")) {
				myBarcode = new BarcodePostnet();
				if (type.equalsIgnoreCase("PLANET"))
					myBarcode.setCodeType(Barcode.PLANET);
			} else if (type.equalsIgnoreCase("EAN13")
					|| type.equalsIgnoreCase("EAN8")
					|| type.equalsIgnoreCase("UPCA")
					|| type.equalsIgnoreCase("UPCE")) {
				myBarcode = new BarcodeEAN();
				if (type.equalsIgnoreCase("EAN8"))
					myBarcode.setCodeType(Barcode.EAN8);
				else if (type.equalsIgnoreCase("UPCA"))
					myBarcode.setCodeType(Barcode.UPCA);
				else if (type.equalsIgnoreCase("UPCE"))
					myBarcode.setCodeType(Barcode.UPCE);
			} else
				myBarcode = new Barcode128();
			myBarcode.setCode(code);
		}
		myBarColor = barColor;
		myTextColor = textColor;
		if (align != null)
			myAlignment = align;
		myWrap = bWrap;
	}

	/**
	 * @return Barcode [or null when no code was given]
	 */
	public Barcode getBarcode() {
		return myBarcode;
	}

	/**
	 * @return Color [bar colour, null for black]
	 */
	public Color getBarcodeColor() {
		return myBarColor;
	}

	/**
	 * @return Color [text colour, null for black]
	 */
	public Color getBarTextColor() {
		return myTextColor;
	}

	/**
	 * @return String [alignment, never null]
	 */
	public String getAlignment() {
		return myAlignment;
	}

	/**
	 * @return boolean [whether surrounding text wraps around it]
	 */
	public boolean getWrap() {
		return myWrap;
	}
}
