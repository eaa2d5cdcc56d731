/*
 * Saves a retail sales document of type AI as one head row in TranB2H and its body lines in
 * TranB2B, inside one transaction per call. The constructor caches the request head and body, the
 * document number, the warehouse-control mode, the corp, the user and three user option values.
 * append() and modify() run the same checks first: draft status, warehouse, a retail customer and
 * collecting company, and the discount limits in validateDiscount. Both then write rows through
 * saveHead and saveBodyItem. append() builds a new number and inserts, while modify() needs an
 * existing number, syncs body lines by It_, renumbers them and relinks security codes; both copy
 * the saved rows into dataOut before commit.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.SetTBSortAgain;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.stock.entity.TWHControl;

@LastModified(name = "王五", date = "2023-11-20")
public class TranAISave extends CustomService {
    /**
     * Head of the incoming request; saveHead copies its columns and modify() reads the optional
     * SecurityCode_/SecurityPart_ pair from it.
     */
    private DataRow headIn;
    /**
     * Incoming body lines. Its cursor is moved by validateDiscount, by the save loops and by
     * locate() in modifyBody, and saveBodyItem reads dataIn.current(), so it must be called while
     * the cursor is on the line to save.
     */
    private DataSet dataIn;
    /**
     * Taken from the request; append() replaces it with a generated number before saveHead and
     * saveBodyItem write it into every row.
     */
    private String tbNo;
    /**
     * Warehouse-control mode: whcNone stores the fixed value 仓库, whcBody takes CWCode_ from each
     * body line, and any other mode uses the head WHCode_.
     */
    private TWHControl whs;
    private String corpNo;
    private String userCode;
    private boolean allowCouponInput;
    /**
     * Cap on the summed coupon amount; -1 means the cap check in validateDiscount is skipped.
     */
    private double allowMaxDiscountPrice;
    /**
     * Lowest discount rate allowed without a special-price number; 0 disables that check because
     * it only runs when this is above 0.
     */
    private double allowMaxDiscount;

    /**
     * init with the owner runs first because every later line reads the request, corp, user or
     * options through this service.
     */
    public TranAISave(CustomService owner) {
        super.init(owner, true);
        this.whs = TWHControl.getWHControl(this);
        this.headIn = this.dataIn().head();
        this.dataIn = this.dataIn();
        this.tbNo = headIn.getString("TBNo_");
        this.corpNo = getCorpNo();
        this.userCode = getUserCode();
        this.allowCouponInput = AllowCouponInput.isOn(this);
        // The option text is parsed as a number, so "50" gives 50.0, and an empty or non-numeric
        // value falls back to -1, which turns the cap off.
        this.allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        this.allowMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscount.class)
                .getValue(this), 0);
    }

    /**
     * 增加
     *
     * @return 保存成功
     * @throws DataException
     * @throws CusNotFindException
     */
    public boolean append() throws CusNotFindException, DataException {
        // commit() is the last step, so it is only reached when every check and every write below
        // has succeeded.
        try (Transaction tx = new Transaction(this)) {
            // 收银专用帐号不能增加单据
            if ("15202510".equals(userCode)) {
                throw new DataValidateException("此帐号为收银人员专用，不允许增加单据！");
            }
            // 不能保存已生效的单据
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的单据！");
            }
            // 只允许保存草稿单据
            if (headIn.getInt("Status_") != 0) {
                throw new DataValidateException("调用错误，只允许保存草稿单据！");
            }
            // 不允许自定义订单号
            if (!"".equals(tbNo)) {
                throw new DataValidateException("系统暂不支持自定义单号！");
            }

            // 单身默认仓库
            String cwCode = this.whs == TWHControl.whcNone ? "仓库" : headIn.getString("WHCode_"); // 库别
            if ("".equals(cwCode)) {
                throw new DataValidateException("仓别不允许为空");
            }

            // 验证零售流程的客户
            validateCusCode(headIn.getString("CusCode_"));
            // 验证代收单位为零售流程
            validateFastCorpNo(headIn.getString("FastCorpNo_"));

            // Every check runs before BuildTBNo is called, so a rejected request never asks for a
            // new number.
            validateDiscount();

            //创建单号
            this.tbNo = BuildTBNo.CreateOfTB(this, TBType.AI);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // The table name is passed as a format argument; an existing head with the generated
            // number aborts the save.
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", new Object[]{"TranB2H", this.corpNo, this.tbNo});
            cdsTranH.open();
            if (!(cdsTranH.eof())) {
                throw new DataValidateException(String.format("系统错误：自动生成的单号 %s 已存在！", this.tbNo));
            }
            // The query opens on the brand-new number, so it starts empty and each loop pass below
            // appends one line.
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranB2B", this.corpNo, this.tbNo});
            cdsTranB.open();

            //保存单头
            cdsTranH.append();
            // ID_, AppUser_ and AppDate_ are set only on insert; modify() never touches them, so
            // they keep their first values.
            cdsTranH.setValue("ID_", Utils.newGuid());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            this.saveHead(cdsTranH, cwCode);
            cdsTranH.post();

            //保存单身
            //一张单据记录超过500笔，不允许保存
            DataValidateException.stopRun(
                    "单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            for (dataIn.first(); dataIn.fetch(); ) {
                cdsTranB.append();
                this.saveBodyItem(cdsTranB, cwCode);
                cdsTranB.post();
            }

            //反馈数据
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 验证代收单位为零售流程
     *
     * @param fastCorpNo 代收单位代码
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataQueryException, CusNotFindException {
        // An empty collecting company is allowed and skips the lookup; a non-empty code must exist
        // or CusNotFindException is thrown.
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity ciEntity = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo));
            // SalesMode_ 1 marks the retail flow; any other value is rejected.
            if (ciEntity.getSalesMode_() != 1){ //不为零售流程
                throw new DataQueryException(String.format(
                        "代收企业 %s 为批发流程，请您选择零售流程的代收企业！",
                        cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }


    /**
     * 修改
     *
     * @return 修改成功
     * @throws TBNoNotFindException
     * @throws DataException
     * @throws CusNotFindException
     */
    public boolean modify() throws TBNoNotFindException, DataException, CusNotFindException {
        // Works on an existing draft: the head is rewritten, body lines are added, changed or
        // removed to match the request, and It_ is renumbered.
        try (Transaction tx = new Transaction(this)) {
            if ("".equals(tbNo)) {
                throw new DataValidateException("要保存的单号为空，保存失败！");
            }

            //不能保存已生效的单据
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            //不能保存已确认的单据
            if (headIn.getInt("Status_") != 0) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            // The two codes are compared as plain strings, so equal values are refused before any
            // lookup.
            if (headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_"))) {
                throw new DataValidateException("代收企业不能与客户代码相同");
            }

            //单身默认仓库
            String cwCode = this.whs == TWHControl.whcNone ? "仓库" : headIn.getString("WHCode_"); //库别
            if ("".equals(cwCode)) {
                throw new DataValidateException("仓别不允许为空");
            }
            // 验证零售流程的客户
            validateCusCode(headIn.getString("CusCode_"));
            // 验证代收单位为零售流程
            validateFastCorpNo(headIn.getString("FastCorpNo_"));

            validateDiscount();

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", new Object[]{"TranB2H", this.corpNo, this.tbNo});
            cdsTranH.open();
            // The number must already have a head row for this corp; otherwise
            // TBNoNotFindException is thrown.
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            //保存单头
            cdsTranH.edit();
            this.saveHead(cdsTranH, cwCode);
            cdsTranH.post();

            //保存单身
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"TranB2B", this.corpNo, this.tbNo});
            cdsTranB.open();
            // modifyBody leaves cdsTranB holding exactly the request's lines, which setBodyReIndex
            // then renumbers.
            this.modifyBody(cdsTranB, cwCode, cdsTranH);
            //整理单身IT
            this.setBodyReIndex(cdsTranB);
            //防伪码
            if (headIn.hasValue("SecurityCode_") && headIn.hasValue("SecurityPart_")) {
                String securityCode = headIn.getString("SecurityCode_");
                String securityPart = headIn.getString("SecurityPart_");
                String it = "";
                //最新it防伪码
                cdsTranB.first();
                if (cdsTranB.locate("PartCode_", securityPart)) {
                    it = cdsTranB.getString("It_");
                }
                this.updateSecurityAI(tbNo, it, securityCode, securityPart, cdsTranH.current());
                //OldIt 防伪码
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    if (!securityPart.equals(cdsTranB.getString("PartCode_"))) {
                        this.updateSecurityIt(this.tbNo, cdsTranB.getString("It_"), cdsTranB.getString("PartCode_"));
                    }
                }
            }

            //概要反馈
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();

            return true;
        }
    }

    // 更新防伪码
    private void updateSecurityIt(String tbNo, String it, String partCode) {
        // Rewrites AGIt_ on every partsecurity row tied to this document and part, then It_ on
        // every matching transecurity row, so both follow the line's new number.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s'", this.getCorpNo(), tbNo);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("AGIt_", it);
            ds.post();
        }
        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("It_", it);
            ds2.post();
        }
    }

    // 更新防伪码
    private void updateSecurityAI(String tbNo, String it, String securityCode, String securityPart, DataRow dsH) throws DataValidateException {
        // Looks up the code in partsecurity for this corp and stops the save if it is absent; only
        // the row the cursor lands on is edited to point at this document and line.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun(String.format("不存在此防伪码 %s！", securityCode), ds.eof());
        ds.edit();
        ds.setValue("AGNo_", tbNo);
        ds.setValue("AGIt_", it);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        MysqlQuery ds2 = new MysqlQuery(this);
        // At most one row is read because the query only needs to know whether a transecurity row
        // for this document, line and code exists; a new one is added only when none does.
        ds2.setMaximum(1);
        ds2.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", this.corpNo, tbNo);
        ds2.add("and It_='%s' and SecurityCode_='%s'", it, securityCode);
        ds2.open();
        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", this.corpNo);
            ds2.setValue("TBDate_", dsH.getString("TBDate_"));
            ds2.setValue("ObjCode_", dsH.getString("CardNo_"));
            ds2.setValue("TB_", dsH.getString("TB_"));
            ds2.setValue("TBNo_", tbNo);
            ds2.setValue("It_", it);
            ds2.setValue("PartCode_", securityPart);
            ds2.setValue("SecurityCode_", securityCode);
            ds2.post();
        }
    }

    // 整理单身IT
    private void setBodyReIndex(MysqlQuery cdsTranB) {
        // With the SetTBSortAgain option on, rows are first sorted by UID_ descending, so the
        // numbering follows that order instead of the load order.
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);

        if (setTBSortAgain) {
            cdsTranB.setSort("UID_ DESC");
        }

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // It_ becomes the row's recNo() in the current order, so the gaps left by deleted
            // lines close up.
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Rejects the body when a line breaks the user's discount or coupon limits. It may also
     * rewrite Discount_ in dataIn, and that value is later stored by saveBodyItem. Coupon lines
     * are those with part code {03}; their amounts are summed with the sign flipped, so lines of
     * -20 and -30 give 50, and with a cap of 40 the second line is rejected.
     */
    private void validateDiscount() throws CusNotFindException {
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = this.dataIn.head().getString("CusCode_");
        //客户默认折扣
        double discount = this.getCusDiscount(cusCode);
        for (dataIn.first(); dataIn.fetch(); ) {
            if (this.whs == TWHControl.whcBody)
                if ("".equals(dataIn.getString("CWCode_").trim()))
                    throw new RuntimeException("单身仓别不允许为空");
            //虚类商品、收银员不参与限制
            if (vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_"))
                    || "15202510".equals(userCode))
                continue;

            //零售单价和折扣为0默认按1
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                dataIn.setValue("Discount_", 1);

            //没有临时优惠权限时，折扣只能为1或客户折扣
            if (!allowCouponInput)
                if (dataIn.getDouble("Discount_") != 1 && discount != dataIn.getDouble("Discount_"))
                    throw new RuntimeException("您没有零售销售时给与客户临时优惠的权限，不允许执行！");
            //折扣低于系统设置的最大折扣时，须有特价单号或与客户折扣一致
            if (this.allowMaxDiscount > 0 && this.allowMaxDiscount > dataIn.getDouble("Discount_")) {
                double price = new GetVipProductPrice(this).getCCPrice(cusCode, dataIn.getString("PartCode_"));
                // This reads as price == 0 || (price > 0 && price != OriUP_). A VIP price equal to
                // OriUP_ passes, and so does a line with a special-price number or the customer's
                // own discount; otherwise a rate below the setting, say 0.7 against 0.8, throws.
                if (price == 0 || price > 0 && price != dataIn.getDouble("OriUP_"))
                    if ("".equals(dataIn.getString("SPNo_")))
                        if (discount != dataIn.getDouble("Discount_"))
                            throw new RuntimeException(String.format("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！", dataIn.getString("Discount_")));
            }
            //允许优惠券且设置了最大优惠金额时，累计优惠券金额不得超过上限
            if (this.allowCouponInput && this.allowMaxDiscountPrice > -1) {
                if ("{03}".equals(dataIn.getString("PartCode_"))) {
                    total -= dataIn.getDouble("OriAmount_");
                    if (total > this.allowMaxDiscountPrice)
                        throw new RuntimeException(String.format("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！", total, this.allowMaxDiscountPrice));
                }
            }
        }
    }

    /**
     * Returns the customer's default Discount_ through the batch entity cache.
     */
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        //查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity entity = cl.get(cusCode).get();
        if (entity == null)
            throw new CusNotFindException(cusCode);
        return entity.getDiscount_();
    }

    /**
     * 保存单头
     *
     * @param cdsTranH 单头
     * @param cwCode   库别
     */
    private void saveHead(MysqlQuery cdsTranH, String cwCode) {
        // The copied columns include the request's TOriAmount_, TBDate_, Status_ and Final_. The
        // values set after the copy override it, so TB_, TBNo_, WHCode_, ERPControl_ and Profit_
        // never come from the client.
        cdsTranH.setValue("CorpNo_", this.corpNo);
        cdsTranH.copyRecord(headIn, new String[]{
                "TBDate_", "CusCode_", "RecCode_", "SalesCode_", "ManageNo_", "Remark_", "Status_", "Currency_", "ExRate_",
                "TOriAmount_", "Logistics_", "FastMail_", "BankName_", "FastCorpNo_", "Final_", "Tax_", "CusBGNo_", "PayType_",
                "CashAmount_","CardNo_"
        });

        //收货客户默认为客户编号
        if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
            // An empty or blank receiving customer falls back to the ordering customer.
            cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
        }
        cdsTranH.setValue("TB_", TBType.AI.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_"));
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("Profit_", 0);
        // 单头仓别
        cdsTranH.setValue("WHCode_", cwCode);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // A new UpdateKey_ is stamped on each save.
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * 修改单身
     *
     * @param cdsTranB 单身
     * @param whCode   默认仓别
     * @throws DataValidateException
     */
    private void modifyBody(MysqlQuery cdsTranB, String whCode, MysqlQuery cdsTranH) throws DataValidateException {
        //删除传入数据中已不存在的品项
        for (cdsTranB.first(); !cdsTranB.eof(); ) {
            if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                cdsTranB.next();
            else {
                //收银专用帐号不能删除品项
                if ("15202510".equals(userCode))
                    throw new DataValidateException("此帐号为收银人员专用，不允许删除品项！");
                cdsTranB.delete();
            }
        }

        //一张单据记录超过500笔，不允许保存
        DataValidateException.stopRun(
                "单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

        //修改或新增
        double totalAmount = 0;
        // Lines are matched on It_: a match is edited in place, a miss is appended. After each
        // post the line's OriAmount_ is added up, so lines of 100 and 50 give a head TOriAmount_
        // of 150.
        for (dataIn.first(); dataIn.fetch(); ) {
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                //收银专用帐号不能修改品项
                if ("15202510".equals(userCode)) {
                    // The cashier account may resave an existing line only when its six amount
                    // fields are unchanged; other columns such as Remark_ may still change.
                    this.validateUpdateRefuse(cdsTranB, dataIn);
                }
                cdsTranB.edit();
                this.saveBodyItem(cdsTranB, whCode);
                cdsTranB.post();
            } else {
                if ("15202510".equals(userCode))
                    throw new DataValidateException("此帐号为收银人员专用，不允许增加品项！");
                cdsTranB.append();
                this.saveBodyItem(cdsTranB, whCode);
                cdsTranB.post();
            }
            totalAmount += cdsTranB.getDouble("OriAmount_");
        }

        //修改表头
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", totalAmount);
        cdsTranH.post();
    }

    /**
     * Compares stored and incoming values with exact double equality; any difference in quantity,
     * price, discount or amount throws.
     */
    private void validateUpdateRefuse(MysqlQuery cdsTranB, DataSet dataIn) throws DataValidateException {
        if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
        if (cdsTranB.getDouble("SpareNum_") != dataIn.getDouble("SpareNum_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
        if (cdsTranB.getDouble("GoodUP_") != dataIn.getDouble("GoodUP_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
        if (cdsTranB.getDouble("Discount_") != dataIn.getDouble("Discount_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
        if (cdsTranB.getDouble("OriUP_") != dataIn.getDouble("OriUP_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
        if (cdsTranB.getDouble("OriAmount_") != dataIn.getDouble("OriAmount_")) {
            throw new DataValidateException("此帐号为收银人员专用，不允许修改品项！");
        }
    }

    /**
     * 保留单身的数据记录
     *
     * @param cdsTranB 单身
     * @param whCode   默认仓别
     * @throws DataValidateException
     */
    private void saveBodyItem(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        // Fills the current cdsTranB row from the current dataIn record; the caller must call
        // append() or edit() before and post() after.
        cdsTranB.setValue("CorpNo_", this.corpNo);
        cdsTranB.setValue("TBNo_", this.tbNo);
        cdsTranB.copyRecord(dataIn.current(), new String[]{
                "It_", "PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "Unit1_", "Num_", "SpareNum_", "GoodUP_", "Discount_",
                "OriUP_", "OriAmount_", "UPControl_", "Remark_", "Final_", "CusBGNo_", "CusBGIt_"
        });
        //单位换算率Rate1_,填写了传,不传默认1
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }

        // In whcBody mode the line's trimmed CWCode_ is used and must not be empty; in other modes
        // the head warehouse is used.
        String cwCode = (this.whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : whCode;
        if ("".equals(cwCode)) {
            throw new DataValidateException("单身仓别不允许为空");
        }
        cdsTranB.setValue("CWCode_", cwCode);

        //单身常规促销类型
        if(dataIn.current().exists("AllowDiscount_")){
            cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
        }
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));

        //AI 零售类型单据, CostUP_ 设置为 0
        cdsTranB.setValue("CostUP_", 0);

        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * 验证零售流程的客户
     *
     * @param cusCode 客户代码
     */
    private void validateCusCode(String cusCode) throws DataValidateException {
        // 验证客户必须为零售的客户
        MysqlQuery cdsCus = new MysqlQuery(this);
        // Reads the customer directly from cusinfo for this corp. A missing row or a SalesMode_
        // other than 1 stops the save with a validation error.
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                new Object[]{"cusinfo", this.corpNo, cusCode});
        cdsCus.open();

        // 客户代码是否存在
        if (cdsCus.eof()) throw new DataValidateException("客户代码不存在，请检查您的输入或退出系统再试一次！");

        // 是否为零售客户，传值 1 为零售流程
        if (cdsCus.getInt("SalesMode_") != 1)
            throw new DataValidateException("该客户不是零售客户，不允许执行！");
    }
}
