/*
 * Prints several groups of sales-order detail into one PDF, each group on its own page. setList
 * supplies the groups and must be called before output. outputBody does not use the data set
 * passed to it. For each group it points the template at that group, then calls the parent body
 * output.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 月结单（L2）：销售单（BC）明细分组打印，每组一页起，各有合计与签字栏；分组由调用方以 setList 给出
 */
public class TranBCCustomReport extends TranBC93_L2_Report {
    private List<DataSet> list;

    public TranBCCustomReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("月结单");
    }

    @Override
    protected String getReportCode() {
        return "BC106-L2";
    }

    /**
     * 明细的各组，每组带有完整的单头
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < list.size(); i++) {
            // The first group uses the page already open, so a new page starts only between
            // groups.
            if (i > 0)
                document.newPage();
            // 合计行与页头读取的是当前一组
            getTemplate().setDataSet(list.get(i));
            super.outputBody(document, list.get(i));
        }
    }

}
