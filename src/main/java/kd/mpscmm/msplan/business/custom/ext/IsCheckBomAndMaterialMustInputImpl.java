/*
 * Default extension implementation under which BOM and BOM-explosion date are required input.
 */
package kd.mpscmm.msplan.business.custom.ext;

/**
 * 扩展点 MRP_CHECK_BOM_MATERIAL_MUSTINPUT 的默认实现：BOM 与展BOM日期必录
 */
public class IsCheckBomAndMaterialMustInputImpl implements IIsCheckBomAndMaterialMustInput {

    @Override
    public Boolean isCheckBomAndMaterialMustInput() {
        // Always TRUE.
        return Boolean.TRUE;
    }
}
