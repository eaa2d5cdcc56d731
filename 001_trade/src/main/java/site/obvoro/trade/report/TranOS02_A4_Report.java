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

/**
 * 出货单（A4）：云仓出货单（OS），数据取自 SvrTranOS.getReportData
 */
public class TranOS02_A4_Report extends AbstractTranReport {
    public TranOS02_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        getTemplate().setMarginTop(128);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", "序", 2));
        template.addColumn(new StringColumn("OldCode_", "料品编号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new NumberColumn("num_", "数量", 4));
        template.addColumn(new NumberColumn("OutUP2_", "单价", 4));
        template.addColumn(new NumberColumn("NewOriAmount_", "金额", 5));
        template.addColumn(new StringColumn("remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("num_", "NewOriAmount_");
        sumRecord.run();

        PdfPCell cell = createDataCell();
        // 合计标题占合计栏位之前的各栏
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(" 合计：", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble("num_")), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble("NewOriAmount_")), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("客户签收：", getFont10()));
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
            cell.setPhrase(new Paragraph("OS02-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8));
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
            if (!"".equals(head.getString("tb_no_"))) {
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 barcode = new Barcode128();
                barcode.setCode(head.getString("tb_no_"));
                barcode.setBarHeight(12f);
                cell.setImage(barcode.createImageWithBarcode(cb, null, null));
            }
            pageHead.addCell(cell);

            // 单头资料
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("客户：" + head.getString("cus_name_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("单号：" + head.getString("tb_no_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("日期：" + head.getString("create_time_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("联系人：" + head.getString("contact_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("电话：" + head.getString("TelMobi_"), font10));
            pageHead.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("地址：" + head.getString("Address_"), font10));
            pageHead.addCell(cell);

            // 页头置于上边界预留的位置
            pageHead.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 15,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
