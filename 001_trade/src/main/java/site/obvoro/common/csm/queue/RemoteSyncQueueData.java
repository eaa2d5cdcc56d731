/*
 * Carries one bill to a queue consumer: its source type, its data set and whether to apply or
 * cancel it. Each setter returns the object, so a message can be built in one chain.
 */
package site.obvoro.common.csm.queue;

import cn.cerc.db.core.DataSet;
import site.obvoro.common.core.TBType;

/**
 * 交给云仓帐套处理的单据资料：来源单别、单头单身资料，以及处理方式（生效或撤销）
 */
public class RemoteSyncQueueData {

    /** 处理方式 */
    public enum ConsumerType {
        /**
         * QueueUpdatePartStock posts Finish with the normal sign and Cancel with the reversed one.
         */
        Finish, Cancel
    }

    private ConsumerType consumerType;
    private TBType srcTB;
    /**
     * For QueueUpdatePartStock the head must hold TBDate_ and each row CWCode_, PartCode_ and
     * Num_.
     */
    private DataSet data;
    private String consumerCorpNo;

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public RemoteSyncQueueData setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
        return this;
    }

    public TBType getSrcTB() {
        return srcTB;
    }

    public RemoteSyncQueueData setSrcTB(TBType srcTB) {
        this.srcTB = srcTB;
        return this;
    }

    public DataSet getData() {
        return data;
    }

    public RemoteSyncQueueData setData(DataSet data) {
        this.data = data;
        return this;
    }

    /** 处理此资料的云仓帐套 */
    public String getConsumerCorpNo() {
        return consumerCorpNo;
    }

    public RemoteSyncQueueData setConsumerCorpNo(String consumerCorpNo) {
        this.consumerCorpNo = consumerCorpNo;
        return this;
    }
}
