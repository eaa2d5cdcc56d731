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

/**
 * 销售订单（OD）的出货通知单：数据取自 TAppStockCW.GetReportData5，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class NoticeODReport extends AbstractTranReport {
    public NoticeODReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货通知单");
        getTemplate().setMarginTop(128);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_");
        sumRecord.run();

        PdfPCell cell = createDataCell();
        // 合计标题占合计栏位之前的各栏
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(" 合计：", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble("Num_")), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓库签收：", getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable pageHead = new PdfPTable(5);
            pageHead.getDefaultCell().setMinimumHeight(5f);
            pageHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            pageHead.setWidths(new int[]{19, 15, 7, 12, 2});

            // 公司名称
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPaddingLeft(72f);
            cell.setColspan(3);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_"), font16));
            pageHead.addCell(cell);

            // 功能号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("OD02  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8));
            pageHead.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font8));
            pageHead.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.NO_BORDER);
            pageHead.addCell(cell);

            // 单据名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingLeft(72f);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), font16));
            pageHead.addCell(cell);

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPaddingLeft(6f);
            if (!"".equals(head.getString("TBNo_"))) {
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 barcode = new Barcode128();
                barcode.setCode(head.getString("TBNo_"));
                barcode.setBarHeight(12f);
                cell.setImage(barcode.createImageWithBarcode(cb, null, null));
            }
            pageHead.addCell(cell);

            // 单头资料
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("客户：" + head.getString("CusName_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("订单单号：" + head.getString("TBNo_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("订单日期：" + head.getFastDate("TBDate_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("送货地址：" + head.getString("Address_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(5);
            cell.setPhrase(new Paragraph("备注：" + head.getString("Remark_"), font10));
            pageHead.addCell(cell);

            // 页头置于上边界预留的位置
            pageHead.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 15,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
