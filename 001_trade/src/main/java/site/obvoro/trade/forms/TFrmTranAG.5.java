package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 查询客户退货单的表头和表体
    public IPage searchCusBGDetail() throws DataValidateException, CusNotFindException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 获取TranAG的缓存单号
                var tbNoAG = buff.getString("tbNo");
                DataValidateException.stopRun("销售退货单号未找到，请确认是否存在！", "".equals(tbNoAG));
                var dsAG = obj.open(tbNoAG);
                var headAG = dsAG.head();
                var cusCode = headAG.getString("CusCode_");
                var report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                var outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);

                // 客户退货单号
                var tbNoBG = getRequest().getParameter("tbNo");
                DataValidateException.stopRun("客户退货单号未找到，请确认是否存在！", "".equals(tbNoBG));

                header.addLeftMenu("TFrmTranAG.searchCusBG", "从客户退货单添加明细");
                header.setPageTitle("退货明细");
                var footer = jspPage.getFooter();
                var params = new HashMap<String, String>();
                params.put("fromTB", TBType.BG.name());
                params.put("toTB", TBType.AG.name());
                params.put("tbNo", tbNoBG);
                var json = new Gson().toJson(params);
                json = json.replaceAll("\"", "\'");
                json = json.replace("%", "%25");
                footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));
                var toolbar = jspPage.getToolBar(this);
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(String.format("依照客户【%s】退货单退货", headAG.getString("CusName_")));
                section1.addLine(String.format("订单【%s】退货明细。", tbNoBG));
                var svr = TradeServices.TAppTranA2H.Download_BGDetails.callLocal(this, DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                var it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                var col1 = new TBLinkField(grid, "退货单号", "TBNo_"); // 退货单号
                col1.setAlign("center");
                var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                var col3 = new DoubleField(grid, "数量", "Num_");
                var col4 = new DoubleField(grid, "赠品数量", "SpareNum_");
                var col5 = new DoubleField(grid, "单价", "OriUP_");
                var col6 = new DoubleField(grid, "金额", "OriAmount_");
                var col7 = new StringField(grid, "单位", "Unit_", 2);
                col7.setAlign("center");
                if (upControl == TUserUPControl.upHide) {
                    col5.setWidth(0);
                    col6.setWidth(0);
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    // 将客户退货单明细复制到销售退货单
    public void copyCusBGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                var map = new HashMap<String, Object>();

                // 拿到TranAG的缓存单号
                var tbNoAG = buff.getString("tbNo");
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var dsAG = obj.open(tbNoAG);
                var headAG = dsAG.head();
                var cusCode = headAG.getString("CusCode_");

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                var currency = headAG.getString("Currency_");
                // 本币
                var defCurrency = currencyRate.getDefaultCurrency(this);
                

                // 客户退货单号
                var tbNoBG = getRequest().getParameter("tbNo");
                if (tbNoBG == null || tbNoBG.trim().isEmpty()) {
                    map.put("msg", "找不到客户退货单号，请确认单号是否存在！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                
                var svr = TradeServices.TAppTranAG.Search_ImportFromCusBG.callLocal(this, DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                var dsBG = svr.dataOut();
                var headBG = dsBG.head();
                var oriUPError = headBG.getString("OriUPError");// 单价异常的提示语
                var partError = headBG.getString("PartError");// 商品异常的提示语
                if (!oriUPError.trim().isEmpty()) {
                    map.put("msg", oriUPError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else if (!partError.trim().isEmpty()) {
                    map.put("msg", partError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 遍历BG退货单Grid,将数据拷贝到AG退货单Grid
                String[] sourceFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_",
                    "BGOriUP_", "GoodUP_", "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_",
                    "BCIt_"};
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_",
                    "CostUP_", "GoodUP_", "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_",
                    "BCIt_"};
                // 获取上级客户代码   
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                     commonCusCode = cusCode;
                }
               
                var price = new GetCusProductPrice(this, cusCode, commonCusCode);
                dsBG.forEach(row1 -> price.prepare(row1.getString("PartCode_")));

                var strBuff = new StringBuilder(); // 已经存在的提示消息
                var msg = new StringBuilder(); // 无法添加的提示消息
                dsBG.first();
                // 销售开单按本位币或外币显示金额（后台为双币赋值）
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsBG.fetch()) {
                    String desc = dsBG.getString("Desc_");
                    if (!dsBG.getString("Spec_").trim().isEmpty()) {
                        desc += "," + dsBG.getString("Spec_");
                    }

                    // 判断客户退货单是否已添加到商城退货车
                    if (dsAG.locate("PartCode_;CusBGNo_;CusBGIt_",
                            dsBG.getString("PartCode_"), dsBG.getString("CusBGNo_"), dsBG.getString("CusBGIt_"))) {
                        strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                        continue;
                    }

                    dsAG.append();
                    dsAG.copyRecord(dsBG.current(), sourceFiles, targetFiles);

                    // 换算单价（销售订单开启价格换算） 并且客户币种不等于本币 修改单价取价规则
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        var oriUP = price.of(dsBG.getString("PartCode_"))
                                            .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                            .orGetCommonCCPrice(currency, dsAG.getDouble("Num_")) 
                                            .get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", desc, dsBG.getString("PartCode_"),
                                    cusCode, currency));
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP); 
                        dsAG.setValue("Discount_", 1);
                        //明细录入箱单价（单价 * 单箱数量）
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                                        .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))                                                               
                                                        .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))        
                                                        .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        //明细录入箱单价（单价 * 单箱数量）
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                                        .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))                                                               
                                                        .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))     

                                                        .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"))); // 本币赋值明细录入箱单价
                    }
                    dsAG.setValue("It_", dsAG.recNo());
                    if (dsAG.getDouble("Rate1_") == 0.00) {
                        dsAG.setValue("Rate1_", 1);
                    }
                    // 箱数根据数量和单箱数量换算
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);

                    // 非赠品
                    if (!dsAG.getBoolean("IsFree_")) {
                        // 销售单按本位币或外币显示金额（后台为双币赋值）
                        if (isOrderMenu) {
                            //重算金额（根据系统配置）
                            dsAG.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            // 销售开单按本位币或外币显示金额（后台为双币赋值）
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            // 销售开单按本位币或外币显示金额（后台为双币赋值）
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    }
                    dsAG.setValue("Final_", false);
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", dsBG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }

                // 客户退货单号
                headAG.setValue("CusBGNo_", dsBG.getString("CusBGNo_"));
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 更新云端购物车
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());
                // 返回结果
                map.put("msg", "添加成功！");
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }

    }
}
