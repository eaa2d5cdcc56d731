package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.MsgSubManageImpl;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-15")
public class TAppTranDA extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ATBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("错误的调用，%s单单号不允许为空！",
                ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外"), Utils.isEmpty(ATBNo));

        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("CorpNo_", this.getCorpNo());
        headQuery.byField("TBNo_", ATBNo);
        headQuery.add("select * From %s", "PurH");
        MysqlQuery cdsPurH = headQuery.open();
        if (cdsPurH.eof()) {
            this.setMessage(String.format("没有找到%s单 %s", ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外", ATBNo));
            return false;
        }

        MysqlQuery mq = null;
        if ("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())) {
            mq = new MysqlQuery(this);
            mq.add("select PartCode_,Remark_ from %s", "MakeListB");
            mq.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", cdsPurH.getString("MakeNo_")).build();
            mq.openReadonly();
        }

        dataOut().head().copyValues(cdsPurH.current());
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("RecCode_")));

        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("SupCode_")));
        String appUser = cdsPurH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsPurH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String salesCode = cdsPurH.getString("SalesCode_");
        dataOut().head().setValue("SalesName", UserList.getName(salesCode));

        BuildQuery bodyQuery = new BuildQuery(this);
        bodyQuery.byField("b.CorpNo_", this.getCorpNo());
        bodyQuery.byField("b.TBNo_", ATBNo);
        if (headIn.hasValue("Finish_")) {
            bodyQuery.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        bodyQuery.add("select b.*,pi.PurFrontDay_,pi.Unit_,pi.Volume_,s.PlanNum_,pi.FileNum_,s.Stock_");
        bodyQuery.add("from %s b ", "PurB");
        bodyQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        bodyQuery.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.PartCode_=s.Code_ ", "PartStock");
        bodyQuery.setOrder("order by b.It_");
        MysqlQuery cdsPurB = bodyQuery.open();
        dataOut().appendDataSet(cdsPurB);

        dataOut().fields().add("IsFree_");
        Datetime tbDate = dataOut().head().getFastDate("TBDate_");
        Datetime receiveDate = dataOut().head().getFastDate("ReceiveDate_");

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = dataOut().records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        for (dataOut().first(); dataOut().fetch(); ) {
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            int purFrontDay = dataOut().getInt("PurFrontDay_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                dataOut().head().setValue("PurFrontTag", true);
            }

            if (showPartImage) {
                dataOut().setValue("ImgUrl_", partImage.getPartImage(dataOut().getString("PartCode_")));
            }

            dataOut().setValue("AreaOriUP", dataOut().getDouble("Volume_") == 0 ? 0 : Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("Volume_"), -4));

            if (mq != null && mq.locate("PartCode_", dataOut().getString("PartCode_"))) {
                if (Utils.isEmpty(mq.getString("Remark_"))) {
                    dataOut().setValue("UseNum", 0);
                    dataOut().setValue("MakeNum", 0);
                    continue;
                }
                String[] arr = mq.getString("Remark_").split("`");
                String useNum = arr[0];
                String makeNum = arr[1];
                dataOut().setValue("UseNum", useNum);
                dataOut().setValue("MakeNum", makeNum);
            }
        }
        return true;
    }

    public interface TAppTranDA_OrdPlanDetailImpl extends PluginsImpl {

        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery cdsTranB);

        void OrdPlanDetail_attachField(DataRow dataRow);

    }

    public interface TAppTranDA_UpdateStatus1Impl extends PluginsImpl {

        void UpdateStatus1_validate(IHandle handle, String tbNo) throws DataValidateException;

        default void UpdateStatus1_sendMessage(IHandle handle, MysqlQuery cdsTranH) throws UserNotFindException {

        }
    }

    public interface TAppTranDA_GetDetailDataImpl extends PluginsImpl {

        void addBodyField(IHandle handle, DataSet headDs, DataSet dataOut);

    }

    public interface TAppTranDA_UpdateStatus3Impl extends PluginsImpl {

        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);

    }

    private boolean UpdateStatus1(CustomService owner, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        String isDA = tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外";
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        boolean isSplitDA = dataIn().head().getBoolean("SplitDA");
        PassportRecord ps = new PassportRecord(owner, "purchase.order");
        DataValidateException.stopRun(String.format("您没有%s订单生效权限，不允许生效单据！", isDA), !ps.isFinish() && !isAsync);

        // 查询该用户是否拥有多币种岗位，有则存在开单货币，无则统一为本位币
        boolean isOrderMenu = CusMenus.isOrderMenu(owner, "FrmCurrencyRate");
        TAppTranDA app = Application.getBean(owner, TAppTranDA.class);
        //打开单据
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        //查询原币单价公式
        GetSupProductPrice price = new GetSupProductPrice(this, cdsTranH.getString("SupCode_"));
        cdsTranB.forEach(row -> {
            price.prepare(row.getString("PartCode_"));
        });
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        //查看是否启用多单位报价功能
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        //---审核流程---//
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                "tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        //审核开关开-》审核流程开且下单状态时
        if (workFlowEnabled && !isAsync) {
            //判断是否全部项目都审核生效 否抛出异常
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!cdsTranB.getBoolean("Approval_"))
                    throw new DataQueryException(String.format("%s清单中包含了未审核的商品, 不允许生效！", isDA));
                validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);
            }
        }
        if (workFlowEnabled && !isAsync) {
            //初始化流程引擎处理类
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            //启动流程引擎进行审核
            boolean isEnd = obj.check(cdsTranH.current());//流程结束
            //流程未结束，则调出使其余人审核
            if (!isEnd) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);//复核态
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            if (Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
                throw new DataValidateException("管理编号不允许为空！");
            }
        }
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataQueryException("不可以重复确认单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException("不可以确认已作废单据！");
        }
        if (cdsTranB.eof()) {
            throw new DataQueryException("单身记录为空，不允许确认单据！");
        }

        // 调实现类进行单据判断
        List<TAppTranDA_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranDA_UpdateStatus1Impl.class);
        for (TAppTranDA_UpdateStatus1Impl plugins : pluginsList) {
            plugins.UpdateStatus1_validate(this, tbNo);
        }
        //判断是否存在禁止采购商品，若有禁采商品则不允许单据生效
        validateForbidPur(owner, cdsTranB);
        double fOriAmount = 0, //原币金额
                fBoxOriAmount = 0;//原币箱额
        //原币单价精度
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.DA);
        //保存已经查询过的料号，作为校验单据商品是否重复用
        List<String> items = new ArrayList<>();
        double sum = 0;
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("ODManageNo_");
            if (items.contains(partCodeFree)) {
                throw new DataQueryException(String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！", cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }
            cdsTranB.edit();
            validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);

            DataValidateException.stopRun(String.format("%s清单中包含了未审核的商品, 不允许生效！", isDA), !cdsTranB.getBoolean("Approval_"));
            sum += cdsTranB.getDouble("Num_");
            cdsTranB.setValue("Final_", true);   //更新单身 Final_ 字段 判断是否生效

            if (!isOrderMenu) {
                // 该帐套不重算原币金额
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                // 该帐套不重算原币金额
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }

            // 未开启多单位报价 原币箱额=原币金额
            if (!multiQuote) {
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0) {
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                }
            }

            if (cdsTranB.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OriAmount_", 0);
                //原币箱额也要改
                cdsTranB.setValue("BoxOriAmount_", 0);
            }
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
            //判断是否是委外，若是委外则检查委外数量是否大于生产数量
            if (tb.equals(TBType.DB) && !cdsTranH.getBoolean("MakeToDA_") && !Utils.isEmpty(cdsTranB.getString("ODNo_"))) {
                EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                        .isEmptyThrow(() -> new DataQueryException("供应商不存在！"));
                if (!entity.get().getDepute_()) {
                    throw new DataQueryException("不是委外供应商,不允许生效！");
                }
                String ordNo = cdsTranB.getString("ODNo_");
                String ordIt = cdsTranB.getString("ODIt_");
                String partCode = cdsTranB.getString("PartCode_");
                DataRow dataRow = new DataRow();
                searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                if (cdsTranB.getDouble("Num_") + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_")) {
                    throw new DataQueryException(String.format("商品 %s[%s] 的委外数量大于生产数量，不允许生效！", partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                }
            }
            cdsTranB.post();
        }

        // 调实现类发送提醒消息
        if (workFlowEnabled) {
            for (TAppTranDA_UpdateStatus1Impl plugins : pluginsList) {
                plugins.UpdateStatus1_sendMessage(this, cdsTranH);
            }
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("SumNum_", sum);
        cdsTranH.setValue("Final_", true);  //更新单头 Final_ 字段 判断是否生效
        cdsTranH.setValue("SyncStatus_", 0);
        if (UpdateTBDateToEffectiveDate.isOn(owner)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        //指定人员
        cdsTranH.setValue("UpdateUser_", dataIn().head().hasValue("UpdateUser_") ? dataIn().head().getString("UpdateUser_") : app.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), fOriAmount));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(owner, currencyRate.getDefaultCurrency(owner), fOriAmount * cdsTranH.getDouble("ExRate_")));
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        cdsTranH.post();

        //写入料件档中的主推供应商字段
        String ASupCode = cdsTranH.getString("SupCode_");
        app.UpdatePartInfoSupCode(tbNo, ASupCode);
        //推送消息
        if (tb.equals(TBType.DA)) {
            sendPushMsg(owner, cdsTranH);
        }
        //---同步---//
        SyncERP sync = new SyncERP(owner);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(ds, "TranDA", ds);
        if (!isSplitDA) {
            // 订单确认日志
            String tempStr = String.format("%s 确认了草稿状态的%s订单 %s", owner.getUserCode(), isDA, tbNo);
            HistoryLevel.Year1.append(owner, tempStr);
        }

        //发送确认消息
        ((MsgSubManageImpl) Application.getBean(owner, MsgSubManageImpl.class)).setTbNo(tbNo).send("finalDA");
        WorkflowConfig.notifyUsers(obj, tbNo, getUserCode());
        return true;
    }
}
