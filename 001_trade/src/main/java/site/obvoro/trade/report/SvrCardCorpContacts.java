/*
 * Counts the company's address book entries by Type_ for a pie card. If demo data exists, that
 * data is returned instead. Otherwise one grouped query over PH_Book is built, filtered by the
 * current corp number, with Type_ values excluded for each permission the user lacks. Three named
 * rows are then filled, one for each permission held. A final "其他" row takes whatever part of the
 * count the named rows did not cover.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.IVuiReportPie;

@Component
@Description(value = "企业通讯录统计")
@LastModified(main = "李四", name = "李四", date = "2024-03-13")
public class SvrCardCorpContacts extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> optSample = menuList.getSampleData(handle, "CardCorpContacts");

        if (optSample.isPresent()) {
            return optSample.get().setOk();
        }

        // 串联查询并执行查询
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Type_,count(*) as Count_ from %s", "PH_Book");
        SqlWhere tableWhere = query.addWhere();
        tableWhere.eq("CorpNo_", handle.getCorpNo());

        // Each permission flag is used twice: here it adds an exclusion to the WHERE clause, and
        // below it decides whether its named row is output.
        boolean sellExecute = new PassportRecord(handle, "sell.base.manage").isExecute();
        if (!sellExecute) {
            tableWhere.neq("Type_", "1");
        }

        boolean purchaseExecute = new PassportRecord(handle, "purchase.base.manage").isExecute();
        if (!purchaseExecute) {
            tableWhere.neq("Type_", "2");
        }

        boolean otherExecute = new PassportRecord(handle, "other.addressbook").isExecute();
        if (!otherExecute) {
            tableWhere.neq("Type_", "3").neq("Type_", "4");
        }

        // build() runs after every condition has been added and before "group by" is appended, so
        // the WHERE clause lands ahead of the grouping in the SQL text.
        tableWhere.build();

        query.add("group by Type_");
        query.openReadonly();

        // 定义输出
        DataSet dataOut = new DataSet();
        // These field names label the pie segments: key_ as 类型 and value_ as 数量.
        dataOut.setMeta(true);
        dataOut.fields().add("key_").setName("类型");
        dataOut.fields().add("value_").setName("数量");

        if (sellExecute) {
            // A type with no matching group row counts as 0 rather than being left out.
            dataOut.append().setValue("key_", "员工").setValue("value_",
                    query.locate("Type_", 0) ? query.getValue("Count_") : 0);
        }
        if (purchaseExecute) {
            dataOut.append().setValue("key_", "客户").setValue("value_",
                    query.locate("Type_", 1) ? query.getValue("Count_") : 0);
        }
        if (otherExecute) {
            dataOut.append().setValue("key_", "供应商").setValue("value_",
                    query.locate("Type_", 2) ? query.getValue("Count_") : 0);
        }

        // 其他
        int totalCount = query.records().stream().mapToInt(row -> row.getInt("Count_")).sum(); // 总量
        // The total minus the listed count feeds "其他". With all permissions held and grouped
        // counts 5, 3, 2 and 4 for types 0 to 3, the named rows take 10 and "其他" gets 14 - 10 = 4.
        // The row is added even when that value is 0.
        int listedCount = dataOut.records().stream().mapToInt(row -> row.getInt("value_")).sum(); // 已列出的量
        dataOut.append().setValue("key_", "其他").setValue("value_", totalCount - listedCount);

        return dataOut.setOk();
    }

}
