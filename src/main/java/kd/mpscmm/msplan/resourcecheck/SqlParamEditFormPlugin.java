/*
 * Edit form for a data-fetch plugin setting that offers a test operation. Before the test runs, it
 * is cancelled with a tip unless the parameter type is fixed and a plugin class name is filled in.
 * After the operation, the named class is loaded and, if it extends AbstractSqlParamService,
 * instantiated so that the value from getParamValue can be shown. A class that is missing, does
 * not extend that type or cannot be instantiated produces an error notification instead.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;

/**
 * 取数插件设置界面表单插件
 */
public class SqlParamEditFormPlugin extends AbstractBillPlugIn {

  /**
   * 测试插件值
   */
  private static final String OP_TEST = "testplguinclassvalue";

  private static final Log logger = LogFactory.getLog(SqlParamEditFormPlugin.class);

  /**
   * 获取取数插件Class
   */
  private String getClassPlugin() {
    Object pluginclass = getModel().getValue("pluginclass");
    // Null becomes an empty string, so a single emptiness check covers both cases.
    return pluginclass == null ? "" : (String) pluginclass;
  }

  /**
   * 参数类型是否为固定参数
   */
  private boolean isFixParamType() {
    Object type = getModel().getValue("type");
    // An unset type counts as "A", the fixed type, so only an explicitly different value blocks
    // the test.
    return "A".equals(type == null ? "A" : (String) type);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    String key = ((AbstractOperate) e.getSource()).getOperateKey();
    // 当点击头部 测试插件 按钮时，判断参数类型，若参数类型非“固定参数”，提示“参数类型不为固定参数，不允许进行测试。”
    if (OP_TEST.equals(key)) {
      if (!isFixParamType()) {
        this.getView().showTipNotification(ResManager.loadKDString("参数类型不为“固定参数”，不允许进行测试。",
            "SqlParamEditFormPlugin_01", "mpscmm-msplan-formplugin"));
        // Cancelling stops the operation from running.
        e.setCancel(true);
        // Returns so that only one tip is shown when both checks would fail.
        return;
      }
      if (StringUtils.isEmpty(getClassPlugin())) {
        this.getView().showTipNotification(ResManager.loadKDString("未录入取数插件值，不允许进行测试。",
            "SqlParamEditFormPlugin_02", "mpscmm-msplan-formplugin"));
        e.setCancel(true);
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    String key = e.getOperateKey();
    if (OP_TEST.equals(key)) {
      String classPlugin = getClassPlugin();
      Object object;
      try {
        // 调用之后，提示“执行取数结果：xxx”
        Class<?> pluginType = Class.forName(classPlugin, false, SqlParamEditFormPlugin.class.getClassLoader());
        // The type is checked before instantiation, so a class of another type is never
        // constructed.
        if (AbstractSqlParamService.class.isAssignableFrom(pluginType)) {
          // Needs an accessible no-argument constructor; failures land in the catch below.
          object = pluginType.newInstance();
          Object value = ((AbstractSqlParamService) object).getParamValue();
          this.getView().showSuccessNotification(
              String.format(ResManager.loadKDString("执行取数结果：%1$s", "SqlParamEditFormPlugin_05",
                  "mpscmm-msplan-formplugin"), value));
        } else {
          this.getView().showErrorNotification(String.format(ResManager
              .loadKDString("取数插件未继承标准接口类：%1$s", "SqlParamEditFormPlugin_04",
                  "mpscmm-msplan-formplugin"),
              AbstractSqlParamService.class.getName()));
        }
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
        // The exception is logged, and only its message is shown to the user.
        logger.error(ex);
        this.getView().showErrorNotification(String
            .format(ResManager.loadKDString("执行插件发生错误：%1$s",
                "SqlParamEditFormPlugin_03", "mpscmm-msplan-formplugin"),
                ex.getMessage()));
      }
    }
  }
}
