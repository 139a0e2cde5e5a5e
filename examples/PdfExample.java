import com.calnelia.tags.PDFBarCode;
import com.calnelia.tags.PDFDoc;
import com.calnelia.tags.PDFList;
import com.calnelia.tags.PDFTable;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

/**
 * Plays the host script's part: writes a PDF with a title, a paragraph, a list, a table, a
 * barcode and a text field to the path given on the command line.
 */
public class PdfExample {
	public static void main(String[] args) throws Exception {
		PDFDoc doc = new PDFDoc();
		doc.setFont(new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false), 12));
		doc.createDoc(args[0], null, 0, 0, "PDF");
		doc.setDocTitle("Back end example");
		doc.openDoc();
		doc.docAddParagraph("Back end example", 24, 0, 0, "center", new Font(Font.HELVETICA, 18, Font.BOLD), null, null, null, null);
		doc.docAddParagraph("This document was written through PDFDoc, as a host script would.", 16, 0, 0, "", null, null, null, null, null);
		PDFList list = new PDFList("Number", null, null);
		list.addItem("first item");
		list.addItem("second item");
		doc.docAddList(list);
		PDFTable table = new PDFTable(2);
		for (String cell : new String[] { "Name", "Value", "alpha", "1", "beta", "2" })
			table.addCell(cell);
		doc.docAddTable(table);
		doc.addBarcode(new PDFBarCode("CODE128", "BACKEND-001", null, null, "left", false), 36, 520);
		doc.docDrawText("Your name:", null, 560, 36, 0, 0, 0, 0, "left");
		// the four numbers reach iText as the field's corners: lower left x, y, upper right x, y
		doc.addTextField("name", "", null, 110, 276, 310, 296);
		if (doc.closeDoc() != 0) {
			System.err.println("Could not write " + args[0]);
			System.exit(1);
		}
		System.out.println("Wrote " + args[0]);
	}
}
