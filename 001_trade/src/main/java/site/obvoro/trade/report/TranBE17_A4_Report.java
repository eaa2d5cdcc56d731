/*
 * Renders a retail slip as a PDF on a 210 by 148 page by overriding the hooks of the report base
 * class. initColumns defines seven line-item columns, and outputTableSum adds a totals row built
 * from the template data set's line rows. outputReportFoot adds a five-field signature row, and
 * onEndPage draws a header table at fixed coordinates on each page. The footer and header read the
 * head row, where the header places a head remark beside the barcode and joins the logistics
 * number onto the settlement line.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBE17_A4_Report extends AbstractTranReport {

	public TranBE17_A4_Report(HttpServletResponse response) {
		super(response);
		getTemplate().setPageWidth(210);
		getTemplate().setPageHeight(148);
		// The body starts below this 155 top margin. The header of up to eight rows is written
		// downward from 20 below the page top, so a smaller margin can let line items overlap it.
		getTemplate().setMarginTop(155.0f);
		getTemplate().setFileName("零售单（示例公司定制）");
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Widths are relative weights, 2+20+3+3+3+3+10 = 44 in all, so the description column
		// takes 20 of 44.
		template.addColumn(new StringColumn("It_", "序", 2));
		// Desc_ and Spec_ of each row are combined into one left-aligned column.
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 合计
		PdfPCell table6x6c1 = createDataCell();
		// Totals are recomputed over the rows of the template data set each time this row is
		// drawn; for rows with OriAmount_ 10 and 15, the amount total is 25.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();
		// One cell object is reconfigured and added repeatedly, so a property that is not reset,
		// such as alignment, carries over to the cells after it.
		table6x6c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table6x6c1.setPhrase(new Paragraph(" 汇总：", super.getFont10()));
		// The label spans two columns, followed by the Num_ total, two blanks, the OriAmount_
		// total and three more blanks.
		table6x6c1.setColspan(2);
		tableBody.addCell(table6x6c1);
		table6x6c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Totals use the #.## pattern, so they print with at most two decimal places.
		table6x6c1.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setPhrase(new Paragraph("", super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setPhrase(new Paragraph("", super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table6x6c1.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setPhrase(new Paragraph("", super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setPhrase(new Paragraph("", super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		table6x6c1.setPhrase(new Paragraph("", super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// The table has five equal columns, one per signature field, and keepTogether stops it
		// from splitting across pages.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		DataRow head = dataSet.head();

		// 尾
		int row1 = 2;
		PdfPCell table5x6c1 = new PdfPCell();
		table5x6c1.setHorizontalAlignment(Element.ALIGN_TOP);
		table5x6c1.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		table5x6c1.setBorder(PdfPCell.UNDEFINED);
		table5x6c1.setPaddingTop(row1);
		table5x6c1.setColspan(1);
		// All five fields reuse one borderless cell with colspan 1 and only the phrase changes.
		// The last three fields are filled from SalesName, PrintUser_ and AppUser_ of the head
		// row.
		table5x6c1.setPhrase(new Paragraph("审核：", getFont10()));
		table.addCell(table5x6c1);
		table5x6c1.setPhrase(new Paragraph("备货：", getFont10()));
		table.addCell(table5x6c1);
		table5x6c1.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
		table.addCell(table5x6c1);
		table5x6c1.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
		table.addCell(table5x6c1);
		table5x6c1.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
		table.addCell(table5x6c1);
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// Fonts are rebuilt at every page end from the inherited Chinese base font.
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			// The header spans the page width minus both side margins. setWidths splits it
			// 19:15:13:2, so the narrow last column holds only the total-page image.
			table.setTotalWidth(
					document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
			table.setWidths(new int[] { 19, 15, 13, 2 });

			// 表头1
			PdfPCell table4_1x1c1 = new PdfPCell();
			table4_1x1c1.setBorder(PdfPCell.UNDEFINED);
			// The top line is right-aligned and joins fixed text with the name from
			// MyConfig.product().pdfSysName().
			table4_1x1c1.setPhrase(new Paragraph("BE10-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			table4_1x1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table4_1x1c1.setColspan(4);
			table.addCell(table4_1x1c1);

			// 表头2
			PdfPCell table4_1x2c1 = new PdfPCell();
			table4_1x2c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x2c1.setHorizontalAlignment(Element.ALIGN_TOP);
			table4_1x2c1.setColspan(2);
			// The title takes columns one and two across rows 2 and 3, which leaves columns three
			// and four of row 3 for the barcode cell.
			table4_1x2c1.setRowspan(2);
			table4_1x2c1.setPhrase(new Paragraph(head.getString("CorpName_"), f18));
			table.addCell(table4_1x2c1);

			table4_1x2c1 = new PdfPCell();
			table4_1x2c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x2c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table4_1x2c1.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// The writer supplies the current page number, so page 3 reads "页码：第3页  ,". The image
			// from getTotalPage() follows in the fourth column.
			table4_1x2c1.setPhrase(new Paragraph("页码：第" + writer.getPageNumber() + "页  ,", f8));
			table.addCell(table4_1x2c1);

			table4_1x2c1 = new PdfPCell(Image.getInstance(getTotalPage()));
			table4_1x2c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x2c1.setRight(0);
			table.addCell(table4_1x2c1);

			// 表头3
			PdfPCell table4_1x3c1 = new PdfPCell();
			table4_1x3c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x3c1.setColspan(2);
			table4_1x3c1.setRowspan(2);
			// 表头3 - 1
			table4_1x3c1.setPaddingRight(30);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// The head's TBNo_ is encoded as Code 128 with bar height 12. Null colours leave
			// createImageWithBarcode on its defaults.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			table4_1x3c1.setImage(image);
			table.addCell(table4_1x3c1);

			table4_1x3c1 = new PdfPCell();
			table4_1x3c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x3c1.setColspan(2);
			// The title fills columns one and two of rows 2–3 and the barcode fills columns three
			// and four of rows 3–4, so this HeadRemark cell lands at the left of row 4. Its
			// minimum height of 12 keeps the row open even when the remark is empty.
			table4_1x3c1.setMinimumHeight(12);
			table4_1x3c1.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(table4_1x3c1);

			PdfPCell table4_1x4c1 = new PdfPCell();
			table4_1x4c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x4c1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
			table4_1x4c1.setColspan(4);
			table4_1x4c1.setPadding(1);
			// Settlement details and the logistics number share one full-width row, and TBDate_ is
			// read through getFastDate.
			table4_1x4c1.setPhrase(new Paragraph(
					String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s　　　　　物流单号：%s",
							head.getString("CusName_"), head.getFastDate("TBDate_"),
							head.getString("WHCode_"), head.getString("ManageNo_"), head.getString("FastMail_")),
					f10));
			table.addCell(table4_1x4c1);

			PdfPCell table4_1x5c1 = new PdfPCell();
			table4_1x5c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x5c1.setColspan(4);
			table4_1x5c1.setPadding(1);
			table4_1x5c1.setPhrase(
					new Paragraph(String.format("收货客户：%s　%s　%s", head.getString("RecName_"),
							head.getString("Contact_"), head.getString("Tel1_")), f10));
			table.addCell(table4_1x5c1);

			PdfPCell table4_1x6c1 = new PdfPCell();
			table4_1x6c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x6c1.setColspan(4);
			table4_1x6c1.setPadding(1);
			table4_1x6c1.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
			table.addCell(table4_1x6c1);

			PdfPCell table4_1x7c1 = new PdfPCell();
			table4_1x7c1.setColspan(4);
			table4_1x7c1.setPadding(1);
			table4_1x7c1.setBorder(PdfPCell.UNDEFINED);
			// The remark text is concatenated rather than formatted, so a null from getString
			// would print as the text "null".
			table4_1x7c1.setPhrase(new Paragraph("备注说明：" + head.getString("Remark_"), f10));
			table.addCell(table4_1x7c1);

			// Rows 0 to 9 are requested, which covers the eight rows built here. They are drawn
			// from the left margin and 20 below the page top on the direct content layer.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot declare checked exceptions, so failures from setWidths,
			// Image.getInstance or the barcode are rethrown unchecked through ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}

}
