/*
 * Tests drive a PDFDoc through its public calls, close it, and read the bytes back with PdfReader
 * or as raw ISO-8859-1 text, checking content-stream operators, dictionary entries and form
 * fields. Each test follows the order createDoc, optional settings, openDoc, adding content,
 * closeDoc, then getBytes; the open and close helpers wrap that order. Status codes are 0 for
 * success, so several calls are summed and compared once. Files and images go in a per-test
 * temporary folder.
 */
package com.calnelia.tags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Font;
import com.lowagie.text.Graphic;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFDocTest {
	/**
	 * TemporaryFolder gives each test its own directory, removed after the test, for output PDFs
	 * and the sample PNG.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 makes a new instance for every test method, so each test starts with a fresh PDFDoc;
	 * tests that need a second document reassign this field.
	 */
	PDFDoc doc = new PDFDoc();

	/**
	 * A null file keeps the document in memory only; the null image with 0, 0 means no first-page
	 * image, and the status must be 0.
	 */
	PDFDoc open(String file) {
		doc.setCompress(false);
		assertEquals(0, doc.createDoc(file, null, 0, 0, "PDF"));
		doc.openDoc();
		return doc;
	}

	/**
	 * getBytes is read only after closeDoc, so the returned bytes are the finished document.
	 */
	byte[] close() {
		doc.closeDoc();
		return doc.getBytes();
	}

	/**
	 * Page numbers start at 1; ISO-8859-1 maps each byte to one char, so operators such as
	 * "(Hello)Tj" survive the conversion byte for byte.
	 */
	static String page(byte[] pdf, int n) throws Exception {
		return new String(new PdfReader(pdf).getPageContent(n), "ISO-8859-1");
	}

	static String raw(byte[] pdf) throws Exception {
		return new String(pdf, "ISO-8859-1");
	}

	/**
	 * The 4 by 4 size reappears as the "4 0 0 4 x y cm" image matrices that imagesAndWatermarks
	 * looks for.
	 */
	String png() throws Exception {
		File f = tmp.newFile("dot.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/**
	 * The limit -1 keeps trailing empty pieces and the part is quoted as a literal, so pieces
	 * minus one is the match count: "a Do b Do" split on " Do" gives "a", " b", "" and a count of
	 * 2.
	 */
	static int count(String s, String part) {
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * The file written to disk must match getBytes exactly; the second document has no file and is
	 * read back through getPDFString.
	 */
	@Test
	public void writesFileBytesAndString() throws Exception {
		File f = new File(tmp.getRoot(), "out.pdf");
		open(f.getPath()).docAddString("Hello");
		byte[] pdf = close();
		assertArrayEquals(pdf, Files.readAllBytes(f.toPath()));
		assertTrue(page(pdf, 1).contains("(Hello)Tj"));

		doc = new PDFDoc();
		open(null).docAddString("Again");
		String s = doc.getPDFString();
		assertTrue(s.startsWith("%PDF") && s.contains("(Again)Tj"));
		assertArrayEquals(doc.getBytes(), s.getBytes("ISO-8859-1"));
	}

	@Test
	public void writesRtf() throws Exception {
		// The format name is matched without regard to case: "rtf" is reported back as "RTF".
		assertEquals(0, doc.createDoc(null, null, 0, 0, "rtf"));
		doc.openDoc();
		assertEquals("RTF", doc.getDocFormat());
		doc.docAddParagraph("Rich text", 12, 0, 0, "", null, null, null, null, null);
		String rtf = new String(close(), "ISO-8859-1");
		assertTrue(rtf.startsWith("{\\rtf") && rtf.contains("Rich text"));
	}

	@Test
	public void pageSizeMarginsAndPages() throws Exception {
		// The "letter" name gives 612 by 792 points.
		doc.setPageSize("letter");
		assertArrayEquals(new int[] { 612, 792 }, doc.getDocSize());
		doc.setPageSize(new Rectangle(300, 400));
		doc.setMargins(10, 20, 30, 40);
		assertArrayEquals(new float[] { 10, 20, 30, 40 }, doc.getDocMargins(), 0);
		// With a page height of 400, a top-down value of 100 becomes 400 - 100 = 300 in bottom-up
		// PDF coordinates.
		assertEquals(300f, doc.getConventionalTop(100), 0);
		open(null).docAddString("one");
		assertEquals(30f, doc.getVerticalPosition(), 0.01f);
		assertEquals(0, doc.docAddPage());
		doc.docAddString("two");
		// Setting the page number to 7 does not add pages; the reader still counts two.
		doc.setDocPageNumber(7);
		assertEquals(7, doc.getDocPageNumber());
		PdfReader r = new PdfReader(close());
		assertEquals(2, r.getNumberOfPages());
		assertEquals(400f, r.getPageSize(2).height(), 0);
	}

	@Test
	public void unknownPageNameIsA4() {
		// A name that matches no known size falls back to A4.
		doc.setPageSize("no such size");
		assertArrayEquals(new int[] { (int) PageSize.A4.width(), (int) PageSize.A4.height() },
				doc.getDocSize());
	}

	@Test
	public void metadata() throws Exception {
		// A null format is accepted; metadata is set after createDoc and before openDoc, and
		// getDocHeaders lists creator, author, title, subject and keywords in that order.
		doc.createDoc(null, null, 0, 0, null);
		assertEquals(0, doc.setDocTitle("T") + doc.setDocSubject("S") + doc.setDocAuthor("A")
				+ doc.setDocKeywords("K") + doc.setDocCreator("C") + doc.setUseDate()
				+ doc.setDocCreationDate());
		assertArrayEquals(new String[] { "C", "A", "T", "S", "K" }, doc.getDocHeaders());
		doc.openDoc();
		doc.docAddString("x");
		HashMap info = new PdfReader(close()).getInfo();
		assertEquals("T", info.get("Title"));
		assertEquals("S", info.get("Subject"));
		assertEquals("A", info.get("Author"));
		assertEquals("K", info.get("Keywords"));
		assertEquals("C", info.get("Creator"));
		assertNotNull(info.get("CreationDate"));
	}

	@Test
	public void documentFontAndColour() throws Exception {
		doc.setFont(new Font(Font.COURIER, 14));
		doc.setDocColor("#FF0000");
		// The colour comes back lower case without '#', and toHexStr writes two hex digits per
		// channel, so 10 becomes "0a".
		assertEquals("ff0000", doc.getDocColor());
		assertEquals("0aff00", doc.toHexStr(new Color(10, 255, 0)));
		open(null).docAddText("red", null, null, null, null, null);
		byte[] pdf = close();
		String p = page(pdf, 1);
		// The 14 point Courier font shows as " 14 Tf" and a "/BaseFont/Courier" entry, and red as
		// the fill operator "1 0 0 rg".
		assertTrue(p.contains(" 14 Tf") && p.contains("1 0 0 rg"));
		assertTrue(raw(pdf).contains("/BaseFont/Courier"));
	}

	@Test
	public void permissionsAndStrongEncryptionRule() {
		// Null parses to 0; names are matched regardless of case, split on commas, spaces or both,
		// unknown names are skipped and a repeated name adds nothing.
		assertEquals(0, PDFDoc.parsePermissionsList(null));
		assertEquals(PdfWriter.AllowPrinting | PdfWriter.AllowCopy,
				PDFDoc.parsePermissionsList("Print, copy,unknown,print"));
		assertEquals(PdfWriter.AllowModifyContents | PdfWriter.AllowFillIn
				| PdfWriter.AllowModifyAnnotations | PdfWriter.AllowAssembly
				| PdfWriter.AllowScreenReaders | PdfWriter.AllowDegradedPrinting,
				PDFDoc.parsePermissionsList("modify fillin annotate assemble screenreader degradedprint"));
		// The expected values are true for a set holding only degradedprint or only fillin, and
		// false for the sets that include print.
		assertTrue(PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList("degradedprint")));
		assertTrue(PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList("fillin")));
		assertFalse(PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList("print,degradedprint")));
		assertFalse(PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList("print,copy,modify")));
	}

	@Test
	public void encryptsAndCompresses() throws Exception {
		doc.createDoc(null, null, 0, 0, "PDF");
		int perms = PDFDoc.parsePermissionsList("print,fillin");
		assertEquals(0, doc.setEncrypt("u".getBytes(), "o".getBytes(), perms, true));
		doc.setCompress(true);
		doc.openDoc();
		doc.docAddString("secret");
		byte[] pdf = close();
		// The file is opened with the owner password "o"; the reader may report more permission
		// bits than were asked for, so only the requested bits are compared.
		PdfReader r = new PdfReader(pdf, "o".getBytes());
		assertTrue(r.isEncrypted());
		assertEquals(perms, r.getPermissions() & perms);
		assertTrue(raw(pdf).contains("/FlateDecode"));
		// The reader decrypts and inflates the page, so the text is checked through it while
		// "/FlateDecode" in the raw bytes shows compression was applied.
		assertTrue(new String(r.getPageContent(1), "ISO-8859-1").contains("(secret)Tj"));
	}

	@Test
	public void header() throws Exception {
		doc.createDoc(null, null, 0, 0, "PDF");
		// The header is set before openDoc; compression is turned off here after createDoc, unlike
		// the open helper.
		doc.setHeader("Top line");
		doc.setCompress(false);
		doc.openDoc();
		doc.docAddString("body");
		assertTrue(page(close(), 1).contains("(Top line)Tj"));
	}

	@Test
	public void textWithLinksAndDestinations() throws Exception {
		open(null);
		// The third argument becomes a URI link, the fourth a named destination "here", the fifth
		// a jump to that name, and the fifth with the sixth a jump into another file.
		assertEquals(0, doc.docAddText("site", null, "http://example.com/", null, null, null));
		assertEquals(0, doc.docAddText("mark", null, null, "here", null, null));
		assertEquals(0, doc.docAddText("jump", null, null, null, "here", null));
		assertEquals(0, doc.docAddText("away", null, null, null, "far", "other.pdf"));
		assertEquals(0, doc.docAddPhrase("phrase", 14, null, null, null, null, null));
		assertEquals(0, doc.docAddParagraph("para", 14, 0, 20, "center", null, null, null, null, null));
		assertEquals(0, doc.docAddString("plain"));
		byte[] pdf = close();
		String all = raw(pdf), p = page(pdf, 1);
		assertTrue(all.contains("/S/URI/URI(http://example.com/)"));
		assertTrue(all.contains("/S/GoToR/D(far)/F(other.pdf)"));
		assertTrue(all.contains("/S/GoTo/D ") && all.contains("/Names[(here) "));
		for (String t : new String[] { "site", "mark", "jump", "away", "phrase", "para", "plain" })
			assertTrue(t, p.contains("(" + t + ")Tj"));
	}

	@Test
	public void placedText() throws Exception {
		open(null);
		// pdfToString shows content already written to the page before the document is closed.
		assertEquals(0, doc.docDrawText("Drawn", null, 100, 50, 0, 0, 0, 0, ""));
		assertTrue(doc.pdfToString().contains("(Drawn)Tj"));
		assertEquals(0, doc.docDrawText("Turned", null, 200, 50, 0, 0, 0, 45, "center"));

		PDFText text = new PDFText(null, "#00FF00");
		text.add("In a column");
		float[] pos = new float[1];
		assertEquals(0, doc.docAddText(text, "right", 14, 36, 300, 200, 100, 0, pos));
		// The position array is an out parameter; the test expects the value written into it to
		// lie strictly between 300 and 400.
		assertTrue(pos[0] > 300 && pos[0] < 400);

		PDFText turned = new PDFText(null, null);
		turned.add("Rotated");
		// The 0.5 here rotates the text by half a radian: cos 0.5 = 0.87758 and sin 0.5 = 0.47943,
		// the matrix the page must show before "Rotated", with its inverse after it.
		assertEquals(0, doc.docAddText(turned, "", 0, 36, 500, 200, 0, 0.5f, pos));

		// The inner text carries its own Courier font while the outer text has none, so the nested
		// content is drawn in the inner font.
		PDFText outer = new PDFText(null, null), inner = new PDFText(new Font(Font.COURIER, 9), null);
		inner.add("Nested");
		outer.add(inner);
		assertEquals(0, doc.docAddText(outer, "", 0, 0, 0, 0, 0, 0, pos));

		PDFText flow = new PDFText(new Font(Font.TIMES_ROMAN, 11), null);
		flow.myUnderLine = true;
		flow.add("Flowing");
		assertEquals(0, doc.docAddText(flow, "", 0, 0, 0, 0, 0, 0, pos));

		String p = page(close(), 1);
		for (String t : new String[] { "Drawn", "Turned", "In a column", "Rotated", "Nested", "Flowing" })
			assertTrue(t, p.contains("(" + t + ")Tj"));
		// "#00FF00" on the column text becomes the green fill "0 1 0 rg".
		assertTrue(p.contains("0 1 0 rg"));
		int turn = p.indexOf("0.87758 0.47943 -0.47943 0.87758 0 0 cm");
		assertTrue(turn >= 0 && turn < p.indexOf("(Rotated)Tj"));
		assertTrue(p.indexOf("(Rotated)Tj") < p.indexOf("0.87758 -0.47943 0.47943 0.87758 0 0 cm"));
	}

	@Test
	public void chapterAndSection() throws Exception {
		open(null);
		PDFText title = new PDFText(null, null), sub = new PDFText(null, null), more = new PDFText(null, null);
		title.add("Intro");
		sub.add("Detail");
		more.add("More");
		// The expected output shows the chapter numbered 3 and its sections numbered 1 and 2 in
		// the order added, whatever the second section argument is.
		assertEquals(0, doc.docAddChapter(title, 3, false));
		assertEquals(0, doc.docAddSection(sub, 10, false));
		doc.docAddParagraph("Section body", 12, 0, 0, "", null, null, null, null, null);
		assertEquals(0, doc.docAddSection(more, 0, false));
		String p = page(close(), 1);
		assertTrue(p.contains("(3. )Tj\n(Intro)Tj"));
		assertTrue(p.contains("(1. )Tj\n(Detail)Tj"));
		assertTrue(p.contains("(2. )Tj\n(More)Tj"));
		assertTrue(p.contains("(Section body)Tj"));
	}

	@Test
	public void lists() throws Exception {
		open(null);
		// "Letter" labels items "A." and "B."; the PDFList below uses "*" as its symbol, and its
		// blue item must show "0 0 1 rg".
		assertEquals(0, doc.docAddList(new String[] { "apple", "pear" }, "Letter", null, null, null, null, null));
		PDFList list = new PDFList("*", null, null);
		PDFText item = new PDFText(null, "#0000FF");
		item.add("blue item");
		list.addItem("plain item");
		list.addItem(item);
		assertEquals(0, doc.docAddList(list));
		String p = page(close(), 1);
		for (String t : new String[] { "A.", "apple", "B.", "pear", "*", "plain item", "blue item" })
			assertTrue(t, p.contains("(" + t + ")Tj"));
		assertTrue(p.contains("0 0 1 rg"));
	}

	@Test
	public void imagesAndWatermarks() throws Exception {
		String img = png();
		doc.setCompress(false);
		// The image passed to createDoc at 10, 10 is expected only on the first page, while the
		// watermark added later is expected only on the following page.
		doc.createDoc(null, img, 10, 10, "PDF");
		doc.openDoc();
		assertEquals(0, doc.docAddImage(img, 100, 100));
		assertEquals(0, doc.docAddImage(new PDFImage(img), "center", true, 50, 50, 40, 20));
		assertEquals(0, doc.docAddWatermark(img, 300, 300));
		doc.docAddPage();
		doc.docAddString("next");
		byte[] pdf = close();
		String p1 = page(pdf, 1), p2 = page(pdf, 2);
		// Page one must hold exactly three image draws: the createDoc image, the image at 100, 100
		// and the 40 by 20 PDFImage.
		assertEquals(3, count(p1, " Do"));
		assertTrue(p1.contains("4 0 0 4 10 10 cm") && p1.contains("4 0 0 4 100 100 cm"));
		assertTrue(p1.contains("40 0 0 20 50 792 cm"));
		assertEquals(1, count(p2, " Do"));
		assertTrue(p2.contains("4 0 0 4 300 300 cm"));
	}

	@Test
	public void barcodes() throws Exception {
		open(null);
		assertEquals(0, doc.addBarcode(new PDFBarCode("CODE39", "HELLO", null, Color.BLUE, null, false), 50, 100));
		assertEquals(0, doc.docAddBarCode(new PDFBarCode("EAN13", "4006381333931", null, null, "right", false), "right", false, -1, -1, 0, 0));
		// A barcode made with a null code still returns status 0.
		assertEquals(0, doc.addBarcode(new PDFBarCode(null, null, null, null, null, false), 50, 100));
		byte[] pdf = close();
		String all = raw(pdf);
		// Code 39 text is printed between asterisks, and EAN-13 digits are written one by one at
		// their own text positions.
		assertTrue(all.contains("(*HELLO*)Tj") && all.contains("(4)Tj\n1 0 0 1 7.42 1.66 Tm\n(0)Tj"));
		assertTrue(count(page(pdf, 1), " Do") >= 2);
	}

	@Test
	public void tables() throws Exception {
		open(null);
		// Both a plain Table and a PDFTable can be added; the one-column PDFTable is placed at
		// 100, 300.
		Table plain = new Table(2);
		plain.addCell("t1");
		plain.addCell("t2");
		assertEquals(0, doc.addTable(plain));
		PDFTable flow = new PDFTable(2);
		PDFText cell = new PDFText(null, null);
		cell.add("styled");
		flow.addCell("c1");
		flow.addCell(cell);
		assertEquals(0, doc.docAddTable(flow));
		PDFTable placed = new PDFTable(1);
		placed.addCell("placed");
		assertEquals(0, doc.docAddTable(placed, 100, 300));
		String p = page(close(), 1);
		for (String t : new String[] { "t1", "t2", "c1", "styled", "placed" })
			assertTrue(t, p.contains("(" + t + ")Tj"));
	}

	@Test
	public void graphics() throws Exception {
		open(null);
		doc.docSetLineWidth(2);
		doc.docSetGrayFill(0.5f);
		doc.docSetGrayStroke(0.25f);
		doc.docSetRGBColorFillF(1, 0, 0);
		doc.docSetRGBColorStrokeF(0, 1, 0);
		doc.docSetCMYKColorFillF(0, 0, 0, 1);
		doc.docSetCMYKColorStrokeF(1, 0, 0, 0);
		doc.docLine(10, 10, 20, 20);
		doc.docMoveTo(30, 30, false);
		doc.docLineTo(40, 40);
		// The expected "10 20 50 40 re" takes x, y, width and height from the third, fourth, first
		// and second arguments; true fills and strokes, giving "B".
		doc.docRect(50, 40, 10, 20, true);
		doc.docCurveTo(1, 2, 3, 4, 5, 6);
		doc.docArc(100, 100, 50, 0, 90, false);
		doc.docCircle(200, 200, 20, true);
		doc.docClosePathFillStroke();
		String direct = doc.pdfToString();
		for (String op : new String[] { "2 w", "0.5 g", "0.25 G", "1 0 0 rg", "0 1 0 RG", "0 0 0 1 k",
				"1 0 0 0 K", "10 10 m", "20 20 l", "40 40 l", "10 20 50 40 re", "B", "1 2 3 4 5 6 c", "b" })
			assertTrue(op, direct.contains(op + "\n"));
		// Arcs and circles begin at the angle-zero point on the right: 100 + 50 = 150 and 200 + 20
		// = 220.
		assertTrue(direct.contains("150 100 m") && direct.contains("220 200 m"));
		// With true the move shows as a text move "70 80 Td" rather than a path move.
		doc.docMoveTo(70, 80, true);
		Graphic g = new Graphic();
		g.rectangle(5, 5, 15, 15);
		g.stroke();
		assertEquals(0, doc.addGraphics(g));
		String p = page(close(), 1);
		assertTrue(p.contains("70 80 Td"));
		assertTrue(p.contains("5 5 15 15 re"));
	}

	@Test
	public void formFields() throws Exception {
		open(null);
		Font f = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false), 10);
		// Each field call returns 0, so the whole sum must be 0; both radio buttons share the name
		// "colour" and addRadGroup adds that group.
		doc.setFont(f);
		assertEquals(0, doc.addTextField("name", "Ann", null, 100, 20, 50, 700)
				+ doc.addPasswordField("pw", "", f, 100, 20, 50, 670)
				+ doc.addTextAreaField("notes", "a\nb", f, 100, 40, 50, 620)
				+ doc.addCheckBoxField("agree", "Yes", true, 50, 600, 10, 10)
				+ doc.addComboBoxField("combo", new String[] { "a", "b" }, "a", true, f, 50, 570, 100, 20)
				+ doc.addComboBoxField("combo2", new String[][] { { "1", "one" } }, "1", false, f, 50, 540, 100, 20)
				+ doc.addSelectListField("list", new String[] { "x", "y" }, "x", false, f, 50, 500, 100, 30)
				+ doc.addSelectListField("list2", new String[][] { { "2", "two" } }, "2", f, 50, 460, 100, 30)
				+ doc.addHidenField("hidden", "h")
				+ doc.addSubmitButton("send", "Send", "s", "http://localhost/post", f, 50, 420, 60, 20)
				+ doc.addRstButton("reset", "Reset", "r", f, 120, 420, 60, 20)
				+ doc.addRadButton("colour", "red", 50, 380, 10, 10)
				+ doc.addRadButton("colour", "blue", 70, 380, 10, 10)
				+ doc.addRadGroup("colour"));
		doc.docAddString("form");
		byte[] pdf = close();
		HashMap fields = new PdfReader(pdf).getAcroFields().getFields();
		for (String n : new String[] { "name", "pw", "notes", "agree", "combo", "combo2", "list", "list2",
				"send", "reset", "colour" })
			assertTrue(n, fields.containsKey(n));
		// The hidden field does not appear among the reader's fields, so it is found in the raw
		// bytes instead.
		assertTrue(raw(pdf).contains("<</T(hidden)/V/h>>"));
	}

	@Test
	public void formFieldsFailOnRtf() {
		doc.createDoc(null, null, 0, 0, "RTF");
		doc.openDoc();
		Font f = new Font();
		// Each of the 13 field calls returns 1 on an RTF document, so the sum must be 13.
		assertEquals(13, doc.addTextField("a", "", f, 1, 1, 1, 1) + doc.addPasswordField("a", "", f, 1, 1, 1, 1)
				+ doc.addTextAreaField("a", "", f, 1, 1, 1, 1) + doc.addCheckBoxField("a", "", true, 1, 1, 1, 1)
				+ doc.addComboBoxField("a", new String[0], "", true, f, 1, 1, 1, 1)
				+ doc.addComboBoxField("a", new String[0][], "", true, f, 1, 1, 1, 1)
				+ doc.addSelectListField("a", new String[0], "", true, f, 1, 1, 1, 1)
				+ doc.addSelectListField("a", new String[0][], "", f, 1, 1, 1, 1) + doc.addHidenField("a", "")
				+ doc.addSubmitButton("a", "", "", "", f, 1, 1, 1, 1) + doc.addRstButton("a", "", "", f, 1, 1, 1, 1)
				+ doc.addRadButton("a", "", 1, 1, 1, 1) + doc.addRadGroup("a"));
	}

	@Test
	public void insertsPagesOfAnotherPdf() throws Exception {
		File src = new File(tmp.getRoot(), "src.pdf");
		open(src.getPath()).docAddString("Source page");
		close();
		PDFRead read = new PDFRead(src.getPath());
		doc = new PDFDoc();
		open(null).docAddString("Own page");
		// Page 1 of the one-page source is drawn at half scale and returns 0; page 2 does not
		// exist there and returns 1, so the result has only two pages.
		assertEquals(0, doc.docInsertPage(read, 1, true, 0, 0, 0.5f, 0.5f, false, 0, false, false));
		assertEquals(1, doc.docInsertPage(read, 2, true, 0, 0, 1, 1, false, 0, false, false));
		byte[] pdf = close();
		assertEquals(2, new PdfReader(pdf).getNumberOfPages());
		assertTrue(page(pdf, 2).contains("0.5 0 0 0.5 0 0 cm"));
		assertTrue(raw(pdf).contains("(Source page)Tj"));
	}
}
