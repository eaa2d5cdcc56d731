/*
 * Renders purchase-contract PDFs, one contract per DataSet in the list, on top of the
 * AbstractTranReport print framework. The constructor configures the template and initColumns
 * defines the eight item columns. outputBody walks the list, pointing the template at each DataSet
 * before building its item table and appending a totals row from outputTableSum. Between contracts
 * it adds the terms and signature table from outputReportFoot and starts a new page. onEndPage,
 * the page-end callback, draws the header band from whichever DataSet the template holds at that
 * moment, so the per-entry setDataSet call in outputBody decides which contract's head fills the
 * header.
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

//订购合同报表
public class TranDAReport_CW extends AbstractTranReport {

    /**
     * Contracts to print, one DataSet each; outputBody reads its size directly, so setList must be
     * called before output starts.
     */
    private List<DataSet> list;

    /**
     * The file name set here is also the title row printed by onEndPage. The 158-point top margin
     * keeps body content below the header band that onEndPage writes, starting 10 points under the
     * page top.
     */
    public TranDAReport_CW(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("订购合同");
        getTemplate().setMarginTop(158);
        setImgHeight(77f);
        setFit(false);
    }

    /**
     * The order here is the order the totals row in outputTableSum relies on: its eight cells line
     * up one per column. Adding, removing or reordering a column means changing those cells to
     * match, or the totals land under the wrong headings.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("PDFImageUrl_", "图片", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "颜色", 7).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "总数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 13).setAlign("left"));
    }

    /**
     * For each list entry, in order, the template is pointed at the entry, so that
     * createBodyTable, outputTableSum and onEndPage all read it. Then its item table is built,
     * given a totals row and added. Example with three entries: entries 0 and 1 are each followed
     * by the terms table and a page break, while entry 2 is added with neither here.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            //主表数据
            getTemplate().setDataSet(getList().get(i));
            //子表数据
            PdfPTable table1 = createBodyTable(getTemplate().getColumns(), getList().get(i));
            // Must come after setDataSet above, because the sums are taken from the template's
            // current DataSet.
            this.outputTableSum(table1);
            document.add(table1);
            if (i != getList().size() - 1) {
                // The terms table is built from the dataSet argument's head, not from the list
                // entry, so every contract's terms show the same buyer name, phone and date.
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                // Ending the page fires onEndPage while the template still holds this entry, so
                // the header matches the contract just written.
                document.newPage();
            }
        }
    }


    /**
     * Appends one totals row to the item table. Num_ and OriAmount_ are summed by SumRecord over
     * the template's current DataSet. Eight single-column cells are added so the two totals sit
     * under the total-quantity and amount columns (positions 4 and 7) while the other cells stay
     * blank.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves all eight additions. Each addCell uses the phrase, alignment and
        // colspan set just before it, so the order of these setter calls matters.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);

        // First three blank cells, under the image, name and color columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern prints the total with at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank cells under the unit and unit-price columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Final blank cell under the remark column completes the eight-cell row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds the closing part of the contract as one 5-column table. It holds packaging text from
     * the head remark, a red notice, numbered clauses two to five, a blank spacer row, then a
     * signature grid. The grid has buyer details on the left (3 columns) and supplier labels on
     * the right (2 columns). Only Remark_, OurCorpName_, UserMobile_ and TBDate_ come from the
     * head; the rest is fixed text.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f13 = new Font(getChineseFont(), 12, Font.NORMAL);
        Font f13r = new Font(getChineseFont(), 12, Font.NORMAL, BaseColor.RED);
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(5);
        // 设置表格宽度比例为%100
        table.setWidthPercentage(100);
        // 靠左显示
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true); // 表格尽量不跨页拆分
        // Each sentence of the remark, ended by a full-width full stop, is put on its own line
        // with its full stop restored. Example: "纸箱装。每箱20个" splits into two parts and becomes
        // "纸箱装。\n每箱20个。". A remark already ending in "。" gives the same result, since split drops
        // the trailing empty part.
        String remark=head.getString("Remark_");
        String[] arr= remark.split("。");
        StringBuilder str=new StringBuilder();
        for (int i=0;i<arr.length;i++){
            if (i!=arr.length-1){
                str.append(arr[i]+"。"+"\n");
            }else {
                str.append(arr[i]+"。");
            }

        }
        PdfPCell cell1 = new PdfPCell();
        cell1.setColspan(5);
        cell1.setPhrase(new Paragraph(String.format("包装方式：%s",  str.toString()), f13));
        table.addCell(cell1);

        // Red notice label in one column, beside the three-point notice spanning the other four.
        PdfPCell cell2 = new PdfPCell();
        cell2.setColspan(1);
        cell2.setPaddingLeft(0f);
        cell2.setBorder(Rectangle.LEFT);//只保留左边框
        String text="注意：";
        cell2.setPhrase(new Paragraph(text, f13r));
        table.addCell(cell2);

        PdfPCell cell2_1 = new PdfPCell();
        cell2_1.setColspan(4);
        cell2_1.setPaddingLeft(-80f);
        cell2_1.setBorder(Rectangle.LEFT);
        cell2_1.setBorder(Rectangle.RIGHT );
        text = "1)做货前，请每款每色各提2个确认样，确认样确认后再做大货。\n" +
               "2) 出货前，请每款每色各提供2个大货样，请确保大货样与确认样一致。\n" +
               "3)尺寸、重量、颜色严格按照客人要求。所有需要车的地方一定要车均匀车好些，不要有线头。";
        cell2_1.setPhrase(new Paragraph(text, f13r));
        table.addCell(cell2_1);

        // Clause two's heading drops its bottom border and the following cell drops its top
        // border, so heading and list read as one box.
        PdfPCell cell4_1 = new PdfPCell();
        cell4_1.setColspan(5);
        cell4_1.setPaddingLeft(0f);
        text = "二.质量要求及标准,根据乙方所生产给甲方确认的样品为质量标准";
        cell4_1.setPhrase(new Paragraph(text, f13));
        cell4_1.setBorderWidthBottom(0);
        table.addCell(cell4_1);

        PdfPCell cell4_2 = new PdfPCell();
        cell4_2.setColspan(5);
        cell4_2.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell4_2.setPaddingLeft(0f);
        text = "1.产品质量要好，颜色尽量没有色差。若客户指定专色，需对照潘通色卡具体色号生产，色差值在允许的色差范围以内。\n" +
                "2.所有尺寸要对，正负公差值在甲方允许的范围内。若产品是纺织品，不能勾丝、毛边、线头等；印花要好。产品要整齐清洁，不允许有褶皱、脏点、污渍等影响产品的正常销售。\n" +
                "3.外箱标准外贸箱五层厚，材质要硬，挤压不易变形，保证运输及装柜途中的安全。外箱/内箱大小要刚好，不可太松以免产品在运输途中晃动，导致产品破裂或者损坏；装箱排放需整齐安全，不能有空隙，保证产品质量安全的情况下尽量节省体积。\n" +
                "4.请一定要保证质量，如果货到公司或者客户手上，出现任何质量问题，由工厂承担一切责任，客人有权退货！\n";
        cell4_2.setPhrase(new Paragraph(text, f13));
        table.addCell(cell4_2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setColspan(5);
        cell3.setPaddingLeft(0f);
        text = "三.送货方式：送到甲方仓库或者甲方指定地点；付款方式：出货后30-45天结款";
        cell3.setPhrase(new Paragraph(text, f13));
        table.addCell(cell3);

        PdfPCell cell5 = new PdfPCell();
        cell5.setColspan(5);
        cell5.setPaddingLeft(0f);
        text = "四.本合同一经签定，双方均应严格执行。如无特殊变化，不得更改。凡因本合同所发生的与\n" +
                "本合同有关的一切争议，应由双方协商解决，协商不成的，由签约地人民法院裁决。";
        cell5.setPhrase(new Paragraph(text, f13));
        table.addCell(cell5);

        PdfPCell cell7 = new PdfPCell();
        cell7.setColspan(5);
        cell7.setPaddingLeft(0f);
        text = "五.本合同一式两份，双方各执一份,签字后生效.";
        cell7.setPhrase(new Paragraph(text, f13));
        table.addCell(cell7);

        // Empty full-width row separating the clauses from the signature block.
        PdfPCell cell8 = new PdfPCell();
        cell8.setColspan(5);
        cell8.setPhrase(new Paragraph("", f13));
        table.addCell(cell8);

        // Each signature-grid row pairs a 3-column buyer cell with a 2-column supplier cell. The
        // border between them is removed, as are the top and bottom borders between rows. Each
        // side therefore reads as one block, with the outer frame kept only on the first row's top
        // and the last row's bottom.
        PdfPCell cell9 = new PdfPCell();
        cell9.setColspan(3);
        cell9.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell9.setBorderWidthBottom(0);//去除整个单元格的边框上的线
        cell9.setPhrase(new Paragraph("甲方", f13));
        table.addCell(cell9);

        PdfPCell cell10 = new PdfPCell();
        cell10.setColspan(2);
        cell10.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell10.setBorderWidthBottom(0);
        cell10.setPhrase(new Paragraph("乙方", f13));
        table.addCell(cell10);

        PdfPCell cell11 = new PdfPCell();
        cell11.setColspan(3);
        cell11.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell11.setBorderWidthBottom(0);//去除整个单元格的边框上的线
        cell11.setBorderWidthTop(0);
        // The buyer name repeats the head's OurCorpName_, while the supplier cells carry labels
        // only.
        cell11.setPhrase(new Paragraph("购货方:"+dataSet.head().getString("OurCorpName_"), f13));
        table.addCell(cell11);

        PdfPCell cell12 = new PdfPCell();
        cell12.setColspan(2);
        cell12.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell12.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell12.setBorderWidthBottom(0);
        cell12.setPhrase(new Paragraph("供货方:", f13));
        table.addCell(cell12);

        PdfPCell cell13 = new PdfPCell();
        cell13.setColspan(3);
        cell13.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell13.setBorderWidthBottom(0);//去除整个单元格的边框上的线
        cell13.setBorderWidthTop(0);
        cell13.setPhrase(new Paragraph("购货方签字:", f13));
        table.addCell(cell13);

        PdfPCell cell14 = new PdfPCell();
        cell14.setColspan(2);
        cell14.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell14.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell14.setBorderWidthBottom(0);
        cell14.setPhrase(new Paragraph("供货方签字", f13));
        table.addCell(cell14);

        PdfPCell cell15 = new PdfPCell();
        cell15.setColspan(3);
        cell15.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell15.setBorderWidthBottom(0);//去除整个单元格的边框上的线
        cell15.setBorderWidthTop(0);
        cell15.setPhrase(new Paragraph(String.format("电话:%s", head.getString("UserMobile_")), f13));
        table.addCell(cell15);

        PdfPCell cell16 = new PdfPCell();
        cell16.setColspan(2);
        cell16.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell16.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell16.setBorderWidthBottom(0);
        cell16.setPhrase(new Paragraph("电话:", f13));
        table.addCell(cell16);

        PdfPCell cell17 = new PdfPCell();
        cell17.setColspan(3);
        cell17.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell17.setBorderWidthBottom(0);//去除整个单元格的边框上的线
        cell17.setBorderWidthTop(0);
        // Fixed text, not taken from the data.
        cell17.setPhrase(new Paragraph("地址:示例街道1号", f13));
        table.addCell(cell17);

        PdfPCell cell18 = new PdfPCell();
        cell18.setColspan(2);
        cell18.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell18.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell18.setBorderWidthBottom(0);
        cell18.setPhrase(new Paragraph("地址:", f13));
        table.addCell(cell18);

        PdfPCell cell119 = new PdfPCell();
        cell119.setColspan(3);
        cell119.setBorderWidthRight(0);//去除整个单元格的边框上的线
        cell119.setBorderWidthTop(0);//去除整个单元格的边框上的线
        // Contract date from the head's TBDate_, in yyyy-MM-dd form.
        cell119.setPhrase(new Paragraph(String.format("日期:%s", head.getFastDate("TBDate_").format("yyyy-MM-dd")), f13));
        table.addCell(cell119);

        PdfPCell cell20 = new PdfPCell();
        cell20.setColspan(2);
        cell20.setBorderWidthLeft(0);//去除整个单元格的边框上的线
        cell20.setBorderWidthTop(0);//去除整个单元格的边框上的线
        cell20.setPhrase(new Paragraph("日期：", f13));
        table.addCell(cell20);

        return table;
    }

    /**
     * Draws the header band straight onto the page's direct content, outside the document flow, so
     * its position does not depend on where body content breaks. It reads the head of the
     * template's current DataSet, which outputBody sets per contract. Checked exceptions, such as
     * the DocumentException from setWidths, are wrapped in iText's unchecked ExceptionConverter
     * because this callback cannot declare them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f13 = new Font(getChineseFont(), 13, Font.NORMAL);
            Font f13r = new Font(getChineseFont(), 13, Font.NORMAL, BaseColor.RED);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // An absolute total width is required because writeSelectedRows places the table at
            // fixed coordinates. The widths 10:10:10:10:10:19 split it into 69 parts. On a
            // 523-point span, the first five columns get about 75.8 points each and the last about
            // 144.0.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{10, 10, 10, 10, 10, 19});

            DataSet dataSet = getTemplate().dataSet();
            DataRow dataRow = dataSet.head();
            //我司的名字
            String ourCorpName = dataRow.getString("OurCorpName_");
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cell1.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell1.setColspan(6);
            cell1.setPhrase(new Paragraph(ourCorpName, f18));
            table.addCell(cell1);

            // The English name is chosen by exact match of the company name against two fixed
            // names; any other name leaves this row empty.
            String englishName = "";
            if ("义乌市佳淳贸易有限公司".equals(ourCorpName)) {
                englishName = "Example Alpha Commerce Company";
            } else if ("佳仁贸易有限公司".equals(ourCorpName)) {
                englishName = "Example Beta Commerce Company";
            }

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell2.setColspan(6);
            cell2.setPhrase(new Paragraph(englishName, f18));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cell3.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell3.setColspan(6);
            cell3.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell3);

            // Party A row: label, company name over four columns, and the handling person from
            // AppUser_ in the sixth column.
            PdfPCell cell4 = new PdfPCell();
            cell4.setHorizontalAlignment(Element.ALIGN_TOP);
            cell4.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell4.setColspan(1);
            cell4.setPhrase(new Paragraph("甲方:(购方)", f13));
            table.addCell(cell4);

            PdfPCell cell4_1 = new PdfPCell();
            cell4_1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell4_1.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell4_1.setColspan(4);
            cell4_1.setPhrase(new Paragraph(ourCorpName, f13));
            table.addCell(cell4_1);

            PdfPCell cell5 = new PdfPCell();
            cell5.setHorizontalAlignment(Element.ALIGN_TOP);
            cell5.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell5.setPhrase(new Paragraph("承办人:" + head.getString("AppUser_"), f13));
            table.addCell(cell5);

            // Party B row: label, then address and mobile from the head across the remaining five
            // columns.
            PdfPCell cell6 = new PdfPCell();
            cell6.setHorizontalAlignment(Element.ALIGN_TOP);
            cell6.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell6.setPhrase(new Paragraph("乙方:(供方)", f13));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(5);
            cell7.setHorizontalAlignment(Element.ALIGN_TOP);
            cell7.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell7.setPhrase(new Paragraph(String.format("%s  %s", head.getString("OurAddress_"), head.getString("Mobile_")), f13));
            table.addCell(cell7);

            // Signing-place row: label, fixed place over four columns, then the customer PO number
            // from ManageNo_ in the last column.
            PdfPCell cell10 = new PdfPCell();
            cell10.setHorizontalAlignment(Element.ALIGN_TOP);
            cell10.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell10.setPhrase(new Paragraph("签约地:", f13));
            table.addCell(cell10);

            PdfPCell cell10_1 = new PdfPCell();
            cell10_1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell10_1.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell10_1.setColspan(4);
            cell10_1.setPhrase(new Paragraph("浙江省义乌市", f13));
            table.addCell(cell10_1);

            //客号PO
            PdfPCell cell9 = new PdfPCell();
            cell9.setHorizontalAlignment(Element.ALIGN_TOP);
            cell9.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell9.setColspan(1);
            cell9.setPhrase(new Paragraph("客人PO号:" + head.getString("ManageNo_"), f13));
            table.addCell(cell9);
            //交货地址
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(1);
            cell11.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell11.setHorizontalAlignment(Element.ALIGN_TOP);
            cell11.setPhrase(new Paragraph("交货地址:", f13));
            table.addCell(cell11);

            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(2);
            cell12.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell12.setHorizontalAlignment(Element.ALIGN_TOP);
            cell12.setPhrase(new Paragraph("示例街道1号", f13));
            table.addCell(cell12);

            //合同编号
            PdfPCell cell13 = new PdfPCell();
            cell13.setColspan(2);
            cell13.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell13.setHorizontalAlignment(Element.ALIGN_TOP);
            cell13.setPhrase(new Paragraph("合同编号:" + head.getString("TBNo_"), f13));
            table.addCell(cell13);

            //交货日期
            PdfPCell cell14 = new PdfPCell();
            cell14.setHorizontalAlignment(Element.ALIGN_TOP);
            cell14.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            // Yellow background and red text set the delivery date from ReceiveDate_ apart from
            // the other header fields.
            cell14.setBackgroundColor(BaseColor.YELLOW);
            cell14.setPhrase(new Paragraph(String.format("交货日期:%s", head.getFastDate("ReceiveDate_").format("yyyy-MM-dd")), f13r));
            table.addCell(cell14);

            PdfPCell cell15 = new PdfPCell();
            cell15.setColspan(6);
            cell15.setBorder(Rectangle.UNDEFINED);//去除整个单元格的边框
            cell15.setHorizontalAlignment(Element.ALIGN_TOP);
            cell15.setPaddingTop(3f);//设置上边距
            cell15.setPhrase(new Paragraph("一.产品名称、出口货号、数量、单价、金额、交货时间及数量（见下表）", f13));
            table.addCell(cell15);

            // Rows from 0 up to the bound 9 take in all eight rows built above. The table's
            // top-left corner sits at the left margin, 10 points below the page top, inside the
            // band kept clear by the constructor's top margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Must be called before outputBody runs, since that method reads the list's size without a
     * null check.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
