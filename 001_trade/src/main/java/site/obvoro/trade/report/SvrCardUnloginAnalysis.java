/*
 * Builds a report of enabled accounts that have no login record for yesterday. process turns away
 * non-superusers and returns an empty OK set for one fixed corp number. Otherwise it fetches
 * yesterday's login records and the enabled user list from two remote admin services and compares
 * them by account code. Each enabled user whose code is not found among the login records becomes
 * one row of name, role and department in a meta-mode DataSet.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportTable;

/**
 * 昨日未登录人员列表
 */
@CardGroup(value = "it")
@Component
@Description("昨日未登录人员列表")
@LastModified(main = "李明", name = "李明", date = "2024-03-13")
public class SvrCardUnloginAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        if (!handle.isSuperUser()) {
            // The refusal is returned as an error DataSet carrying the message rather than thrown,
            // so the caller sees a failed result instead of an exception.
            return new DataSet().setError().setMessage("仅管理员能查看本报表");
        }

        // 指定帐套直接返回空结果
        if ("220701".equals(handle.getCorpNo())) {
            // The result is marked OK but has no fields and no rows, so this corp gets an empty
            // table rather than an error.
            return new DataSet().setOk();
        }
        // Today's date minus one day is passed as both the start and the end of the login range
        // and of the logout range, so the search covers that single day.
        Datetime yesterday = new FastDate().inc(Datetime.DateType.Day, -1);
        //获取昨日活动账号
        ServiceSign svrLogin = AdminServices.TAppCurrentUser.userLoginSearchv2.callRemote(new CenterToken(handle),
                DataRow.of("loginDateFrom_", yesterday, "loginDateTo_", yesterday, "logoutDateFrom_", yesterday
                        , "logoutDateTo_", yesterday));
        DataSet dsLogin = svrLogin.dataOut();
        //获取所有正常账号
        ServiceSign svrList = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(handle), DataRow.of("Enabled_", true));
        // Only accounts with Enabled_ true are requested, so disabled accounts never appear in the
        // report even if they had no login.
        DataSet dsList = svrList.dataOut();
        //输出表头
        DataSet dataOut = new DataSet();
        //使用meta模式
        dataOut.setMeta(true);
        //配置输出字段
        dataOut.fields().add("name").setName("名称");
        dataOut.fields().add("role").setName("角色");
        // The three field names set here are the column titles the report shows, while name, role
        // and dept are the keys used when rows are appended below.
        dataOut.fields().add("dept").setName("部门");
        //比对昨日未登录账号
        while (dsList.fetch()) {
            String userCode = dsList.getString("Code_");
            // locate looks for a login row whose Account_ equals the user code and returns false
            // when none matches. For example, with enabled codes A, B and C and login rows for A
            // and C, only B is appended.
            if (!dsLogin.locate("Account_", userCode)) {
                // The display name, role name and department name are taken from the user list
                // row, not from the login data, because unmatched users have no login row.
                dataOut.append().setValue("name", dsList.getString("Name_"))
                        .setValue("role", dsList.getString("RoleName"))
                        .setValue("dept", dsList.getString("DeptName_"));
            }
        }
        //返回输出
        return dataOut.setOk();
    }
}
