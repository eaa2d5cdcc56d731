/*
 * A Spring component for corp "240001" that adds a button to TSchPurPlan's execute footer;
 * clicking it calls the client-side function createPF().
 */
package site.obvoro.trade.custom.book240001;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.trade.forms.TSchPurPlan;

@Component
public class TSchPurPlan_240001_new implements TSchPurPlan.TSchPurPlan_executeImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void execute_addFooter(UIFooter footer) {
        footer.addButton("生成付款申请单", "javascript:createPF()");
    }
}
