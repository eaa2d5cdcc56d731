/*
 * Lays out a sales-order PDF on a 216 by 139 page through the AbstractTranReport hooks, reading
 * everything from the template's data set. initColumns fixes the seven detail columns.
 * outputTableSum closes the detail table with a totals row and two full-width rows for the address
 * and a return notice. outputReportFoot adds a borderless sign-off line, and onEndPage, the iText
 * page-end hook, draws the title, barcode and customer block at absolute coordinates, inside the
 * space left by the large top margin.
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

/**
 * NO79-L2
 */
public class TranBC79_L2_Report extends AbstractTranReport {

    /**
     * Page size and margins go to the shared template; the top margin of 100 keeps body rows clear
     * of the header table that onEndPage draws starting 10 units below the page top.
     */
    public TranBC79_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(100);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The other methods assume exactly these seven columns: the totals row's colspans add up
        // to 7 (2+1+1+1+1+1), and the footer rows span 7. Widths are relative weights, so
        // name/spec gets 18 of the total 40.
        template.addColumn(new StringColumn("It_", "序", 2));
        // One column takes both Desc_ and Spec_ under a single header.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell, so alignment and colspan stay as last
        // set until changed; from the second cell on, everything is centred.
        PdfPCell cell = this.createDataCell();
        // Sums Num_ and OriAmount_ over the rows of the template's data set; the totals are read
        // only after run().
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // Both totals are formatted with the "#.##" pattern, giving at most two decimal places.
        String OriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num_ = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans the sequence and name/spec columns, so the next cell falls under Num_.
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num_, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank cells fill the Unit_ and OriUP_ positions; the amount total then falls under
        // OriAmount_ and the last blank under Remark_. Cell order must follow the column order set
        // in initColumns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(OriAmount, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);

        tableBody.addCell(cell);
        //--------------------新增一行放置地址
        PdfPCell footAddressCell = this.createDataCell();
        // The address row and the no-return notice row each span all 7 columns, so they print as
        // full-width rows at the end of the detail table, after the totals.
        footAddressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        footAddressCell.setColspan(7);
        footAddressCell.setPadding(4);
        footAddressCell.setPhrase(new Paragraph("公司地址：示例市示例路1号" +
                "        电话：0000-0000000/0000000    传真：0000-0000000", this.getFont10()));
        tableBody.addCell(footAddressCell);

        PdfPCell footRemarkCell = this.createDataCell();
        footRemarkCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        footRemarkCell.setPadding(4);
        footRemarkCell.setColspan(7);
        footRemarkCell.setPhrase(new Paragraph("备注：贴牌竿不允许退换货", this.getFont10()));
        tableBody.addCell(footRemarkCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // A separate three-cell table below the body holds the reviewer and warehouse labels and
        // the creator name from AppUser_ in the head row; keep-together asks iText not to split it
        // across pages.
        PdfPTable table = new PdfPTable(3); // 3列表
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);

        // The same cell is added three times, each time with a new phrase.
        cell2.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph("仓库", this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8Small = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // The header table is given an explicit total width of page width minus side margins,
            // because writeSelectedRows draws it at fixed coordinates rather than in the document
            // flow. Column weights are 19:15:13:2.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();// 手机版权
            cell1.setPaddingTop(0);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The first row spans all four columns and is right-aligned; the product name comes
            // from MyConfig.
            cell1.setPhrase(new Paragraph("BC79-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Small));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell(); // 单据主标题
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(2);
            cell3.setRowspan(2);
            // The title joins CorpName_ from the head row with the template file name. It covers
            // columns 1–2 over rows 2–3, which pushes the page-number cells and the barcode to its
            // right.
            cell3.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(); // 页面页数
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // This page's number comes from the writer. The total count follows in the next,
            // narrow cell as an image built from getTotalPage().
            cell4.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell4);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell5 = new PdfPCell(); // 订单条形码
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);
            // Encodes the order number TBNo_ as a Code 128 image with 12-unit bars, drawn on the
            // writer's under-content layer.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image128);
            // Row 3's first two columns are taken by the title, so the barcode sits in columns 3–4
            // across rows 3–4.
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell(); // 单据头备注
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            cell6.setMinimumHeight(12);
            // HeadRemark fills columns 1–2 of row 4 under the title. The minimum height keeps the
            // row open when the remark is empty.
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell6);

            PdfPCell cellCus = new PdfPCell(); // 日期 客号等
            cellCus.setBorder(PdfPCell.UNDEFINED);
            cellCus.setColspan(4);
            cellCus.setPadding(1);
            // Negative top padding pulls this line up toward the row above.
            cellCus.setPaddingTop(-8);// 与客户地址相近
            String str = String.format("客户名称：%s　出货日期：%s　",
                    head.getString("CusName_"),head.getFastDate("TBDate_"));
            cellCus.setPhrase(new Paragraph(str, f10));
            table.addCell(cellCus);

            PdfPCell cellAddress = new PdfPCell(); // 客户地址
            cellAddress.setBorder(PdfPCell.UNDEFINED);
            cellAddress.setColspan(4);
            cellAddress.setPadding(1);
            cellAddress.setPhrase(new Paragraph(
                    String.format("收货地址：%s　%s　%s", head.getString("Address_"),
                            head.getString("RecName_"), head.getString("TelMobi_")), f10));
            table.addCell(cellAddress);

            PdfPCell remarkPhrase = new PdfPCell();// 客户备注
            remarkPhrase.setColspan(4);
            remarkPhrase.setPadding(1);
            remarkPhrase.setBorder(PdfPCell.UNDEFINED);
            remarkPhrase.setPhrase(new Paragraph(
                    String.format("备注：%s", head.getString("Remark_")), f10));
            table.addCell(remarkPhrase);

            /* 把表格显示在页码之上页头之下 */
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer
                            .getDirectContent());
        } catch (Exception e) {
            // Checked exceptions, such as those from setWidths or Image.getInstance, are rethrown
            // unchecked because onEndPage cannot declare them.
            throw new ExceptionConverter(e);
        }
    }
}
