package site.obvoro.common.finance.cost;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.core.TBType;

/**
 * Moving-weighted-average costing, run after a bill became effective or was cancelled (its stock
 * already moved). A purchase (AB) or a return to the supplier (BG) moves the cost unit price
 * PartInfo.CostUP_ of its parts: (stock before x old cost + quantity x price) / stock after. A
 * sale or sales return (BC, BE, AG, AI) that became effective records the current cost unit price
 * on its lines (CostUP_).
 */
public class QueueCostPrice extends AbstractObjectQueue<CostPriceData> {

    @Override
    public boolean execute(IHandle handle, CostPriceData data) {
        String tbNo = data.getTbNo();
        // The bill type is the bill number with everything from its first digit removed, so
        // "AB2301" gives "AB".
        TBType tb = TBType.of(tbNo.replaceAll("[0-9].*$", ""));
        switch (tb) {
        case AB:
            updateCostUP(handle, tbNo, 1, data.getStatus());
            return true;
        case BG:
            updateCostUP(handle, tbNo, -1, data.getStatus());
            return true;
        case BC:
            // Only becoming effective records the price; a cancelled sale keeps the cost unit
            // price already on its lines.
            if (data.getStatus() == 1)
                recordCostUP(handle, tbNo, "TranB1B");
            return true;
        case BE:
        case AG:
        case AI:
            if (data.getStatus() == 1)
                recordCostUP(handle, tbNo, "TranB2B");
            return true;
        // Other bill types do not move the cost here and return false.
        default:
            return false;
        }
    }

    private void updateCostUP(IHandle handle, String tbNo, int direction, int status) {
        int pointUP = CostCalMethod.getPoint(handle);
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select ExRate_ from %s", "TranA2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        if (head.eof())
            return;
        // A rate of 0 is taken as 1, so a bill in the company's currency keeps its price.
        double exRate = head.getDouble("ExRate_") == 0 ? 1 : head.getDouble("ExRate_");

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select PartCode_,Num_,OriUP_ from %s", "TranA2B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.openReadonly();
        // stock change of each part on this bill not yet accounted for by the lines processed so far
        Map<String, Double> pending = new HashMap<>();
        // PartStock already holds this bill's move, so the whole bill's change of each part is
        // totalled first. A part on several lines can then be costed line by line from the stock
        // it had before.
        while (body.fetch())
            pending.merge(body.getString("PartCode_"),
                    body.getDouble("Num_") * direction * (status == 1 ? 1 : -1), Double::sum);
        // The lines are read a second time, now to cost each one in order.
        body.first();
        while (body.fetch()) {
            String partCode = body.getString("PartCode_");
            // the stock change that this run accounts for: effective adds the bill, cancelled takes it back
            double num = body.getDouble("Num_") * direction * (status == 1 ? 1 : -1);
            double price = body.getDouble("OriUP_") * exRate;
            // A zero quantity changes neither stock nor cost.
            if (num == 0)
                continue;

            MysqlQuery part = new MysqlQuery(handle);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            part.open();
            if (part.eof())
                continue;
            // Stock after this line is current stock less the changes of lines not yet costed.
            // Example: stock 100, one purchase with two lines of a part, 10 and 20, so pending is
            // 30. The first line gives 100 - 30 + 10 = 80 after and 70 before. The second gives
            // 100 - 20 + 20 = 100 after and 80 before.
            double stockAfter = stockOf(handle, partCode) - pending.get(partCode) + num;
            double stockBefore = stockAfter - num;
            pending.merge(partCode, -num, Double::sum);
            double oldCost = part.getDouble("CostUP_");
            double newCost;
            // With no stock before, the line's price becomes the cost; with none left after, the
            // old cost stays. Otherwise the cost is weighted: 70 at 5.00 plus 10 bought at 8.00
            // gives 430 / 80 = 5.375.
            if (stockBefore <= 0)
                newCost = price;
            else if (stockAfter <= 0)
                newCost = oldCost;
            else
                newCost = (stockBefore * oldCost + num * price) / stockAfter;
            part.edit();
            // Rounded by the company's cost setting from CostCalMethod.
            part.setValue("CostUP_", Utils.roundTo(newCost, pointUP));
            part.post();
        }
    }

    /**
     * Copies each part's current CostUP_ onto the bill lines; a line whose part is not in PartInfo
     * keeps its own value.
     */
    private void recordCostUP(IHandle handle, String tbNo, String table) {
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", table);
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.open();
        while (body.fetch()) {
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select CostUP_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", body.getString("PartCode_")).build();
            part.openReadonly();
            if (part.eof())
                continue;
            body.edit();
            body.setValue("CostUP_", part.getDouble("CostUP_"));
            body.post();
        }
    }

    private double stockOf(IHandle handle, String partCode) {
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select Stock_ from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.openReadonly();
        // A part with no PartStock row counts as stock 0.
        return stock.eof() ? 0 : stock.getDouble("Stock_");
    }

}
