/*
 * Lays out a printed shipping document as a PDF in the same way as the sales slip. Its six item
 * columns show a retail price instead of amounts, and its totals row sums only quantity. The
 * footer is a single row with an empty preparation label, the printing user, the salesperson and a
 * timestamp. onEndPage draws a header at a fixed spot holding the title, a page counter, the order
 * number, the date and customer info, all from the data set's head row.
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBCReport4_181018 extends AbstractTranReport {

	public TranBCReport4_181018(HttpServletResponse response) {
		super(response);
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(139);
		// The top margin of 71 keeps body rows below the four-row header drawn by onEndPage.
		// Making that header taller likely needs this value raised.
		this.getTemplate().setMarginTop(71);
		this.getTemplate().setFileName("出货单");
	}

	/**
	 * The order of these six columns fixes the cell order of the totals row below.
	 */
	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("center"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("ListUP_", "零售价", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	/**
	 * The cells are a label over sequence and product, the quantity total, then three blanks for
	 * unit, retail price and remark. That gives 2+1+1+1+1 = 6.
	 */
	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = this.createDataCell();
		// 小计
		SumRecord sum = new SumRecord(this.getTemplate().dataSet());
		// Only Num_ is summed, so no price total appears.
		sum.addField("Num_");
		sum.run();

		cell.setHorizontalAlignment(Phrase.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		cell.setColspan(2);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	/**
	 * One row of four single-column cells, all made from one reused cell object whose border and
	 * alignment carry over. The last cell prints a new Datetime as text, created each time this
	 * footer is built.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		Font f = this.getFont10();

		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Phrase.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow head = dataSet.head();

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setColspan(1);
		cell.setPhrase(new Paragraph("备货：", f));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), f));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), f));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(new Datetime().toString(), f));
		table.addCell(cell);
		return table;
	}

	/**
	 * Draws the header with absolute coordinates. Exceptions are wrapped in the unchecked
	 * ExceptionConverter.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font titleFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font bigFont = new Font(this.getChineseFont(), 16, Font.NORMAL);

			DataRow head = this.getTemplate().dataSet().head();

			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
			// The widths 12:24:12:3 divide the page width minus both margins. For example, with
			// 510 units the title column gets 510*24/51 = 240.
			table.setWidths(new float[] { 12, 24, 12, 3 });
			PdfPCell cell1, cell2, cell3, cell4, cell99, cell;

			// cell1 (empty) and cell2 (title) each span rows 0 and 1 in columns 0 and 1. cell3
			// takes columns 2-3 of row 0, so cell4 and cell99 fall into columns 2 and 3 of row 1.
			cell1 = new PdfPCell();
			cell1.setRowspan(2);
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setHorizontalAlignment(Element.ALIGN_TOP);
			cell1.setPhrase(new Paragraph("", bigFont));
			table.addCell(cell1);

			cell2 = new PdfPCell();
			cell2.setRowspan(2);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), bigFont));
			table.addCell(cell2);

			cell3 = new PdfPCell();
			cell3.setColspan(2);
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setPhrase(new Paragraph("BC122_L2" + "  " + MyConfig.product().pdfSysName() + " 0000-00000000", titleFont));
			cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(cell3);

			cell4 = new PdfPCell();
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell4.setPadding(1);
			cell4.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", titleFont));
			table.addCell(cell4);

			cell99 = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell99.setBorder(Rectangle.UNDEFINED);
			cell99.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell99.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(cell99);

			// Fresh cells are assigned to the old variables here. Row 2 holds the order number in
			// column 0 and the date across the other three.
			cell2 = new PdfPCell();
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPaddingTop(8);
			cell2.setColspan(1);
			cell2.setPadding(1);
			cell2.setPhrase(new Paragraph(String.format("销售单号：%s", head.getString("TBNo_")), f));
			table.addCell(cell2);
			cell3 = new PdfPCell();
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setColspan(3);
			cell3.setPadding(1);
			cell3.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), f));
			table.addCell(cell3);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format("客户信息：%s", head.getString("Remark_")), f));
			table.addCell(cell);

			// Rows 0 to 9 cover the four built rows. The table sits at the left margin, 20 units
			// below the page top.
			table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

}
