package kd.mpscmm.msplan.business.custom.ext;

/**
 * 扩展点 MRP_CHECK_BOM_MATERIAL_MUSTINPUT：计划订单的 BOM 与展BOM日期是否必录
 */
public interface IIsCheckBomAndMaterialMustInput {

    /**
     * @return false 时 BOM 与展BOM日期不设为必录
     */
    Boolean isCheckBomAndMaterialMustInput();
}
