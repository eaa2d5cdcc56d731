/*
 * Builds the PDF layout of an order form. It has a seven-column item table with unit, a totals row
 * for ordered quantity and amount, and a one-row footer of five sign-off labels. A page header
 * shows a product line, the company title, page numbering, a Code 128 barcode of TBNo_ and the
 * customer and delivery details. Item values come from the template data set rows, while
 * everything else comes from its head row.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranODReport extends AbstractTranReport {

	public TranODReport(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName("订货单"); // 设置导出的文件名
		// The 132 margin leaves room at the top of each page, where onEndPage draws its eight-row
		// header starting 20 points below the page edge.
		this.getTemplate().setMarginTop(132); // 设置样板的上边界
	}

	/**
	 * Column order must match outputTableSum: its two-column label covers 序 and 品名规格, then one
	 * cell each follows for the other five columns, 2+1+1+1+1+1 = 7.
	 */
	@Override
	public void initColumns(PrintTemplate template) {
		// 设置样板的列组成
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "订货量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));

	}

	/**
	 * Appends one totals row. SumRecord adds up Num_ and OriAmount_ over every row of the template
	 * data set, and the unit, unit price and remark columns stay blank.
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
		// addCell stores a copy, so this cell object is mutated and added again for each column.
		// Colspan must go back to 1, and the centred alignment keeps applying to the blank cells
		// that follow.
		tableBody.addCell(cell);
		// 总数量
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// The #.## pattern prints at most two decimals, so 12.0 ordered shows as 12.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 单位
		cell.setPhrase(new Paragraph("", getFont10()));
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
	}

	/**
	 * Builds a five-column footer holding five labels, so they fill exactly one row. SalesCode_,
	 * PrintUser_ and AppUser_ fill the last three labels, and the first two are left for
	 * handwriting.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable fTable = new PdfPTable(5);
		fTable.setWidthPercentage(100);// 设置表格宽度为%100
		fTable.setHorizontalAlignment(Element.ALIGN_LEFT);// 设置表格的对齐方式
		fTable.setKeepTogether(true);// 本属性控制一个table必须在一页中显示
		PdfPCell Fcell = new PdfPCell();
		Fcell.setHorizontalAlignment(Element.ALIGN_TOP);
		Fcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		Fcell.setBorder(Rectangle.UNDEFINED);
		Fcell.setPaddingTop(5 + 0);
		DataRow head = dataSet.head();
		Fcell.setColspan(1);
		Fcell.setPhrase(new Paragraph("审核：", getFont10()));
		fTable.addCell(Fcell);

		Fcell.setPhrase(new Paragraph("备货：", getFont10()));
		fTable.addCell(Fcell);
		// 业务
		Fcell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesCode_")), getFont10()));
		fTable.addCell(Fcell);
		// 打印
		Fcell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
		fTable.addCell(Fcell);
		// 制单
		Fcell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
		fTable.addCell(Fcell);
		return fTable;
	}

	/**
	 * Writes the order header at an absolute position for the page being finished. The table has
	 * eight rows; rows 0 to 9 are requested and placed at the left margin, 20 points below the
	 * page top.
	 */
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 9F + 1, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8F, Font.NORMAL);
			Font f8Eng = new Font(getChineseFont(), 8F, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 15F + 1, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPTable table = new PdfPTable(4);// 设定列数
			table.getDefaultCell().setMinimumHeight(5);
			// 设置定位
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			// The width must be set absolutely for writeSelectedRows. Of 49 parts, the title and
			// remark take 19+15 = 34, the page label and barcode area 13, and the image from
			// getTotalPage() only 2.
			table.setWidths(new int[] { 19, 15, 13, 2 });
			// 版权信息
			PdfPCell scell11 = new PdfPCell();
			scell11.setBorder(Rectangle.UNDEFINED);
			scell11.setPhrase(new Paragraph("ISO-OD01-A4  " + MyConfig.product().pdfSysName() + " 0000-2000002", f8Eng));
			scell11.setHorizontalAlignment(Element.ALIGN_RIGHT);
			scell11.setColspan(4);
			table.addCell(scell11);
			// 公司名称
			PdfPCell scell1 = new PdfPCell();
			scell1.setBorder(Rectangle.UNDEFINED);
			scell1.setHorizontalAlignment(Element.ALIGN_TOP);
			scell1.setColspan(2);
			scell1.setRowspan(2);
			scell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(scell1);
			// 页码
			PdfPCell scell4 = new PdfPCell();
			scell4.setBorder(Rectangle.UNDEFINED);
			scell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
			scell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// writer.getPageNumber() is the current page, so page 2 prints 第2页  , and the image
			// from getTotalPage() follows it in the narrow fourth column.
			scell4.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8)); // 分页处理
			table.addCell(scell4);
			PdfPCell scell5 = new PdfPCell(Image.getInstance(getTotalPage()));
			scell5.setBorder(Rectangle.UNDEFINED);
			scell5.setRight(0);
			table.addCell(scell5);
			// 单号条码
			PdfPCell cell51 = new PdfPCell();
			cell51.setBorder(Rectangle.UNDEFINED);
			cell51.setColspan(2);
			cell51.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_")); // 设定要编成条码的字符串
			code128.setBarHeight(12); // 设定条码的高
			// The null bar and text colours leave the library defaults, and cb is the canvas on
			// which the barcode image is built.
			Image image128 = code128.createImageWithBarcode(cb, null, null);
			cell51.setImage(image128);
			table.addCell(cell51);

			PdfPCell cell6 = new PdfPCell();
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setColspan(2);
			// A minimum height of 12 keeps this row from collapsing when HeadRemark is empty.
			cell6.setMinimumHeight(12);
			cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(cell6);
			// 客户
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1.0f);
			String text1=String.format("订货客户：%s  日期：%s  管理编号：%s      %s", head.getString("CusName_"), head.getFastDate("TBDate_"),
					head.getString("ManageNo_"), head.getString("SPCode_"));
			// The customer, TBDate_, ManageNo_ and SPCode_ share one full-width line, with SPCode_
			// set off by extra spaces.
			cell.setPhrase(new Paragraph(text1,f10));
			table.addCell(cell);
			// 联系人电话
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1.0f);
			cell.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"),
					head.getString("Tel1_")), f10));
			table.addCell(cell);
			// 地址
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1.0f);
			cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
			table.addCell(cell);
			// 备注
			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1.0f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
			table.addCell(cell);

			// 写入页面
			table.writeSelectedRows(0, 0 + 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			// Any failure, such as building the barcode or the image from getTotalPage(), is
			// rethrown as an unchecked ExceptionConverter, because this method declares no checked
			// exceptions.
			throw new ExceptionConverter(de);
		}
	}
}
