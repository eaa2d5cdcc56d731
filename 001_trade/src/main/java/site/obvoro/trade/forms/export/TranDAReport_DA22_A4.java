/*
 * Builds an A4 purchase-order PDF on top of AbstractTranReport. The constructor sets the page
 * size, top margin and file name, and initColumns declares the six body columns. outputReportFoot
 * builds the terms and signature block that follows the body, and onEndPage redraws the header on
 * every page. Both header and footer read the data set's head row, so ReceiveDate_, OurCorpName_,
 * TBNo_, ManageNo_ and SupName_ are expected there.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranDAReport_DA22_A4 extends AbstractTranReport {

	public TranDAReport_DA22_A4(HttpServletResponse response) {
		super(response);
		// The file name set here is also appended to OurCorpName_ to form the large title drawn in
		// onEndPage.
		this.getTemplate().setFileName("订购单");
		// The 140 top margin reserves the band at the top of each page that onEndPage draws its
		// nine header rows into.
		this.getTemplate().setMarginTop(140);
		this.getTemplate().setPageWidth(210);
		this.getTemplate().setPageHeight(297);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Each column reads the named field from the body rows, in the order added here.
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new StringColumn("Desc_", "名称", 14).setAlign("left"));
		template.addColumn(new StringColumn("Spec_", "规格", 14).setAlign("left"));
		template.addColumn(new StringColumn("PartCode_", "编码", 8));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
	}
	
	/**
	 * Left empty, so this report adds no sum output to the table body.
	 */
	@Override
	public void outputTableSum(PdfPTable tableBody) {
		
	}
	

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
		DataRow head = dataSet.head();
		// The block is a three-column grid: the numbered terms use colspan 3 and take a full row
		// each, while the signature labels mostly use colspan 2.
		PdfPTable result = new PdfPTable(3);
		result.setWidthPercentage(100);
		result.setHorizontalAlignment(Element.ALIGN_LEFT);
		result.setKeepTogether(true); // 整表分页

		// One cell object is reused: its phrase is replaced before each addCell, so each term
		// becomes its own row.
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.UNDEFINED);
		cell.setColspan(3);
		cell.setPhrase(new Paragraph("二.价格条件：货到买方工厂（                ）     价格单位：人民币元", font10));
		result.addCell(cell);
		cell.setPhrase(new Paragraph("三.付款方式：", font10));
		result.addCell(cell);
		// Only the delivery clause takes data, the ReceiveDate_ of the head row, formatted by
		// getFastDate.
		cell.setPhrase(new Paragraph(String.format("四.交货%s前到我工厂。", head.getFastDate("ReceiveDate_")), font10));
		result.addCell(cell);
		cell.setPhrase(new Paragraph("五.产品质量：按买方要求标准（如图纸，首样件等）。出现质量问题由对方承担相应责任（如退货，换货等费用承担）", font10));
		result.addCell(cell);
		cell.setPhrase(new Paragraph("六.安全包装。", font10));
		result.addCell(cell);
		cell.setPhrase(new Paragraph("七.发货发威海经区物流公司。", font10));
		result.addCell(cell);
		cell.setPhrase(new Paragraph("八.接受订单2天后贵公司没有给回复，我司默认贵公司对此订单生效。", font10));
		result.addCell(cell);

		PdfPCell cell2 = new PdfPCell();
		cell2.setBorder(PdfPCell.UNDEFINED);
		cell2.setColspan(2);
		cell2.setPhrase(new Paragraph("买方签章：", font10));
		result.addCell(cell2);
		cell2.setPhrase(new Paragraph("供方签章：", font10));
		result.addCell(cell2);
		cell2.setPhrase(new Paragraph("税号：", font10));
		result.addCell(cell2);
		cell2.setPhrase(new Paragraph("供方名称/账户：", font10));
		result.addCell(cell2);
		cell2.setColspan(3);
		cell2.setPhrase(new Paragraph("采购员：李明", font10));
		result.addCell(cell2);
		cell2.setColspan(2);
		cell2.setPhrase(new Paragraph("采购经理审核：", font10));
		result.addCell(cell2);
		// The date printed here is the date the PDF is rendered, not a date from the data set.
		cell2.setPhrase(new Paragraph(String.format("%s", new Datetime().getDate()), font10));
		result.addCell(cell2);
		return result;
	}
	
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font fontSize10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font fontSize12 = new Font(this.getChineseFont(), 12, Font.NORMAL);
			Font fontSize8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font fontSize8Info = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font font18 = new Font(this.getChineseFont(), 18, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();

			// The column widths are relative weights, 6+10+10+10+10+3 = 49, so the logo column
			// gets 6/49 of the width between the left and right margins.
			PdfPTable table = new PdfPTable(6);
			table.getDefaultCell().setMinimumHeight(5);
			// 设置列宽
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
			int widths[] = { 6, 10, 10, 10, 10, 3 };
			table.setWidths(widths);

			PdfPCell cellImage = new PdfPCell();
			// The logo fills column 1 of the first three rows; the title spans columns 2–4 of rows
			// 1–2; cellTel takes columns 5–6 of row 1.
			Image img = Image.getInstance(ImageConfig.Report_DMR());
			cellImage.setBorder(PdfPCell.UNDEFINED);
			cellImage.setRowspan(3);
			cellImage.setImage(img);
			table.addCell(cellImage);

			PdfPCell cellTitle = new PdfPCell();
			cellTitle.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cellTitle.setBorder(PdfPCell.UNDEFINED);
			cellTitle.setColspan(3);
			cellTitle.setRowspan(2);

			cellTitle.setPhrase(new Paragraph(
					head.getString("OurCorpName_") + this.getTemplate().getFileName(), font18));
			table.addCell(cellTitle);

			PdfPCell cellTel = new PdfPCell();
			cellTel.setBorder(PdfPCell.UNDEFINED);
			cellTel.setPhrase(new Paragraph("DA22-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontSize8Info));
			cellTel.setPaddingTop(10);
			// Negative left padding lets the right-aligned text run left past the cell's normal
			// content edge.
			cellTel.setPaddingLeft(-10);
			cellTel.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			cellTel.setColspan(2);
			table.addCell(cellTel);

			PdfPCell cell3 = new PdfPCell();
			cell3.setBorder(PdfPCell.UNDEFINED);
			cell3.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// Row 2 columns 5–6 hold the page label: this cell gives the current page, and the
			// next cell holds the getTotalPage() image beside it.
			cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", fontSize8));
			table.addCell(cell3);

			PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell4.setBorder(PdfPCell.UNDEFINED);
			cell4.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell4.setRight(0);
			table.addCell(cell4);

			PdfPCell cellEngTitle = new PdfPCell();
			cellEngTitle.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cellEngTitle.setBorder(PdfPCell.UNDEFINED);
			cellEngTitle.setPaddingTop(-5);
			cellEngTitle.setPaddingBottom(7);
			cellEngTitle.setColspan(3);
			cellEngTitle.setPhrase(new Paragraph("Example Goods Corporation", fontSize12));
			table.addCell(cellEngTitle);
			
			// This blank cell spans columns 5–6 of rows 3 and 4, so the grid stays complete beside
			// the English title and the blank row.
			PdfPCell emptySpaceCell = new PdfPCell();
			emptySpaceCell.setBorder(PdfPCell.UNDEFINED);
			emptySpaceCell.setColspan(2);
			emptySpaceCell.setRowspan(2);
			emptySpaceCell.setPhrase(new Paragraph("", getPageNumFont()));//补空白行
			table.addCell(emptySpaceCell);
			
			// Reused with colspan 1, then colspan 3, filling columns 1–4 of row 4; with
			// emptySpaceCell that closes row 4.
			PdfPCell cellEsp = new PdfPCell();
			cellEsp.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cellEsp.setBorder(PdfPCell.UNDEFINED);
			cellEsp.setColspan(1);
			cellEsp.setPhrase(new Paragraph("", fontSize12));
			table.addCell(cellEsp);
			cellEsp.setColspan(3);
			cellEsp.setPhrase(new Paragraph("", fontSize12));
			table.addCell(cellEsp);

			// From here each pair of colspan-3 cells makes one row: rows 5–7 hold order numbers
			// and address, supplier, and sender. The two colspan-6 cells are rows 8 and 9.
			PdfPCell receiver = new PdfPCell();
			receiver.setBorder(PdfPCell.UNDEFINED);
			receiver.setColspan(3);
			receiver.setPaddingTop(2);
			receiver.setPhrase(new Paragraph(
					String.format("采购单号：%s　PO：%s", head.getString("TBNo_"), head.getString("ManageNo_")),
					fontSize10));
			table.addCell(receiver);

			// purchaser
			receiver.setPhrase(new Paragraph(
					"地址：示例省示例市示例路1号", fontSize10));
			table.addCell(receiver);

			// receiver
			PdfPCell sender = new PdfPCell();
			sender.setPaddingTop(2);
			sender.setBorder(PdfPCell.UNDEFINED);
			sender.setColspan(3);
			sender.setPhrase(new Paragraph(String.format("TO：%s", head.getString("SupName_")), fontSize10));
			table.addCell(sender);

			sender.setPhrase(new Paragraph("TEL/FAX：0000-0000000    邮编：000000", fontSize10));
			table.addCell(sender);

			// sender
			PdfPCell sender2 = new PdfPCell();
			sender2.setPaddingTop(2);
			sender2.setBorder(PdfPCell.UNDEFINED);
			sender2.setColspan(3);
			sender2.setPhrase(new Paragraph(String.format("FROM：%s", head.getString("OurCorpName_")), fontSize10));
			table.addCell(sender2);

			sender2.setPhrase(new Paragraph("手机：10000000000   QQ：10000", fontSize10));
			table.addCell(sender2);

			sender2.setColspan(6);
			sender2.setPhrase(new Paragraph("兹经充分协商，买卖双方愿就以下条件达成协议，共同遵守执行，该合同双方均有约束力。", fontSize10));
			table.addCell(sender2);

			sender2.setPhrase(new Paragraph("一.交货内容：", fontSize10));
			table.addCell(sender2);

			// 输出到页面顶部
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20, writer.getDirectContent());

		} catch (Exception e) {
			// Checked exceptions from loading images or setting widths are wrapped, because
			// onEndPage cannot declare them.
			throw new ExceptionConverter(e);
		}
	}
}
