package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "王芳", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Adds selected purchase receipt lines to the stock-in sheet whose number is held in the
     * user's "TFrmTranAB.modify" buffer, and writes one JSON object with msg (plus num and menu on
     * success) to the response.
     */
    public void copyRNToAB() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify"); TranABRecord obj = new TranABRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");

            // Each entry is expected as "tbNo,it" (receipt number, then line number); an entry
            // with no comma throws an index error instead of returning a JSON message.
            String[] products = getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 多单位不同报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            StringBuilder msg = new StringBuilder();
            DataSet dataIn = new DataSet();
            // dataIn lists every submitted receipt line, including those skipped for a currency
            // mismatch, but it is only sent when no mismatch occurred.
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                String tbNoRN = item.split(",")[0];
                String tbNoRN_it = item.split(",")[1];
                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);

                var svr = StockServices.SvrTranRN.searchRNToAB.callLocal(this, DataRow.of(
                        "tb_no_", tbNoRN,
                        "it_", tbNoRN_it));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dataSource = svr.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");
                // The three reads above run before this end-of-data check, so on an empty result
                // they are taken from no row and are ignored because the method returns here.
                if (dataSource.eof()) {
                    map.put("msg", String.format("采购暂收单%s-%s不存在，复制失败！", tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 暂收单字段对应到进货单字段
                String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                String[] targetFields = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};

                // A receipt line already copied into this stock-in sheet (same part, source number
                // and line) is overwritten in place rather than added again, so resubmitting a
                // line does not duplicate it.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbDANo, tbDANo_it)) {
                    dsAB.append();
                }
                // When the currency-rate menu is enabled, a currency mismatch is only collected
                // into msg and the loop keeps going; nothing is saved if any line mismatched. A
                // row appended just above for such a line stays in dsAB unsaved.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format("采购暂收单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！<br/>", tbNoRN, tbNoRN_it));
                } else {
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // The line number is reset to the current record position, so an overwritten
                    // line may receive a new It_.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Num1_ is the quantity in the larger unit: Num_ 24 with Rate1_ 12 gives 2. A
                    // zero rate falls back to Num_ to avoid dividing by zero.
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                    // 是否免费
                    if (dsAB.getBoolean("IsFree_")) {
                        // Free lines (any spare quantity) carry no amount, whatever price was
                        // copied.
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else if (multiQuote) {
                        if (isOrderMenu) {
                            // Only with the currency menu enabled is the amount rounded by the
                            // sheet currency's rules; otherwise the raw product, e.g. 15.5 × 2 =
                            // 31.0, is stored.
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        } else {
                            dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                        }
                    }
                    // 默认未审核
                    dsAB.setValue("Final_", false);
                }
            }
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // 保存进货单
            if (obj.modify()) {
                var svr = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else {
                    ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class)).write(TBType.AB, tbNo, dsAB.size());
                    map.put("msg", "添加成功！");
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
            } else {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }
    }

    /**
     * Lists consignment sales from cloud-warehouse suppliers so one can be picked and imported
     * into a stock-in sheet.
     */
    public IPage importFromCsm() {
        UICustomPage jspPage = new UICustomPage(this);
        // 创建页头函数
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.setPageTitle("从云仓进货导入");
        // 工具栏说明
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询云仓供应商的委托销售明细，添加到进货单中，导入时，会自动生成所属企业的供应商");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB")) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                Set<SupInfoEntity> findMany = EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                    where.eq("Disable_", false);
                    where.eq("SupType_", SupInfoEntity.SupType.云仓供应商);
                    where.neq("VineCorp_", "").isNull("VineCorp_", false);
                });
                // With no active cloud-warehouse supplier having a linked corp, the message goes
                // into the main form's buffer and the user is sent back there to see it.
                if (findMany.isEmpty()) {
                    buffS.setValue("msg", "您当前还未对接云仓供应商，请使用进货单导入上游出货单功能");
                    return new RedirectPage(this, "TFrmTranAB");
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranAB.importFromCsm");

                // 供应商列表
                OptionField fdCorp = new OptionField(search, "云仓供应商", "RemoteCorpNo_");
                findMany.forEach(entity -> {
                    // The option key joins supplier code and linked corp with a backquote, so
                    // neither value may contain that character.
                    fdCorp.put(entity.getCode_() + "`" + entity.getVineCorp_(), entity.getShortName_());
                });

                // The supplier default is the first of an unordered set, so which supplier is
                // preselected is not fixed.
                SupInfoEntity supInfo = new ArrayList<>(findMany).get(0);
                // This default is set before readAll, so a supplier chosen by the user replaces
                // it.
                search.getBuffer().setValue(fdCorp.getField(), supInfo.getCode_() + "`" + supInfo.getVineCorp_());

                // 其它条件
                StringField fdTBNo = new StringField(search, "单据编号", "TBNo_");
                // The defaults for number and dates are likewise overridden by submitted values;
                // the dates cover the current month.
                search.current().setValue(fdTBNo.getField(), "OS*");
                fdTBNo.setAutofocus(true);

                DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

                DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

                new StringField(search, "运单号码", "FastMail_");

                // Including already-received sheets lets the same delivery be imported and stocked
                // twice.
                new BooleanField(search, "含已收货单(谨慎使用否则重复入库) ", "IsReturn_");

                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                // 查询数据集
                var svr = StockServices.TAppTranAB.searchOSToAB.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "委托销售单号", "TBNo_", 6);
                col1.setShortName("");
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "物流公司", "Logistics_", 4);
                StringField col5 = new StringField(grid, "快递单号", "FastMail_", 6);
                StringField col6 = new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAB.importCsmDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // The multi-line layout applies only on phones; other clients show the grid as its
                // columns are declared.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                // A message left in this page's buffer is shown once and then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }
}
