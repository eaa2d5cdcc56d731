/*
 * Builds a PDF sales slip on a 216 by 139 page. The constructor stores the corp number. That
 * number decides whether price and amount appear in three places: the body columns, the totals row
 * and the signature footer. outputTableSum appends a totals row under the item rows.
 * outputReportFoot returns a four-column table of sign-off fields. onEndPage draws a header table
 * on each page from the head row of the template's data set: title, form code, page number,
 * settlement unit, date, warehouse, a Code 128 barcode of TBNo_ and the remark. The cells these
 * methods add must stay in step with the columns chosen in initColumns.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBC87_L2_Report extends AbstractTranReport {
	/**
	 * Compared with "214016" in three methods, always as corpNo.equals(...), so a null corp number
	 * throws NullPointerException there.
	 */
	private String corpNo;

	public TranBC87_L2_Report(HttpServletResponse response, String corpNo) {
		super(response);
		getTemplate().setFileName("销售单");
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
		// The large top margin keeps body rows clear of the header table that onEndPage writes
		// near the top of each page.
		getTemplate().setMarginTop(78f);
		getTemplate().setMarginBottom(10f);

		this.corpNo = corpNo;
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2));
		// Desc_ and Spec_ share one column under a single header, so the item table has one column
		// fewer than the field list.
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18));
		template.addColumn(new NumberColumn("Num_", "数量", 4));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		// corp 214016 prints without price and amount columns
		if (!this.corpNo.equals("214016")) {
			template.addColumn(new NumberColumn("OriUP_", "单价", 3));
			template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
		}
		// Remark_ is added last in both cases, so the body has 7 columns for most corps and 5 for
		// corp 214016.
		template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reused for the whole row. Each addCell takes whatever phrase,
		// alignment and colspan were set just before it, which is why colspan is reset to 1 each
		// time.
		PdfPCell cell = createDataCell();

		// 汇总
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		// Both fields are totalled even when the amount column is hidden; the amount is then never
		// printed.
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();
		String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
		String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
		// 合计
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		// The label spans the 序 and 品名规格 columns, so the next cell lands under 数量. Totals are
		// 2+1+1+2+1 = 7 cells, or 2+1+1+1 = 5 for corp 214016, matching initColumns.
		cell.setColspan(2);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(num, getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// Without these two cells the OriUP_ and OriAmount_ columns would be left unfilled and the
		// row would come out short.
		if (!this.corpNo.equals("214016")) {
			cell.setPhrase(new Paragraph("", getFont10()));
			cell.setColspan(1);
			tableBody.addCell(cell);
			// 合计金额
			cell.setPhrase(new Paragraph(oriAmount, getFont10()));
			cell.setColspan(1);
			tableBody.addCell(cell);
		}
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {

		// Each branch below adds a multiple of four cells, so every footer row is complete.
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Asks iText to keep the footer rows on one page rather than split them.
		table.setKeepTogether(true);

		// 表尾行
		DataRow head = dataSet.head();
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingBottom(2f);
		cell.setColspan(1);

		// Most corps get two rows: the 审核, 仓库, salesperson and maker fields, then a row of three
		// blanks with a Datetime in the last column.
		if (!this.corpNo.equals("214016")) {
			cell.setPhrase(new Paragraph("审核：", getFont10()));
			table.addCell(cell);

			cell.setPhrase(new Paragraph("仓库：", getFont10()));
			table.addCell(cell);

			cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
			table.addCell(cell);

			cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
			table.addCell(cell);

			// A second cell is used so the blank row gets its own settings without touching the
			// first row's cell.
			PdfPCell cell2 = new PdfPCell();
			cell2.setHorizontalAlignment(Element.ALIGN_TOP);
			cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPaddingBottom(2f);
			cell2.setColspan(1);

			cell2.setPhrase(new Paragraph(" ", getFont10()));
			table.addCell(cell2);
			table.addCell(cell2);
			table.addCell(cell2);

			// The new Datetime is turned into text by %s, that is, through its toString.
			cell2.setPhrase(new Paragraph(String.format("%s", new Datetime()), getFont10()));
			table.addCell(cell2);
		} else {
			// Corp 214016 gets one row that shows a 签收 field and the warehouse keeper from
			// UpdateName in place of the 仓库 and salesperson fields.
			cell.setPhrase(new Paragraph("审核：", getFont10()));
			table.addCell(cell);

			cell.setPhrase(new Paragraph("签收：", getFont10()));
			table.addCell(cell);

			cell.setPhrase(new Paragraph(String.format("仓管：%s", head.getString("UpdateName")), getFont10()));
			table.addCell(cell);
			cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
			table.addCell(cell);
		}
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();

			// Four columns hold four rows. The title spans two columns and two rows. Form code,
			// then page text and the total-page image fill the right side. The settlement line and
			// remark sit on the left of rows three and four, beside a barcode that spans two rows.
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// The width weights 19:15:13:2 leave the fourth column narrow; it only holds the
			// total-page image.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setHorizontalAlignment(Element.ALIGN_TOP);
			cell1.setColspan(2);
			cell1.setRowspan(2);
			// The title joins the head's CorpName_ with the template file name set in the
			// constructor.
			cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
			table.addCell(cell1);

			PdfPCell cell2 = new PdfPCell();
			cell2.setPaddingTop(0.0f);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPhrase(new Paragraph("BC87-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell2.setColspan(2);
			table.addCell(cell2);

			PdfPCell cell3 = new PdfPCell();
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// Only the current page number is known when a page ends. The total comes from
			// getTotalPage(), which is placed in the next cell.
			cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
			table.addCell(cell3);

			PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setRight(0f);
			table.addCell(cell4);

			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(Rectangle.UNDEFINED);
			cell5.setColspan(2);
			cell5.setPadding(1f);
			cell5.setPaddingTop(5f);

			// The full-width spaces separate the settlement unit, date and warehouse on one line.
			String text1 = String.format("结算单位：%s　日期：%s　仓别：%s　", head.getString("RecName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"));
			cell5.setPhrase(new Paragraph(text1, f10));
			table.addCell(cell5);

			PdfPCell cell6 = new PdfPCell();
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setColspan(2);
			cell6.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// The barcode encodes the document number from TBNo_. createImageWithBarcode builds
			// its image against the under-content layer.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell6.setImage(image);
			table.addCell(cell6);

			PdfPCell cell7 = new PdfPCell();
			cell7.setColspan(2);
			cell7.setPadding(1f);
			cell7.setPaddingTop(5f);
			cell7.setBorder(Rectangle.UNDEFINED);
			cell7.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
			table.addCell(cell7);

			// The header is placed at the left margin, with its top 10 units below the page top.
			// The 0..9 row range covers the four rows built above.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10f,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

}
