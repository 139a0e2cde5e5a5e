package com.calnelia.tags;

import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Graphic;
import com.lowagie.text.Header;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.Watermark;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAcroForm;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Wraps an iText Document that writes PDF or RTF into an in-memory buffer. Calls run in this
 * order: createDoc, then openDoc, then content, then closeDoc or getPDFString. Most methods report
 * 0 for success and 1 for failure.
 */
public class PDFDoc {
	Document myDocument = null;

	Header myHeader = null;

	Paragraph myParagraph = null;

	Section mySection = null;

	Chapter myChapter = null;

	PdfContentByte myGraphics = null;

	Font mygFont = null;

	ByteArrayOutputStream bos = null;

	String strFileName = null;

	PdfAcroForm acroForm = null;

	Hashtable htRg = null; // hashtable of radio button group

	PdfContentByte cb = null;

	PdfWriter pdfwriter = null;

	RtfWriter rtfwriter = null;

	PdfCopy copyWriter = null;

	String author = null;

	String title = null;

	String subject = null;

	String keywords = null;

	String creator = null;

	boolean bRtf = false; // indicate if RTF document

	/**
	 * constructor
	 * 
	 */
	public PDFDoc() {
		myDocument = new Document();
		// This is a placeholder drawing target; openDoc replaces it with the writer's direct
		// content.
		myGraphics = new Graphic();
		mygFont = new Font();
		bos = new ByteArrayOutputStream();
		htRg = new Hashtable();
		bRtf = false;
	}

	/**
	 * 
	 * @return Document
	 */
	public Document getDocument() {
		return myDocument;
	}

	/**
	 * 
	 * @param Font
	 *            [theFont]
	 * @return int [status] - always successful
	 */

