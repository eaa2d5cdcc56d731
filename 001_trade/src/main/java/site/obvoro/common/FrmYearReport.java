package site.obvoro.common;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The yearly report of a bill type (getTB): for each product, its quantity in each month of the
 * year and in all, as the report service keeps them (SvrYearReport.search). compute asks the
 * service, in the background, to work out the figures of the year again. Subclasses add columns
 * (tbCusField) and adjust the page once the data is in (afterAttach), and queue more work after a
 * compute (afterCompute).
 */
public abstract class FrmYearReport extends CustomForm {

    /** The bill type of the report. */
    protected abstract TBType getTB();

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        String formId = this.getClass().getSimpleName();
        String title = String.format("%s年报统计", getTB().title());
        page.getHeader().setPageTitle(title);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("按商品统计一年中每月的%s数量", getTB().title());
        help.addLine("单据变动后，请点击【重新统计】更新统计数据");
        // The buffer, one per user and form, keeps the search values and carries the one-time
        // message left by compute across the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction(formId);
            new StringField(search, "年度", "year_");
            new StringField(search, "查询条件", "SearchText_");
            search.current().setValue("year_", String.valueOf(new Datetime().getYear()));
            // MaxRecord_ has no field on the form. It reaches the service with the other search
            // values.
            search.current().setValue("MaxRecord_", 500);
            search.getButton("查询", "submit");
            search.getButton("重新统计", "compute");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // tb_ goes into a copy, so the search row itself is not changed.
            headIn.setValue("tb_", getTB());
            // getSubmit is null when the page opens without a button. Only the year is passed on
            // to compute.
            if ("compute".equals(search.getSubmit() == null ? "" : search.getSubmit().getField()))
                return new RedirectPage(this, formId + ".compute").put("year", headIn.getString("year_"));

            ServiceSign svr = TradeServices.SvrYearReport.search.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            List<AbstractField> colList = tbCusField(grid, dataOut);
            // A validation error from a subclass becomes the page message; the grid is still
            // shown.
            try {
                afterAttach(page, grid, colList, headIn, dataOut);
            } catch (DataValidateException e) {
                page.setMessage(e.getMessage());
            }
            // The message left by compute is shown once, then cleared.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /** Queues the computation of the year's figures (parameter year) and goes back to the report. */
    public IPage compute() {
        String formId = this.getClass().getSimpleName();
        String year = getRequest().getParameter("year");
        // With no year parameter, the current year is computed.
        if (year == null || "".equals(year))
            year = String.valueOf(new Datetime().getYear());
        // Queued, not run here: the figures are not ready when the redirect shows the report,
        // hence the request to refresh.
        AsyncService svr = new AsyncService(this);
        svr.setSign(TradeServices.SvrYearReport.compute);
        svr.dataIn().head().setValue("year_", year);
        svr.dataIn().head().setValue("tb_", getTB());
        svr.setSubject(String.format("统计%s年每月的%s数量", year, getTB().title()));
        svr.exec();
        // Runs once the job is queued, not once it has finished.
        afterCompute(year);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            buff.setValue("msg", String.format("已开始重新统计 %s 年的数据，完成后请刷新本页", year));
        }
        return new RedirectPage(this, formId);
    }

    /** The columns of each product: code, name, unit, the twelve months and the year's total. */
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet ds) {
        List<AbstractField> colList = new ArrayList<>();
        colList.add(new ItField(grid));
        colList.add(new StringField(grid, "商品编号", "obj_code_", 6));
        colList.add(new StringField(grid, "品名", "Desc_", 8));
        colList.add(new StringField(grid, "规格", "Spec_", 6));
        colList.add(new StringField(grid, "单位", "Unit_", 2));
        for (int i = 1; i <= 12; i++)
            colList.add(new DoubleField(grid, i + "月", String.format("num%d_", i), 4));
        colList.add(new DoubleField(grid, "合计", "total_num_", 4));
        return colList;
    }

    /** Called once the data is in the grid; the subclass may add lines, columns and totals. */
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn,
            DataSet dataOut) throws DataValidateException {
    }

    /** Called after the computation of the year was queued. */
    protected void afterCompute(String year) {
    }

}
