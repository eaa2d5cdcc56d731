/*
 * Maintains the monthly sales hierarchy table sales_level_detail. Each row gives a salesperson's
 * level and parent for an effective year-month YM_ within the caller's corporation. download,
 * modify and delete each load the single row keyed by CorpNo_, YM_ and SalesCode_ and fail with
 * WorkingException when it is missing. Before writing, append and modify enforce three rules: no
 * self-parent, no two accounts that are each other's parent, and a given salesperson-parent pair
 * set in only one month. Codes are escaped before being formatted into SQL, and names come from
 * the user, role and department caches.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;

@Description(value = "业务等级维护")
@Component
@Scope(value = "prototype")
public class SvrSalesLevel extends CustomService {

    /**
     * Lists rows for one YM_ joined twice to user info. The inner join on the salesperson drops
     * rows whose SalesCode_ has no user record. The left join on the parent keeps rows without a
     * parent and leaves ParentName null for them.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("sld.CorpNo_", getCorpNo());
        f.byField("sld.YM_", headIn.getString("YM_"));

        if (headIn.hasValue("SalesCode_")) {
            String salesCode = headIn.getString("SalesCode_");
            // byLink lets the filter text match either the code column or the joined user's name.
            f.byLink(new String[]{"sld.SalesCode_", "a1.Name_"}, salesCode);
        }

        if (headIn.hasValue("ParentCode_")) {
            String parentCode = headIn.getString("ParentCode_");
            f.byLink(new String[]{"sld.ParentCode_", "a2.Name_"}, parentCode);
        }

        f.add("select sld.*,a1.Name_ as SalesName,a2.Name_ as ParentName from %s sld", "sales_level_detail");
        f.add("inner join %s a1 on a1.CorpNo_=sld.CorpNo_ and a1.Code_=sld.SalesCode_", systemTable.getUserInfo());
        f.add("left join %s a2 on a2.CorpNo_=sld.CorpNo_ and a2.Code_=sld.ParentCode_", systemTable.getUserInfo());

        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Inserts a row after validating in this order: code and month present, salesperson differs
     * from parent, the same salesperson-parent pair absent in every month, no row yet for this
     * salesperson in this month, and the reverse pair absent in every month.
     */
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("业务帐号不允许为空！", Utils.isEmpty(salesCode));

        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("生效年月不允许为空！", Utils.isEmpty(ym));

        String parentCode = headIn.getString("ParentCode_");
        DataValidateException.stopRun("业务帐号不允许与上级帐号一致", salesCode.equals(parentCode));

        MysqlQuery ds = new MysqlQuery(this);
        // This check ignores YM_, so pairing A under B in one month blocks that pairing in any
        // other month; the message shows the month of the row found.
        ds.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'", "sales_level_detail",
                getCorpNo(), escape(salesCode), escape(parentCode));
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format("生效年月 [%s] 已存在业务 [%s] 上级 [%s] 的记录，不允许重复设置！",
                    ds.getString("YM_"), salesCode, parentCode));
        }

        // ds is reused, so once this query finds nothing, the append below inserts into
        // sales_level_detail through the same query object.
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'", "sales_level_detail",
                getCorpNo(), escape(ym), escape(salesCode));
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format("生效年月 %s 已存在业务 %s 记录", ym, salesCode));
        }

        // 查询是否上下级帐号是否互为上下级
        if (!Utils.isEmpty(parentCode)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), escape(parentCode), escape(salesCode));
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(
                        String.format("帐号 [%s] 与帐号 [%s] 不能互为上下级！", salesCode, parentCode));
            }
        }

        // AppUser_ and AppDate_ record the creator and are set only here; modify touches just the
        // Update fields.
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("YM_", ym);
        ds.setValue("SalesCode_", salesCode);
        ds.setValue("Level_", headIn.getInt("Level_"));
        ds.setValue("ParentCode_", parentCode);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Returns one row in the output head, adding the salesperson's department name, role name and
     * mobile, and the display names of the parent, salesperson, creator and last editor. The row
     * is checked first, so a missing row gives WorkingException before a missing user could give
     * UserNotFindException.
     */
    public boolean download() throws DataValidateException, UserNotFindException, WorkingException, ServiceExecuteException {
        DataRow headIn = dataIn().head();

        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("帐号代码不允许为空！", Utils.isEmpty(salesCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'", getCorpNo(), escape(ym), escape(salesCode));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("生效年月 %s 业务代码 %s 不存在！", ym, salesCode));
        }
        dataOut().head().copyValues(ds.current());

        // 查找业务详情
        UserInfoEntity userInfo = UserList.build().get(salesCode).orElseThrow(() -> new UserNotFindException(salesCode));

        String roleName = RolesList.getName(userInfo.getRoleCode_());
        // The department name is taken from a batch cache lookup by the user's DeptCode_.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        final String deptCode = userInfo.getDeptCode_();
        final String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

        dataOut().head().setValue("DeptName", deptName);
        dataOut().head().setValue("RoleName", roleName);
        dataOut().head().setValue("Mobile_", userInfo.getMobile_());

        // 查找上级帐号名称
        String parentName = UserList.getName(ds.getString("ParentCode_"));
        dataOut().head().setValue("ParentName", parentName);

        // 查询帐号名称
        String salesName = UserList.getName(ds.getString("SalesCode_"));
        dataOut().head().setValue("SalesName", salesName);

        // 查询添加用户名称
        String appName = UserList.getName(ds.getString("AppUser_"));
        dataOut().head().setValue("AppName", appName);

        // 查询修改用户名称
        String updateName = UserList.getName(ds.getString("UpdateUser_"));
        dataOut().head().setValue("UpdateName", updateName);

        return true;
    }

    /**
     * Updates the parent, level and remark of an existing row. The hierarchy checks run only when
     * a parent is given, and an empty ParentCode_ is written as given. Every check comes before
     * post, so a failed check leaves the stored row unchanged even though edit was already called.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("帐号代码不允许为空！", Utils.isEmpty(salesCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'", getCorpNo(), escape(ym), escape(salesCode));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("生效年月 %s 业务代码 %s 不存在！", ym, salesCode));
        }

        ds.edit();
        String parentCode = headIn.getString("ParentCode_");
        if (!Utils.isEmpty(parentCode)) {
            if (salesCode.equals(parentCode)) {
                throw new WorkingException("上级帐号不允许为当前业务帐号");
            }

            // 查询是否上下级帐号是否互为上下级
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), escape(parentCode), escape(salesCode));
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(
                        String.format("帐号 [%s] 与帐号 [%s] 不能互为上下级！", salesCode, parentCode));
            }

            // The filter YM_<>ym leaves out the row being edited, so saving the same parent again
            // in its own month passes, while the same pair stored under any other month is
            // rejected and that month is named in the message.
            cdsTmp.clear();
            cdsTmp.add("select * from %s where CorpNo_='%s' and YM_<>'%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), escape(ym), escape(salesCode), escape(parentCode));
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(
                        String.format("生效年月 [%s] 已存在业务 [%s] 上级 [%s] 的记录，不允许重复设置！",
                                cdsTmp.getString("YM_"), salesCode, parentCode));
            }

        }

        ds.setValue("ParentCode_", parentCode);
        ds.setValue("Level_", headIn.getInt("Level_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Deletes the single row for this corporation, month and salesperson, and fails with
     * WorkingException when none exists.
     */
    public boolean delete() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("帐号代码不允许为空！", Utils.isEmpty(salesCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'", getCorpNo(), escape(ym), escape(salesCode));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("生效年月 %s 业务代码 %s 不存在！", ym, salesCode));
        }

        ds.delete();

        return true;
    }

    /**
     * Uses the same quoting as the commission service: backslashes and single quotes are doubled,
     * so O'Neil becomes O''Neil, and null stays null.
     */
    private static String escape(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
