/*
 * Renders a purchase-contract PDF in which each DataSet in the list gets its own item table,
 * followed by a totals row. outputBody walks the list and puts each DataSet on the template before
 * building its table. outputTableSum then sums the quantity and amount fields of that same
 * template DataSet. Every DataSet except the last is followed by the terms-and-signature footer
 * from outputReportFoot and then a page break. onEndPage draws the contract header at the top of
 * each page, using the head row of whichever DataSet the template holds at that moment. setList
 * must be called before outputBody.
 */
package site.obvoro.trade.forms.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranDAReport_YM extends AbstractTranReport {

    /**
     * DataSets rendered by outputBody in list order, each as its own item table; stays null until
     * setList is called.
     */
    private List<DataSet> list;

    /**
     * Sets the report title, the top margin and the image settings once per instance, before any
     * page is written.
     */
    public TranDAReport_YM(HttpServletResponse resp) {
        super(resp);
        // Besides naming the file, this title is printed as the third header line by onEndPage
        // through getTemplate().getFileName().
        getTemplate().setFileName("订购合同");
        // A top margin of 158 keeps body content below the band where onEndPage draws its
        // eight-row header, which starts 10 units under the page top.
        getTemplate().setMarginTop(158);
        setImgHeight(77);
        setFit(false);
    }

    // 遍历输出主体信息
    @Override
    public void outputBody(Document reportDocument, DataSet dataSet)
            throws DocumentException, IOException {
        // Reads getList().size() on every pass, so the list must be set and must not change while
        // the document is being written.
        for (int j = 0; j < getList().size(); j++) {
            // Must come before createBodyTable and outputTableSum, because outputTableSum sums
            // getTemplate().dataSet() and onEndPage takes its header fields from the same template
            // DataSet.
            getTemplate().setDataSet(getList().get(j));
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), getList().get(j));
            // Appends the totals row to the table before it is added, so the totals print directly
            // under that DataSet's items.
            this.outputTableSum(tableBody);
            reportDocument.add(tableBody);
            // The footer and page break go only between DataSets; after the last one this loop
            // adds neither. The footer is built from the dataSet argument, not from the list
            // element just printed.
            if (j != getList().size() - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    reportDocument.add(tableSum);
                }
                reportDocument.newPage();
            }
        }
    }

    /**
     * Defines nine columns with relative widths 8,8,7,4,4,3,3,4,15. outputTableSum adds exactly
     * nine cells and expects Num_ in the fourth position and OriAmount_ in the eighth, so adding,
     * removing or reordering columns here means changing that method too.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("PDFImageUrl_", "图片", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "颜色", 7).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "总数量", 4));
        template.addColumn(new NumberColumn("Rate1_", "包装量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 15).setAlign("left"));
    }

    /**
     * Adds one row of nine single-column cells to tableBody, matching the nine columns from
     * initColumns. Only the Num_ and OriAmount_ positions carry totals. One PdfPCell object is
     * reused, and its phrase and alignment are reset before each addCell.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // 输出单据表格尾
        PdfPCell tableCellSum = createDataCell();
        // Sums over the template's current DataSet, which outputBody sets just before calling
        // this, so each table gets its own totals.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        // 求和字段
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        sumRecord.run();
        // 前三格留空
        tableCellSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableCellSum.setPhrase(new Paragraph("", getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        // 输出table 求和字段
        tableCellSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Fourth cell, under Num_: the quantity total, formatted with the pattern "#.##" and
        // centred; alignment stays centred for every remaining cell.
        tableCellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        // Blank cells five to seven, under Rate1_, Unit_ and OriUP_, which get no totals.
        tableCellSum.setPhrase(new Paragraph("", getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        tableCellSum.setPhrase(new Paragraph("", getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        tableCellSum.setPhrase(new Paragraph("", getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        tableCellSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Eighth cell, under OriAmount_: the amount total, formatted the same way as the quantity.
        tableCellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
        // Ninth cell, under Remark_, completes the row so the nine-column table has no partial
        // row.
        tableCellSum.setPhrase(new Paragraph("", getFont10()));
        tableCellSum.setColspan(1);
        tableBody.addCell(tableCellSum);
    }

    /**
     * Builds a five-column table from fixed contract wording plus fields from the head row of
     * dataSet. Every row is either one cell spanning five columns or cells whose spans add up to
     * five (1+4, 1+1+1+1+1, 3+2), so that rows line up. setKeepTogether asks iText not to split
     * the table across pages.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f13 = new Font(this.getChineseFont(), 12, Font.NORMAL);
        Font f13r = new Font(this.getChineseFont(), 12, Font.NORMAL, BaseColor.RED);
        DataRow head = dataSet.head();
        // 输出尾部的尽头
        PdfPTable footerTable = new PdfPTable(5);
        footerTable.setWidthPercentage(100);// 设置表格宽度为100%
        footerTable.setHorizontalAlignment(Element.ALIGN_LEFT);// 表格的水平对齐方式
        footerTable.setKeepTogether(true);// 设置续行不分离

        String orDesc = head.getString("Remark_");//包装方式
        // Splits Remark_ on the full-width period and rejoins the pieces with a period and a
        // newline between them and a period at the end. For example, "纸箱。内袋" becomes "纸箱。\n内袋。".
        // Java's split drops trailing empty pieces, so "纸箱。" becomes just "纸箱。", while an empty
        // Remark_ yields a single "。".
        String[] arr = orDesc.split("。");
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i != arr.length - 1) {
                str.append(arr[i]).append("。").append("\n");
            } else {
                str.append(arr[i]).append("。");
            }
        }

        PdfPCell celladdr = new PdfPCell();
        celladdr.setColspan(5);
        celladdr.setPhrase(new Paragraph(String.format("包装方式：%s", str.toString()), f13));
        footerTable.addCell(celladdr);

        // Together with cellocher51 (span 4), this one-column label forms a five-column row of red
        // notice text.
        PdfPCell cellocher5 = new PdfPCell();
        cellocher5.setColspan(1);
        cellocher5.setPaddingLeft(0);
        cellocher5.setBorder(Rectangle.LEFT);
        String text5="注意：";
        cellocher5.setPhrase(new Paragraph(text5,f13r));


        footerTable.addCell(cellocher5);

        PdfPCell cellocher51 = new PdfPCell();
        cellocher51.setColspan(4);

        // The negative left padding pulls the notice text left, toward the "注意：" label cell.
        cellocher51.setPaddingLeft(-80);
        cellocher51.setBorder(Rectangle.LEFT);
        cellocher51.setBorder(Rectangle.RIGHT);
        text5="1)做货前，请每款每色各提2个确认样，确认样确认后再做大货。\n" +
                "2) 出货前，请每款每色各提供2个大货样，请确保大货样与确认样一致。";
        cellocher51.setPhrase(new Paragraph(text5,f13r));


        footerTable.addCell(cellocher51);

        // cell4 has no bottom border and cell4_1 has no top border, so the section-two heading and
        // its four numbered lines read as one box.
        PdfPCell cell4 = new PdfPCell();
        cell4.setColspan(5);
        cell4.setPaddingLeft(0);
        text5="二.质量要求及标准,根据乙方所生产给甲方确认的样品为质量标准";
        cell4.setPhrase(new Paragraph(text5,f13));

        cell4.setBorderWidthBottom(0);//设置边框厚度
        footerTable.addCell(cell4);

        PdfPCell cell4_1 = new PdfPCell();
        cell4_1.setColspan(5);

        cell4_1.setBorderWidthTop(0);//设置边框厚度

        //单元格内容
        text5="1.产品质量要好，做工要要好，颜色尽量不要有色差。\n" +
                "2.尺寸要对，尽量减少误差，表面不要弄脏了。\n" +
                "3.请一定要保证质量，如果货到公司或到客人手上，出现任何质量问题，由工厂承担一切责任，客人有权退货！\n" +
                "4.外箱/内箱大小要刚好，不可太松以免产品在运输途中晃动导致产品破裂，装箱排放要整齐安全，不能有空隙，保证产品质量的情况下尽量节省体积.";

        cell4_1.setPhrase(new Paragraph(text5,f13));



        footerTable.addCell(cell4_1);

        PdfPCell cell3 = new PdfPCell();
        cell3.setColspan(5);
        cell3.setPaddingLeft(0);
        text5="三.外箱标准外贸箱七层厚,要硬，挤压不易变形，保证运输途中及装柜途中的安全";
        cell3.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cell3);
        PdfPCell cell6 = new PdfPCell();
        cell6.setColspan(5);
        cell6.setPaddingLeft(0);
        text5="四.付款方式:交货后30-45天内付清尾款。";
        cell6.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cell6);

        PdfPCell cell5 = new PdfPCell();
        cell5.setColspan(5);
        cell5.setPaddingLeft(0);
        text5="五.本合同一经签定，双方均应严格执行。如无特殊变化，不得更改。凡因本合同所发生的与本合同有关的一切争议，应由双方协商解决，协商不成的，由签约地人民法院裁决。";
        cell5.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cell5);

        PdfPCell cell7 = new PdfPCell();
        cell7.setColspan(5);
        cell7.setPaddingLeft(0);
        text5="六.本合同一式两份，双方各执一份,签字后生效.";
        cell7.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cell7);

        // One cell object is reused for four consecutive span-1 cells. Each reset clears more
        // borders, so the first cell keeps its left edge and the rest lose left and right. cel2
        // then fills the fifth column to complete the row.
        PdfPCell cel= new PdfPCell();
        cel.setPaddingLeft(0);
        cel.setBorderWidthRight(0);
        text5="七.唛头：";
        cel.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cel);
        text5="正唛";
        cel.setPaddingLeft(0);
        cel.setBorderWidthRight(0);
        cel.setBorderWidthLeft(0);
        cel.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cel);

        text5="C/NO:";
        cel.setPaddingLeft(0);
        cel.setBorderWidthLeft(0);
        cel.setBorderWidthRight(0);
        cel.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cel);
        text5="（待定）";
        cel.setPaddingLeft(0);
        cel.setBorderWidthLeft(0);
        cel.setBorderWidthRight(0);
        cel.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cel);

        // The last cell of the shipping-marks row keeps its right border, which closes the row's
        // outer edge.
        PdfPCell cel2= new PdfPCell();
        cel2.setPaddingLeft(0);
        cel2.setBorderWidthLeft(0);
        text5="侧唛";
        cel2.setPhrase(new Paragraph(text5,f13));
        footerTable.addCell(cel2);


        // Full-width cell with empty text, used as a spacer row before the signature block.
        PdfPCell cell10 = new PdfPCell();

        //单元格内容
        text5="";
        cell10.setColspan(5);
        cell10.setPhrase(new Paragraph(text5,f13));

        footerTable.addCell(cell10);

        // The signature block is six rows, each a 3-column buyer cell and a 2-column supplier
        // cell. The inner left and right borders are zeroed, and top and bottom borders are
        // dropped between rows, so the block draws as one outlined box. The first row keeps its
        // top border and the last row keeps its bottom border.
        PdfPCell cell11 = new PdfPCell();
        cell11.setColspan(3);
        //设置边框厚度
        cell11.setBorderWidthRight(0);
        cell11.setBorderWidthBottom(0);
        //单元格内容
        cell11.setPhrase(new Paragraph("甲方",f13));
        footerTable.addCell(cell11);
        PdfPCell cell12 = new PdfPCell();
        cell12.setColspan(2);
        //设置边框厚度
        cell12.setBorderWidthLeft(0);
        cell12.setBorderWidthBottom(0);
        //单元格内容
        cell12.setPhrase(new Paragraph("乙方",f13));
        footerTable.addCell(cell12);

        PdfPCell cell13 = new PdfPCell();
        cell13.setColspan(3);
        //设置边框厚度
        cell13.setBorderWidthRight(0);
        cell13.setBorderWidthBottom(0);
        cell13.setBorderWidthTop(0);
        //单元格内容
        cell13.setPhrase(new Paragraph("购货方:"+dataSet.head().getString("OurCorpName_"),f13));
        footerTable.addCell(cell13);
        PdfPCell cell14 = new PdfPCell();
        cell14.setColspan(2);
        //设置边框厚度
        cell14.setBorderWidthLeft(0);
        cell14.setBorderWidthTop(0);
        cell14.setBorderWidthBottom(0);
        //单元格内容
        cell14.setPhrase(new Paragraph("供货方:",f13));
        footerTable.addCell(cell14);

        PdfPCell cell15 = new PdfPCell();
        cell15.setColspan(3);
        //设置边框厚度
        cell15.setBorderWidthRight(0);
        cell15.setBorderWidthBottom(0);
        cell15.setBorderWidthTop(0);
        //单元格内容
        cell15.setPhrase(new Paragraph("购货方签字:",f13));
        footerTable.addCell(cell15);
        PdfPCell cell16 = new PdfPCell();
        cell16.setColspan(2);
        //设置边框厚度
        cell16.setBorderWidthLeft(0);
        cell16.setBorderWidthTop(0);
        cell16.setBorderWidthBottom(0);
        //单元格内容
        cell16.setPhrase(new Paragraph("供货方签字",f13));
        footerTable.addCell(cell16);

        PdfPCell cell17 = new PdfPCell();
        cell17.setColspan(3);
        //设置边框厚度
        cell17.setBorderWidthRight(0);
        cell17.setBorderWidthBottom(0);
        cell17.setBorderWidthTop(0);
        //单元格内容
        cell17.setPhrase(new Paragraph(String.format("电话:%s", head.getString("UserMobile_")),f13));
        footerTable.addCell(cell17);
        PdfPCell cell18 = new PdfPCell();
        cell18.setColspan(2);
        //设置边框厚度
        cell18.setBorderWidthLeft(0);
        cell18.setBorderWidthTop(0);
        cell18.setBorderWidthBottom(0);
        //单元格内容
        cell18.setPhrase(new Paragraph("电话:",f13));
        footerTable.addCell(cell18);
        PdfPCell cell19 = new PdfPCell();
        cell19.setColspan(3);
        //设置边框厚度
        cell19.setBorderWidthRight(0);
        cell19.setBorderWidthBottom(0);
        cell19.setBorderWidthTop(0);
        //单元格内容
        cell19.setPhrase(new Paragraph("地址:示例街道8号",f13));
        footerTable.addCell(cell19);
        PdfPCell cell20 = new PdfPCell();
        cell20.setColspan(2);
        //设置边框厚度
        cell20.setBorderWidthLeft(0);
        cell20.setBorderWidthTop(0);
        cell20.setBorderWidthBottom(0);
        //单元格内容
        cell20.setPhrase(new Paragraph("地址:",f13));
        footerTable.addCell(cell20);


        PdfPCell cell119 = new PdfPCell();
        cell119.setColspan(3);
        //设置边框厚度
        cell119.setBorderWidthRight(0);
        cell119.setBorderWidthTop(0);
        //单元格内容
        cell119.setPhrase(new Paragraph(String.format("日期:%s", head.getFastDate("TBDate_").format("yyyy-MM-dd")),f13));
        footerTable.addCell(cell119);
        PdfPCell cell21 = new PdfPCell();
        cell21.setColspan(2);
        //设置边框厚度
        cell21.setBorderWidthLeft(0);
        cell21.setBorderWidthTop(0);
        //单元格内容
        cell21.setPhrase(new Paragraph("日期",f13));
        footerTable.addCell(cell21);
        return footerTable;
    }

    /**
     * Page-end callback that builds a six-column header table and writes it at absolute
     * coordinates on the page's direct content. It uses the template's current DataSet, so every
     * page shows the head row of the DataSet most recently set by outputBody.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {

            Font f13 = new Font(this.getChineseFont(), 13, Font.NORMAL);
            Font f13r = new Font(this.getChineseFont(), 13, Font.NORMAL, BaseColor.RED);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable titleTable = new PdfPTable(6);
            titleTable.getDefaultCell().setMinimumHeight(5); //最小的高度
            // The table width is set explicitly, as page width minus left and right margins,
            // because absolute positioning with writeSelectedRows needs a total width.
            titleTable.setTotalWidth(
                    document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths 10,10,10,10,10,19, total 69, so the last column takes 19/69 of the
            // width, a little over a quarter.
            titleTable.setWidths(new int[]{10, 10, 10, 10, 10, 19});
            DataSet dataSet = this.getTemplate().dataSet();
            DataRow dataRow = dataSet.head();
            String ourCorpName = dataRow.getString("OurCorpName_");
            // 表头（公司名称）
            PdfPCell tableTitleCell1 = new PdfPCell();
            tableTitleCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableTitleCell1.setBorder(Rectangle.UNDEFINED);
            tableTitleCell1.setColspan(6);
            tableTitleCell1.setPhrase(new Paragraph(ourCorpName, f18));
            titleTable.addCell(tableTitleCell1);
            // 表头（公司英文名称）
            String englishName = "";
            // The English name line is filled only when the company name equals one of two literal
            // values. For any other name it prints as an empty full-width row.
            if ("示例商行".equals(ourCorpName)) {
                englishName = "Placeholder Commerce Group";
            } else if ("演示商社".equals(ourCorpName)) {
                englishName = "Demo Merchants Inc";
            }
            PdfPCell tableTitleCell2 = new PdfPCell();
            tableTitleCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableTitleCell2.setBorder(Rectangle.UNDEFINED);
            tableTitleCell2.setColspan(6);
            tableTitleCell2.setPhrase(new Paragraph(englishName, f18));
            titleTable.addCell(tableTitleCell2);
            // 表头（单据名称）
            PdfPCell tableTitleCell = new PdfPCell();
            tableTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableTitleCell.setBorder(Rectangle.UNDEFINED);
            tableTitleCell.setColspan(6);
            tableTitleCell.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            titleTable.addCell(tableTitleCell);

            // 甲方
            PdfPCell tableTitleCell4 = new PdfPCell();
            // This row is a span-1 label, a span-4 company name and the span-1 agent cell, six
            // columns in all.
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setColspan(1);
            tableTitleCell4.setPhrase(new Paragraph("甲方:(购方)", f13));
            titleTable.addCell(tableTitleCell4);
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setColspan(4);
            tableTitleCell4.setPhrase(new Paragraph(ourCorpName, f13));
            titleTable.addCell(tableTitleCell4);
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setPhrase(new Paragraph("承办人:" + head.getString("AppUser_"), f13));
            titleTable.addCell(tableTitleCell4);
            // 乙方
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setPhrase(new Paragraph("乙方:(供方)", f13));
            titleTable.addCell(tableTitleCell4);
            // The supplier row is a span-1 label plus this span-5 cell holding OurAddress_ and
            // Mobile_, separated by two spaces.
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setColspan(5);
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setPhrase(new Paragraph(String.format("%s  %s", head.getString("OurAddress_"), head.getString("Mobile_")), f13));
            titleTable.addCell(tableTitleCell4);
            // 签约地：
            tableTitleCell4 = new PdfPCell();
            // The signing-place row is a span-1 label, a span-4 place and the span-1 PO-number
            // cell.
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setPhrase(new Paragraph("签约地:", f13));
            titleTable.addCell(tableTitleCell4);
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setColspan(4);
            tableTitleCell4.setPhrase(new Paragraph("浙江省义乌市", f13));
            titleTable.addCell(tableTitleCell4);
            // 客人PO号
            tableTitleCell4 = new PdfPCell();
            tableTitleCell4.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell4.setBorder(Rectangle.UNDEFINED);
            tableTitleCell4.setColspan(1);
            tableTitleCell4.setPhrase(new Paragraph("客人PO号:" + head.getString("ManageNo_"), f13));
            titleTable.addCell(tableTitleCell4);

            // 交货地址
            PdfPCell tableTitleCell81 = new PdfPCell();
            // The delivery row is spans 1+2+2 followed by the span-1 date cell, six columns in
            // all.
            tableTitleCell81.setColspan(1);
            tableTitleCell81.setBorder(Rectangle.UNDEFINED);
            tableTitleCell81.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell81.setPhrase(new Paragraph("交货地址:", f13));
            titleTable.addCell(tableTitleCell81);
            PdfPCell tableTitleCell82 = new PdfPCell();
            tableTitleCell82.setColspan(2);
            tableTitleCell82.setBorder(Rectangle.UNDEFINED);
            tableTitleCell82.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell82.setPhrase(new Paragraph("示例街道8号", f13));
            titleTable.addCell(tableTitleCell82);

            PdfPCell tableTitleCell119 = new PdfPCell();
            tableTitleCell119.setColspan(2);
            tableTitleCell119.setBorder(Rectangle.UNDEFINED);
            tableTitleCell119.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell119.setPhrase(new Paragraph("合同编号:" + head.getString("TBNo_"), f13));
            titleTable.addCell(tableTitleCell119);


            // 交货日期
            PdfPCell tableTitleCellDate = new PdfPCell();
            // The delivery date is drawn in red on a yellow background. It is formatted from
            // ReceiveDate_ the same way as the footer date.
            tableTitleCellDate.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCellDate.setBorder(Rectangle.UNDEFINED);
            tableTitleCellDate.setBackgroundColor(BaseColor.YELLOW);
            tableTitleCellDate.setPhrase(new Paragraph(String.format("交货日期:%s", head.getFastDate("ReceiveDate_").format("yyyy-MM-dd")), f13r));
            titleTable.addCell(tableTitleCellDate);

            // 其他信息
            PdfPCell tableTitleCell8 = new PdfPCell();
            // This full-width introductory line is the eighth and last row. The rows written to
            // the page span from index 0 up to 9, which covers all eight rows.
            tableTitleCell8.setColspan(6);
            tableTitleCell8.setBorder(Rectangle.UNDEFINED);
            tableTitleCell8.setHorizontalAlignment(Element.ALIGN_TOP);
            tableTitleCell8.setPaddingTop(3);
            tableTitleCell8.setPhrase(new Paragraph("一.产品名称、出口货号、数量、单价、金额、交货时间及数量（见下表）", f13));
            titleTable.addCell(tableTitleCell8);

            // 这里定义表格的输出位置
            titleTable.writeSelectedRows(0, 9,
                    this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10,
                    writer.getDirectContent()
            );

        } catch (Exception de) {
            // Any failure here is wrapped in iText's unchecked ExceptionConverter, because this
            // method declares no checked exceptions.
            throw new ExceptionConverter(de);
        }

    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Stores the caller's list reference as given; outputBody reads it on every loop pass.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
