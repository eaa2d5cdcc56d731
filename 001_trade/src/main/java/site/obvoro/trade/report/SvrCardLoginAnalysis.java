/*
 * Lists up to ten users, ranked by how many hours they were logged in yesterday, and only for
 * super users. process asks the central admin service for sessions whose login and logout dates
 * are both bounded to yesterday. It sorts them by login seconds, largest first, and copies the top
 * rows into a key/value set.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;

@CardGroup("it")
@Component
@Description("昨日登录人员统计（小时）")
@LastModified(main = "赵强", name = "赵强", date = "2024-03-13")
public class SvrCardLoginAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity> implements IVuiReportBar {
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 权限控制
        if (!handle.isSuperUser()) {
            // Any other user gets an error set with a message instead of data, and no remote call
            // is made.
            return new DataSet().setError().setMessage("仅管理员能查看本报表");
        }
        DataSet dataOut = new DataSet();
        dataOut.setMeta(true);
        dataOut.fields().add("key").setName("名称");
        dataOut.fields().add("value").setName("登录时长（小时）");
        // 昨日日期
        var yesterday = new FastDate().inc(Datetime.DateType.Day, -1);
        DataSet dataSet = AdminServices.TAppCurrentUser.userLoginSearchv2.callRemote(new CenterToken(handle),
                DataRow.of("loginDateFrom_", yesterday, "loginDateTo_", yesterday, "logoutDateFrom_", yesterday, "logoutDateTo_", yesterday)
        ).dataOut().setSort(new String[]{"login_second_ desc"});
        // Stops once dataOut holds ten rows or the source runs out; with fewer than ten sessions,
        // all of them are listed.
        while (dataSet.fetch() && dataOut.size() != 10) {
            // Seconds become hours rounded to two decimals, so 5400 seconds gives 1.5.
            double loginHours = Utils.roundTo(dataSet.getInt("login_second_") / 3600d, -2);// 登录时长（小时，保留两位小数）
            dataOut.append().setValue("key", dataSet.getString("UserName_")).setValue("value", loginHours);
        }
        return dataOut.setOk();
    }
}
