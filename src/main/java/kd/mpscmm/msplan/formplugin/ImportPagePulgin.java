/*
 * Validates an uploaded Excel import template before handing it to a modal import form. `upload`
 * streams the first uploaded file through `ExcelReader`. It checks the title cell of row 0 against
 * the text that `putHeadValueToMap` picks from the "sign" parameter, records row 2's column
 * headers in `cellValue`, and stops at the first row past index 3. On success the page cache holds
 * the serialized headers and the file URL. `openImportPage` forwards these, with the caller's
 * sign, parentdnyid and nodeMessage parameters, to msplan_importing. Its close callback passes any
 * returned data to this form's parent and closes this form.
 */
package kd.mpscmm.msplan.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;

import org.apache.log4j.Logger;

public class ImportPagePulgin extends AbstractFormPlugin implements UploadListener {
    private static final Logger logger = Logger.getLogger(ImportPagePulgin.class);
    private static final String BTN_OK = "btnok";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_RESETFILE = "btnresetfile";
    private static final String BTN_UPLOAD = "btnupload";
    private static final String FILEPANEL = "filepanel";
    private static final String UPLOADPANEL = "uploadpanel";
    private static final String FILENAME = "filename";
    private static final String FILEPATH = "filepath";
    /**
     * Shared error text for every template-format failure: an empty or mismatched title row, or an
     * empty first cell in row 2.
     */
    private final String IMPORTSTARTPLUGIN_0 = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。",
	    "ImportPagePulgin_0", "mpscmm-msplan-formplugin", new Object[0]);

 /**
  * Expected title text keyed by column index; `putHeadValueToMap` only fills key 0.
  */
 private Map<Integer, String> headMap=new HashMap<>(8);
 /**
  * Column header text of row 2 mapped to its column index, so the import form can find columns by
  * header. With duplicate headers the last column wins.
  */
 private Map<String, Integer> cellValue=new HashMap<>(8);
    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
	// The upload image is not in this list: it reports through `upload` rather than `click`.
	this.addClickListeners(new String[] { BTN_OK,BTN_DOWNLOAD,BTN_RESETFILE});
	Image uploadButton = (Image) this.getControl(BTN_UPLOAD);
	uploadButton.addUploadListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
	// The file panel stays hidden until an upload has been validated; `upload` and the reset
	// button toggle it against the upload panel.
	this.getView().setVisible(Boolean.FALSE, new String[] { FILEPANEL });
    }

    @Override
    public void upload(UploadEvent evt) {
	Object[] urls = evt.getUrls();
	// Only the first URL is read when several files arrive at once.
	if (urls.length > 0) {
	    IFormView view = this.getView();
	    String url = (String) urls[0];
	    FileService service = FileServiceFactory.getAttachmentFileService();
	    Throwable throwable =null;
	    InputStream in = service.getInputStream(url);
	    // Loaded before reading starts, because the row-0 check compares against `headMap`.
	    putHeadValueToMap();
	    // Single-element array so the anonymous handler can set the flag that the catch and
	    // finally blocks read.
	    Boolean[] rowNums = { false };
	    ExcelReader excelReader = new ExcelReader();
	    try {
		excelReader.read(in, new SheetHandler() {

			@Override
			public void handleRow(ParsedRow row) {
			    // 获取行号
			    int rowNum = row.getRowNum();
			    if (rowNum == 0) {
				Map<Integer, String> data = row.getData();
				if (data.size() == 0) {
				    throw new KDBizException(IMPORTSTARTPLUGIN_0);
				}
				Iterator<Map.Entry<Integer, String>> iterator = data.entrySet().iterator();
				// Only the first entry is checked, which is normally column 0, the only key in
				// `headMap`.
				if (iterator.hasNext()) {
				    Map.Entry<Integer, String> mapEntry = iterator.next();
				    Integer key = mapEntry.getKey();
				    String value = mapEntry.getValue();
				    String headValue = headMap.get(key);
				    // A null `headValue` with a non-null cell value also fails here. For example,
				    // the "supplyorg" sign expects exactly the supply-network title text.
				    if (!value.equals(headValue))
					throw new KDBizException(IMPORTSTARTPLUGIN_0);
				}
			    } else if (rowNum == 2) {// 第三行首列
				Map<Integer, String> data = row.getData();
				// Row 2 must start with a non-empty cell; a missing column 0 is rejected just like
				// an empty row.
				if (data.size() == 0 || data.get(0) == null || data.get(0).isEmpty()) {
					throw new KDBizException(IMPORTSTARTPLUGIN_0);
				}
				else{
				    for (Map.Entry<Integer, String> mapEntry : data.entrySet()) {
					    Integer key = mapEntry.getKey();
					    String value = mapEntry.getValue();
					    cellValue.put(value, key);
					}
				}
				
			    } else if (rowNum > 3) {
				// Reaching any row after index 3 means there is data. The flag is set before
				// throwing so that the catch can tell this deliberate stop from a real failure.
				rowNums[0] = true;
				// The exception only aborts the rest of the read; its message is never shown,
				// because the catch returns when the flag is set.
				throw new KDBizException(ResManager.loadKDString("数据已存在，无需检查。","ImportPagePulgin_1", "mpscmm-msplan-formplugin", new Object[0]));

			    }
			}
		    });
	    } catch (Exception e) {
		throwable = e;
		// The `return` still runs the finally block, which shows the file panel and closes the
		// stream.
		if (rowNums[0])
		    return;
		else
		    throw new KDBizException(e.getMessage());
	    }

	    finally {
		// Reached after a deliberate stop: both the cached header map and the URL are needed later
		// by `openImportPage`.
		if (rowNums[0]) {// 解析到有效数据
		    view.setVisible(Boolean.TRUE, new String[] { FILEPANEL});
		    view.setVisible(Boolean.FALSE, new String[] { UPLOADPANEL });
		    getPageCache().put("cellValue",SerializationUtils.serializeToBase64(cellValue));
		    getPageCache().put("url", url);
		    IDataModel model = this.getModel();
		    // Keeps the text after the last slash: ".../dir/plan.xlsx" gives "plan.xlsx".
		    model.setValue(FILENAME, url.substring(url.lastIndexOf('/') + 1));
		    model.setValue(FILEPATH, url);
		} else if (throwable == null) {// 未解析到有效数据
		    this.getView().showErrorNotification(
			    ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "ImportPagePulgin_2", "mpscmm-msplan-formplugin", new Object[0]));
		}
		if (in != null) {
		    try {
			in.close();
		    } catch (IOException e1) {
			 logger.error(e1.getMessage());
		    }
		}
	    }
	}
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
	Control control=(Control) evt.getSource();
	String key =control.getKey();
	if(BTN_DOWNLOAD.equals(key)) {
	    openDownTemPage();
	}else if (BTN_RESETFILE.equals(key)) {
	    this.getModel().setValue(FILENAME, "");
	    this.getModel().setValue(FILEPATH, "");
	    this.getView().setVisible(Boolean.FALSE, new String[] { FILEPANEL });
	    this.getView().setVisible(Boolean.TRUE, new String[] {UPLOADPANEL });
	} else if (BTN_OK.equals(key)) {
	       String url = (String) this.getModel().getValue(FILEPATH);
		// FILEPATH is only set by a successful upload and is cleared by the reset button, so this
		// blocks opening the import form without a validated file.
		if (url == null || url.isEmpty()) {
		    throw new KDBizException(ResManager.loadKDString("请先上传数据。", "ImportPagePulgin_12", "mpscmm-msplan-formplugin", new Object[0]));
		}
	  openImportPage();
	}
}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Only the import form's callback is handled; closing the template download form does
        // nothing here.
        if ("importing".equals(actionId)) {
            if (returnData != null) {
    	          this.getView().returnDataToParent(returnData);
            }
    	        this.getView().close();
        }

    }

    /*
          导入页
     */

    private void openImportPage() {
	FormShowParameter formShowParameter = new FormShowParameter();
	formShowParameter.setFormId("msplan_importing");
	// Sends the Base64 header map and URL cached by `upload`; without a prior successful upload
	// these would be null.
	formShowParameter.setCustomParam("cellValue",this.getPageCache().get("cellValue"));
	formShowParameter.setCustomParam("url", this.getPageCache().get("url"));
	formShowParameter.setCustomParam("importtype", this.getModel().getValue("importtype"));
	formShowParameter.setCustomParam("sign",this.getSign());
	formShowParameter.setCustomParam("parentdnyid", this.getDny());
	formShowParameter.setCustomParam("nodeMessage", this.getNodeMessage());
	formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importing"));
        this.getView().showForm(formShowParameter);
    }
    
 

    private void openDownTemPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_downloadtemplate");
        formShowParameter.setCustomParam("sign", this.getSign());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "downloadtemplate"));
        this.getView().showForm(formShowParameter);
    }

    public String getSign() { 
        return  (String) this.getView().getFormShowParameter().getCustomParam("sign");
    }

    public String getDny() {
	return (String) this.getView().getFormShowParameter().getCustomParam("parentdnyid");
    }

    public String getNodeMessage() {
	return (String) this.getView().getFormShowParameter().getCustomParam("nodeMessage");
    }
    private void putHeadValueToMap() {
	// The expected title depends on the "sign" parameter and, for two of the signs, on whether the
	// user language is en-US. Any other sign expects the combined-table title.
	if ("supplyorg".equals(this.getSign())) {
	    if ("en-US".equals(Lang.get().getLangTag())) {
		headMap.put(0, "Multi organization supply demand relationship - supply network table " + "#" + "mrp_multiorgsupdem");
	    } else {
		headMap.put(0,
			ResManager.loadKDString("多组织供需关系-供应网络表 #mrp_multiorgsupdem", "ImportPagePulgin_13", "mpscmm-msplan-formplugin", new Object[0]));
	    }
	} else if ("stocksupply".equals(this.getSign())) {
	    if ("en-US".equals(Lang.get().getLangTag())) {
		headMap.put(0, "Multi organization supply demand relationship - inventory supply policy table " + "#" + "mrp_multiorgsupdem");
	    } else {
		headMap.put(0,
			ResManager.loadKDString("多组织供需关系-库存供应策略表 #mrp_multiorgsupdem", "ImportPagePulgin_14", "mpscmm-msplan-formplugin", new Object[0]));
	    }
	} else {
	    headMap.put(0, ResManager.loadKDString("多组织供需关系-供应网络表&库存供应策略表 #mrp_multiorgsupdem", "ImportPagePulgin_15", "mpscmm-msplan-formplugin",
		    new Object[0]));
	}
    }

}
