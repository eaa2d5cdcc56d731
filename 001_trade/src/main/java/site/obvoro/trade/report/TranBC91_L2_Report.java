/*
 * Builds a PDF shipping slip on a 216 by 139 page with nine fixed columns, including unit price,
 * amount and retail price. outputTableSum adds two rows under the items: the amount total, then a
 * full-width remark row from the head record. outputReportFoot returns the FootRemark text
 * followed by a row of four sign-off fields. onEndPage draws a header table on every page from the
 * head row of the template's data set: title, form code, page number, customer, date, a Code 128
 * barcode of TBNo_ and the delivery address. Cell counts in the summary rows must match the nine
 * body columns.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranBC91_L2_Report extends AbstractTranReport {

	public TranBC91_L2_Report(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName("出货单");
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
		// The top margin leaves room for the header that onEndPage writes near the top of every
		// page.
		getTemplate().setMarginTop(70f);
		getTemplate().setMarginBottom(10f);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Nine columns in all. The order here fixes where the summary cells in outputTableSum
		// land.
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new StringColumn("Desc_", "品名", 10));
		template.addColumn(new StringColumn("Spec_", "规格", 9));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("Num_", "数量", 4));
		template.addColumn(new NumberColumn("OriUP_", "单价(元)", 5));
		template.addColumn(new NumberColumn("OriAmount_", "金额(元)", 5));
		template.addColumn(new NumberColumn("ListUP_", "零售价(元)", 6));
		template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		DataRow head = getTemplate().dataSet().head();

		// 汇总
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		// Only the amount is totalled; the quantity column gets no total.
		sum.addField("OriAmount_");
		sum.run();
		Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);

		// One cell object is reused for the row. Each addCell takes the phrase, alignment and
		// colspan set just before it.
		PdfPCell cell = createDataCell();
		// 合计
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph("合计金额(元):", getFont10()));
		// The label spans the six columns from 序 through 单价(元), so the total lands under 金额(元).
		// Then come one blank under 零售价(元) and one under 备注: 6+1+1+1 = 9 cells.
		cell.setColspan(6);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		PdfPCell cell2 = createDataCell();
		// A colspan of 9 fills a whole body row. Widening the body without raising this would
		// leave the row short.
		cell2.setColspan(9);
		cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
		// The head's Remark_ goes here, inside the body table, instead of in the page header.
		cell2.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), f10));
		tableBody.addCell(cell2);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {

		// Four columns: FootRemark spans all four, then the four sign-off cells fill exactly one
		// row.
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Asks iText to keep the footer rows on one page rather than split them.
		table.setKeepTogether(true);

		// 表尾行
		DataRow head = dataSet.head();
		PdfPCell cell = new PdfPCell();

		cell.setColspan(4);
		cell.setBorder(Rectangle.UNDEFINED);
		// The top padding sets the footer text apart from the totals and remark rows above it.
		cell.setPaddingTop(10f);
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		table.addCell(cell);

		PdfPCell cell2 = new PdfPCell();
		cell2.setHorizontalAlignment(Element.ALIGN_TOP);
		cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell2.setBorder(Rectangle.UNDEFINED);
		cell2.setPaddingTop(10f);
		cell2.setColspan(1);

		cell2.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
		table.addCell(cell2);

		cell2.setPhrase(new Paragraph("财务：", getFont10()));
		table.addCell(cell2);

		cell2.setPhrase(new Paragraph("仓库：", getFont10()));
		table.addCell(cell2);
		cell2.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
		table.addCell(cell2);

		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();

			// Four rows across four columns. Row three holds customer name and date as two single
			// cells, where the sales slip uses one two-column cell.
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// The width weights 19:15:13:2 leave the last column narrow for the total-page image.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell1.setColspan(2);
			cell1.setRowspan(2);
			// The 16-point title combines the head's CorpName_ with the file name set in the
			// constructor.
			cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(cell1);

			PdfPCell cell2 = new PdfPCell();
			cell2.setPaddingTop(0.0f);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPhrase(new Paragraph("BC91-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell2.setColspan(2);
			table.addCell(cell2);

			PdfPCell cell3 = new PdfPCell();
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// The page number is known now. The total-page image in the next cell completes the
			// page text.
			cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
			table.addCell(cell3);

			PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setRight(0f);
			table.addCell(cell4);

			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(Rectangle.UNDEFINED);

			cell5.setPadding(1f);
			cell5.setPaddingTop(5f);
			// The same cell is added twice with different phrases, filling the first two columns
			// of row three.
			cell5.setPhrase(new Paragraph(String.format("客户名称：%s　", head.getString("CusName_")), f10));
			table.addCell(cell5);
			cell5.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), f10));
			table.addCell(cell5);

			PdfPCell cell6 = new PdfPCell();
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setColspan(2);
			cell6.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// The barcode encodes TBNo_ and spans rows three and four on the right.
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
			// The delivery address from Address_ fills the left half of the last header row.
			cell7.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
			table.addCell(cell7);

			// The header goes at the left margin, 10 units below the page top. The 0..9 row range
			// covers the four rows built above.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10f,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

}
