package kd.mpscmm.msplan.mrp.formplugin.pojo;

/**
 * 资源注册页面缓存 billDatas 中的一行数据源配置（JSON 对象；其字段不被读取）
 */
public class ResourceDataPOJO {
}
