/*
 * Sample-requisition slip built on TranBC118_L3_Report. After the inherited page-end drawing,
 * onEndPage writes a 本单金额 total in the top-right corner of the first page only. The total is the
 * OriAmount_ sum over the template's data set.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * 样品领用单（BC113-L3）：纸张、表身与表尾同 BC118-L3（216 x 93），首页单据头右上角另印本单金额
 */
public class TranBC113_L3_Report extends TranBC118_L3_Report {

    public TranBC113_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("样品领用单");
    }

    /**
     * BC118-L3 的页头自页顶下 20 起印，本单金额印在其上方的空白处，与页头不重叠
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        super.onEndPage(writer, document);
        // Every later page returns here, so the amount is printed once per document.
        if (writer.getPageNumber() != 1)
            return;
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        Font font = new Font(getChineseFont(), 10, Font.NORMAL);
        String text = String.format("本单金额：%s", Utils.formatFloat("#.##", sum.getDouble("OriAmount_")));
        // The right edge is the page width less the right margin, and the baseline sits 14 points
        // below the top. Under #.## a sum of 125.50 prints as 本单金额：125.5.
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, new Phrase(text, font),
                document.getPageSize().getWidth() - getTemplate().getMarginRight(),
                document.getPageSize().getHeight() - 14, 0);
    }

}
