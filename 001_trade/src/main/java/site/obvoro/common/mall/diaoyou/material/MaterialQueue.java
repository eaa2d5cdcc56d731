/*
 * Pairs the two material endpoints with the constants append and recycle, so callers queue a
 * document number without naming the endpoint; both go through MimrcMall.push.
 */
package site.obvoro.common.mall.diaoyou.material;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.mall.diaoyou.MimrcMall;

/**
 * 零售单的素材同步：生效时推送（append），撤销时回收（recycle）
 */
public enum MaterialQueue {
    append(MimrcMall.CMallUrlEnum.素材同步), recycle(MimrcMall.CMallUrlEnum.素材回收);

    private final MimrcMall.CMallUrlEnum api;

    MaterialQueue(MimrcMall.CMallUrlEnum api) {
        this.api = api;
    }

    /**
     * 将单据 tbNo 放入推送队列
     */
    public void push(IHandle handle, String tbNo) {
        MimrcMall.push(handle, api, tbNo);
    }
}
