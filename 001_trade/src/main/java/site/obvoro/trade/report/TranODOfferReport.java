/*
 * Builds the PDF layout of an equipment quotation. It has a seven-column item table, a totals row
 * for quantity and amount, a footer with the validity notice, supplier signature and sign-off
 * labels, and a header table drawn straight onto the page. Every part reads the same template data
 * set: line values come from its rows, and party, contact and document-number fields come from its
 * head row. The constructor fixes the export file name and top margin, and the other methods
 * override AbstractTranReport hooks used while rendering.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranODOfferReport extends AbstractTranReport {

	public TranODOfferReport(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName("设备报价单"); // 设置导出的文件名
		// The 125 margin reserves space at the top of the page, where onEndPage writes its header
		// table starting 20 points below the page edge.
		this.getTemplate().setMarginTop(125); // 设置样板的上边界
	}

	/**
	 * Column order must match the totals row built in outputTableSum. Its two-column label covers
	 * 序 and 设备名称, then one cell each follows for the remaining five columns, 2+1+1+1+1+1 = 7.
	 */
	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "设备名称", 13).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 17).setAlign("left"));
		template.addColumn(new StringColumn("PDFImageUrl_", "图片", 10));
	}

	/**
	 * Appends a single totals row after the item lines. SumRecord adds up Num_ and OriAmount_ over
	 * every row of the template data set, and the unit price, remark and image columns stay blank.
	 */
	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = createDataCell(); // 使统计行也自动具备外边框线
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);// 设置单元格的对齐样式
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		cell.setColspan(2);// 设置合并的列数
		// addCell stores a copy of the cell, so the same object is reused for each column. Colspan
		// and alignment carry over from one add to the next, which is why colspan is set back to 1
		// below and the centred alignment also applies to the blank cells.
		tableBody.addCell(cell);
		// 总数量
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// The #.## pattern prints at most two decimals, so a total quantity of 12.0 shows as 12.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 单价，计算总单价没什么意义，因此空白
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 总金额
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 备注
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 图片
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	/**
	 * Builds a four-column footer: three full-width rows (notice, company name, TBDate_) and then
	 * one row with a cell per column for the sign-off labels. Only the first label is filled, from
	 * AppUser_.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		DataRow head = dataSet.head();

		PdfPTable fTable = new PdfPTable(4);
		fTable.setWidthPercentage(100);// 设置表格宽度为%100
		fTable.setHorizontalAlignment(Element.ALIGN_LEFT);// 设置表格的对齐方式
		fTable.setKeepTogether(true);// 本属性控制一个table必须在一页中显示
		PdfPCell Fcell = new PdfPCell();
		// 左边
		Fcell.setVerticalAlignment(Element.ALIGN_LEFT);
		Fcell.setBorder(Rectangle.UNDEFINED);
		Fcell.setColspan(4);
		Fcell.setRowspan(1);
		Fcell.setPhrase(new Paragraph("注：以上报价含税，含运费报价单有效期为10天。", getFont10()));
		fTable.addCell(Fcell);
		// 落款公司名称
		Fcell = new PdfPCell();
		Fcell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		Fcell.setBorder(Rectangle.UNDEFINED);
		Fcell.setColspan(4);
		Fcell.setRowspan(1);
		Fcell.setPhrase(new Paragraph(head.getString("CorpName_"), getFont10()));
		fTable.addCell(Fcell);
		// 落款日期
		Fcell = new PdfPCell();
		Fcell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		Fcell.setBorder(Rectangle.UNDEFINED);
		Fcell.setColspan(4);
		Fcell.setRowspan(1);
		Fcell.setPhrase(new Paragraph(head.getFastDate("TBDate_").toString(), getFont10()));
		fTable.addCell(Fcell);
		// 制单人等
		Fcell = new PdfPCell();
		Fcell.setHorizontalAlignment(Element.ALIGN_TOP);
		Fcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		Fcell.setBorder(Rectangle.UNDEFINED);
		Fcell.setPaddingTop(4 + 0);
		Fcell.setColspan(1);
		// The same cell is added four times with a new phrase each time, and colspan 1 places each
		// label in its own column, 4 labels for 4 columns.
		Fcell.setPhrase(new Paragraph(String.format("制单人：%s", head.getString("AppUser_")), getFont10()));
		fTable.addCell(Fcell);
		Fcell.setPhrase(new Paragraph("业务负责人：", getFont10()));
		fTable.addCell(Fcell);
		Fcell.setPhrase(new Paragraph("技术负责人：", getFont10()));
		fTable.addCell(Fcell);
		Fcell.setPhrase(new Paragraph("核准：", getFont10()));
		fTable.addCell(Fcell);
		return fTable;
	}

	/**
	 * Writes the quotation header at an absolute position using the writer and document of the
	 * page being finished, re-reading the head row on every call. The table has seven rows; rows 0
	 * to 9 are requested and placed at the left margin, 20 points below the page top.
	 */
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// 9F + 1 and 15F + 1 give 10-point body text and a 16-point title.
			Font f10 = new Font(getChineseFont(), 9F + 1, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 15F + 1, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();
			PdfPTable table = new PdfPTable(3);// 设定列数
			table.getDefaultCell().setMinimumHeight(5);
			// 设置定位
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			// The total width is the page width minus both template margins, which
			// writeSelectedRows needs for absolute placement. The widths are proportional: the
			// customer-side cells span the first two columns (19+15 = 34 of 57 parts) and the
			// supplier side takes the last 23.
			table.setWidths(new int[] { 19, 15, 23 });
			// logo
			Image img = Image.getInstance(ImageConfig.Report_184023_Logo()); // 加载logo
			img.scaleAbsolute(30, 30);// 设置logo图像大小
			// The title row puts the 30×30 logo in the first column and lets the title span the
			// other two.
			PdfPCell Gcell0 = new PdfPCell(img);
			Gcell0.setBorder(Rectangle.UNDEFINED);
			Gcell0.setHorizontalAlignment(Element.ALIGN_RIGHT);
			Gcell0.setColspan(1);
			table.addCell(Gcell0);
			// 报价单
			PdfPCell Gcell1 = new PdfPCell();
			Gcell1.setBorder(Rectangle.UNDEFINED);
			Gcell1.setColspan(2);
			Gcell1.setPadding(1.0f);
			Gcell1.setPhrase(new Paragraph("　　　设备报价单", f18));
			table.addCell(Gcell1);
			// 需方
			PdfPCell Gcell3 = new PdfPCell();
			Gcell3.setBorder(Rectangle.UNDEFINED);
			Gcell3.setColspan(2);
			Gcell3.setPadding(1.0f);
			// Each later row pairs a two-column customer-side cell with a one-column supplier-side
			// cell, so 2 + 1 fills all three columns.
			Gcell3.setPhrase(new Paragraph(String.format("需方：%s", head.getString("CusName_")), f10));
			table.addCell(Gcell3);
			// 供方
			PdfPCell Gcell4 = new PdfPCell();
			Gcell4.setBorder(Rectangle.UNDEFINED);
			Gcell4.setColspan(1);
			Gcell4.setPadding(1.0f);
			Gcell4.setPhrase(new Paragraph(String.format("供方：%s", head.getString("CorpName_")), f10));
			table.addCell(Gcell4);
			// 业务联系人
			PdfPCell Gcell5 = new PdfPCell();
			Gcell5.setBorder(Rectangle.UNDEFINED);
			Gcell5.setColspan(2);
			Gcell5.setPadding(1.0f);
			Gcell5.setPhrase(new Paragraph(String.format("业务联系人：%s", head.getString("Contact_")), f10));
			table.addCell(Gcell5);
			PdfPCell Gcell6 = new PdfPCell();
			Gcell6.setBorder(Rectangle.UNDEFINED);
			Gcell6.setColspan(1);
			Gcell6.setPadding(1.0f);
			Gcell6.setPhrase(new Paragraph(String.format("业务联系人：%s", head.getString("Name_")), f10));
			table.addCell(Gcell6);
			// 传真
			PdfPCell Gcell7 = new PdfPCell();
			Gcell7.setColspan(2);
			Gcell7.setPadding(1.0f);
			Gcell7.setBorder(Rectangle.UNDEFINED);
			Gcell7.setPhrase(new Paragraph(String.format("传真：%s", head.getString("Fax_")), f10));
			table.addCell(Gcell7);
			PdfPCell Gcell8 = new PdfPCell();
			Gcell8.setColspan(1);
			Gcell8.setPadding(1.0f);
			Gcell8.setBorder(Rectangle.UNDEFINED);
			Gcell8.setPhrase(new Paragraph("传真：0000-1000001", f10));
			table.addCell(Gcell8);
			PdfPCell Gcell9 = new PdfPCell();
			Gcell9.setColspan(2);
			Gcell9.setPadding(1.0f);
			Gcell9.setBorder(Rectangle.UNDEFINED);
			Gcell9.setPhrase(new Paragraph(String.format("电话：%s", head.getString("Mobile_")), f10));
			table.addCell(Gcell9);
			PdfPCell Gcell10 = new PdfPCell();
			Gcell10.setColspan(1);
			Gcell10.setPadding(1.0f);
			Gcell10.setBorder(Rectangle.UNDEFINED);
			Gcell10.setPhrase(new Paragraph(String.format("手机：%s", head.getString("UserMobile_")), f10));
			table.addCell(Gcell10);
			// 邮箱
			PdfPCell Gcell11 = new PdfPCell();
			Gcell11.setColspan(2);
			Gcell11.setPadding(1.0f);
			Gcell11.setBorder(Rectangle.UNDEFINED);
			Gcell11.setPhrase(new Paragraph(String.format("邮箱：%s", head.getString("Email_")), f10));
			table.addCell(Gcell11);
			PdfPCell Gcell12 = new PdfPCell();
			Gcell12.setColspan(1);
			Gcell12.setPadding(1.0f);
			Gcell12.setBorder(Rectangle.UNDEFINED);
			Gcell12.setPhrase(new Paragraph(String.format("邮箱：%s", head.getString("UserRemark_")), f10));
			table.addCell(Gcell12);
			// 报价单编号
			PdfPCell Gcell13 = new PdfPCell();
			// This empty spacer covers the customer side so the quotation number lands in the
			// right-hand column.
			Gcell13.setPhrase(new Paragraph("", getFont10()));
			Gcell13.setBorder(Rectangle.UNDEFINED);
			Gcell13.setColspan(2);
			Gcell13.setPadding(1.0f);
			table.addCell(Gcell13);
			PdfPCell Gcell14 = new PdfPCell();
			Gcell14.setBorder(Rectangle.UNDEFINED);
			Gcell14.setColspan(1);
			Gcell14.setPadding(1.0f);
			Gcell14.setPhrase(new Paragraph(String.format("报价单编号：%s", head.getString("TBNo_")), f10));
			table.addCell(Gcell14);
			// 写入页面
			table.writeSelectedRows(0, 0 + 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			// Any failure, including loading the logo, is rethrown as iText's unchecked
			// ExceptionConverter, because this method declares no checked exceptions.
			throw new ExceptionConverter(de);
		}
	}
}
