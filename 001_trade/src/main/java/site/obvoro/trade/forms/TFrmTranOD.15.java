package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowUpdateBCLogistics;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("修改物流信息");

        jspPage.addScriptFunction(html -> {
            html.println("function selectLogistics(code,address,contact,mobile){");
            html.println("    $('#AddressCode_').val(code);");
            html.println("    $('#AddressName_').val(address);");
            html.println("    $('#contact_').val(contact);");
            html.println("    $('#mobile_').val(mobile);");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");
        }

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("销售订单单号未找到，请确认是否存在！", "".equals(tbNo));
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.selectLogistics");
            search.setId("logisticsForm");

            //打开单据数据
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();

            //查找客户收货地址
            String cusCode = headOD.getString("RecCode_");
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (!(mongo.eof()) && mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }
            if (headOD.hasValue("AddressCode_") && dataSet.locate("code_", headOD.getString("AddressCode_"))) {
                headOD.setValue("AddressName_", dataSet.getString("address_"));
                headOD.setValue("contact_", dataSet.getString("contact_"));
                headOD.setValue("mobile_", dataSet.getString("mobile_"));
            }
            search.setRecord(headOD);

            //物流信息
            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder("请填选合适的物流公司");
            new StringField(search, "运单号码", "FastMail_").setAutofocus(true);
            new StringField(search, "货运方式", "FreightWay_");
            //设置收货地址或清空地址
            new StringField(search, "地址代码", "AddressCode_").setHidden(true);
            new StringField(search, "收货地址", "AddressName_").setReadonly(true);
            new StringField(search, "收货人员", "contact_").setReadonly(true);
            new StringField(search, "收货电话", "mobile_").setReadonly(true);

            search.readAll();

            headOD.copyValues(search.current());
            if (enableUpdateBCLogistics) {
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName("客户资料修改");
                url1.setSite("TFrmCusInfo.modify");
                url1.putParam("code", headOD.getString("RecCode_"));
                dataSet.append().setValue("address_", "(空)")
                        .setValue("contact_", "(空)")
                        .setValue("mobile_", "(空)");
                //客户地址列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                // 序号
                ItField it = new ItField(grid);
                // 收货地址
                StringField col5 = new StringField(grid, "收货地址", "address_", 12);
                col5.setShortName("");
                // 收货人员
                StringField col6 = new StringField(grid, "收货人员", "contact_", 6);
                // 收货电话
                StringField col7 = new StringField(grid, "收货电话", "mobile_", 7);
                //操作
                OperaField opera = new OperaField(grid);
                opera.setValue("选择");
                opera.setShortName("");
                opera.createUrl((rs, url) -> {
                    if (rs.hasValue("code_"))
                        url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s')",
                                jsString(rs.getString("code_")), jsString(rs.getString("address_")),
                                jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                    else
                        opera.createText((record, html) ->
                                html.println("<a href=\"javascript:selectLogistics('','','','')\">清空地址</a>"));

                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format("当前销售订单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                } else {
                    buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    // 重取账面库存
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的销售订单！");
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                // 重取账面库存
                ServiceSign svr2 = TradeServices.TAppTranOD.updateOrdBCurStock.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOD.modify");
                }
                buff.setValue("msg", "重取账面库存已完成！");
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {

            // 读取销售订单数据
            ServiceSign svr1 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            String cusCode = head.getString("CusCode_");
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 检查是否启用多计量单位报价
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 遍历销售订货单表身
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                // 查找料品档、客户常用报价
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                double oriUP;
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                    if (oriUP != 0) {
                        // 用料品档、客户常用报价
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    oriUP = productPrice.orGetCCPrice(num)
                            .orGetCommonCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(ds.getDouble("OriUP_"));


                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));
                }

                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }

                // 重算金额
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                        continue;
                    }

                    if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // 保存数据
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // Ajax 调用
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify");) {
                // 加入购物车里的商品, 有多少品就加入多少条
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP))
                        .getDataOutElseThrow();
                DataSet dsOD = obj.open(tbNo_OD);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 客户代码
                String cusCode = dsOD.head().getString("CusCode_");

                // 要添加的物品
                String[] its = this.getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                if (its != null && its.length > 0) {
                    List<String> list = List.of(its);
                    items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                    // 数量
                    double num = Utils.strToIntDef(getRequest().getParameter("num"), 0);
                    if (num > 0) {
                        items.forEach(item -> item.setValue("Num_", num));
                    }
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                items.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                items.forEach(item -> {
                    try {
                        copySPtoOD(item, dsOD, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwCtrl, price.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e1) {
                        msg.append(e1.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 将数据存回数据库
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ShoppingImpl bean = Application.getBean(this, ShoppingImpl.class);
                bean.write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", "添加成功!");
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranOD.modify?tbNo=%s", tbNo);
            // 未生效单据需验证是否允许打印
            if ("0".equals(status) || "2".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.OD.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    } else if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}
