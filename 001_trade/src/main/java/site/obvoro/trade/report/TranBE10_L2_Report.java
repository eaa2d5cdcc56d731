/*
 * Renders a retail slip as a PDF on a 216 by 139 page by overriding the hooks of the report base
 * class. initColumns defines the line-item columns. outputTableSum adds a totals row under them,
 * and outputReportFoot builds a remark and signature block. onEndPage draws a header table at
 * fixed coordinates on each page. The totals read the line rows of the template data set, while
 * the footer and header read its head row for names, dates, remarks and the barcode value.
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

public class TranBE10_L2_Report extends AbstractTranReport {

	public TranBE10_L2_Report(HttpServletResponse response) {
		super(response);
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
		// The body starts below this 120 top margin. The header table is written downward from 20
		// below the page top, so shrinking this margin can let line items run into it.
		getTemplate().setMarginTop(120.0f);
		// The file name also becomes the title suffix, because onEndPage appends it to CorpName_.
		getTemplate().setFileName("零售单");
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Widths are relative weights, 2+20+3+3+3+3+4+4+10 = 52 in all. The column order here is
		// the order that outputTableSum mirrors cell by cell.
		template.addColumn(new StringColumn("It_", "序", 2));
		// Desc_ and Spec_ of each row are combined into one left-aligned column.
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
		template.addColumn(new NumberColumn("PackageNum_", "件数", 4));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 合计
		PdfPCell table6x6c1 = createDataCell();
		// Totals are recomputed over the rows of the template data set each time this row is
		// drawn; for two rows with Num_ 2 and 3, the Num_ total is 5.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();
		// One cell object is reconfigured and added again and again, so a property that is not
		// reset, such as alignment, carries over to the cells after it.
		table6x6c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table6x6c1.setPhrase(new Paragraph(" 汇总：", super.getFont10()));
		// The label spans the sequence and description columns. The seven single cells after it
		// then sit under Num_, Unit_, OriUP_, OriAmount_, ListUP_, PackageNum_ and Remark_, giving
		// 2 + 7 = 9 columns.
		table6x6c1.setColspan(2);
		tableBody.addCell(table6x6c1);
		table6x6c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Totals use the #.## pattern, so they print with at most two decimal places.
		table6x6c1.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), super.getFont10()));
		table6x6c1.setColspan(1);
		tableBody.addCell(table6x6c1);
		// Two blanks under Unit_ and OriUP_ keep the amount total aligned under OriAmount_.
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
		// The last three blanks close the row under ListUP_, PackageNum_ and Remark_.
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
		// The table has five equal columns, one per signature field in the last row; both remark
		// rows span all five.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);// 表尾不分页
		DataRow head = dataSet.head();

		// row1 is used as the top padding of the borderless rows, spacing each one 2 below the row
		// above it.
		int row1 = 2;
		PdfPCell table5x6c1 = new PdfPCell();
		table5x6c1.setHorizontalAlignment(Element.ALIGN_TOP);
		table5x6c1.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		table5x6c1.setColspan(5);
		// This brand summary row keeps the default cell border, which sets it apart from the
		// borderless rows below.
		table5x6c1.setPhrase(new Paragraph(String.format("各品牌销售金额汇总：%s", head.getString("BrandRemark_")), getFont10()));
		table.addCell(table5x6c1);

		table5x6c1 = new PdfPCell();
		table5x6c1.setHorizontalAlignment(Element.ALIGN_TOP);
		table5x6c1.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		table5x6c1.setBorder(PdfPCell.UNDEFINED);
		table5x6c1.setPaddingTop(row1);
		table5x6c1.setColspan(5);
		table5x6c1.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		table.addCell(table5x6c1);

		table5x6c1 = new PdfPCell();
		table5x6c1.setHorizontalAlignment(Element.ALIGN_TOP);
		table5x6c1.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		table5x6c1.setBorder(PdfPCell.UNDEFINED);
		table5x6c1.setPaddingTop(row1);
		table5x6c1.setColspan(1);
		// The five signature cells share one cell object and only the phrase changes, so all of
		// them get no border, top padding 2 and colspan 1, exactly filling the five columns.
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
			// and four of row 3 free for the barcode cell.
			table4_1x2c1.setRowspan(2);
			table4_1x2c1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(table4_1x2c1);

			table4_1x2c1 = new PdfPCell();
			table4_1x2c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x2c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table4_1x2c1.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// The writer supplies the current page number, so the second page reads "第2页  ,". The
			// image from getTotalPage() follows in the fourth column.
			table4_1x2c1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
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

			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// The head's TBNo_ is encoded as Code 128 with bar height 12. Null colours leave
			// createImageWithBarcode on its defaults, and the image goes into a cell spanning two
			// columns and two rows.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			table4_1x3c1.setImage(image);
			table.addCell(table4_1x3c1);

			table4_1x3c1 = new PdfPCell();
			table4_1x3c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x3c1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
			table4_1x3c1.setColspan(2);
			table4_1x3c1.setPadding(1);
			// With the title in columns one and two of rows 2–3 and the barcode in columns three
			// and four of rows 3–4, this two-column cell lands at the left of row 4. TBDate_ is
			// read through getFastDate.
			table4_1x3c1.setPhrase(new Paragraph(String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s", head.getString("CusName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_")), f10));
			table.addCell(table4_1x3c1);

			PdfPCell table4_1x4c1 = new PdfPCell();
			table4_1x4c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x4c1.setColspan(4);
			table4_1x4c1.setPadding(1);
			table4_1x4c1.setPhrase(new Paragraph(
					String.format("收货客户：%s　%s　%s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")),
					f10));
			table.addCell(table4_1x4c1);

			PdfPCell table4_1x5c1 = new PdfPCell();
			table4_1x5c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x5c1.setColspan(4);
			table4_1x5c1.setPadding(1);
			table4_1x5c1.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
			table.addCell(table4_1x5c1);

			PdfPCell table4_1x6c1 = new PdfPCell();
			table4_1x6c1.setColspan(4);
			table4_1x6c1.setPadding(1);
			table4_1x6c1.setBorder(PdfPCell.UNDEFINED);
			table4_1x6c1.setPhrase(
					new Paragraph(String.format("物流单号：%s　备注说明：%s", head.getString("FastMail_"), head.getString("Remark_")), f10));
			table.addCell(table4_1x6c1);

			// Rows 0 to 9 are requested, which covers the seven rows built here. They are drawn
			// from the left margin and 20 below the page top on the direct content layer, while
			// the barcode image was created against the under layer.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot declare checked exceptions, so failures from setWidths,
			// Image.getInstance or the barcode are rethrown unchecked through ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}

}
