/*
 * Lays out one bill as a PDF on a 216 by 139 page. The page has a borderless two-column head, an
 * eight-column line table with a repeated title row and a totals row, and a three-column footer
 * that is kept together. The data set's head row feeds the head and the footer, and its records
 * feed the lines. A null data set prints an empty form.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 网单（OC）的打印（二等分纸）：由 print-templates.properties 以 FrmMonitorOC.exportPdf 登记，
 * 数据取自 SvrMonitorOC.exportPdf（单头为网单、单身为网单明细），页头页次由 FrmHeaderOC 输出
 */
public class FrmTemplateOC extends PrintTemplate {

    public FrmTemplateOC() {
        // The file name is also printed after the company name in the title row.
        setFileName("网单");
        setPageWidth(216);
        setPageHeight(139);
        setMarginTop(40);
        setMarginBottom(10);
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        // Replacing a null data set with an empty one lets the head lookups return empty values
        // instead of failing.
        DataSet dataSet = dataSet() == null ? new DataSet() : dataSet();
        DataRow head = dataSet.head();

        // 单头：公司名称、单据名称与网单资料
        PdfPTable tableHead = new PdfPTable(2);
        tableHead.setWidthPercentage(100);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The title cell spans both columns and is reused for the head remark below it, so the
        // remark is also centred.
        cell.setPhrase(new Paragraph(head.getString("CorpName_") + " " + getFileName(), font16));
        tableHead.addCell(cell);
        // The head remark row is added only when the remark is not empty.
        if (!"".equals(head.getString("HeadRemark"))) {
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font10));
            tableHead.addCell(cell);
        }
        // A fresh cell drops the span and the centring, so the following fields fill two per row.
        // Eight fields make four rows, and then the address and the remark get one full row each.
        cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        addText(tableHead, cell, "网单单号：" + head.getString("TBNo_"), font10);
        addText(tableHead, cell, "单据日期：" + head.getFastDate("TBDate_"), font10);
        addText(tableHead, cell, "网上单号：" + head.getString("ManageNo_"), font10);
        addText(tableHead, cell, "店铺：" + head.getString("ShopName_"), font10);
        addText(tableHead, cell, "收货人：" + head.getString("Contact_"), font10);
        addText(tableHead, cell, "电话：" + head.getString("Mobile_"), font10);
        addText(tableHead, cell, "物流公司：" + head.getString("Logistics_"), font10);
        addText(tableHead, cell, "快递单号：" + head.getString("FastMail_"), font10);
        cell.setColspan(2);
        addText(tableHead, cell, "收货地址：" + head.getString("Address_"), font10);
        addText(tableHead, cell, "备注：" + head.getString("Remark_"), font10);
        document.add(tableHead);

        // 单身：网单明细
        PdfPTable tableBody = new PdfPTable(8);
        tableBody.setWidthPercentage(100);
        tableBody.setSpacingBefore(4);
        // The title row repeats on every page the table runs onto.
        tableBody.setHeaderRows(1);
        // The widths are relative and add up to 52, so the description column takes 18/52, about
        // 35%.
        tableBody.setWidths(new float[]{2, 8, 18, 3, 4, 4, 5, 8});
        PdfPCell bodyCell = new PdfPCell();
        bodyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        bodyCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        bodyCell.setMinimumHeight(16);
        for (String title : new String[]{"序", "料品编号", "品名规格", "单位", "数量", "单价", "金额", "备注"})
            addText(tableBody, bodyCell, title, font10);
        double totalNum = 0;
        double totalAmount = 0;
        for (DataRow row : dataSet.records()) {
            addText(tableBody, bodyCell, row.getString("It_"), font10);
            addText(tableBody, bodyCell, row.getString("PartCode_"), font10);
            // The same cell is reused for every column, so the alignment switched here must be set
            // back before the next cell, or later cells inherit it.
            bodyCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            addText(tableBody, bodyCell, row.getString("Desc_") + " " + row.getString("Spec_"), font10);
            bodyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            addText(tableBody, bodyCell, row.getString("Unit_"), font10);
            addText(tableBody, bodyCell, Utils.formatFloat("#.####", row.getDouble("Num_")), font10);
            addText(tableBody, bodyCell, Utils.formatFloat("#.####", row.getDouble("OriUP_")), font10);
            addText(tableBody, bodyCell, Utils.formatFloat("#.####", row.getDouble("OriAmount_")), font10);
            bodyCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Free items get 赠品 in front of their remark.
            addText(tableBody, bodyCell, (row.getBoolean("IsFree_") ? "赠品 " : "") + row.getString("Remark_"), font10);
            bodyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            totalNum += row.getDouble("Num_");
            totalAmount += row.getDouble("OriAmount_");
        }
        // 合计
        bodyCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans 序 through 单位, so the quantity total falls under 数量. The span is then
        // reset to 1 so that each row still has eight cells.
        bodyCell.setColspan(4);
        addText(tableBody, bodyCell, " 合计：", font10);
        bodyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        bodyCell.setColspan(1);
        addText(tableBody, bodyCell, Utils.formatFloat("#.####", totalNum), font10);
        addText(tableBody, bodyCell, "", font10);
        // The total amount is shown to two decimals, while line amounts are shown to four.
        addText(tableBody, bodyCell, Utils.formatFloat("#.##", totalAmount), font10);
        addText(tableBody, bodyCell, "", font10);
        document.add(tableBody);

        // 表尾：制单人、业务员、打印人与页脚说明
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        // Keeps the whole footer on one page rather than splitting it.
        tableFoot.setKeepTogether(true);
        PdfPCell footCell = new PdfPCell();
        footCell.setBorder(Rectangle.NO_BORDER);
        footCell.setPaddingTop(5);
        addText(tableFoot, footCell, "制单：" + head.getString("AppName_"), font10);
        addText(tableFoot, footCell, "业务：" + head.getString("SalesName_"), font10);
        addText(tableFoot, footCell, "打印：" + head.getString("PrintUser_"), font10);
        if (!"".equals(head.getString("FootRemark"))) {
            // The foot remark spans all three columns on its own row.
            footCell.setColspan(3);
            addText(tableFoot, footCell, head.getString("FootRemark"), font10);
        }
        document.add(tableFoot);
    }

    /**
     * Puts the text on the shared cell and adds the cell, so callers must set alignment and span
     * before each call.
     */
    private static void addText(PdfPTable table, PdfPCell cell, String text, Font font) {
        cell.setPhrase(new Paragraph(text, font));
        table.addCell(cell);
    }
}
