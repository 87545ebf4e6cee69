package kd.mpscmm.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

    private PlanOrderConst() {
    }

    /**
     * 计划订单投放状态：A 未投放，B 投放中，C 部分投放，D 全部投放
     */
    public enum DropStatusEnum {
        A, B, C, D
    }
}
