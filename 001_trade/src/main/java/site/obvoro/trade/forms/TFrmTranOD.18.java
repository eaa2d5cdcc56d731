package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 修改销售订单
    public IPage modifyFromOW() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("修改单据");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            DataSet dataOut = svr.dataOut();
            dataOut.first();
            DataRow head = dataOut.head();
            search.setRecord(head);

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 权限控制
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUpLevel);

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "订单编号", "TBNo_").setReadonly(true);
            new StringField(search, "单据日期", "TBDate_").setReadonly(true);
            new StringField(search, "发货仓别", "WHCode_").setReadonly(true);
            new CodeNameField(search, "付款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            new CodeNameField(search, "收货客户", "RecCode_").setNameField("RecName_").setReadonly(true);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_").setReadonly(true);
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                if (salesSlip)
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    int point1 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
            }
            new StringField(search, "计划交期", "OutDate_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            new StringField(search, "物流信息", "Logistics_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);

            new ExpendField(search, "其他内容", "other");
            new DoubleField(search.getExpender(), "税金", "Tax_").setReadonly(true);
            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveNumToOW',this)");

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            search.setRecord(svr1.dataOut().head());

            UIForm acform = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col11 = new StringField(grid, "单位", "Unit_", 3);
            col11.setAlign("center");
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(false);
            DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);

            if (this.getClient().isPhone()) {
                // 手机分行显示
                grid.addLine().addItem(new AbstractField[] { it, col1, col2 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col3, col4 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col5, col6 }).setTable(true);
            }
        }
        return jspPage;
    }

    // 保存修改后的数量，同步至云仓后再保存本地订单
    public String saveNumToOW() throws IOException, WorkingException {

        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // 获取原币别
            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 取得单价的小数位，用于格式化
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_",
                    "Remark_", "IsFree_", "BoxOriUP_"))
                defs.add(code);
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // 检查数量是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // 库位
                if (cwCtrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint)); // 按单价小数位取整
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num); // 更新赠品数量
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                    continue;
                } else
                    dataOut.setValue("SpareNum_", 0);
                // 更新商品原币小计
                if (isOrderMenu) {
                    dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num));
                    if (salesSlip)
                        dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                } else {
                    dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                    if (salesSlip)
                        dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                }

            }
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format("总金额%s传入错误,请校验并传入数字", dataOut.head().getString("TOriAmount_")));
                getResponse().getWriter().print(rm);
                return null;
            }

            CsmAccessEntity csmAccessEntity = EntityOne.open(this, CsmAccessEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("wh_code_", dataOut.head().getString("WHCode_"));
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new WorkingException("未申请接入云仓，请先申请通过后再操作！")).get();

            RemoteToken config = new RemoteToken(this, csmAccessEntity.getCsm_corp_no_());
            // 远程修改云仓单据的数量
            ServiceSign svr2 = CsmServices.SvrTranOW.modifyNum.callRemote(config, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // 写入数据后保存至本地数据库
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr3.message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }
}
