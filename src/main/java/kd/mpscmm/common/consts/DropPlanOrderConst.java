package kd.mpscmm.common.consts;

/**
 * 计划订单投放日志常量
 */
public class DropPlanOrderConst {

    private DropPlanOrderConst() {
    }

    /**
     * 投放日志的投放状态：C 部分投放，D 投放成功，E 投放失败
     */
    public enum DropStatusEnum {
        C, D, E
    }
}