	public int setFont(Font theFont) throws Exception {
		// a null font keeps the current default font
		if (theFont != null) {
			mygFont = theFont;
		}
		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [strColor]
	 * @return int [status] - always successful
	 */

	public int setDocColor(String strColor) {
		// set the document color
		if (strColor != null && strColor.trim().equals("") == false) {
			// Color.decode accepts forms such as "#FF0000" or "0xFF0000" and throws
			// NumberFormatException for others. An empty or null value keeps the current colour,
			// which defaults to black.
			mygFont.setColor(Color.decode(strColor));
		} else if (mygFont.color() == null) {
			mygFont.setColor(new Color(0, 0, 0));
		}
		return 0;
	}

	/**
	 * 
	 * @return String [strColor]
	 */

	public String getDocColor() {
		Color docColor = null;
		String strColor = null;
		// get the document color
		if (mygFont != null)
			docColor = mygFont.color();
		if (docColor != null)
			strColor = toHexStr(docColor);
		return strColor;

	}

	/**
	 * From Color to Hex color string
	 * 
	 * @param Color
	 * @return String [hexStr]
	 */

	public String toHexStr(Color theColor) {

		// Each component is 0 to 255, so toHexString gives one or two digits, and a single digit
		// is padded. For example, Color(10, 255, 0) gives "0aff00". The result has no leading '#',
		// so callers that pass it to Color.decode prepend one.
		String red = Integer.toHexString(theColor.getRed());
		String green = Integer.toHexString(theColor.getGreen());
		String blue = Integer.toHexString(theColor.getBlue());

		// RED, GREEN and BLUE to be 2 Hex-Digits each
		if (red.length() != 2)
			red = "0" + red;
		if (green.length() != 2)
			green = "0" + green;
		if (blue.length() != 2)
			blue = "0" + blue;

		return red + green + blue;
	}

	/**
	 * Parse allowances string to get permission value
	 * 
	 * @param String
	 *            allowances
	 * @return int permission
	 */

	public static int parsePermissionsList(String allowances) {
		int pm = 0;
		// Null or empty input grants no permissions.
		if (allowances == null || allowances.length() == 0)
			return pm;

		// Tokens are split on commas and spaces and matched case-insensitively. Unknown tokens are
		// skipped, and repeated ones are harmless because the bits are OR-ed. For example, "Print,
		// copy" gives ALLOW_PRINTING | ALLOW_COPY.
		StringTokenizer tokenizer = new StringTokenizer(allowances, ", ");
		while (tokenizer.hasMoreTokens()) {
			String strPer = tokenizer.nextToken();
			if ("print".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowPrinting;
			} else if ("modify".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowModifyContents;
			} else if ("copy".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowCopy;
			} else if ("fillin".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowFillIn;
			} else if ("annotate".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowModifyAnnotations;
			} else if ("assemble".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowAssembly;
			} else if ("screenreader".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowScreenReaders;
			} else if ("degradedprint".equalsIgnoreCase(strPer)) {
				pm |= PdfWriter.AllowDegradedPrinting;
			}

		}

		return pm;
	}

	/**
	 * Check if this permission setting requires 128bit encryption
	 * 
	 * @param int permission
	 * @return boolean
	 */
	public static boolean requireStrongEncryption(int permission) {
		// Returns true when fill-in, screen reader or assembly is allowed, or when degraded
		// printing is allowed without full printing. For example, "degradedprint" alone gives
		// true, while "print" alone or "print,degradedprint" gives false.
		return ((permission & PdfWriter.AllowFillIn) > 0)
				|| ((permission & PdfWriter.AllowScreenReaders) > 0)
				|| ((permission & PdfWriter.AllowAssembly) > 0)
				|| ((permission & (PdfWriter.AllowPrinting | PdfWriter.AllowDegradedPrinting)) == PdfWriter.AllowDegradedPrinting);
	}

	public float getVerticalPosition() {
		// Returns how far the writer's current position is below the top of the page: 742 on an
		// 842-high page gives 100. This works for PDF only, because pdfwriter is null for RTF.
		return getConventionalTop(pdfwriter.getVerticalPosition(false));
	}

	/**
	 * 
	 * @param String
	 *            [theFile]
	 * @return int [status] - 0 = success 1 = failure
	 */

	public int createDoc(String theFile, String imagePath, float x, float y,
			String docFormat) {
		try {

			if (mygFont.color() == null)
				mygFont.setColor(new Color(0, 0, 0));/* Set default color */

			// set the File name
			if (theFile != null) {
				strFileName = theFile;
			}

			// The format is fixed here. Only "RTF", in any case, selects RTF; any other value or
			// null gives PDF.
			if (docFormat != null && docFormat.equalsIgnoreCase("RTF")) {/* RTF format */
				rtfwriter = RtfWriter.getInstance(myDocument, bos);
				acroForm = null;// Not supported by RTF, therefore, the below
								// interactive widgets will not work
				bRtf = true;
			} else {
				pdfwriter = PdfWriter.getInstance(myDocument, bos);
				// Form fields are only created when acroForm is set, so the add*Field methods
				// return 1 for RTF.
				acroForm = pdfwriter.getAcroForm();
			}

			// The watermark is registered with the document rather than drawn once, so it appears
			// on each page. RTF skips it.
			if (!bRtf && imagePath != null)
				docAddWatermark(imagePath, x, y); /*
													 * Default watermark
													 */

			return (0);
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		}

		return (1);
	}

	/**
	 * 
	 * @return pdf string [pdfstr]
	 */

	public String getPDFString() {
		// Closing flushes the writer into bos, and after this the document takes no more content.
		// Each byte becomes the char of the same value (ISO-8859-1), so the string holds the PDF
		// byte for byte.
		myDocument.close();
		return bos.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Open the document
	 */
	public void openDoc() {
		// The writer must already be attached by createDoc. For PDF the drawing target becomes the
		// writer's direct content. For RTF cb stays null, so the drawing methods need a PDF
		// document.
		myDocument.open();// open the document
		// get the PdfContentByte out of writer
		if (!bRtf)
			cb = pdfwriter.getDirectContent();

		myGraphics = cb;
	}

	/**
	 * Close the document and write it to the file, if one is set
	 * 
	 * @return int [status]
	 */

	public int closeDoc() {

		try {

			// Closing first completes the output in bos. The file is only written when createDoc
			// was given a name; otherwise the result stays available through getBytes.
			myDocument.close();
			if (strFileName != null) {
				FileOutputStream fos = new FileOutputStream(strFileName);
				try {
					bos.writeTo(fos);
				} finally {
					fos.close();
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

	}

	/**
	 * For content showing
	 * 
	 * @return String
	 */

	public String pdfToString() {
		try {
			// Returns the pending content operators as UTF-8 text, or null if that charset is
			// unavailable. It needs openDoc first so that cb is set.
			byte b[] = cb.toPdf(null);
			return new String(b, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param Rectangle
	 *            [pageSz]
	 * @return int [status] - always successful
	 */

	public int setPageSize(Rectangle pageSz) {
		myDocument.setPageSize(pageSz);

		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [pageSz]
	 * @return int [status] - always successful
	 */

	public int setPageSize(String pageSz) {

		Rectangle mySize = PageSize.A4;// set default
		// Names are matched case-insensitively. Unknown names fall back to A4, and TABLOID is an
		// alias of _11X17.
		if (pageSz.equalsIgnoreCase("LETTER")) {
			mySize = PageSize.LETTER;
		} else if (pageSz.equalsIgnoreCase("NOTE")) {
			mySize = PageSize.NOTE;
		} else if (pageSz.equalsIgnoreCase("LEGAL")) {
			mySize = PageSize.LEGAL;
		} else if (pageSz.equalsIgnoreCase("A0")) {
			mySize = PageSize.A0;
		} else if (pageSz.equalsIgnoreCase("A1")) {
			mySize = PageSize.A1;
		} else if (pageSz.equalsIgnoreCase("A2")) {
			mySize = PageSize.A2;
		} else if (pageSz.equalsIgnoreCase("A3")) {
			mySize = PageSize.A3;
		} else if (pageSz.equalsIgnoreCase("A4")) {
			mySize = PageSize.A4;
		} else if (pageSz.equalsIgnoreCase("A5")) {
			mySize = PageSize.A5;
		} else if (pageSz.equalsIgnoreCase("A6")) {
			mySize = PageSize.A6;
		} else if (pageSz.equalsIgnoreCase("A7")) {
			mySize = PageSize.A7;
		} else if (pageSz.equalsIgnoreCase("A8")) {
			mySize = PageSize.A8;
		} else if (pageSz.equalsIgnoreCase("A9")) {
			mySize = PageSize.A9;
		} else if (pageSz.equalsIgnoreCase("A10")) {
			mySize = PageSize.A10;
		} else if (pageSz.equalsIgnoreCase("B0")) {
			mySize = PageSize.B0;
		} else if (pageSz.equalsIgnoreCase("B1")) {
			mySize = PageSize.B1;
		} else if (pageSz.equalsIgnoreCase("B2")) {
			mySize = PageSize.B2;
		} else if (pageSz.equalsIgnoreCase("B3")) {
			mySize = PageSize.B3;
		} else if (pageSz.equalsIgnoreCase("B4")) {
			mySize = PageSize.B4;
		} else if (pageSz.equalsIgnoreCase("B5")) {
			mySize = PageSize.B5;
		} else if (pageSz.equalsIgnoreCase("ARCH_E")) {
			mySize = PageSize.ARCH_E;
		} else if (pageSz.equalsIgnoreCase("ARCH_D")) {
			mySize = PageSize.ARCH_D;
		} else if (pageSz.equalsIgnoreCase("ARCH_C")) {
			mySize = PageSize.ARCH_C;
		} else if (pageSz.equalsIgnoreCase("ARCH_B")) {
			mySize = PageSize.ARCH_B;
		} else if (pageSz.equalsIgnoreCase("ARCH_A")) {
			mySize = PageSize.ARCH_A;
		} else if (pageSz.equalsIgnoreCase("FLSA")) {
			mySize = PageSize.FLSA;
		} else if (pageSz.equalsIgnoreCase("FLSE")) {
			mySize = PageSize.FLSE;
		} else if (pageSz.equalsIgnoreCase("HALFLETTER")) {
			mySize = PageSize.HALFLETTER;
		} else if (pageSz.equalsIgnoreCase("_11X17")) {
			mySize = PageSize._11X17;
		} else if (pageSz.equalsIgnoreCase("TABLOID")) {
			mySize = PageSize._11X17;
		} else if (pageSz.equalsIgnoreCase("LEDGER")) {
			mySize = PageSize.LEDGER;
		}

		myDocument.setPageSize(mySize);

		return 0;
	}

	/**
	 * 
	 * @param float
	 *            [left,right,top,bottom] - page margin sizes position
	 * @return int [status] - always successful
	 */

	public int setMargins(float left, float right, float top, float bottom) {
		myDocument.setMargins(left, right, top, bottom);

		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [strHeader]
	 * @return int [status] - always successful
	 */

	public int setHeader(String strHeader) {

		Phrase myPhrase = new Phrase(strHeader);

		// false means no page number is appended to the header text.
		HeaderFooter header = new HeaderFooter(myPhrase, false);

		myDocument.setHeader(header);

		return 0;
	}

	/**
	 * 
	 * @return int [status] - 0 = success 1 = failure
	 */

	public int setUseDate() {

		try {
			myDocument.addCreationDate();
		} catch (Exception e) {
			return 1;
		}

		return 0;
	}

	/**
	 * 
	 * @param boolean
	 *            [bCompress]
	 * @return int [status] - always successful
	 */

	public int setCompress(boolean bCompress) {

		// compress is a static field of Document, so this setting applies to every document in the
		// JVM, not just this one.
		Document.compress = bCompress;

		return 0;
	}

	/**
	 * Set encryption for the document.
	 * 
	 * @param byte[](userPsw)
	 * @param byte[](ownerPsw)
	 * @param int permission
	 * 
	 * @param boolean
	 *            usestrong128bit encryption
	 * @return int [status]
	 */
	public int setEncrypt(byte[] userPsw, byte[] ownerPsw, int permission,
			boolean strong) {
		// For RTF there is no PDF writer, and the call reports success without doing anything.
		// Encryption has to be set before openDoc, because the writer rejects it once the document
		// is open.
		if (pdfwriter != null)
			try {
				pdfwriter.setEncryption(userPsw, ownerPsw, permission, strong);
			} catch (DocumentException e) {
				e.printStackTrace();
				return 1;
			}
		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [strTitle]
	 * @return int [status]
	 */

	public int setDocTitle(String strTitle) {

		// The field is updated even when addTitle returns false, so getDocTitle can report a title
		// the document did not accept.
		if (strTitle != null) {
			title = strTitle;
			if (myDocument.addTitle(title))
				return 0;
		}

		return 1;
	}

	/**
	 * 
	 * @param String
	 *            [strSubject]
	 * @return int [status]
	 */

	public int setDocSubject(String strSubject) {

		if (strSubject != null) {
			subject = strSubject;
			if (myDocument.addSubject(subject))
				return 0;
		}

		return 1;
	}

	/**
	 * 
	 * @param String
	 *            [strAuthor]
	 * @return int [status]
	 */

	public int setDocAuthor(String strAuthor) {

		if (strAuthor != null) {
			author = strAuthor;
			if (myDocument.addAuthor(author))
				return 0;
		}

		return 1;
	}

	/**
	 * Set the Keyword of the document
	 * 
	 * @param String
	 *            [strKeywords]
	 * @return int [status]
	 */
	public int setDocKeywords(String strKeywords) {

		if (strKeywords != null) {
			keywords = strKeywords;
			if (myDocument.addKeywords(keywords))
				return 0;
		}

		return 1;
	}

	/**
	 * 
	 * @param String
	 *            [strCreator]
	 * @return int [status]
	 */

	public int setDocCreator(String strCreator) {

		if (strCreator != null) {
			creator = strCreator;
			if (myDocument.addCreator(creator))
				return 0;
		}

		return 1;
	}

	public String getDocCreator() {

		return creator;
	}

	public String getDocAuthor() {

		return author;
	}

	public String getDocTitle() {

		return title;
	}

	public String getDocKeywords() {

		return keywords;
	}

	public String getDocSubject() {

		return subject;
	}

	/**
	 * 
	 * @return int [status]
	 */

	public int setDocCreationDate() {
		// Unlike setUseDate, this reports failure through addCreationDate's result instead of by
		// catching exceptions.
		if (myDocument.addCreationDate())
			return 0;
		else
			return 1;
	}

	/**
	 * Get margin size of the document including leftMargin, rightMargin,
	 * topMargin and bottomMargin.
	 * 
	 * @return float[]
	 */
	public float[] getDocMargins() {
		// The order is left, right, top, bottom.
		float margins[] = new float[4];
		margins[0] = myDocument.leftMargin();
		margins[1] = myDocument.rightMargin();
		margins[2] = myDocument.topMargin();
		margins[3] = myDocument.bottomMargin();
		return margins;
	}

	public int[] getDocSize() {
		int size[] = new int[2];
		// Dimensions are truncated to int; for example, LETTER gives 612 by 792.
		Rectangle rc = myDocument.getPageSize();
		if (rc != null) {
			size[0] = (int) rc.width();
			size[1] = (int) rc.height();
			return size;
		} else
			return null;
	}

	public String getDocFormat() {
		if (bRtf)
			return "RTF";
		else
			return "PDF";
	}

	public String[] getDocHeaders() {
		// The order is creator, author, title, subject, keywords, and unset entries are null.
		String headers[] = { getDocCreator(), getDocAuthor(), getDocTitle(),
				getDocSubject(), getDocKeywords() };

		return headers;
	}

	public String getDocHeader(String theHdr) {
		return theHdr;
	}

	public int getDocPageNumber() {

		return myDocument.getPageNumber();

	}

	public int setDocPageNumber(int iPgCt) {

		myDocument.setPageCount(iPgCt);

		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [text]
	 * @param Font
	 *            [aFont]
	 * @param String
	 *            [anc]
	 * @param String
	 *            [locdest]
	 * @return int [status]
	 */

	public int docAddText(String text, Font aFont, String anc, String locdest,
			String locgoto, String remgoto) {
		try {
			Font font = null;
			if (aFont != null)
				font = aFont;
			else if (mygFont != null)
				font = mygFont;

			Chunk theChunk = new Chunk(text);
			// An anchor takes priority over gotos. A goto with no remote file jumps to locgoto in
			// this document; with remgoto it jumps to the destination locgoto in the file remgoto.
			// locdest is set independently of both.
			theChunk.setFont(font);

			// handle modally as well (only appropriate for PDF)
			if (anc != null && anc.length() > 0)
				theChunk.setAnchor(anc); // Anchor & Gotos are mutually
			// Exclusive
			else if (locgoto != null && (remgoto == null || remgoto.length() <= 0))
				theChunk.setLocalGoto(locgoto);
			else if (locgoto != null && remgoto != null && remgoto.length() > 0)
				theChunk.setRemoteGoto(remgoto, locgoto);

			if (locdest != null) {

				theChunk.setLocalDestination(locdest);
			}

			myDocument.add(theChunk);

		} catch (Exception de) {

			de.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [text]
	 * @param float
	 *            [leading]
	 * @param Font
	 *            [aFont]
	 * @return int [status]
	 */

	public int docAddPhrase(String text, float leading, Font aFont,
			String anc, String locdest, String locgoto, String remgoto) {

		try {

			Font font = null;
			if (aFont != null)
				font = aFont;
			else if (mygFont != null)
				font = mygFont;

			Phrase myPhrase = null;

			if (font != null)
				myPhrase = new Phrase(text, font);
			else
				myPhrase = new Phrase(text);

			myPhrase.setLeading(leading);

			myDocument.add(myPhrase);
			return 0;
		} catch (Exception de) {

			de.printStackTrace();
			return 1;
		}

	}

	/**
	 * 
	 * @param String
	 *            [text]
	 * @param float
	 *            [leadIn]
	 * @param float
	 *            [rtlIn]
	 * @param float
	 *            [ltrIn]
	 * @param Font
	 *            [aFont]
	 * @param String
	 *            [anc]
	 * @param String
	 *            [locdest]
	 * @return int [status]
	 */

	public int docAddParagraph(String text, float leadIn, float rtlIn,
			float ltrIn, String globAlignIn, Font aFont, String anc,
			String locdest, String locgoto, String remgoto) {

		try {
			Font font = null;
			if (aFont != null)
				font = aFont;
			else if (mygFont != null)
				font = mygFont;

			if (font != null)
				myParagraph = new Paragraph(leadIn, text, font);
			else
				myParagraph = new Paragraph(leadIn, text);

			if (globAlignIn != "") {
				myParagraph.setAlignment(globAlignIn);
			}
			if (ltrIn > 0)
				myParagraph.setIndentationLeft(ltrIn);
			if (rtlIn > 0)
				myParagraph.setIndentationRight(rtlIn);

			myDocument.add(myParagraph);
			return 0;

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		}

	}

	/**
	 * A convenient method to draw text to the specific position to PDF
	 * content (like adding a watermark style) - only works for PDF!
	 * 
	 * @param String
	 *            [text]
	 * @param Font
	 *            [f]
	 * @param float
	 *            [y]
	 * @param float
	 *            [x]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @param float
	 *            [spacing]
	 * @param float
	 *            [angle]
	 * @param String
	 *            [align]
	 * @return int [status]
	 */

	public int docDrawText(String text, Font f, float y, float x, float width,
			float height, float spacing, float angle, String align) {

		try {
			float fontSize = 0;
			BaseFont bf = null;
			// Modes 0, 1 and 2 are left, centre and right, as showTextAligned expects.
			int mode = PdfContentByte.ALIGN_LEFT; // align left (default)
			if (align != "") {
				if ("left".equalsIgnoreCase(align))
					mode = PdfContentByte.ALIGN_LEFT;
				else if ("center".equalsIgnoreCase(align))
					mode = PdfContentByte.ALIGN_CENTER;
				else if ("right".equalsIgnoreCase(align))
					mode = PdfContentByte.ALIGN_RIGHT;

			}

			Font font = f;

			if (font == null)
				font = mygFont;

			if (font != null) {
				bf = font.getBaseFont();
				fontSize = font.size();
				// A font without a base font is drawn in Helvetica, unembedded, and a size of zero
				// or less becomes 12.
				if (bf == null) {
					bf = BaseFont.createFont(BaseFont.HELVETICA,
							BaseFont.CP1252, BaseFont.NOT_EMBEDDED);

				}

				if (fontSize <= 0)
					fontSize = Font.DEFAULTSIZE;
			}

			if (spacing > 0)
				cb.setLeading(spacing);
			// Nothing is drawn unless both x and y are positive, and y is measured from the top of
			// the page.
			if (x > 0 && y > 0) {
				float convTop = getConventionalTop(y);
				cb.beginText();
				cb.setFontAndSize(bf, fontSize);
				// Unrotated left-aligned text is placed through the text matrix directly. Anything
				// else goes through showTextAligned, which takes the angle in degrees.
				if (angle == 0f && mode == PdfContentByte.ALIGN_LEFT) {
					cb.setTextMatrix(x, convTop);
					cb.showText(text);
				} else
					cb.showTextAligned(mode, text, x, convTop, angle);
				cb.endText();

			}

			return 0;

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		}

	}

	/**
	 * 
	 * @param PDFText
	 *            [text] - the section title
	 * @param float
	 *            [leadIn] - indentation
	 * @param boolean
	 *            [bSeriesIn] - whether the section is unnumbered
	 * @return int [status]
	 */

	public int docAddSection(PDFText text, float leadIn, boolean bSeriesIn) {

		Phrase myPhrase = null;

		try {
			myPhrase = text.getNestedText(cb);

			// This requires a prior docAddChapter, which sets myChapter. The section also receives
			// myParagraph, the last paragraph created by docAddParagraph, once there is one.
			mySection = myChapter.addSection(new Paragraph(myPhrase), 1);

			if (leadIn != 0.f)
				mySection.setIndentation(leadIn);

			if (myParagraph != null)
				mySection.add(myParagraph);

			// A number depth of 0 leaves the section unnumbered, and 1 numbers it.
			if (bSeriesIn == true)
				mySection.setNumberDepth(0);
			else
				mySection.setNumberDepth(1);

			// The chapter is already written, so the section is added on its own.
			myDocument.add(mySection);
			return 0;

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a Chapter to the document
	 * 
	 * @param PDFText
	 *            [title]
	 * @param int
	 *            [leadIn] - chapter number
	 * @param boolean
	 *            [bSeries] - whether the chapter is unnumbered
	 * @return int [status]
	 */

	public int docAddChapter(PDFText title, int leadIn, boolean bSeriesIn) {

		Phrase myPhrase = null;

		try {
			myPhrase = title.getNestedText(cb);
			// leadIn is used as the chapter number.
			myChapter = new Chapter(new Paragraph(myPhrase), leadIn);

			if (bSeriesIn == true)
				myChapter.setNumberDepth(0);
			else
				myChapter.setNumberDepth(1);

			myDocument.add(myChapter);
			return 0;

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 
	 * @param String
	 *            [listItems[]] - items within the list
	 * @param String
	 *            [symbol]
	 * @param Font
	 *            [f]
	 * @return int [status]
	 */

	public int docAddList(String listItems[], String symbol, Font aFont,
			String anc, String locdest, String locgoto, String remgoto) {

		List theList;

		String[] items = null;

		try {
			items = new String[listItems.length];

			if (symbol == null)
				symbol = "Number"; // default

			// "Number" gives a numbered list and is also used for null or unknown symbols.
			// "Letter" gives a lettered list. 10 is the symbol indentation.
			if (symbol.equalsIgnoreCase("Number"))
				theList = new List(true, 10);
			else if (symbol.equalsIgnoreCase("Letter"))
				theList = new List(false, true, 10);
			else
				theList = new List(true, 10); // default

			for (int kk = 0; kk < items.length; kk++) {
				items[kk] = listItems[kk];

				ListItem arrlIt = new ListItem(items[kk]);
				theList.add(arrlIt);

			}
			myDocument.add(theList);

		}

		catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}

		return 0;
	}

	/**
	 * 
	 * @param String
	 *            [strImage]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @return int [status]
	 */

	public int docAddImage(String strImage, float x, float y) {

		Image img;

		try {

			img = Image.getInstance(strImage);
			// x and y are used as PDF coordinates from the bottom left, unlike
			// docAddImage(PDFImage, ...), which measures y from the top.
			img.setAbsolutePosition(x, y);

			myDocument.add(img);

			return 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return 1;

		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return 1;
		}
	}

	/**
	 * A convenient method to add a watermark to each new page like docAddImage
	 * above, but work at the higher level
	 * 
	 * @param String
	 *            [strImage]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @return int [status]
	 */

	public int docAddWatermark(String strImage, float x, float y) {

		Image img;
		Watermark pg;

		try {

			img = Image.getInstance(strImage);

			pg = new Watermark(img, x, y);

			myDocument.add(pg);

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;

		}
	}

	/**
	 * 
	 * @return int [status]
	 */

	public int docAddPage() {

		try {

			if (myDocument.newPage())
				return 0;
			else
				return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	public int getElementType() {

		return 0;
	}

	/**
	 * 
	 * @return int [status]
	 */

	public int getElement() {

		return 0;
	}

	/**
	 * 
	 * @return String
	 */

	public String getElementCount() {

		return null;
	}

	/**
	 * set the line width
	 */
	public int docSetLineWidth(float lineWidth) {
		myGraphics.setLineWidth(lineWidth);
		return 0;
	}

	/**
	 * draw a line
	 */
	public int docLine(float x1, float y1, float x2, float y2) {
		myGraphics.moveTo(x1, y1);
		myGraphics.lineTo(x2, y2);
		myGraphics.stroke();

		return 0;
	}

	/**
	 * draw a line to
	 */
	public int docLineTo(float x, float y) {

		myGraphics.lineTo(x, y);
		myGraphics.stroke();

		return 0;
	}

	/**
	 * draw a rectangle
	 */
	public int docRect(float width, float height, float x, float y, boolean bFill) {

		myGraphics.rectangle(x, y, width, height);

		if (bFill)
			myGraphics.fillStroke();
		else
			myGraphics.stroke();

		return 0;
	}

	/**
	 * move to
	 */
	public int docMoveTo(float x, float y, boolean bText) {

		if (bText) {//Note difference between text and graphics
			cb.moveText(x, y);

		} else
			myGraphics.moveTo(x, y);

		return 0;

	}

	/**
	 * 
	 * @param Graphic
	 *            [grfx]
	 * @return int [status]
	 */

	public int addGraphics(Graphic grfx) throws Exception {

		myDocument.add(grfx);

		return 0;
	}

	/**
	 * 
	 * @param Table
	 *            [table]
	 * @return int [status]
	 */

	public int addTable(Table table) throws Exception {

		myDocument.add(table);

		return 0;
	}

	/**
	 * RTF Not supported yet
	 * 
	 * @param PDFBarCode
	 *            [barcode]
	 * @param float
	 *            [x] - starting x-position
	 * @param float
	 *            [y] - starting y-position
	 * @return int [status]
	 */

	public int addBarcode(PDFBarCode pdfBarcode, float x, float y)
			throws Exception {

		Barcode barcode = pdfBarcode.getBarcode();
		// A PDFBarCode without a barcode adds nothing and still reports success.
		if (barcode == null)
			return 0;

		Image barImg = barcode.createImageWithBarcode(cb, pdfBarcode
				.getBarcodeColor(), pdfBarcode.getBarTextColor());
		// y is measured from the top of the page.
		barImg.setAbsolutePosition(x, getConventionalTop(y));
		pdfwriter.getDirectContent().addImage(barImg);
		myDocument.add(barImg);

		return 0;
	}

	/**
	 * draw a curve
	 */
	public int docCurveTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {

		myGraphics.moveTo(x1, y1);
		myGraphics.curveTo(x1, y1, x2, y2, x3, y3);
		myGraphics.stroke();

		return 0;
	}

	/**
	 * draw a circle
	 */
	public int docCircle(float x, float y, float r, boolean bFill) {

		myGraphics.circle(x, y, r);

		if (bFill)
			myGraphics.fillStroke();
		else
			myGraphics.stroke();

		return 0;
	}

	/**
	 * add an arc
	 */
	public int docArc(float x, float y, float r, float startP, float ex,
			boolean bFill) {

		// get rect coordinates
		float x1 = x - r;

		float y1 = y - r;

		// The arc is fitted to the square around the centre: x 100, y 100 and r 50 give corners
		// (50, 50) and (150, 150). startP and ex are the start angle and the extent, in degrees.
		float x2 = x1 + 2 * r;
		float y2 = y1 + 2 * r;

		// draw the arc
		myGraphics.arc(x1, y1, x2, y2, startP, ex);

		if (bFill)
			myGraphics.fillStroke();
		else
			myGraphics.stroke();

		return 0;
	}

	/**
	 * close, fill and stroke the path
	 */
	public int docClosePathFillStroke() {

		myGraphics.closePathFillStroke();
		myGraphics.stroke();

		return 0;
	}

	/**
	 * set gray fill
	 */
	public int docSetGrayFill(float grScaleFill) {

		myGraphics.setGrayFill(grScaleFill);

		return 0;
	}

	/**
	 * set gray stroke
	 */
	public int docSetGrayStroke(float grScaleStr) {

		myGraphics.setGrayStroke(grScaleStr);

		return 0;
	}

	/**
	 * set RGB fill color
	 */
	public int docSetRGBColorFillF(float rFill, float gFill, float bFill) {

		myGraphics.setRGBColorFillF(rFill, gFill, bFill);

		return 0;
	}

	/**
	 * set RGB stroke color
	 */
	public int docSetRGBColorStrokeF(float rStr, float gStr, float bStr) {

		myGraphics.setRGBColorStrokeF(rStr, gStr, bStr);

		return 0;
	}

	/**
	 * set CMYK fill color
	 */
	public int docSetCMYKColorFillF(float c, float m, float y, float k) {

		myGraphics.setCMYKColorFillF(c, m, y, k);

		return 0;
	}

	/**
	 * set CMYK stroke color
	 */
	public int docSetCMYKColorStrokeF(float c, float m, float y, float k) {

		myGraphics.setCMYKColorStrokeF(c, m, y, k);

		return 0;
	}

	/**
	 * Add text field/input text to the acroForm with the specified parameters
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [defaultValue]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @return int [status]
	 */
	public int addTextField(String fieldName, String defaultValue, Font aFont,
			float width, float height, float x, float y) {
		// Form fields need a PDF writer, so for RTF, or before createDoc, this returns 1.
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				// Without aFont, the document font's base font and size are used.
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addSingleLineTextField(fieldName, defaultValue, baseFont,
					fontSize, width, height, x, y);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add INPUT field with type of PASSWORD to the acroForm with the specified
	 * parameters
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [defaultValue]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @return int [status]
	 */
	public int addPasswordField(String fieldName, String defaultValue,
			Font aFont, float width, float height, float x, float y) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addSingleLinePasswordField(fieldName, defaultValue,
					baseFont, fontSize, width, height, x, y);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add TEXTAREA field with specified parameters
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [defaultValue]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @return int [status]
	 */
	public int addTextAreaField(String fieldName, String defaultValue,
			Font aFont, float width, float height, float x, float y) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addMultiLineTextField(fieldName, defaultValue, baseFont,
					fontSize, width, height, x, y);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a INPUT field of TYPE Checkbox to the document
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [onStateName]
	 * @param boolean
	 *            [btest] : whether it is checked
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addCheckBoxField(String fieldName, String onStateName,
			boolean bTest, float x, float y, float width, float height) {

		if (acroForm == null)
			return 1;
		try {
			acroForm.addCheckBox(fieldName, onStateName, bTest, x, y, width,
					height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add SELECT field of Editable style
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String[]
	 *            [options: MenuItem]
	 * @param String
	 *            [defaultValue]
	 * @param boolean
	 *            [btest]: whether it's editable combobox or not
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addComboBoxField(String fieldName, String[] options,
			String defaultValue, boolean bTest, Font aFont, float x, float y,
			float width, float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addComboBox(fieldName, options, defaultValue, bTest,
					baseFont, fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add combobox field to the document.
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String[][]
	 *            [options: pair of MenuItem]
	 * @param String
	 *            [defaultValue]
	 * @param boolean
	 *            [bTest] : whether it's editable combobox or not
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addComboBoxField(String fieldName, String[][] options,
			String defaultValue, boolean bTest, Font aFont, float x, float y,
			float width, float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addComboBox(fieldName, options, defaultValue, bTest,
					baseFont, fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a drop-down list field to document
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String[]
	 *            [options: MenuItem]
	 * @param String
	 *            [defaultValue]
	 * @param boolean
	 *            [bmulti] : not used
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addSelectListField(String fieldName, String[] options,
			String defaultValue, boolean bmulti, Font aFont, float x, float y,
			float width, float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addSelectList(fieldName, options, defaultValue, baseFont,
					fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a drop-down list field to document
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String[][]
	 *            [options: pair of MenuItem]
	 * @param String
	 *            [defaultValue]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addSelectListField(String fieldName, String[][] options,
			String defaultValue, Font aFont, float x, float y, float width,
			float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addSelectList(fieldName, options, defaultValue, baseFont,
					fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add HIDDEN field to carry data on submit
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [value]
	 * 
	 * @return int [status]
	 */
	public int addHidenField(String fieldName, String value) {
		if (acroForm == null)
			return 1;
		try {

			acroForm.addHiddenField(fieldName, value);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add SUBMIT button
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [caption: text in the button]
	 * @param String
	 *            [value]
	 * @param String
	 *            [url: where the data is posted to]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addSubmitButton(String fieldName, String caption, String value,
			String url, Font aFont, float x, float y, float width, float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addHtmlPostButton(fieldName, caption, value, url, baseFont,
					fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add RESET button
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [caption: text in the button]
	 * @param String
	 *            [value]
	 * @param Font
	 *            [font]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addRstButton(String fieldName, String caption, String value,
			Font aFont, float x, float y, float width, float height) {
		if (acroForm == null)
			return 1;
		try {
			float fontSize = 0;
			BaseFont baseFont = null;
			if (aFont != null) {
				baseFont = aFont.getBaseFont();
				fontSize = aFont.size();
			} else {
				baseFont = mygFont.getBaseFont();
				fontSize = mygFont.size();
			}
			acroForm.addResetButton(fieldName, caption, value, baseFont,
					fontSize, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a radio button
	 * 
	 * @param String
	 *            [fieldName]
	 * @param String
	 *            [value]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @return int [status]
	 */
	public int addRadButton(String fieldName, String value, float x, float y,
			float width, float height) {

		if (acroForm == null)
			return 1;
		try {
			// Radio groups are kept in htRg by field name, so later buttons with the same name
			// join the first group. The first button's value becomes the group's default, and true
			// keeps a selected button from being toggled off.
			PdfFormField radioGroup = (PdfFormField) htRg.get(fieldName);
			if (radioGroup == null) {
				radioGroup = acroForm.getRadioGroup(fieldName, value, true);
				htRg.put(fieldName, radioGroup);
			}
			acroForm.addRadioButton(radioGroup, value, x, y, width, height);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * Add a radio group to the document.
	 * 
	 * @param String
	 *            [fieldName]
	 * @return int [status]
	 */
	public int addRadGroup(String fieldName) {

		if (acroForm == null)
			return 1;
		try {
			PdfFormField radioGroup = (PdfFormField) htRg.get(fieldName);
			if (radioGroup == null)
				return 0;
			// The group must be added after all its buttons. An unknown name is ignored and
			// reports success.
			acroForm.addRadioGroup(radioGroup);
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 1;
		}
	}

	/**
	 * 
	 * @param PDFImage
	 *            [pdfImage]
	 * @param String
	 *            [align] - alignment
	 * @param boolean
	 *            [bTest] - whether to wrap surrounding text
	 * @return int [status]
	 */
	public int docAddImage(PDFImage pdfImage, String align, boolean bTest,
			float x, float y, float width, float height) {

		Image image;
		boolean bAlign = false;// default as not wrapping surrounding text

		try {
			if (pdfImage == null)
				return 1;

			image = pdfImage.getImage();
			bAlign = bTest;// whether to wrap surrounding text

			int mode = Image.LEFT;

			// Modes 0, 1 and 2 are left, middle and right, and anything else stays left. TEXTWRAP
			// is added when surrounding text should flow around the image.
			if (align.equalsIgnoreCase("left"))
				mode = Image.LEFT;
			else if (align.equalsIgnoreCase("right"))
				mode = Image.RIGHT;

			if (align.equalsIgnoreCase("center")
					|| align.equalsIgnoreCase("middle"))
				mode = Image.MIDDLE;

			if (bAlign)
				image.setAlignment(mode | Image.TEXTWRAP);
			else
				image.setAlignment(mode);

			// A negative x or y leaves the image in the flow. Otherwise y is measured from the top
			// of the page.
			if (x >= 0 && y >= 0)// if provided, position the image absolutely
				image.setAbsolutePosition(x, getConventionalTop(y));

			// Width and height are scaled independently, so giving only one changes the aspect
			// ratio.
			if (width > 0)
				image.scaleAbsoluteWidth(width);
			if (height > 0)
				image.scaleAbsoluteHeight(height);

			myDocument.add(image);

			return 0;
		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}
	}

	/**
	 * 
	 * @return int [status]
	 */
	public int docAddBarCode(PDFBarCode barCode, String align, boolean bTest,
			float x, float y, float width, float height) {

		Image image;
		boolean bAlign = false;// default as not wrapping surrounding text

		try {
			if (barCode == null)
				return 1;

			Barcode bc = barCode.getBarcode();

			image = bc.createImageWithBarcode(cb, barCode.getBarcodeColor(),
					barCode.getBarTextColor());
			bAlign = bTest;// whether to wrap surrounding text

			int mode = Image.LEFT;

			if (align.equalsIgnoreCase("left"))
				mode = Image.LEFT;
			else if (align.equalsIgnoreCase("right"))
				mode = Image.RIGHT;

			if (align.equalsIgnoreCase("center")
					|| align.equalsIgnoreCase("middle"))
				mode = Image.MIDDLE;

			if (bAlign)
				image.setAlignment(mode | Image.TEXTWRAP);
			else
				image.setAlignment(mode);

			if (x >= 0 && y >= 0)// if provided, position the image absolutely
				image.setAbsolutePosition(x, getConventionalTop(y));

			if (width > 0)
				image.scaleAbsoluteWidth(width);
			if (height > 0)
				image.scaleAbsoluteHeight(height);

			myDocument.add(image);

			return 0;
		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}
	}

	/**
	 * 
	 * @param PDFList
	 *            [pdfList]
	 * @return int [status]
	 */
	public int docAddList(PDFList pdfList) {
		List list;

		try {
			if (pdfList != null) {
				// The document font and colour are passed as fallbacks for the list's own.
				list = pdfList.getNestedList(mygFont, "#" + getDocColor(),
						cb);
				if (list != null)
					myDocument.add(list);
			}
		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}

		return 0;
	}

	/**
	 * @param String
	 *            [text]
	 * @return int [status]
	 */
	public int docAddString(String text) {
		// Null or empty text does nothing and reports success.
		if (text == null || text.equals(""))
			return 0;

		try {
			Chunk chunk = new Chunk(text);
			myDocument.add(new Phrase(chunk));

		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}

		return 0;
	}

	/**
	 * @param PDFText
	 *            [pdftext]
	 * @param String
	 *            [align]
	 * @param float
	 *            [leading]
	 * @param float
	 *            [x]
	 * @param float
	 *            [y]
	 * @param float
	 *            [width]
	 * @param float
	 *            [height]
	 * @param float
	 *            [angle]
	 * @param float[]
	 *            [thePos] - receives the lowest rendered position
	 * @return int [status]
	 */
	public int docAddText(PDFText pdfText, String align, float leading,
			float x, float y, float width, float height, float angle,
			float[] thePos) {
		ColumnText contWords = null;

		int status = 0;

		// Only a positive width confines the text to a column. Otherwise x, y, height and thePos
		// are ignored and the text flows into the document.
		if (width > 0) {// create a column for confining purposes
			float supX = x, supY = 0;
			// An x of -1 starts the column at the document's left margin.
			if (supX == -1)
				supX = myDocument.left();

			// A y of -1 continues from the writer's current position, which is already bottom-up.
			// Any other y is measured from the top of the page.
			if (y == -1)
				supY = pdfwriter.getVerticalPosition(false);
			else
				supY = getConventionalTop(y);
			float endX = 0, endY = 0;

			// With a height, the column bottom is measured from its top: on an 842-high page, y
			// 100 and height 200 give a top of 742 and a bottom of 542. A height of zero or less
			// is used directly as the bottom y, so 0 lets the column run to the page edge.
			if (height > 0) {
				endY = supY - height;

			} else {
				endY = height;
			}
			contWords = new ColumnText(cb);

			// For example, x 36 and width 300 give a right edge of 336.
			endX = supX + width;// use the width given

			contWords.setSimpleColumn(supX, endY, endX, supY);

			if (leading > 0)
				contWords.setLeading(leading);
			if (align != "") {
				// Unrecognised names, including "left", leave the alignment undefined.
				int inAlign = Element.ALIGN_UNDEFINED;
				if ("right".equalsIgnoreCase(align))
					inAlign = Element.ALIGN_RIGHT;
				else if ("center".equalsIgnoreCase(align))
					inAlign = Element.ALIGN_CENTER;
				else if ("justified".equalsIgnoreCase(align))
					inAlign = Element.ALIGN_JUSTIFIED;

				contWords.setAlignment(inAlign);
			}
		}
		// The angle is in radians, as Math.cos and Math.sin take it.
		if (angle != 0)// rotate the text drawing
			cb.concatCTM((float) Math.cos(angle), (float) Math.sin(angle),
					(float) (-Math.sin(angle)), (float) Math.cos(angle), 0f, 0f);
		status = docAddText(pdfText, mygFont, "#" + getDocColor(), contWords);

		// The column is only rendered here, after all text has been queued into it.
		if (status == 0 && contWords != null) {// if success, return the lowest position to render
			try {
				int ret = contWords.go();
				// Text that does not fit the column's height is not carried to another column or
				// page.
				if (ret == ColumnText.NO_MORE_COLUMN) {

				}

				// thePos must have at least one element. It receives the y below the last rendered
				// line, converted back to a distance from the top.
				thePos[0] = getConventionalTop(contWords.getYLine());

			} catch (DocumentException e) {
				e.printStackTrace();
				status = 1;
			}
		}
		// Undo the turn, after the column has been rendered under it.
		if (angle != 0)
			cb.concatCTM((float) Math.cos(angle), (float) -Math.sin(angle),
					(float) Math.sin(angle), (float) Math.cos(angle), 0f, 0f);

		return status;
	}

	/**
	 * @param PDFText
	 *            [pdftext]
	 * @param Font
	 * @param String
	 *            [strColor] - fallback color
	 * @param ColumnText
	 * @return int [status]
	 */
	protected int docAddText(PDFText pdfText, Font theFont, String strColor,
			ColumnText contWords) {
		try {

			if (pdfText == null)
				return 1;

			int size = 0;

			// Font precedence is the text's own font, then a copy of theFont, then a default Font.
			// The copy is needed because the colour and styles below are set on curFont and must
			// not change the caller's font. A font the text already owns is changed in place.
			Font curFont = pdfText.getFont();
			if (curFont == null) {
				if (theFont != null)
					curFont = new Font(theFont.getBaseFont(),
							theFont.size(), theFont.style(), theFont.color());
				else
					curFont = new Font();
			}// only create a new one if the existing one is null

			// Colour precedence is the text's own colour, then a colour already on the font, then
			// the fallback strColor. Color.decode throws NumberFormatException for strings it
			// cannot parse, and that exception is not caught here.
			String col = pdfText.getColor();

			// check the color first
			if (col != null && col.equals("") == false) {
				curFont.setColor(Color.decode(col));
			} else if (curFont.color() == null)
				curFont.setColor(Color.decode(strColor));

			// check style - underline, strikethru - for Text
			if (pdfText.myUnderLine == true) {
				curFont.setStyle("underline");
			}
			if (pdfText.myStrikeThru == true) {
				curFont.setStyle("line-through");
			}

			// Every chunk, phrase and paragraph child is given curFont, which replaces any font it
			// carried. Nested PDFText is handled recursively with curFont, so the child inherits
			// this level's font and colour as its fallback.
			for (Object obj : pdfText.getText()) {

				if (obj instanceof Chunk) {
					((Chunk) obj).setFont(curFont);
					if (contWords != null)// need to perform Text Confining
						contWords.addText((Chunk) obj);
					else
						myDocument.add((Chunk) obj);

				} else if (obj instanceof Phrase) {

					Phrase myPhrase = (Phrase) obj;

					ArrayList chunks = myPhrase.getChunks();

					Chunk children = null;

					size = 0;
					if (chunks != null)
						size = chunks.size();
					for (int j = 0; j < size; j++) {

						children = (Chunk) chunks.get(j);
						children.setFont(curFont);

					}

					if (contWords != null)// need to perform Text Confining
						contWords.addText(myPhrase);
					else
						myDocument.add(myPhrase);

				} else if (obj instanceof Paragraph) {

					Paragraph myPara = (Paragraph) obj;

					ArrayList chunks = myPara.getChunks();

					Chunk children = null;

					size = 0;
					if (chunks != null)
						size = chunks.size();
					for (int j = 0; j < size; j++) {

						children = (Chunk) chunks.get(j);
						children.setFont(curFont);

					}

					if (contWords != null)// need to perform Text Confining
						contWords.addElement(myPara);
					else
						myDocument.add(myPara);

				} else if (obj instanceof PDFBarCode) {
					PDFBarCode pdfBarCode = (PDFBarCode) obj;
					Image barImg = pdfBarCode.getBarcode().createImageWithBarcode(
							cb, pdfBarCode.getBarcodeColor(),
							pdfBarCode.getBarTextColor());
					String alignment = pdfBarCode.getAlignment();
					boolean bTest = pdfBarCode.getWrap();

					int mode = Image.LEFT;

					// This uses the same mapping as docAddImage: 0 is left, 1 is middle, 2 is
					// right, and anything else stays left.
					if (alignment.equalsIgnoreCase("left"))
						mode = Image.LEFT;
					else if (alignment.equalsIgnoreCase("right"))
						mode = Image.RIGHT;

					if (alignment.equalsIgnoreCase("center")
							|| alignment.equalsIgnoreCase("middle"))
						mode = Image.MIDDLE;

					if (bTest)
						barImg.setAlignment(mode | Image.TEXTWRAP);
					else
						barImg.setAlignment(mode);
					// add
					if (contWords != null)
						contWords.addElement(barImg);
					else
						myDocument.add(barImg);

				} else if (obj instanceof PDFTable) {

					// Tables always go into the document flow, even when a column is given.
					Table table = ((PDFTable) obj).getNestedTable(cb);

					myDocument.add(table);

				} else if (obj instanceof Image) {

					if (contWords != null) {
						contWords.addElement((Image) obj);
					} else
						myDocument.add((Image) obj);

				} else if (obj instanceof PDFText)// handle the nest-ness of text field
					docAddText((PDFText) obj, curFont, "#" + toHexStr(curFont.color()), contWords);

			}

		} catch (DocumentException de) {

			de.printStackTrace();
			return 1;
		}

		return 0;
	}

	/**
	 * 
	 * @param PDFTable
	 * @return int [status]
	 */
	public int docAddTable(PDFTable pdfTable) {

		Table table;

		try {
			if (pdfTable == null)
				return 1;
			table = pdfTable.getNestedTable(cb);

			myDocument.add(table);

			return 0;
		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}

	}

	/**
	 * Add a table at the given position rather than in the flow. The table, in
	 * its PdfPTable form, is wrapped in a single-cell PdfPTable as wide as the
	 * page between the margins, which is written directly to the page at the
	 * designated coordinates.
	 * 
	 * @param PDFTable
	 * @return int [status]
	 */
	public int docAddTable(PDFTable pdfTable, float x, float y) {
		if (pdfTable == null) return 1;
		// The table goes into a single cell with no padding so that it can be written at a fixed
		// position. x and y are truncated to whole points and mark the top-left corner in PDF
		// coordinates; y is not converted from the top.
		Table table = pdfTable.getNestedTable(cb);
		PdfPCell cell = new PdfPCell();
		cell.setPadding(0);
		table.setConvert2pdfptable(true);
		try {
			cell.addElement(table.createPdfPTable());
		} catch (DocumentException de) {
			de.printStackTrace();
			return 1;
		}
		PdfPTable painter = new PdfPTable(1);
		painter.setTotalWidth(myDocument.right() - myDocument.left());
		painter.addCell(cell);
		// Rows 0 to -1 means all rows.
		painter.writeSelectedRows(0, -1, (int) x, (int) y, cb);
		return 0;
	}

	/**
	 * Insert a page of another doc into the current document.
	 * 
	 * The imported page is drawn under the current page's content.
	 * 
	 * @param PDFRead
	 *            [pdfDoc] - the doc to take the page from
	 * @param int
	 *            [pageNo] - No. of the page to be inserted (1,2,3 ...)
	 * @param boolean
	 *            [bInsert] - whether to start a new page before inserting
	 * @param float
	 *            [y] - vertical offset of the inserted page
	 * @param float
	 *            [x] - horizontal offset of the inserted page
	 * @param float
	 *            [sclX] - horizontal scale of the inserted page
	 * @param float
	 *            [sclY] - vertical scale of the inserted page
	 * @param boolean
	 *            [bRotate] - not used
	 * @param float
	 *            [angle] - not used
	 * @param boolean
	 *            [bGroup] - not used
	 * @param boolean
	 *            [selectedPgs] - not used
	 * 
	 * @return int [status]
	 */
	public int docInsertPage(PDFRead pdfDoc, int pageNo, boolean bInsert,
			float y, float x, float sclX, float sclY, boolean bRotate,
			float angle, boolean bGroup, boolean selectedPgs) {

		try {
			int status = 0; // default as successful

			// A null source is not treated as an error.
			if (pdfDoc == null)
				return 0;// do nothing, just return

			int numOfTotalPage = pdfDoc.getCount();

			// pageNo counts from 1.
			if (pageNo <= numOfTotalPage) {

				PdfReader reader = pdfDoc.getCurrentReader();

				// A scale of zero or less means 1, and negative offsets are clamped to 0.
				if (sclX <= 0)
					sclX = 1;
				if (sclY <= 0)
					sclY = 1;

				if (x < 0)
					x = 0;
				if (y < 0)
					y = 0;

				if (bInsert)
					myDocument.newPage();

				PdfImportedPage page = pdfwriter.getImportedPage(reader,
						pageNo);

				// The page is drawn into the layer under the current page's content, scaled by
				// sclX and sclY and shifted by x and y. For example, scales of 0.5 at offset 0, 0
				// put a half-size copy in the lower-left corner.
				pdfwriter.getDirectContentUnder().addTemplate(page, sclX, 0, 0,
						sclY, x, y);

			} else {
				System.out.println("Page No exceeds the count!");
				status = 1;// exceed the count
			}

			return status;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

	}

	/**
	 * Converts a distance measured down from the top of the page into PDF's bottom-up y.
	 * getDocSize reports an A4 page as 842 high, so a top of 100 gives 742. Negative values pass
	 * through unchanged, because callers use them to mean "not given". Every value also passes
	 * through unchanged when no page size is known.
	 */
	public float getConventionalTop(float top) {
		if (top >= 0) {
			int[] docSize = getDocSize();
			if (docSize != null)
				return docSize[1] - top;
			else
				return top;
		} else
			return top;
	}

	/**
	 * Get the file as bytes
	 * 
	 * @return byte[]
	 */
	public byte[] getBytes() {
		byte[] content = null;
		if (bos != null) {

			// Call closeDoc or getPDFString first to get a complete document. Before that, bos
			// holds only what the writer has flushed so far.
			content = bos.toByteArray();
		}

		return content;

	}
}
