/*
 * Renders a purchase order as an A4 PDF on top of AbstractTranReport and its PrintTemplate. The
 * constructor fixes the file name and page geometry, and initColumns declares the eight item
 * columns that the body table is drawn from. outputTableSum appends total rows under the items.
 * onEndPage draws the same order header on every page at absolute coordinates, and
 * outputReportFoot builds the terms and signature block. Both onEndPage and outputReportFoot read
 * the head row of the data set, so the order, supplier and company fields in that row must be
 * filled before output starts.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.custom.MoneyConvertToChinese;

public class TranDAReport_DA28_A4 extends AbstractTranReport {
	private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA28_A4.class);

	public TranDAReport_DA28_A4(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName("采购订单");
		// The large top margin keeps the item table clear of the header, which onEndPage writes
		// into that space starting 20 units below the top edge of the page; if the header grows,
		// this margin must grow with it.
		getTemplate().setMarginTop(220);
		// 210 by 297 is the A4 size in millimetres, which matches the A4 suffix of the class.
		getTemplate().setPageWidth(210);
		getTemplate().setPageHeight(297);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Column order matters to outputTableSum: Num_ is column five, OriUP_ six, OriAmount_
		// seven and Remark_ eight. The first total row spans 4+1+1+1+1 = 8 cells to line up under
		// these, and the second spans all 8. Adding, removing or reordering columns means changing
		// those spans.
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new StringColumn("Desc_", "存货名称", 10));
		template.addColumn(new StringColumn("Spec_", "规格型号", 8));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("Num_", "数量", 5));
		template.addColumn(new NumberColumn("OriUP_", "单价", 5));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reused for every cell in the total rows. Alignment and span are reset
		// before each addCell where they change. The centre alignment set for the quantity cell
		// stays in force for the blank cell and the amount cell that follow.
		PdfPCell cell = createDataCell();
		// SumRecord adds up Num_ and OriAmount_ over every row of the template data set. run()
		// must come before the getDouble reads. Example: rows with quantities 3 and 2.5 and
		// amounts 30 and 12.5 give 5.5 and 42.5.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		cell.setColspan(4);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// The "#.##" pattern prints at most two decimals and drops trailing zeros, so a total of
		// 40.0 prints as "40" and 5.5 as "5.5".
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		// The same amount total is also printed in Chinese capital figures by
		// MoneyConvertToChinese, on its own row spanning all eight columns.
		cell.setPhrase(new Paragraph(String.format("金额合计（大写）：%s", MoneyConvertToChinese.convert(sum.getDouble("OriAmount_"))),
				getFont10()));
		cell.setColspan(8);
		tableBody.addCell(cell);
		
	}

	/**
	 * Builds a five-column, full-width table: one cell spanning all columns holds the fixed
	 * contract terms, then four rows of five cells form the signature grid. Each grid row has to
	 * add up to exactly five cells, or later cells shift into the wrong columns.
	 */
	public PdfPTable outputReportFoot(DataSet dataSet) {

		PdfPTable table = new PdfPTable(5);
		Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
		table.setWidthPercentage(100);
		try {
			// setWidths throws when the array length differs from the column count. The error is
			// only logged, and the table keeps equal column widths.
			table.setWidths(new int[] { 14, 28, 10, 14, 30 });
		} catch (DocumentException e) {
			log.error("{} -> error {}", dataSet, e.getMessage(), e);
		}

		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Asks iText to move the whole footer to the next page rather than split the terms away
		// from the signatures.
		table.setKeepTogether(true);

		{

			PdfPCell cell = new PdfPCell();
			cell.setHorizontalAlignment(Element.ALIGN_TOP);
			// An UNDEFINED border draws no frame around the cell. On the cells that also set a 0.3
			// bottom width, only a thin bottom line appears, which serves as a line to write on.
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPaddingTop(5);
			cell.setPhrase(new Paragraph("一.交货期限、地址、方式及质量要求：\n"
					+ "1.产品符合欧盟标准：ROSH √ ，   REACH 囗\n"
					+ "2.交货地点：示例省示例县示例镇（甲方公司所在地）\n"
					+ "3.交货方式/运费：乙方自理\n"
					+ "4.交货期限：按标体各个货物规定\n"
					+ "5.质量要求：外贸订单，符合标准，尺寸准确（按图纸或样品生产），表面光洁，无污渍，无碰伤划痕，不发霉变质，不生锈，保证质量，产品达标\n"
					+ "6.包装要求：数量准确，标准统一，包装牢固，搬运不破损\n"
					+ "二.验收：\n"
					+ "1.验货地址：示例制造厂\n2.生产前需甲方样品确认后，乙方生产大货，并在交货时易碎品多送1%作为备品以便检验发现不良及时替换。"
					+ "\n3.送货时必须附有送货单，且送货单需注明我司货号、交货数量等信息，否则我司拒收\n"
					+ "三.付款条件：货到验收合格，入库开局入库单，每月20日-25日结账，货款必需开具13%的增值税票。\n"
					+ "四.保证责任：乙方保证产品质量，完全按甲方要求生产，若有不良的产品全数退换，并赔偿甲方的损失。\n"
					+ "五.罚则：保证如期交货，不得推迟，若在允许迟交范围内还未交货，则超过1天扣订单金额的1%，超过2天扣2%，超过3天扣3%，以此类推；"
					+ "乙方延误了交期，甲方有权取消部分或全部订单，由此对甲方造成的一切经济损失由乙方全部承担。\n"
					+ "六.解决合同纠纷方式：由甲方所在地经济合同仲裁机关或人民法院起诉\n七.乙方接单后，需在2天内答复，否则做生效处理\n", f12));
			cell.setColspan(5);
			table.addCell(cell);
		}

		// The company name in the signature grid comes from the same head row that supplies the
		// page header.
		DataRow head = dataSet.head();
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPaddingTop(20);
			cell.setPhrase(new Paragraph("单位：", f12));
			table.addCell(cell);
		}
		// cellCorpName, cellSpace and cellUnderLine are kept in variables so the same blank or
		// underlined cell can be added again in later grid rows.
		PdfPCell cellCorpName = new PdfPCell();
		{
			cellCorpName.setBorder(Rectangle.UNDEFINED);
			cellCorpName.setPaddingTop(20);
			cellCorpName.setPhrase(new Paragraph(head.getString("OurCorpName_"), f12));
			cellCorpName.setBorderWidthBottom(0.3F);
			table.addCell(cellCorpName);
		}
		PdfPCell cellSpace = new PdfPCell();
		{
			cellSpace.setBorder(Rectangle.UNDEFINED);
			cellCorpName.setPaddingTop(20);
			cellSpace.setPhrase(new Paragraph("", f12));
			table.addCell(cellSpace);
		}
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPaddingTop(20);
			cell.setPhrase(new Paragraph("乙方：", f12));
			cell.setColspan(1);
			table.addCell(cell);
		}
		PdfPCell cellUnderLine = new PdfPCell();
		{
			cellUnderLine.setBorder(Rectangle.UNDEFINED);
			cellUnderLine.setPhrase(new Paragraph("", f12));
			cellUnderLine.setBorderWidthBottom(0.3F);
			table.addCell(cellUnderLine);
		}
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("总经理：", f12));
			table.addCell(cell);
		}
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("李四", f12));
			cell.setBorderWidthBottom(0.3F);
			table.addCell(cell);
		}
		table.addCell(cellSpace);
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("电话/传真：", f12));
			table.addCell(cell);
		}
		table.addCell(cellUnderLine);
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("厂长：", f12));
			table.addCell(cell);
		}
		table.addCell(cellUnderLine);
		table.addCell(cellSpace);
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("负责人：", f12));
			table.addCell(cell);
		}
		table.addCell(cellUnderLine);
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("采购部电话：", f12));
			table.addCell(cell);
		}
		{
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("00000003 传真：00000004", f12));
			cell.setBorderWidthBottom(0.3F);
			table.addCell(cell);
		}
		{
			// The three-column blank cell completes the last grid row after the two purchase-phone
			// cells, which makes 2 + 3 = 5.
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("", f12));
			cell.setColspan(3);
			table.addCell(cell);
		}
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f22_B = new Font(getChineseFont(), 22, Font.NORMAL);
			Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();

			// 标题表格
			PdfPTable table = new PdfPTable(6);
			// 设置默认单元格最小高度
			table.getDefaultCell().setMinimumHeight(5);
			// writeSelectedRows places rows at absolute positions, which needs a total width. Here
			// that is the page width minus the left and right margins, so the header spans the
			// same width as the body.
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			table.setWidths(new int[] { 19, 15, 13, 13, 4, 3 });

			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("DA28-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(6);
			table.addCell(cell);

			// The company name spans four columns and two rows. That leaves the fifth and sixth
			// columns of the first of those rows for the page number and the image, and the
			// two-column blank cell at 271 fills the same slots on the second row.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setRowspan(2);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPaddingLeft(65);
			cell.setPaddingBottom(10);
			cell.setPhrase(new Paragraph(String.format("%s", head.getString("OurCorpName_")), f22_B));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// writer.getPageNumber() gives the number of the page being finished, so each page
			// shows its own number.
			cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", f8));
			table.addCell(cell);

			// The image returned by getTotalPage() goes in the narrow sixth column, right after
			// the current page number text.
			cell = new PdfPCell(Image.getInstance(getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPhrase(new Paragraph("", getFont10()));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPaddingLeft(50);
			cell.setPhrase(new Paragraph("地址（Add）：示例省示例县示例镇", f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPhrase(new Paragraph("邮编（Postcode）：000000", f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPaddingLeft(50);
			cell.setPhrase(new Paragraph("电话（Tel）：0086-000-00000001", f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPhrase(new Paragraph("传真（Fax）：0086-000-00000002", f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPaddingLeft(45);
			cell.setColspan(6);
			cell.setPhrase(new Paragraph("————————————————————————", f18));
			table.addCell(cell);

			// The title spans all six columns and two rows, so the party and order-number lines
			// begin two rows lower.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPaddingLeft(15);
			cell.setColspan(6);
			cell.setRowspan(2);
			cell.setPaddingBottom(10);
			cell.setPhrase(new Paragraph("采 购 订 单", f18));
			table.addCell(cell);

			// The next six cells pair up three columns each, so every line holds two fields: buyer
			// and order number, supplier and order date, management number and delivery deadline.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("甲方（买方）：%s", head.getString("OurCorpName_")), f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("订单编号：%s", head.getString("TBNo_")), f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("乙方（卖方）：%s", head.getString("SupName_")), f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("订单日期：%s", head.getFastDate("TBDate_")), f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f12));
			table.addCell(cell);
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format("交货期限：%s", head.getFastDate("ReceiveDate_")), f12));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(6);
			cell.setPhrase(new Paragraph("兹为甲方向乙方购买下列货品，双方议定各项条件如下：", f12));
			table.addCell(cell);

			// Rows 0 to 20 take in every row this method builds, so the whole header is drawn. The
			// top edge sits at the left margin, 20 units below the page top, and the table extends
			// downward into the area reserved by the top margin.
			table.writeSelectedRows(0, 20,
					getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20, // 第一行的y
					writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot throw checked exceptions, so errors from setWidths or
			// Image.getInstance are wrapped in iText's unchecked ExceptionConverter and passed on
			// to the caller.
			throw new ExceptionConverter(de);
		}
	}
}
