package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.trade.purchase.CustomCredential;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class TAppTranOD extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 标记订单允许MRP自动运算，并提交MRP自动计算的异步任务
     *
     * @return true
     */
    public boolean autoMRP() throws DataValidateException, WorkingException {
        var headIn = this.dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("单号 %s 不存在！", tbNo));
        }
        if (ds.getInt("ToMK_") != 1) {
            throw new DataValidateException(String.format("当前单号 %s 不是已排产状态，不允许执行MRP自动计算！", tbNo));
        }

        ds.edit();
        ds.setValue("AutoMRP_", true);
        ds.post();

        var app = new AsyncService(this);
        app.setSign(ManufactureServices.SvrMakePlan.autoMRP);
        app.setUserCode(this.getUserCode());
        app.dataIn().head().setValue("TBNo_", tbNo);
        app.setSubject("MRP自动计算" + tbNo);
        app.exec();
        return true;
    }

    /**
     * 获取订单的加工通知数据（按BOM展开）
     *
     * @return true
     */
    public boolean getPTNoticeData() throws DataValidateException {
        var headIn = this.dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空", "".equals(tbNo));
        var isMaterial = headIn.getBoolean("IsMaterial");

        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.setValue("_Exists_", false);
            expendBom(ds.current(), ds.getString("PartCode_"), isMaterial);
        }

        // 设置打印人表头信息
        this.dataOut().head().setValue("PrintUser", UserList.getName(this.getUserCode()));

        return true;
    }

    /**
     * 复制订单
     *
     * @return true
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException,
            PartNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            var dataIn = this.dataIn().head();
            var srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从OD单复制", !TBType.OD.name().contains(srcTB));
            var tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到OD单", !TBType.OD.name().equals(tarTB));
            TBType type = TBType.OD;

            // 打开源单据
            var source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()),
                    source.getBody().size() == 0);

            // 打开目标单据
            var target = new CustomCredential(this, TBType.OD);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            // 准备数据集
            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            var tarCurrency = cdsTarH.getString("Currency_");
            var srcCurrency = cdsSrcH.getString("Currency_");
            DataValidateException.stopRun("调用错误，两张单据币别不同，不允许复制粘贴！", !tarCurrency.equals(srcCurrency));
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            var defCurrency = currencyRate.getDefaultCurrency(this);
            var avaiStockOption = AvailableStockOption.isOn(this);

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                var err = String.format("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            double totalAmount = 0;
            var whCode = cdsTarH.getString("WHCode_");

            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            // 取通用客户代码，没有则使用客户本身
            var cusCode = cdsTarH.getString("CusCode_");
            var commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .map(CusInfoEntity::getCommonCusCode_)
                    .orElse("");
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 生产方式
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                // 跳过特殊品号 {09}
                if ("{09}".equals(partCode)) {
                    continue;
                }
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.copyRecord(cdsSrcB.current(), new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_",
                        "Unit1_", "Remark_", "CusPurNo_", "CusPurIt_"});
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("OutNum_", 0);
                cdsTarB.setValue("SpareOut_", 0);
                cdsTarB.setValue("RetNum_", 0);
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Finish_", 0);
                cdsTarB.setValue("MKFinish_", 0);
                cdsTarB.setValue("ToMK_", 0);
                cdsTarB.setValue("MakeNum_", 0);
                cdsTarB.setValue("InNum_", 0);
                cdsTarB.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                if (cdsSrcB.getDouble("Rate1_") != 0) {
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }
                Variant Discount = new Variant();
                String UPField = GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);

                // 处理单价
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(String.format("没有找到商品编号 %s【%s,%s】的商品，无法添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_")), cdsPart.eof());

                if (cwCtrl) {
                    whCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", whCode);

                if (avaiStockOption) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                double oriUP;
                var productPrice = price.of(partCode);
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    // 非默认币别时取对应币别的报价
                    oriUP = productPrice
                            .orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    var str = "商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！";
                    DataValidateException.stopRun(
                            String.format(str, cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            (oriUP == 0) && !"184009".equals(this.getCorpNo()));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    oriUP = productPrice
                            .orGetCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(cdsPart.getDouble("OriUP_"));

                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }
                if (oriUP != 0 && cdsTarB.getDouble("GoodUP_") != 0) {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                } else {
                    cdsTarB.setValue("Discount_", 1);
                }

                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }
                if (isOrderProduceMode) {
                    // 禁用订单MRP自动运算
                    cdsTarB.setValue("MRPDisable_", true);
                }
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            // 处理表头的总金额
            cdsTarH.edit();
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", Utils.roundTo(cdsTarH.getDouble("Amount_") + totalAmount, -4));
                cdsTarH.setValue("TOriAmount_", Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4));
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency,
                        Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4)));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                        cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("CusOrdNo_", cdsSrcH.getString("CusOrdNo_"));
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * 展开数据到dataOut
     *
     * @param isMaterial 是否展开到最底层物料
     */
    private void expendBom(DataRow record, String partCode, boolean isMaterial) {
        var ds = new MysqlQuery(this);
        ds.add("select l1.PartCode_ as L1Part,pi.Desc_ as L1Desc,pi.Spec_ as L1Spec,l1.AssNum_,pi.BomLevel_ from %s b",
                "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), partCode);
        if (!isMaterial) {
            ds.add("and pi.BomLevel_>0");
        } else {
            ds.add("order by pi.BomLevel_");
        }
        ds.open();

        if (ds.eof()) {
            if (!record.getBoolean("_Exists_")) {
                this.dataOut().append();
                this.dataOut().setValue("Remark_", record.getString("Remark_"));
                this.dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
                this.dataOut().setValue("MKNo_", record.getString("TBNo_"));
                this.dataOut().setValue("MKIt_", record.getString("It_"));
                this.dataOut().setValue("Desc_", record.getString("Desc_"));
                this.dataOut().setValue("Spec_", record.getString("Spec_"));
                this.dataOut().setValue("Num_", record.getDouble("MakeNum_"));
                this.dataOut().setValue("L1Part", "");
                this.dataOut().setValue("L1Desc", "");
                this.dataOut().setValue("L1Spec", "");
                this.dataOut().setValue("AssNum_", 0);
                this.dataOut().setValue("TotalAssNum_", 0);
                this.dataOut().setValue("FinishDate_", "");
                this.dataOut().setValue("ProcDate_", "");
                this.dataOut().setValue("HandOverDate_", "");
                this.dataOut().setValue("HandOverNum_", "");
                this.dataOut().setValue("TakeName", "");
                this.dataOut().setValue("Remark", "");
                record.setValue("_Exists_", true);
            }
        } else {
            while (ds.fetch()) {
                if (!isMaterial) {
                    setData(record, ds);
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else {
                    if (ds.getInt("BomLevel_") > 0) {
                        expendBom(record, ds.getString("L1Part"), isMaterial);
                    } else {
                        setData(record, ds);
                    }
                }
            }
        }
    }

    /**
     * 新增或合并一行数据到dataOut中
     */
    private void setData(DataRow record, MysqlQuery ds) {
        if (this.dataOut().locate("L1Part;MKNo_;MKIt_", ds.getString("L1Part"), record.getString("TBNo_"), record.getString("It_"))) {
            this.dataOut().setValue("AssNum_", this.dataOut().getDouble("AssNum_") + ds.getDouble("AssNum_"));
            this.dataOut().setValue("TotalAssNum_", this.dataOut().getDouble("AssNum_") * record.getDouble("MakeNum_"));
        } else {
            this.dataOut().append();
            this.dataOut().setValue("Remark_", record.getString("Remark_"));
            this.dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
            this.dataOut().setValue("MKNo_", record.getString("TBNo_"));
            this.dataOut().setValue("MKIt_", record.getString("It_"));
            this.dataOut().setValue("Desc_", record.getString("Desc_"));
            this.dataOut().setValue("Spec_", record.getString("Spec_"));
            this.dataOut().setValue("Num_", record.getDouble("MakeNum_"));
            this.dataOut().setValue("L1Part", ds.getString("L1Part"));
            this.dataOut().setValue("L1Desc", ds.getString("L1Desc"));
            this.dataOut().setValue("L1Spec", ds.getString("L1Spec"));
            this.dataOut().setValue("AssNum_", ds.getDouble("AssNum_"));
            this.dataOut().setValue("TotalAssNum_", ds.getDouble("AssNum_") * record.getDouble("MakeNum_"));
            this.dataOut().setValue("FinishDate_", "");
            this.dataOut().setValue("ProcDate_", "");
            this.dataOut().setValue("HandOverDate_", "");
            this.dataOut().setValue("HandOverNum_", "");
            this.dataOut().setValue("TakeName", "");
            this.dataOut().setValue("Remark", "");
            record.setValue("_Exists_", true);
        }
    }

    /**
     * 更改业务部门
     *
     * @return true
     */
    public boolean updateDept() throws DataValidateException {
        var dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法变更", dataIn.eof());
        var headIn = this.dataIn().head();
        var deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("", Utils.isEmpty(deptCode));

        var bs = new BatchScript(this);
        while (dataIn.fetch()) {
            var tbNo = dataIn.getString("TBNo_");
            bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH", Utils.safeString(deptCode),
                    Utils.safeString(this.getCorpNo()), Utils.safeString(tbNo));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

}
