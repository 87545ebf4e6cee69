/*
 * Imports an uploaded Excel sheet of organization supply settings into mrp_nodedetails records and
 * reports progress, successes and row errors in a dialog. When the form opens, afterCreateNewData
 * shows the title and row count, starts the progress bar and hands a Dealdata task to a one-thread
 * pool. That task loads lookup tables, splits the sheet into demand-organization blocks, validates
 * each block into a MultiorgsupdemPojo, and then saves the pojos as new or updated records. The
 * worker and the form share the outer class's per-import fields and the page-cache keys progress,
 * save, success, errorMessage, rowcount, time and nodeMessage. onProgress polls the progress key
 * and shows the success or failure panel once it reads 1. The buttons then return those cached
 * results to the parent form, or build an error workbook that repeats the source rows with each
 * message in a new first column.
 */
package kd.mpscmm.msplan.formplugin;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.common.dao.MultiorgsupdemPojo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 组织供需关系导入
 */
public class ImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Entity name used for every record this import queries, loads, creates and saves, including
     * the disabled copies and the lookups of existing demand organizations.
     */
    private static final String NODEDETAILS = "mrp_nodedetails";
    /**
     * Field name shared by the query filters and the saved records: enabled records have value
     * "1", while the pre-change copies made in saveData are set to 0.
     */
    private static final String ENABLE = "enable";
    /**
     * Key used to read record ids from loaded and saved DynamicObjects, which feed the add and
     * alreadycopy lists in the node message.
     */
    private static final String ID = "id";
    /**
     * Field that ties each record to the parent node given in the form's custom parameters; it
     * filters the existing-record queries and is written onto every record saved.
     */
    private static final String PARENTDNYID = "parentdnyid";
    /**
     * Pojo for the demand-organization block being validated. checkDemandOrgNumber creates a new
     * one at each block start and the check methods fill it. executeData adds it to the save list
     * only if the whole block passed, and multiorgsupdemAndDny keys on its id to mark it as an
     * update.
     */
    private MultiorgsupdemPojo saveIm;

    /**
     * Accepted supply-rule texts. A cell must equal one of them exactly after localization;
     * getSupplyValue then stores the first as code "1", the second as "2" and any other accepted
     * text as "3".
     */
    private List<String> supplyRuleList = Lists.newArrayList(ResManager.loadKDString("跨组织领料", "ImportingPlugin_0", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("跨组织调拨", "ImportingPlugin_1", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("跨组织入库", "ImportingPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
    /**
     * Accepted warehouse-range texts for the first row of a stock block. getStockSetup stores them
     * as "1", "2" and "3", and "1" makes checkStockSetUp skip the warehouse tab entirely.
     */
    private List<String> stocksetup = Lists.newArrayList(ResManager.loadKDString("全部仓库", "ImportingPlugin_3", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("指定仓库", "ImportingPlugin_4", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("排除指定仓库", "ImportingPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
    private static final Log logger = LogFactory.getLog(ImportingPlugin.class);


    /**
     * Entity of inventory types; getStockPkId fills stockTypeMap from it and setMuBaseData loads
     * stocktype values from it by id.
     */
    private static final String BD_INVTYPE = "bd_invtype";
    /**
     * Import mode read in getInitData from the importtype parameter. "new" rejects demand
     * organizations that already have a record and "override" requires one. Any other value
     * updates or creates as needed. "override" also makes every entry setter clear its collection,
     * even on a new object.
     */
    private String IMPORTTYPE = "";
    /**
     * Maps a field key such as demandorg.number to its column index. getInitData replaces it with
     * the deserialized cellValue parameter. getFieldCellValue returns an empty string for any key
     * that is absent, so a column missing from the mapping reads as blank on every row.
     */
    private Map<String, Integer> cellValue = new HashMap<String, Integer>(8);
    /**
     * Entity of inventory statuses, used like BD_INVTYPE but for stockStatusMap and the
     * stockstatus multi-basedata field.
     */
    private static final String BD_INVSTATUS = "bd_invstatus";
    /**
     * Page-cache key polled by onProgress; the worker writes 1 when it is done, whether it
     * finished normally or failed.
     */
    private static final String CACHEKEY_PROGRESS = "progress";
    //需求组织存在的实体
    private Map<String, Long> demandOrgNumberMap = new HashMap<String, Long>(8);
    //不可修改的需求组织实体
    private List<String> exitOrgNumber = new ArrayList<String>(8);
    //需求组织存在的实体
    private Map<String, Long> stockDemandOrgNumberMap = new HashMap<String, Long>(8);
    //供应组织存在的
    private List<String> supplyOrgNumberList = new ArrayList<String>(8);
    //特殊供应组织存在的
    private Map<String, List<String>> specialSupplyOrgNumberMap = new HashMap<String, List<String>>(8);
    //供应组织分类保存的名称
    private Map<String, String> supplyOrgTypeSaveMap = new HashMap<String, String>(8);
    //仓库优先级存在的
    private Map<String, String> priority = new HashMap<String, String>(8);
    //保存供需关系实体与实体的关系
    private Map<Long, Long> multiorgsupdemAndDny = new HashMap<Long, Long>(8);
    //存储某个组织下有哪些仓库
    private Map<String, Map<String, Long>> stockAndOrgMap = new HashMap<String, Map<String, Long>>(8);
    //存储某个仓库下有哪些仓位
    private Map<String, Map<String, Long>> stockAndStockIndexMap = new HashMap<String, Map<String, Long>>(8);
    //存在供需组织仓库仓位全部进行校验
    private Map<String, String> exitOrgAndstockAndStockIndexMap = new HashMap<String, String>(8);
    //存储不同的供应组织分类的所在的行
    private Map<String, String> supplyTypeMap = new HashMap<String, String>(8);
    //存储不同的库存类型
    private Map<String, Long> stockTypeMap = new HashMap<String, Long>(8);
    //存储不同的库存状态
    private Map<String, Long> stockStatusMap = new HashMap<String, Long>(8);
    //存储供应组织类型的编码和名称
    private Map<String, String> supplyOrgTypeNumberMap = new HashMap<String, String>(8);
    //所有的物料编码
    private Map<String, Long> allMaterialNumberMap = new HashMap<String, Long>(8);
    //已经存在的物料
    private List<String> exitMaterialNumberList = new ArrayList<String>(8);
    //其它物料组织与物料供应比例，等条件值
    private Map<String, String> otherscaleMap = new HashMap<String, String>(8);
    //供应组织分类对应的供应比例
    private Map<String, Map<BigDecimal, Integer>> supplyOrgTypeAndRatio = new HashMap<String, Map<BigDecimal, Integer>>(8);
    //需求组织行
    private Map<String, String> demandOrgMap = new HashMap<String, String>(8);
    //错误信息
    private Map<Integer, String> errorMessageMap = new HashMap<Integer, String>(8);
    //所有的组织编码
    private Map<String, Long> allOrgNumberMap = new HashMap<String, Long>(8);
    //供应组织比例
    private BigDecimal supplyratio = BigDecimal.ZERO;
    //是否校验默认供应，和引入仓库设置是否成功
    private boolean isCheckDeafaultSupply = true;
    //仓库
    private String stockNumber = "";
    //物料信息

    private String materialNumber = "";
    //需求组织
    private String demandOrgNumber = "";
    //供应组织
    private String supplyOrgNumber = "";
    //供应组织分类
    private String supplyOrgType = "";
    //需求组织行的行
    private int beginRow = 0;
    //最后一行的行数
    private int endRow = 0;
    //分录数据开始的行
    private int supplyTypeBeginRow = 0;
    //分录数据的结束行
    private int supplyTypeEndRow = 0;
    /**
     * Value of the sign parameter that selects the supply-network path: default supply, special
     * materials and supply-organization groups.
     */
    private static final String SUPPLYORG = "supplyorg";
    /**
     * Value of the sign parameter that selects the stock-supply-strategy path: transport period,
     * stock types and statuses, organization, warehouse and material tabs.
     */
    private static final String STOCKSUPPLY = "stocksupply";
    /**
     * Counts supply-organization groups within one block; it is appended to each group id in
     * supplyOrgTypeSaveMap so that repeated groups get distinct keys (group id 7 met twice gives
     * "7_1" and "7_2"). initData resets it for each block.
     */
    private int supplyBaseNum = 0;

    /**
     * Registers the buttons that click handles and makes this plugin the progress listener,
     * without which onProgress would never be called and the result panels would never appear.
     */
    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btndetails", "btnresult", "btnsuspend", "btncancel");
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    /**
     * 直接开始解析数据，不点击任何确认按钮
     * 保存
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Result panels and buttons start hidden; onProgress shows the right ones when the worker
        // reports completion.
        IFormView view = this.getView();
        view.setVisible(Boolean.valueOf(false), "failpanel", "successpanel", "buttonap", "btnok", "suspendpanel", "btncancel");
        ProgressBar progressBar = this.getControl("progressbarap");
        // A single-thread pool named after the page, so the one import task runs off the request
        // thread while the progress bar keeps polling.
        ThreadPool threadPool = ThreadPools.newFixedThreadPool("ImportingPlugin" + this.getView().getPageId(), 1);
        try {
            // setBillName parses the uploaded file synchronously to show its row count. If the
            // file is not a readable workbook, it throws here, the catch marks the bar as
            // interrupted, and the task is never submitted.
            this.setBillName();
            progressBar.start();
            // nodeMessage is copied into the page cache before the task starts, so the cancel and
            // details buttons can return it even if saveData never updates it.
            this.getPageCache().put("nodeMessage", (String) getView().getFormShowParameter().getCustomParam("nodeMessage"));
            // The request context is captured here on the request thread and handed to the task,
            // which sets it on its own thread before making any service call.
            Dealdata myTask = new Dealdata(RequestContext.get(), this.getView());
            threadPool.execute(myTask);
        } catch (Exception exception) {
            // Progress 100 with the localized "interrupted" text, followed by stop, ends polling
            // without a result panel.
            progressBar.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
            progressBar.stop();
            return;
        } finally {
            // The pool is closed on both paths, whether or not the task was submitted.
            threadPool.close();
        }
    }

    /**
     * Dispatches the three result buttons. Every branch returns nodeMessage to the parent, so the
     * parent keeps track of which records this session added or copied.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if (key.equals("btndetails")) {
            try {
                // Builds a copy of the source sheet, writes each cached row error into its first
                // column, and offers it for download under a title made from the uploaded file's
                // name.
                XSSFWorkbook errorBook = creatErrorBook();
                setErrorMessageToExcel(errorBook);
                String title = String.format(ResManager.loadKDString("错误信息——%s", "ImportingPlugin_8", "mpscmm-msplan-formplugin", new Object[0]), getExcelName());
                this.getView().getService(IClientViewProxy.class).addAction("download", writeFile(errorBook, title));
                Map<String, String> map = new HashMap<>(8);
                map.put("nodeMessage", this.getPageCache().get("nodeMessage"));
                this.getView().returnDataToParent(map);
                getView().close();
            } catch (Exception e) {
                // Any failure while rereading the file or writing the workbook is logged and shown
                // to the user as a business exception carrying the original message.
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        } else if ("btncancel".equals(key)) {
            Map<String, String> map = new HashMap<>(8);
            map.put("nodeMessage", this.getPageCache().get("nodeMessage"));
            this.getView().returnDataToParent(map);
            getView().close();
        } else if ("btnresult".equals(key)) {
            // Returns the full result (time, success count, serialized errors and URL) instead of
            // nodeMessage alone.
            putDataToParent();
        }
    }

    /**
     * Sends the cached results to the parent and closes the dialog. "faile" holds the
     * Base64-serialized map of row index to message exactly as executeData cached it, so the
     * parent has to deserialize it.
     */
    private void putDataToParent() {
        Map<String, String> map = new HashMap<>(8);
        map.put("time", this.getPageCache().get("time"));
        map.put("success", this.getPageCache().get("success"));
        map.put("faile", this.getPageCache().get("errorMessage"));
        map.put("url", this.getUrl());
        map.put("nodeMessage", this.getPageCache().get("nodeMessage"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 把错误信息放入到错误文件中
     *
     * @param errorBook 错误文件
     */
    private void setErrorMessageToExcel(XSSFWorkbook errorBook) {
        // The cached map is keyed by zero-based sheet row index. creatErrorBook made one error row
        // for every source row index and shifted every cell one column right, so each message
        // lands in the free first column of the row it describes.
        Map<Integer, String> map = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("errorMessage"));
        XSSFSheet errorSheet = errorBook.getSheetAt(0);
        CellStyle cellStyle = creatErrorBookCellStyle(errorBook);
        for (Map.Entry<Integer, String> mapEntry : map.entrySet()) {
            XSSFRow row = errorSheet.getRow(mapEntry.getKey());
            XSSFCell cell = row.getCell(0);
            // Source rows that were missing produce empty error rows with no cells, so column 0
            // may have to be created.
            if (cell == null) {
                cell = row.createCell(0);
            }
            cell.setCellStyle(cellStyle);
            row.getCell(0).setCellValue(mapEntry.getValue());
        }
    }

    /**
     * 错误信息得到文件名称
     *
     * @return String
     */
    private String getExcelName() {
        // Takes the last path segment of the upload URL, for example "tmp/abc/supply.xlsx" gives
        // "supply.xlsx"; a URL without "/" is returned whole.
        String[] split = getUrl().split("/");
        return split[split.length - 1];
    }

    /**
     * 设置错误文件单元格样式
     *
     * @param errorBook 错误文件
     * @return CellStyle
     */
    private CellStyle creatErrorBookCellStyle(XSSFWorkbook errorBook) {
        // Creates one shared style for all message cells, whose font uses color index 10.
        CellStyle style = errorBook.createCellStyle();
        XSSFFont font = errorBook.createFont();
        font.setColor((short) 10);
        style.setFont(font);
        return style;
    }

    /**
     * 获取url
     *
     * @return String
     */
    private String getUrl() {
        // Upload location passed by the opening form. The dialog rereads the file from it, the
        // worker opens it, and putDataToParent returns it.
        return (String) getView().getFormShowParameter().getCustomParam("url");
    }

    /**
     * 创建错误信息文件
     *
     * @return XSSFWorkbook
     */
    private XSSFWorkbook creatErrorBook() throws IOException {
        // Reopens the uploaded workbook from the attachment service and copies every row of its
        // first sheet, including the header rows, into a new single-sheet workbook.
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = service.getInputStream(getUrl());
        XSSFWorkbook xssFWorkbook = new XSSFWorkbook(in);
        XSSFSheet firstSheet = xssFWorkbook.getSheetAt(0);
        XSSFWorkbook errorBook = new XSSFWorkbook();
        XSSFSheet errorSheet = errorBook.createSheet();
        // POI column widths are in 1/256ths of a character, so 5000 is roughly 19 characters;
        // copyRow sets the same width on the other columns.
        errorSheet.setColumnWidth(0, 5000);
        for (int i = 0; i <= firstSheet.getLastRowNum(); i++) {
            XSSFRow row = firstSheet.getRow(i);
            XSSFRow errorRow = errorSheet.createRow(i);
            // Row index 2 gets the localized "error message" heading in the new first column,
            // above data that starts at row index 4.
            if (i == 2) {
                errorRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "ImportingPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
            }
            copyRow(errorRow, row, errorSheet);
        }
        return errorBook;
    }

    /**
     * 把原始excel的数值 复制到错误信息的excel
     *
     * @param errorxssfRow
     * @param row
     * @param errorSheet
     */
    private void copyRow(XSSFRow errorxssfRow, XSSFRow row, XSSFSheet errorSheet) {
        // A missing source row is left as an empty error row so that row indexes still line up
        // with the cached error keys.
        if (row == null) {
            return;
        }
        // getLastCellNum is one past the last cell index, or negative when the row has no cells,
        // so an empty row copies nothing.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            errorSheet.setColumnWidth(i, 5000);
            XSSFCell xssfCell = row.getCell(i);
            if (xssfCell != null) {
                // Each source cell moves one column to the right, leaving column 0 for the
                // message.
                XSSFCell newCell = errorxssfRow.createCell(i + 1);
                copyCell(xssfCell, newCell);
            }
        }
    }

    /**
     * Copies only string and numeric cells. Formulas, booleans and blanks are dropped. Numbers
     * become text, so 3.0 is written as "3" and a date cell becomes its serial number as text.
     */
    private void copyCell(XSSFCell xssfCell, XSSFCell newCell) {
        if (CellType.STRING.equals(xssfCell.getCellType()) || CellType.NUMERIC.equals(xssfCell.getCellType())) {
            if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
                newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
            } else newCell.setCellValue(xssfCell.getStringCellValue());
        }
    }

    /**
     * 把错误文件放入到缓存中
     *
     * @param wb       wb
     * @param fileName fileName
     * @return 返回url
     */
    public String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        // Serializes the workbook to memory, stores it in the temporary file cache under the given
        // name with a timeout argument of 10000, and returns the download URL that the click
        // handler passes to the client. Both streams are closed in finally, even if saving fails.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 设置导入中文案提示
     */
    private void setBillName() {
        // Sets the header text for the current sign and shows how many rows the file has.
        Label labelap4 = this.getControl("labelap4");
        String imTitle = getImTitle();
        labelap4.setText(ResManager.loadKDString(imTitle, "ImportingPlugin_9", "mpscmm-msplan-formplugin", new Object[0]));
        // A throwaway Dealdata is created only to reuse its getFirstSheet parsing. It throws a
        // business exception for anything that is not an xlsx workbook, and afterCreateNewData
        // catches that.
        Dealdata dealdata = new Dealdata(RequestContext.get(), getView());
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = service.getInputStream(getUrl());
        XSSFSheet firstSheet = dealdata.getFirstSheet(in);
        Label rowCount = this.getControl("rowcount");
        // getLastRowNum is the zero-based index of the last row, header rows included, so a sheet
        // with header rows 0–3 and data to row 9 shows 9.
        rowCount.setText(firstSheet.getLastRowNum() + "");
    }

    /**
     * Chooses the header text from the sign parameter; any sign other than the two known ones gets
     * the multi-organization message.
     */
    private String getImTitle() {
        String sign = (String) getView().getFormShowParameter().getCustomParam("sign");
        if (SUPPLYORG.equals(sign)) {
            return ResManager.loadKDString("数据正在导入供应网络。", "ImportingPlugin_9", "mpscmm-msplan-formplugin", new Object[0]);
        } else if (STOCKSUPPLY.equals(sign)) {
            return ResManager.loadKDString("数据正在导入库存供应策略，请稍候。", "ImportingPlugin_10", "mpscmm-msplan-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("数据正在导入多组织供需关系中，请稍候。", "ImportingPlugin_11", "mpscmm-msplan-formplugin", new Object[0]);
    }

    /**
     * Called repeatedly by the running progress bar. The worker's progress key is only ever 0 or
     * 1, so the bar shows 0 until the end and then 100.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        int progress = getProgress();
        ProgressBar progressBar = (ProgressBar) evt.getSource();
        // While still running, the label shows the latest data-row offset that executeData wrote
        // for rowcount.
        if (progress == 0) {
            Label rowCount = this.getControl("currentrow");
            rowCount.setText(this.getView().getPageCache().get("rowcount"));
        }
        evt.setProgress(progress * 100);
        if ((progress * 100 == 100)) {
            String errorMessage = this.getPageCache().get("errorMessage");
            if (errorMessage != null) {
                // The worker's error map is reloaded from the cache so the counts below match what
                // was serialized.
                errorMessageMap = SerializationUtils.deSerializeFromBase64(errorMessage);
            }
            // Key -1 is what executeData and saveData record when they hit an exception. It is
            // checked before the success count is parsed, so a failed run never reaches the parse
            // below.
            if (errorMessageMap.containsKey(-1)) {
                progressBar.stop();
                throw new KDBizException(ResManager.loadKDString("系统故障，请联系管理员。", "ImportingPlugin_57", "mpscmm-msplan-formplugin", new Object[0]));
            }
            this.getView().setVisible(Boolean.valueOf(false), "importpanel", "btnsuspend", "suspendpanel");
            this.getView().setVisible(Boolean.valueOf(true), "buttonap", "btncancel");
            // success is the number of blocks queued for saving, not a number of sheet rows.
            int row = Integer.parseInt(this.getPageCache().get("success"));
            if (row < 0) {
                row = 0;
            }
            // The failure count is the number of distinct rows with a message, which can exceed or
            // fall short of the number of rejected blocks.
            if (errorMessageMap.size() != 0) {
                Label success = this.getControl("success");
                Label fail = this.getControl("failed");
                success.setText("" + row);
                fail.setText("" + errorMessageMap.size());
                try {
                    this.getView().setVisible(Boolean.valueOf(true), "failpanel");
                    Map<String, Object> notHidden = new HashMap<String, Object>();
                    // Setting metadata "gr" to 1 on the panel appears alongside making it visible.
                    notHidden.put("gr", 1);
                    this.getView().updateControlMetadata("failpanel", notHidden);
                } catch (Exception e) {
                    progressBar.stop();
                    throw new KDBizException(e.getMessage());
                }
                progressBar.stop();
            } else {
                Label success = this.getControl("successall");
                success.setText("" + row);
                this.getView().setVisible(Boolean.valueOf(true), "successpanel");
                Map<String, Object> notHidden = new HashMap<String, Object>();
                notHidden.put("gr", 1);
                this.getView().updateControlMetadata("successpanel", notHidden);
                progressBar.stop();
            }
        }
    }

    /**
     * An absent or blank key counts as 0, so polling that starts before the worker writes anything
     * shows no progress.
     */
    private int getProgress() {
        String str = this.getPageCache().get(CACHEKEY_PROGRESS);
        return StringUtils.isBlank(str) ? 0 : Integer.parseInt(str);
    }

    /**
     * Runs the import on the pool thread. It reads and writes the outer plugin's per-import fields
     * directly, so one instance must handle only one import, and it talks to the form only through
     * the page cache. Its check methods share the convention that a failure sets
     * isCheckDeafaultSupply to false and records a message, and each later check returns early or
     * is skipped.
     */
    public class Dealdata implements Runnable {
        private RequestContext rc;
        private IFormView view;

        /**
         * The view is kept so the task can read the form's custom parameters and page cache after
         * afterCreateNewData has returned.
         */
        public Dealdata(RequestContext rc, IFormView view) {
            this.rc = rc;
            this.view = view;
        }

        @Override
        public void run() {
            // The captured context must be set before the service calls made in executeData and
            // saveData.
            RequestContext.set(this.rc);
            Long beginTime = TimeServiceHelper.getTimeStamp();
            // executeData must run first: it caches the "save" list and fills
            // multiorgsupdemAndDny, and saveData depends on both.
            executeData();
            saveData();
            // The end stamp gets 1000 added before "begin,end" is cached for putDataToParent.
            Long endtime = TimeServiceHelper.getTimeStamp() + 1000L;
            this.view.getPageCache().put("time", beginTime + "," + endtime);
        }

        /**
         * Turns the validated pojos into mrp_nodedetails records and saves them, tracking record
         * ids in the node message across imports. Existing records mapped in multiorgsupdemAndDny
         * are updated after a disabled copy of their earlier state is saved. Every other pojo
         * becomes a new record. Progress is set to 1 at the end, and on failure too.
         */
        private void saveData() {
            try {
                String save = ImportingPlugin.this.getPageCache().get("save");
                // No cached list means executeData failed before caching it, and it has already
                // set progress and recorded the error.
                if (save == null) {
                    return;
                }
                List<MultiorgsupdemPojo> saveData = SerializationUtils.deSerializeFromBase64(save);
                List<DynamicObject> list = new ArrayList<DynamicObject>(16);
                Map<Long, DynamicObject> nodedetail = new HashMap<Long, DynamicObject>(8);
                DynamicObject nodeDetailTemplate = ORM.create().newDynamicObject(NODEDETAILS);
                // Loads the existing records that executeData matched to pojos, keyed by their id
                // so each pojo can find its target record below.
                if (ImportingPlugin.this.multiorgsupdemAndDny.size() != 0) {
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.
                            load(ImportingPlugin.this.multiorgsupdemAndDny.values().toArray(), nodeDetailTemplate.getDataEntityType());
                    for (DynamicObject detail : dynamicObjects) {
                        nodedetail.put(detail.getLong(ID), detail);
                    }
                }
                String nodeMessage = this.getNodeMessage();
                Map<String, List<Long>> map;
                // The node message is a Base64-serialized map of id lists carried between the
                // parent and this dialog. It starts empty when the parent sent none.
                if (nodeMessage == null) {
                    map = new HashMap<String, List<Long>>(8);
                } else {
                    map = SerializationUtils.deSerializeFromBase64(nodeMessage);
                }

                // datachange is always reset to an empty list for this import.
                map.put("datachange", new ArrayList<Long>(8));
                // add holds ids of records saved by this session as new. alreadycopy holds ids of
                // existing records that already have a disabled copy. copyid holds the primary
                // keys of those copies.
                List<Long> add = map.get("add");
                if (add == null) {
                    add = new ArrayList<Long>();
                }
                List<Long> alreadycopy = map.get("alreadycopy");
                if (alreadycopy == null) {
                    alreadycopy = new ArrayList<Long>();
                }
                List<Long> copyid = map.get("copyid");
                if (copyid == null) {
                    copyid = new ArrayList<Long>();
                }
                boolean isNew = false;
                ORM orm = ORM.create();
                List<DynamicObject> dynList = new ArrayList<DynamicObject>(8);
                for (MultiorgsupdemPojo multiorgsupdemPojo : saveData) {
                    DynamicObject dynamicObject = null;
                    if (ImportingPlugin.this.multiorgsupdemAndDny.containsKey(multiorgsupdemPojo.getId())) {
                        dynamicObject = nodedetail.get(ImportingPlugin.this.multiorgsupdemAndDny.get(multiorgsupdemPojo.getId()));
                        // An existing record is copied at most once per session, before any of the
                        // setters below change it. The copy has enable 0, and records listed in
                        // add were created by the session, so they need no copy.
                        if (!add.contains(dynamicObject.getLong(ID))
                                && !alreadycopy.contains(dynamicObject.getLong(ID))) {
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newDyn = (DynamicObject) cloneUtils.clone(dynamicObject);
                            newDyn.set(ENABLE, 0);
                            dynList.add(newDyn);
                            alreadycopy.add(dynamicObject.getLong(ID));
                            map.put("alreadycopy", alreadycopy);
                        }
                    } else {
                        // Pojos with no matching existing record become new, empty mrp_nodedetails
                        // objects.
                        dynamicObject = getDynamicObjects(orm);
                        isNew = true;
                    }
                    // isNew is never reset within the loop, so in effect every pojo gets isNew
                    // equal to "no pojo maps to an existing record". When it is false, the entry
                    // setters clear their collections before refilling them.
                    if (ImportingPlugin.this.multiorgsupdemAndDny.size() != 0) {
                        isNew = false;
                    }
                    if (SUPPLYORG.equals(this.getSign())) {
                        setDefaultsupplyBase(dynamicObject, isNew, multiorgsupdemPojo);
                        setDefaultsupplyValue(dynamicObject, multiorgsupdemPojo, isNew);
                        setMaterialentryentity(dynamicObject, multiorgsupdemPojo, isNew);
                        setSupplyorgentryentity(dynamicObject, multiorgsupdemPojo, isNew);
                    } else if (STOCKSUPPLY.equals(this.getSign())) {
                        setStocksupplyBase(dynamicObject, isNew, multiorgsupdemPojo);
                        setStocksorgentrentryentity(dynamicObject, isNew, multiorgsupdemPojo);
                        setStocksetupentryentity(dynamicObject, isNew, multiorgsupdemPojo);
                        setMaterialsetup(dynamicObject, isNew, multiorgsupdemPojo);
                    }
                    list.add(dynamicObject);
                }
                if (dynList.size() != 0) {
                    // The copies are saved first, and their primary keys are appended to copyid so
                    // the parent can tell which records are disabled copies.
                    Object[] savedCopies = SaveServiceHelper.save(dynList.toArray(new DynamicObject[dynList.size()]));
                    for (Object savedCopy : savedCopies) {
                        copyid.add((Long) ((DynamicObject) savedCopy).getPkValue());
                    }
                    map.put("copyid", copyid);
                }
                if (list.size() != 0) {
                    Object[] savedObjects = SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
                    // Ids of saved records that were not copied are added to add, so a later
                    // import in the same session will not copy them.
                    for (DynamicObject dynamicObject : (DynamicObject[]) savedObjects) {
                        if (!alreadycopy.contains(dynamicObject.getLong(ID))) {
                            add.add(dynamicObject.getLong(ID));
                            map.put("add", add);
                        }
                    }
                    this.view.getPageCache().put("nodeMessage", SerializationUtils.serializeToBase64(map));
                    // For stock strategies the display entries are rebuilt from the saved entry
                    // rows, whose primary keys become orgsetid and stocksetupentryentityid. That
                    // is why this runs on the objects returned by the first save, and the second
                    // save persists the rebuilt rows.
                    if (!SUPPLYORG.equals(getSign())) {
                        DynamicObject[] dynamicObjects = new DynamicObject[savedObjects.length];
                        int i = 0;
                        for (DynamicObject dynamicObject : (DynamicObject[]) savedObjects) {
                            changOrAndStockToShowentity(dynamicObject, isNew);
                            dynamicObjects[i] = dynamicObject;
                            i++;
                        }
                        SaveServiceHelper.save(dynamicObjects);
                    }
                }
                this.setProgress(1);
            } catch (Exception ex) {
                logger.error(ex);
                // Key -1 makes onProgress stop and show the system-fault message instead of the
                // result panels.
                ImportingPlugin.this.errorMessageMap.put(-1, ex.toString());
                this.view.getPageCache().put("errorMessage", SerializationUtils.serializeToBase64(ImportingPlugin.this.errorMessageMap));
                this.setProgress(1);
            }
        }

        /**
         * 创建新的
         *
         * @param orm orm
         * @return DynamicObject
         */
        private DynamicObject getDynamicObjects(ORM orm) {
            return orm.newDynamicObject(NODEDETAILS);
        }

        /**
         * 设置物料设置页签中的实体值
         *
         * @param dynamicObject 动态对象
         * @param isNew         是否是新建关系
         */
        private void setMaterialsetup(DynamicObject dynamicObject, boolean isNew, MultiorgsupdemPojo multiorgsupdemPojo) {
            // Replaces or extends the special-material rows. In override mode, or whenever isNew
            // is false, the existing rows are cleared first, otherwise new rows are appended. Each
            // inner map is one row whose keys are field names written as they are.
            DynamicObjectCollection materialsetup = dynamicObject.getDynamicObjectCollection("materialsetup");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (materialsetup != null) {
                    materialsetup.clear();
                }
            }
            // A pojo without material rows leaves the collection as it is, cleared if the
            // condition above held.
            if (multiorgsupdemPojo.getMaterialsetup() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getMaterialsetup().entrySet()) {
                if (materialsetup == null) {
                    break;
                }
                DynamicObject newDny = materialsetup.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * Fills the warehouse-tab rows the same way as setMaterialsetup. checkStockSetUp never
         * sets this map when the range is "all warehouses", so in that case the collection is left
         * cleared or untouched.
         */
        private void setStocksetupentryentity(DynamicObject dynamicObject, boolean isNew, MultiorgsupdemPojo multiorgsupdemPojo) {
            DynamicObjectCollection stocksetupentryentity = dynamicObject.getDynamicObjectCollection("stocksetupentryentity");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (stocksetupentryentity != null) {
                    stocksetupentryentity.clear();
                }
            }
            if (multiorgsupdemPojo.getStocksetupentryentity() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getStocksetupentryentity().entrySet()) {
                if (stocksetupentryentity == null) {
                    break;
                }
                DynamicObject newDny = stocksetupentryentity.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * 设置组织设置分录中的值
         *
         * @param dynamicObject 动态对象
         * @param isNew         是否存在
         */
        private void setStocksorgentrentryentity(DynamicObject dynamicObject, boolean isNew, MultiorgsupdemPojo multiorgsupdemPojo) {
            // Fills the organization-tab rows from the maps built by checkStockOrg; the clearing
            // rule is the same as for the other entry setters.
            DynamicObjectCollection stocksorgentrentryentity = dynamicObject.getDynamicObjectCollection("stocksorgentrentryentity");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (stocksorgentrentryentity != null) {
                    stocksorgentrentryentity.clear();
                }
            }
            if (multiorgsupdemPojo.getStocksorgentrentryentity() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getStocksorgentrentryentity().entrySet()) {
                if (stocksorgentrentryentity == null) {
                    break;
                }
                DynamicObject newDny = stocksorgentrentryentity.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * 给基础资料赋值
         *
         * @param dynamicObject     动态对象
         * @param isNew             是否是新建的
         * @param multiorgsupdemPojo multiorgsupdemPojo
         */
        private void setStocksupplyBase(DynamicObject dynamicObject, boolean isNew, MultiorgsupdemPojo multiorgsupdemPojo) {
            // Writes the header fields of a stock-strategy record: demand organization id, parent
            // node, enabled flag, transport period, range code, and the type and status
            // multi-basedata lists.
            dynamicObject.set("stockdemandorg", multiorgsupdemPojo.getStockdemandorg());
            dynamicObject.set("parentdnyid", getDny());
            dynamicObject.set("enable", "1");
            dynamicObject.set("bodtime", multiorgsupdemPojo.getBodtime());
            setMuBaseData(dynamicObject, multiorgsupdemPojo.getStocktype(), "stocktype", isNew);
            setMuBaseData(dynamicObject, multiorgsupdemPojo.getStockstatus(), "stockstatus", isNew);
            dynamicObject.set("stocksetup", multiorgsupdemPojo.getStocksetup());
        }

        /**
         * 赋值供应组织设置页签中的值
         *
         * @param dynamicObject     动态对象
         * @param multiorgsupdemPojo multiorgsupdemPojo
         * @param isNew             是否
         */
        private void setSupplyorgentryentity(DynamicObject dynamicObject, MultiorgsupdemPojo multiorgsupdemPojo, boolean isNew) {
            // Writes the supply-organization group rows; each row map holds supplyorg,
            // supplyproportion, supplyrule and ssupplyorggroup as built by checkSpecialEntity.
            DynamicObjectCollection supplyorg = dynamicObject.getDynamicObjectCollection("supplyorgentryentity");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (supplyorg != null) {
                    supplyorg.clear();
                }
            }
            if (multiorgsupdemPojo.getSupplyOrgEntryentity() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getSupplyOrgEntryentity().entrySet()) {
                if (supplyorg == null) {
                    break;
                }
                DynamicObject newDny = supplyorg.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * 设置物料供应设置页签中的值
         *
         * @param dynamicObject     动态对象
         * @param multiorgsupdemPojo multiorgsupdemPojo
         */
        private void setMaterialentryentity(DynamicObject dynamicObject, MultiorgsupdemPojo multiorgsupdemPojo, boolean isNew) {
            // Writes the material rows of the supply-network record; each row holds materialnumber
            // and msupplyorggroup.
            DynamicObjectCollection materialsupply = dynamicObject.getDynamicObjectCollection("materialentryentity");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (materialsupply != null) {
                    materialsupply.clear();
                }
            }
            if (multiorgsupdemPojo.getMaterialEntryentity() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getMaterialEntryentity().entrySet()) {
                if (materialsupply == null) {
                    break;
                }
                DynamicObject newDny = materialsupply.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * 默认供应赋值基础页签
         *
         * @param dynamicObject     动态对象
         * @param isNew             是否新建的
         * @param multiorgsupdemPojo multiorgsupdemPojo
         */
        private void setDefaultsupplyBase(DynamicObject dynamicObject, boolean isNew, MultiorgsupdemPojo multiorgsupdemPojo) {
            // Header fields of a supply-network record. supplyorggrouptext_tag receives the Base64
            // text of the group-id-to-name map that checkCols serialized for this block.
            dynamicObject.set("demandorg", multiorgsupdemPojo.getDemandorg());
            dynamicObject.set("parentdnyid", this.getDny());
            dynamicObject.set("enable", "1");
            dynamicObject.set("supplyorggrouptext_tag", multiorgsupdemPojo.getSupplyorggrouptext());
        }

        /**
         * 主要设置默认供应中的分录值
         *
         * @param dynamicObject     动态对象
         * @param multiorgsupdemPojo multiorgsupdemPojo
         * @param isNew             是否是新建
         */
        private void setDefaultsupplyValue(DynamicObject dynamicObject, MultiorgsupdemPojo multiorgsupdemPojo, boolean isNew) {
            // Writes the default-supply rows; each row holds defaultsupplyorg, supplyratio and
            // defaultsupplyrule as validated by checkDeafaultSupplyCell.
            DynamicObjectCollection defaultsupply = dynamicObject.getDynamicObjectCollection("defaultsupply");
            if ("override".equals(IMPORTTYPE) || !isNew) {
                if (defaultsupply != null) {
                    defaultsupply.clear();
                }
            }
            if (multiorgsupdemPojo.getDefaultSupply() == null) {
                return;
            }
            for (Map.Entry<String, Map<String, Object>> mapEntry : multiorgsupdemPojo.getDefaultSupply().entrySet()) {
                if (defaultsupply == null) {
                    break;
                }
                DynamicObject newDny = defaultsupply.addNew();
                Map<String, Object> value = mapEntry.getValue();
                for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                    newDny.set(valueEntry.getKey(), valueEntry.getValue());
                }
            }
        }

        /**
         * 获取文件流，循环每一行，开始校验数据
         */
        private void executeData() {
            // Reads the workbook, validates block by block, and caches the outcome for saveData
            // and onProgress. The inner catch records any runtime failure under key -1 and sets
            // progress. The outer catch only logs a failure to close the stream.
            try (InputStream inputStream = getInputStream();) {
                try {
                    XSSFSheet firstSheet = getFirstSheet(inputStream);
                    // Lookups and the column map must be loaded before getDemandOrgRow, which
                    // reads cells through that column map.
                    getInitData();
                    getDemandOrgRow(firstSheet);
                    int lastRowNum = firstSheet.getLastRowNum();
                    List<MultiorgsupdemPojo> list = new ArrayList<MultiorgsupdemPojo>(8);
                    // Data rows start at sheet index 4; indexes 0–3 are the template header rows,
                    // and creatErrorBook labels index 2.
                    for (int i = 4; i <= lastRowNum; i++) {
                        XSSFRow row = firstSheet.getRow(i);
                        // Rows inside a failed block, and missing rows, are skipped.
                        if (isContinueRow(i) || (row == null)) continue;
                        // Validation starts only on the first row after the current block ends (or
                        // when no block is active). checkCols validates the whole block at once,
                        // so the remaining rows of the block are passed over here.
                        if ((ImportingPlugin.this.endRow == 0) || (i > ImportingPlugin.this.endRow)) {
                            ImportingPlugin.this.beginRow = 0;
                            ImportingPlugin.this.endRow = 0;
                            checkCols(row, firstSheet);
                            // The pojo is queued only if no check in the block failed. A rejected
                            // block leaves its messages in errorMessageMap and nothing to save.
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                list.add(ImportingPlugin.this.saveIm);
                            }
                        }
                        // The latest row offset from the first data row is published for the
                        // progress label; row index 10 gives "6".
                        this.view.getPageCache().put("rowcount", i - 4 + "");
                    }
                    // The save list and the counts are cached only after the whole sheet is
                    // processed, so onProgress reads consistent values once progress reaches 1.
                    this.view.getPageCache().put("save", SerializationUtils.serializeToBase64(list));
                    this.view.getPageCache().put("success", list.size() + "");
                    this.view.getPageCache().put("errorMessage", SerializationUtils.serializeToBase64(ImportingPlugin.this.errorMessageMap));
                    this.view.getPageCache().put("row", ImportingPlugin.this.demandOrgMap.size() + "");
                } catch (Exception ex) {
                    ImportingPlugin.this.errorMessageMap.put(-1, ex.toString());
                    this.view.getPageCache().put("errorMessage", SerializationUtils.serializeToBase64(ImportingPlugin.this.errorMessageMap));
                    this.setProgress(1);
                    logger.error(ex);
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        /**
         * 为了保证还存在下个组织时，中途报错后，再进行填写下一个组织时，给与重新填写的入口；强制性校验未处理异常的行
         *
         * @param i i
         * @return boolean
         */
        private boolean isContinueRow(int i) {
            // Returns true for rows still inside a block that failed validation. On the first row
            // past such a block it clears the failure flag and the block bounds so the next demand
            // organization starts fresh. Example: a block spanning rows 10–15 fails, so rows 11–15
            // are skipped and row 16 resets the state.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                if (ImportingPlugin.this.endRow >= i) {
                    return true;
                } else {
                    ImportingPlugin.this.isCheckDeafaultSupply = true;
                    ImportingPlugin.this.beginRow = 0;
                    ImportingPlugin.this.endRow = 0;
                    ImportingPlugin.this.demandOrgNumber = "";
                }
            }
            return false;
        }

        /**
         * Per-block reset of duplicate lists, priority map, ratio sum and group counter. Without
         * it a supply organization or material used in one block would be reported as a duplicate
         * in the next.
         */
        private void initData(){
            ImportingPlugin.this.supplyOrgNumberList = new ArrayList<String>(8);
            ImportingPlugin.this.exitMaterialNumberList = new ArrayList<String>(8);
            ImportingPlugin.this.exitOrgAndstockAndStockIndexMap = new HashMap<>(8);
            ImportingPlugin.this.supplyOrgTypeAndRatio = new HashMap<>(8);
            ImportingPlugin.this.priority = new HashMap<>(8);
            ImportingPlugin.this.supplyratio = BigDecimal.ZERO;
            ImportingPlugin.this.supplyBaseNum = 0;
        }
        /**
         * 开始校验供应组织和默认供应页签的数据是否正确
         *
         * @param row row
         */
        private void checkCols(XSSFRow row, XSSFSheet firstSheet) {
            // checkDemandOrgNumber sets beginRow and endRow when this row starts a block for a
            // known organization. The tab checks run only when beginRow equals this row, and they
            // read every row of the block by index.
            checkDemandOrgNumber(row, firstSheet);
            if (ImportingPlugin.this.beginRow == row.getRowNum()) {
                initData();
                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                    //设置默认供应
                    if (SUPPLYORG.equals(this.getSign())) {
                        checkDeafaultSupply(firstSheet);
                        // The ratio sum and the supply-organization list are cleared between tabs
                        // because the group tab keeps its own total and its own duplicate
                        // tracking.
                        ImportingPlugin.this.supplyratio = BigDecimal.ZERO;
                        ImportingPlugin.this.supplyOrgNumberList = new ArrayList<String>();
                        checkSpecialEntity(firstSheet);
                        // Group ids and names collected by checkSpecialEntity are stored on the
                        // pojo as one Base64 string for setDefaultsupplyBase.
                        ImportingPlugin.this.saveIm.setSupplyorggrouptext(
                                SerializationUtils.serializeToBase64(ImportingPlugin.this.supplyOrgTypeSaveMap));
                    }
                    //设置库存相关信息
                    else if (STOCKSUPPLY.equals(this.getSign())) {
                        // Order matters: checkStockOrg fills supplyOrgNumberList, which the
                        // warehouse tab's stockorg check requires, and chenckStocksetup sets the
                        // range code that checkStockSetUp reads before doing anything else.
                        checkbodTime(firstSheet);
                        // The row-number argument only selects the field: 3 reads stock type into
                        // stocktype, 5 reads stock status into stockstatus.
                        checkStocType(firstSheet, 3, ImportingPlugin.this.stockTypeMap);
                        checkStocType(firstSheet, 5, ImportingPlugin.this.stockStatusMap);
                        checkStockOrg(firstSheet);
                        chenckStocksetup(firstSheet);
                        checkStockSetUp(firstSheet);
                        checkStockMaterial(firstSheet);
                    }
                    if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                        return;
                    }
                }
            }
        }

        /**
         * 检验运输周期是不是合理
         *
         * @param firstSheet 当前行
         */
        private void checkbodTime(XSSFSheet firstSheet) {
            // Only the first row of the block is read. Blank gives 0, and an integer in [0,1000]
            // is stored. Any other number fails the block with a message on beginRow. Text that is
            // not an integer, such as "2.5", silently becomes 0.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                XSSFRow row = firstSheet.getRow(i);
                String cellValue = getFieldCellValue(row, "bodtime");
                if (i == ImportingPlugin.this.beginRow) {
                    if (cellValue.isEmpty()) {
                        ImportingPlugin.this.saveIm.setBodtime(0);
                    } else {
                        try {
                            int bodTime = Integer.parseInt(cellValue);
                            if (0 <= bodTime && bodTime <= 1000) {
                                ImportingPlugin.this.saveIm.setBodtime(bodTime);
                            } else {
                                errorMessage = ResManager.loadKDString("运输周期请填写[0,1000]范围内的整数。", "ImportingPlugin_58", "mpscmm-msplan-formplugin", new Object[0]);
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            }
                        } catch (Exception ex) {
                            ImportingPlugin.this.saveIm.setBodtime(0);
                        }
                    }
                }
            }
            recordErroTip(ImportingPlugin.this.beginRow, errorMessage);
        }

        /**
         * 检验特殊实体的值
         *
         * @param firstSheet 表头
         */
        private void checkSpecialEntity(XSSFSheet firstSheet) {
            // Validates the group tab of a supply-network block. supplyTypeMap splits the block
            // into groups that each start at a row with a group number. On a group's first row,
            // the group, material, supply organization, ratio and rule are all checked. Later rows
            // of the group may fill the material columns, the supply columns, or both. Each
            // group's ratios must add up to exactly 1. Results go into two row maps keyed by
            // offset from beginRow.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            int errorRow = 0;
            int manullRow = 0;
            int sunullRow = 0;
            Map<String, Map<String, Object>> map_ma = new HashMap<>(8);
            Map<String, Map<String, Object>> map_su = new HashMap<>(8);
            ImportingPlugin.this.supplyOrgTypeSaveMap = new HashMap<>();
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                    break;
                }
                Map<String, Object> valueMap_ma = new HashMap<String, Object>(8);
                Map<String, Object> valueMap_su = new HashMap<String, Object>(8);
                XSSFRow row = firstSheet.getRow(i);
                String supplyBaseCellValue = getFieldCellValue(row, "supplyorggroupbase.number");
                String materialCellValue = getFieldCellValue(row, "materialnumber.number");
                String orgCelllValue = getFieldCellValue(row, "supplyorg.number");
                String ratioCellValue = getFieldCellValue(row, "supplyproportion");
                String ruleCellValue = getFieldCellValue(row, "supplyrule");

                // With no group numbers anywhere in the block, the tab must be entirely blank; any
                // material, organization, ratio or rule value fails the block at beginRow.
                if (ImportingPlugin.this.supplyTypeMap.size() == 0) {
                    if (!materialCellValue.isEmpty() || !orgCelllValue.isEmpty() || !ratioCellValue.isEmpty() || !ruleCellValue.isEmpty()) {
                        errorMessage = ResManager.loadKDString("供应组织分类不能为空。", "ImportingPlugin_12", "mpscmm-msplan-formplugin", new Object[0]);
                        errorRow = ImportingPlugin.this.beginRow;
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } else {
                    // On a row past the current group (or before any group), per-group state is
                    // cleared and the range is looked up. The lookup only finds a range when this
                    // row is where a group starts, because the keys are "number_startRow".
                    if (ImportingPlugin.this.supplyTypeBeginRow == 0 || i > ImportingPlugin.this.supplyTypeEndRow) {
                        ImportingPlugin.this.supplyOrgType = "";
                        ImportingPlugin.this.supplyOrgNumber = "";
                        ImportingPlugin.this.materialNumber = "";
                        ImportingPlugin.this.supplyratio = BigDecimal.ZERO;
                        ImportingPlugin.this.supplyOrgNumberList = new ArrayList<String>();
                        ImportingPlugin.this.specialSupplyOrgNumberMap = new HashMap<>();
                        getSupplyTypeRnageRow(supplyBaseCellValue, i);
                        manullRow = 0;
                        sunullRow = 0;
                    }
                    if (i <= ImportingPlugin.this.supplyTypeEndRow) {
                        if (i == ImportingPlugin.this.supplyTypeBeginRow) {
                            ImportingPlugin.this.supplyOrgType = supplyBaseCellValue;
                            ImportingPlugin.this.supplyBaseNum ++;
                            // supplyOrgTypeNumberMap values are "id,name"; the id goes into the
                            // row maps and the name into supplyOrgTypeSaveMap under "id_count".
                            if (!ImportingPlugin.this.supplyOrgTypeNumberMap.containsKey(ImportingPlugin.this.supplyOrgType)) {
                                errorMessage = ResManager.loadKDString("供应组织分类不存在当前供应组织分类编码。", "ImportingPlugin_41", "mpscmm-msplan-formplugin", new Object[0]);
                                errorRow = i;
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            } else {
                                valueMap_ma.put("msupplyorggroup", ImportingPlugin.this.supplyOrgTypeNumberMap.get(ImportingPlugin.this.supplyOrgType).split(",")[0]);
                                ImportingPlugin.this.supplyOrgTypeSaveMap.put(ImportingPlugin.this.supplyOrgTypeNumberMap.get(supplyBaseCellValue).split(",")[0] + "_"+ImportingPlugin.this.supplyBaseNum,
                                        ImportingPlugin.this.supplyOrgTypeNumberMap.get(supplyBaseCellValue).split(",")[1]);
                            }
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                checkMaterialNumber(materialCellValue, i, valueMap_ma, "materialnumber");
                            }
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                checkSupplyOrgNumber(orgCelllValue, i, valueMap_su, "supplyorg");
                            }
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                checkSupplyRatio(ratioCellValue, i, valueMap_su, "supplyproportion");
                            }
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                checkSupplyRule(ruleCellValue, i, valueMap_su, "supplyrule");
                            }
                            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                valueMap_su.put("ssupplyorggroup", ImportingPlugin.this.supplyOrgTypeNumberMap.get(ImportingPlugin.this.supplyOrgType).split(",")[0]);
                                map_ma.put((i - ImportingPlugin.this.beginRow) + "", valueMap_ma);
                                map_su.put((i - ImportingPlugin.this.beginRow) + "", valueMap_su);
                            }
                        } else {
                            // After the first row, a blank material cell is remembered as
                            // manullRow, and materialNumber is cleared. A later blank cell fails
                            // the block, reported at manullRow, only if a material was read after
                            // that first blank. For example, material, blank, material, blank
                            // fails at the first blank.
                            if (materialCellValue.isEmpty()) {
                                if (manullRow == 0) {
                                    ImportingPlugin.this.materialNumber = "";
                                    manullRow = i;
                                } else if (!ImportingPlugin.this.materialNumber.isEmpty()) {
                                    errorMessage = ResManager.loadKDString("物料编码不能为空。", "ImportingPlugin_109", "mpscmm-msplan-formplugin", new Object[0]);
                                    errorRow = manullRow;
                                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                                }
                            } else {
                                checkMaterialNumber(materialCellValue, i, valueMap_ma, "materialnumber");
                                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                    valueMap_ma.put("msupplyorggroup", ImportingPlugin.this.supplyOrgTypeNumberMap.get(ImportingPlugin.this.supplyOrgType).split(",")[0]);
                                    map_ma.put((i - ImportingPlugin.this.beginRow) + "", valueMap_ma);
                                }
                            }
                            // The supply columns follow the same blank-row rule as the material
                            // column, using sunullRow and supplyOrgNumber.
                            if (orgCelllValue.isEmpty() && ratioCellValue.isEmpty() && ruleCellValue.isEmpty()) {
                                if (sunullRow == 0) {
                                    ImportingPlugin.this.supplyOrgNumber = "";
                                    sunullRow = i;
                                } else if (!ImportingPlugin.this.supplyOrgNumber.isEmpty()) {
                                    errorMessage = ResManager.loadKDString("供应组织设置页签中供应组织编码不能为空。", "ImportingPlugin_102", "mpscmm-msplan-formplugin", new Object[0]);
                                    errorRow = sunullRow;
                                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                                }
                            } else {
                                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                    checkSupplyOrgNumber(orgCelllValue, i, valueMap_su, "supplyorg");
                                }
                                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                    checkSupplyRatio(ratioCellValue, i, valueMap_su, "supplyproportion");
                                }
                                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                    checkSupplyRule(ruleCellValue, i, valueMap_su, "supplyrule");
                                }
                                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                                    valueMap_su.put("ssupplyorggroup", ImportingPlugin.this.supplyOrgTypeNumberMap.get(ImportingPlugin.this.supplyOrgType).split(",")[0]);
                                    map_su.put((i - ImportingPlugin.this.beginRow) + "", valueMap_su);
                                }
                            }
                        }
                    }
                    // Totals above 1 are already rejected by checkSupplyRatio; at the group's last
                    // row a total below 1 fails too. For example, 0.6 and 0.3 end at 0.9 and are
                    // reported on that last row.
                    if (i == ImportingPlugin.this.supplyTypeEndRow && ImportingPlugin.this.supplyratio.compareTo(BigDecimal.ONE) < 0 && ImportingPlugin.this.isCheckDeafaultSupply) {
                        recordErroTip(i, ResManager.loadKDString("供应组织设置的供应比例不等于1。", "ImportingPlugin_106", "mpscmm-msplan-formplugin", new Object[0]));
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                }
                // errorMessage keeps its last value across iterations, so the same message is
                // written again on later passes until the loop breaks on the failure flag.
                recordErroTip(errorRow, errorMessage);
            }
            ImportingPlugin.this.saveIm.setMaterialEntryentity(map_ma);
            ImportingPlugin.this.saveIm.setSupplyOrgEntryentity(map_su);
        }

        /**
         * Sets the current group bounds from a "begin,end" value, for example "12,15"; when no
         * range starts at this row, the previous bounds are left unchanged.
         */
        private void getSupplyTypeRnageRow(String cellValue, int i) {
            String rnageRow = ImportingPlugin.this.supplyTypeMap.get(cellValue + "_" + i);
            if (rnageRow != null && rnageRow.contains(",")) {
                ImportingPlugin.this.supplyTypeEndRow = Integer.parseInt(rnageRow.split(",")[1]);
                ImportingPlugin.this.supplyTypeBeginRow = Integer.parseInt(rnageRow.split(",")[0]);
            }
        }

        /**
         * 设置物料供应设置页签实体的值
         *
         * @param firstSheet 页签
         */
        private void checkStockMaterial(XSSFSheet firstSheet) {
            // Validates the optional special-material tab of a stock block. If the first row is
            // entirely blank, the tab is treated as empty. Otherwise rows are validated until the
            // first fully blank row. Any content after that blank fails the block with a message
            // recorded at the blank row.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            int nullRow = 0;
            // Priorities are tracked separately for this tab; the shared map is cleared here so
            // warehouse-tab priorities do not clash with material-tab ones.
            ImportingPlugin.this.priority = new HashMap<String, String>();
            Map<String, Map<String, Object>> map1 = new HashMap<>(8);
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                Map<String, Object> valueMap = new HashMap<>(8);
                XSSFRow row = firstSheet.getRow(i);
                String materielCellValue = getFieldCellValue(row, "materiel.number");
                String materialorgCellValue = getFieldCellValue(row, "materialorg.number");
                String stockCellValue = getFieldCellValue(row, "stock.number");
                String stockindexsCellValue = getFieldCellValue(row, "stockindexs.number");
                String prioritylevelcellValue = getFieldCellValue(row, "prioritylevel");
                String stockratioCellValue = getFieldCellValue(row, "stockratio");
                if (i == ImportingPlugin.this.beginRow) {
                    if (materielCellValue.isEmpty() && materialorgCellValue.isEmpty() && stockCellValue.isEmpty() && stockindexsCellValue.isEmpty() && prioritylevelcellValue.isEmpty() && stockratioCellValue.isEmpty()) {
                        nullRow = ImportingPlugin.this.beginRow;
                    } else {
                        checkOrgAndMaterial(materielCellValue, materialorgCellValue, stockCellValue, stockindexsCellValue, prioritylevelcellValue, stockratioCellValue, valueMap, i, map1);
                    }
                } else {
                    if (nullRow == 0) {
                        if (materielCellValue.isEmpty() && materialorgCellValue.isEmpty() && stockCellValue.isEmpty() && stockindexsCellValue.isEmpty() && prioritylevelcellValue.isEmpty() && stockratioCellValue.isEmpty()) {
                            nullRow = i;
                        } else {
                            checkOrgAndMaterial(materielCellValue, materialorgCellValue, stockCellValue, stockindexsCellValue, prioritylevelcellValue, stockratioCellValue, valueMap, i, map1);
                        }
                    } else {
                        if (!materielCellValue.isEmpty() || !materialorgCellValue.isEmpty() || !stockCellValue.isEmpty() || !stockindexsCellValue.isEmpty() || !prioritylevelcellValue.isEmpty() || !stockratioCellValue.isEmpty()) {
                            errorMessage = ResManager.loadKDString("物料编码不能为空。", "ImportingPlugin_109", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        }
                    }
                }
            }
            // The row map is stored even when a check failed; a failed block's pojo is never
            // saved, so partial maps go nowhere.
            ImportingPlugin.this.saveIm.setMaterialsetup(map1);
            recordErroTip(nullRow, errorMessage);
        }

        /**
         * 校验特殊物料供应设置的一行
         *
         * @param materialcellValue 物料信息
         * @param orgCellValue      供应组织
         * @param stockCellValue    仓库
         * @param stockIndexcellValue           仓位
         * @param prioritycellValue 优先级
         * @param stockratiocellValue    可供比例
         * @param valueMap          对应的值
         * @param i                 行
         * @param map               map
         */
        private void checkOrgAndMaterial(String materialcellValue, String orgCellValue, String stockCellValue,
                                         String stockIndexcellValue, String prioritycellValue, String stockratiocellValue,
                                         Map<String, Object> valueMap, int i, Map<String, Map<String, Object>> map) {
            // Order matters: the material sets materialNumber and the organization sets
            // supplyOrgNumber. checkStock uses that organization to find the warehouse and sets
            // stockNumber. The location, priority and ratio checks then read all three.
            checkStockMaterialNumber(materialcellValue, i, valueMap, "materiel");
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkMaterialOrgNumber(orgCellValue, i, valueMap, "materialorg");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStock(stockCellValue, i, valueMap, "stock");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockIndex(stockIndexcellValue, i, valueMap, "stockindexs");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockSetPriority(prioritycellValue, i, valueMap, "prioritylevel");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockscale(stockratiocellValue, i, valueMap, "stockratio");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                map.put((i - ImportingPlugin.this.beginRow) + "", valueMap);
            }
        }

        /**
         * 校验物料供应设置中的供应组织
         *
         * @param cellValue 组织编码值
         * @param i 行
         * @param valueMap 对应的值
         * @param materialorg 对应的filed
         */
        private void checkMaterialOrgNumber(String cellValue, int i, Map<String, Object> valueMap, String materialorg) {
            // The stock organization must exist among enabled organization units. Unlike the
            // warehouse tab, it does not have to appear on the organization tab. It becomes
            // supplyOrgNumber for the warehouse lookup that follows.
            if(!ImportingPlugin.this.isCheckDeafaultSupply){
                return;
            }
            String errorMessage = null;
            if (cellValue.isEmpty()) {
                errorMessage = ResManager.loadKDString("特殊物料供应设置页签中的物料编码不为空时，库存组织编码不允许为空。", "ImportingPlugin_17", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else if (!ImportingPlugin.this.allOrgNumberMap.containsKey(cellValue)) {
                errorMessage = ResManager.loadKDString("特殊物料供应设置页签中的库存组织编码不存在，请确认业务单元中存在该组织。", "ImportingPlugin_107", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                ImportingPlugin.this.supplyOrgNumber = cellValue;
                valueMap.put(materialorg, ImportingPlugin.this.allOrgNumberMap.get(cellValue));
            }
            recordErroTip(i, errorMessage);
        }

        /**
         * 校验仓库设置
         *
         * @param firstSheet 页签
         */
        private void chenckStocksetup(XSSFSheet firstSheet) {
            // Reads only the first row of the block. The range is required and must equal one of
            // the three stocksetup texts, whose code is stored on the pojo.
            if(!ImportingPlugin.this.isCheckDeafaultSupply){
                return;
            }
            String errorMessage = null;
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                XSSFRow row = firstSheet.getRow(i);
                String stocksetupcellValue = getFieldCellValue(row, "stocksetup");
                if (i == ImportingPlugin.this.beginRow) {
                    if (!stocksetupcellValue.isEmpty()) {
                        if (!ImportingPlugin.this.stocksetup.contains(stocksetupcellValue)) {
                            errorMessage = ResManager.loadKDString("仓库设置页签中不存在当前仓库运算范围。", "ImportingPlugin_19", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        } else {
                            String stockSetup = getStockSetup(stocksetupcellValue);
                            ImportingPlugin.this.saveIm.setStocksetup(stockSetup);
                        }
                    } else {
                        errorMessage = ResManager.loadKDString("仓库设置页签中仓库运算范围不能为空。", "ImportingPlugin_70", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                }
            }
            recordErroTip(ImportingPlugin.this.beginRow, errorMessage);
        }

        /**
         * Any text other than the first two accepted range texts maps to "3"; chenckStocksetup
         * calls this only after checking that the text is one of the three.
         */
        private String getStockSetup(String cellValue) {
            if (ResManager.loadKDString("全部仓库", "ImportingPlugin_3", "mpscmm-msplan-formplugin", new Object[0]).equals(cellValue)) {
                return "1";
            } else if (ResManager.loadKDString("指定仓库", "ImportingPlugin_4", "mpscmm-msplan-formplugin", new Object[0]).equals(cellValue)) {
                return "2";
            } else
                return "3";

        }

        /**
         * 仓库设置校验
         *
         * @param firstSheet 页签
         */
        private void checkStockSetUp(XSSFSheet firstSheet) {
            // Validates the warehouse tab of a stock block unless the range code is "1". The first
            // row is always validated, so a blank organization there fails. Later rows are
            // validated until the first fully blank row, and any content after that blank fails
            // the block at the blank row.
            if(!ImportingPlugin.this.isCheckDeafaultSupply){
                return;
            }
            if ("1".equals(ImportingPlugin.this.saveIm.getStocksetup())) {
                return;
            }
            int nullRow = 0;
            String errorMessage = null;
            // Priorities on this tab are tracked apart from the organization tab, so the map is
            // cleared before the rows are read.
            ImportingPlugin.this.priority = new HashMap<String, String>(8);
            Map<String, Map<String, Object>> map1 = new HashMap<>(8);
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                Map<String, Object> valueMap = new HashMap<>(8);
                XSSFRow row = firstSheet.getRow(i);
                String stockorgcellValue = getFieldCellValue(row, "stockorg.number");
                String stocknumbercellValue = getFieldCellValue(row, "stocknumber.number");
                String stockindexcellValue = getFieldCellValue(row, "stockindex.number");
                String supplyprioritycellValue = getFieldCellValue(row, "supplypriority");
                String wastewarehousecellValue = getFieldCellValue(row, "wastewarehouse");
                if (i == ImportingPlugin.this.beginRow) {
                    checkStockSetUpCell(stockorgcellValue, stocknumbercellValue, stockindexcellValue, supplyprioritycellValue, wastewarehousecellValue, valueMap, map1, i);
                } else {
                    if (nullRow == 0) {
                        if (stockorgcellValue.isEmpty() && stocknumbercellValue.isEmpty() && stockindexcellValue.isEmpty() && supplyprioritycellValue.isEmpty() && wastewarehousecellValue.isEmpty()) {
                            nullRow = i;
                        } else {
                            checkStockSetUpCell(stockorgcellValue, stocknumbercellValue, stockindexcellValue, supplyprioritycellValue, wastewarehousecellValue, valueMap, map1, i);
                        }
                    } else {
                        if (!stockorgcellValue.isEmpty() || !stocknumbercellValue.isEmpty() || !stockindexcellValue.isEmpty() || !supplyprioritycellValue.isEmpty() || !wastewarehousecellValue.isEmpty()) {
                            errorMessage = ResManager.loadKDString("仓库设置页签中库存组织编码为空。", "ImportingPlugin_59", "mpscmm-msplan-formplugin", new Object[0]);
                            recordErroTip(nullRow, errorMessage);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        }
                    }
                }
            }
            ImportingPlugin.this.saveIm.setStocksetupentryentity(map1);
        }

        /**
         * Validates one warehouse row in dependency order: the organization sets supplyOrgNumber,
         * the warehouse must belong to it and sets stockNumber, and the location must belong to
         * that warehouse.
         */
        private void checkStockSetUpCell(String orgCellValue, String stockCellValue, String stockIndexcellValue, String prioritycellValue, String wastewarehousecellValue, Map<String, Object> valueMap, Map<String, Map<String, Object>> map, int i) {
            checkStockOrgNumber(orgCellValue, i, valueMap, "stockorg");
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStock(stockCellValue, i, valueMap, "stocknumber");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockIndex(stockIndexcellValue, i, valueMap, "stockindex");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockSetPriority(prioritycellValue, i, valueMap, "supplypriority");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkWastewarehouse(wastewarehousecellValue, i, valueMap, "wastewarehouse");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                map.put((i - ImportingPlugin.this.beginRow) + "", valueMap);
            }
        }

        /**
         * 校验废料仓
         *
         * @param cellValue      值
         * @param i              行
         * @param valueMap       对应的值
         * @param wastewarehouse filed
         */
        private void checkWastewarehouse(String cellValue, int i, Map<String, Object> valueMap, String wastewarehouse) {
            // Never fails: "true" in any case, as a Boolean cell reads, or the localized "yes"
            // text stores "1"; blank and anything else store "0".
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            if (cellValue.isEmpty()) {
                valueMap.put(wastewarehouse, "0");
            } else {
                if (cellValue.equalsIgnoreCase("true") || cellValue.equals(ResManager.loadKDString("是", "ImportingPlugin_71", "mpscmm-msplan-formplugin", new Object[0]))) {
                    valueMap.put(wastewarehouse, "1");
                } else {
                    valueMap.put(wastewarehouse, "0");
                }
            }
        }

        /**
         * 校验仓位编码
         *
         * @param cellValue  值
         * @param i          行
         * @param valueMap   对应的值
         * @param stockindex filed
         */
        private void checkStockIndex(String cellValue, int i, Map<String, Object> valueMap, String stockindex) {
            // The location is optional; when given it must belong to stockNumber, the warehouse
            // validated just before. Duplicates are detected with the key
            // "org,warehouse,location", which the material tab prefixes with the material number.
            // A blank location still takes part, so two rows for the same organization and
            // warehouse with no location collide.
            if(!ImportingPlugin.this.isCheckDeafaultSupply){
                return;
            }
            String errorMessage = null;
            Map<String, Long> map = ImportingPlugin.this.stockAndStockIndexMap.get(ImportingPlugin.this.stockNumber);
            if (!cellValue.isEmpty()&&(map==null||!map.containsKey(cellValue))) {
                errorMessage = ResManager.loadKDString("仓库设置页签中的仓库编码与仓位编码不匹配，请确认当前行仓库是否为当前行仓位的使用组织。", "ImportingPlugin_21", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                String key = ImportingPlugin.this.supplyOrgNumber + "," + ImportingPlugin.this.stockNumber + "," + cellValue;
                if ("stockindexs".equals(stockindex)) {
                    key = ImportingPlugin.this.materialNumber + "," + ImportingPlugin.this.supplyOrgNumber + "," + ImportingPlugin.this.stockNumber + "," + cellValue;
                }
                // The stored value is the first row index of the key, and the message lists it
                // followed by the current index. For example, a first use at index 12 and a repeat
                // at 15 report "12,15". These are zero-based sheet indexes, unlike the priority
                // messages, which add 1.
                if (ImportingPlugin.this.exitOrgAndstockAndStockIndexMap.containsKey(key)) {
                    String s = ImportingPlugin.this.exitOrgAndstockAndStockIndexMap.get(key);
                    s = s + "," + i;
                    if ("stockindexs".equals(stockindex)) {
                        errorMessage = ResManager.loadKDString("第[%s]行特殊物料供应设置页签中，存在库存组织,物料,仓库,仓位都相同，不允许引入，请处理重复行。", "ImportingPlugin_22", "mpscmm-msplan-formplugin", new Object[]{s});
                    } else
                        errorMessage = ResManager.loadKDString("第[%s]行仓库设置页签中，存在库存组织,仓库,仓位都相同，不允许引入，请处理重复行。", "ImportingPlugin_23", "mpscmm-msplan-formplugin", new Object[]{s});
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                } else {
                    ImportingPlugin.this.exitOrgAndstockAndStockIndexMap.put(key, i + "");
                    if (!cellValue.isEmpty()) {
                        // The location id comes from the warehouse's location map; a blank
                        // location is stored as null so the entry field stays empty.
                        valueMap.put(stockindex, map.get(cellValue));
                    } else valueMap.put(stockindex, null);
                }
            }
            recordErroTip(i, errorMessage);
        }

        /**
         * 校验仓库
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkStock(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // The warehouse must appear in stockAndOrgMap under supplyOrgNumber, the organization
            // read from the same row, which means it must have a warehouse setup for that
            // organization. On success its number becomes stockNumber for the location check. A
            // blank warehouse always fails, and the message depends on the tab.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                Map<String, Long> map = ImportingPlugin.this.stockAndOrgMap.get(ImportingPlugin.this.supplyOrgNumber);
                if (map != null && map.containsKey(cellValue)) {
                    ImportingPlugin.this.stockNumber = cellValue;
                    valueMap.put(field, map.get(cellValue));
                } else {
                    if ("stock".equals(field)) {
                        errorMessage = ResManager.loadKDString("特殊物料设置页签中的仓库编码不存在，请确认数据状态。", "ImportingPlugin_121", "mpscmm-msplan-formplugin", new Object[0]);
                    } else
                        errorMessage = ResManager.loadKDString("仓库设置页签中的仓库编码不存在，请确认数据状态。", "ImportingPlugin_111", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            } else {
                if (!ImportingPlugin.this.materialNumber.isEmpty() && "stock".equals(field)) {
                    errorMessage = ResManager.loadKDString("特殊物料设置页签的仓库编码不允许为空。", "ImportingPlugin_110", "mpscmm-msplan-formplugin", new Object[0]);
                } else
                    errorMessage = ResManager.loadKDString("仓库设置页签中的仓库运算范围≠全部仓库时，仓库设置页签的仓库编码不允许为空。", "ImportingPlugin_25", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 校验仓库组织设置界面
         *
         * @param firstSheet 页签
         */
        private void checkStockOrg(XSSFSheet firstSheet) {
            // Validates the organization tab of a stock block. The first row is always checked, so
            // the tab cannot be empty. Later rows are checked until the first fully blank row, and
            // content after that blank fails the block at the blank row. Each organization added
            // here enters supplyOrgNumberList for the warehouse tab.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            int nullRow = 0;
            Map<String, Map<String, Object>> map = new HashMap<>(8);
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                Map<String, Object> valueMap = new HashMap<>(8);
                XSSFRow row = firstSheet.getRow(i);
                String orgcellValue = getFieldCellValue(row, "storageorg.number");
                String priorityCellValue = getFieldCellValue(row, "priority");
                String scaleCellValue = getFieldCellValue(row, "stockscale");
                if (i == ImportingPlugin.this.beginRow) {
                    checkStockCell(orgcellValue, priorityCellValue, scaleCellValue, valueMap, map, i);
                } else {
                    if (nullRow == 0) {
                        if (orgcellValue.isEmpty() && priorityCellValue.isEmpty() && scaleCellValue.isEmpty()) {
                            nullRow = i;
                        } else {
                            checkStockCell(orgcellValue, priorityCellValue, scaleCellValue, valueMap, map, i);
                        }
                    } else {
                        if (!orgcellValue.isEmpty() || !priorityCellValue.isEmpty() || !scaleCellValue.isEmpty()) {
                            errorMessage = ResManager.loadKDString("组织设置页签中的库存组织编码不允许为空。", "ImportingPlugin_112", "mpscmm-msplan-formplugin", new Object[0]);
                            recordErroTip(nullRow, errorMessage);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        }
                    }
                }
            }
            ImportingPlugin.this.saveIm.setStocksorgentrentryentity(map);
        }

        /**
         * Checks one organization row, first the organization, then its priority, then its
         * available ratio; the row is stored only if all three pass.
         */
        private void checkStockCell(String orgCellValue, String priorityCellValue, String scaleCellValue, Map<String, Object> valueMap, Map<String, Map<String, Object>> map, int i) {
            checkStockOrgNumber(orgCellValue, i, valueMap, "storageorg");
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockPriority(priorityCellValue, i, valueMap, "priority");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkStockscale(scaleCellValue, i, valueMap, "stockscale");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                map.put((i - ImportingPlugin.this.beginRow) + "", valueMap);
            }
        }

        /**
         * 校验库存可供比例
         *
         * @param cellValue     值
         * @param i             行
         * @param valueMap      对应的值
         * @param stockscale filed
         */
        private void checkStockscale(String cellValue, int i, Map<String, Object> valueMap, String stockscale) {
            // The value is truncated to 10 decimal places and must lie in (0,1]: zero and values
            // outside the range fail. On the organization tab the cell text is stored as it is. On
            // the material tab the value is also added to a running total per organization and
            // material that includes enabled database records. A total above 1 fails, and any
            // parse failure gives the numeric-input message.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                try {
                    BigDecimal bigDecimal = new BigDecimal(cellValue).setScale(10, BigDecimal.ROUND_DOWN);
                    if (bigDecimal.compareTo(BigDecimal.ONE) <= 0 && bigDecimal.compareTo(BigDecimal.ZERO) >= 0) {
                            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                if (stockscale.equals("stockscale")) {
                                    errorMessage = ResManager.loadKDString("组织设置页签中库存可供比例不能为0。", "ImportingPlugin_28", "mpscmm-msplan-formplugin", new Object[0]);
                                } else
                                    errorMessage = ResManager.loadKDString("特殊物料设置页签中的库存可供比例不能为0。", "ImportingPlugin_93", "mpscmm-msplan-formplugin", new Object[0]);
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            } else {
                                if (stockscale.equals("stockscale")) {
                                    valueMap.put(stockscale, cellValue);
                                } else {
                                    // The key is "orgId,materialId" built from the ids of
                                    // materialNumber and supplyOrgNumber, matching the keys that
                                    // getSqlMaterialAndOrgData loads. otherscaleMap is never reset
                                    // between blocks, so totals run across the whole file.
                                    Long MaterialId = ImportingPlugin.this.allMaterialNumberMap.get(ImportingPlugin.this.materialNumber);
                                    Long orgId = ImportingPlugin.this.allOrgNumberMap.get(ImportingPlugin.this.supplyOrgNumber);
                                    String key = orgId + "," + MaterialId;
                                    logger.info("checkStockscale:"+key);
                                    logger.info("checkStockscale:"+ImportingPlugin.this.otherscaleMap.toString());
                                    if (ImportingPlugin.this.otherscaleMap.containsKey(key)) {
                                        String value = ImportingPlugin.this.otherscaleMap.get(key);
                                        // Stored values are "total||rows", where rows is -1 when
                                        // only database records have contributed, or a comma list
                                        // of sheet row indexes. For example, database 0.5 gives
                                        // "0.5||-1"; row 20 adding 0.3 gives "0.8||20"; row 25
                                        // adding 0.4 reaches 1.2 and fails.
                                        String[] split = value.split("\\|\\|");
                                        BigDecimal bigDecimal_n = new BigDecimal(split[0]).add(bigDecimal);
                                        if (bigDecimal_n.compareTo(BigDecimal.ONE) > 0) {
                                            if (!split[1].contains(",")) {
                                                if (split[1].equals("-1")) {
                                                    errorMessage = String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：库存组织+物料在数据库的各项库存可供比例之和为%s,该值大于其上限值1,请处理行。", "ImportingPlugin_122", "mpscmm-msplan-formplugin", new Object[0]),bigDecimal_n);
                                                } else {
                                                    errorMessage = String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：库存组织+物料在数据库和第[%1$s]行的各项库存可供比例之和为%2$s,该值大于其上限值1,请处理行。", "ImportingPlugin_123", "mpscmm-msplan-formplugin", new Object[0]),i,bigDecimal_n);
                                                }
                                            } else {
                                                errorMessage = String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：库存组织+物料在数据库和第[%1$s]行的各项库存可供比例之和为%2$s,该值大于其上限值1,请处理行。", "ImportingPlugin_123", "mpscmm-msplan-formplugin", new Object[0]),i,bigDecimal_n);
                                            }
                                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                                        } else {
                                            // A -1 marker is replaced by the first sheet row
                                            // rather than appended to, so the row list only ever
                                            // names sheet rows.
                                            if (split[1].equals("-1")) {
                                                ImportingPlugin.this.otherscaleMap.put(key, bigDecimal_n.toPlainString() + "||" + i);
                                            } else {
                                                String row = split[1] + "," + i;
                                                ImportingPlugin.this.otherscaleMap.put(key, bigDecimal_n.toPlainString() + "||" + row);
                                            }
                                            valueMap.put(stockscale, cellValue);
                                        }
                                    } else {
                                        ImportingPlugin.this.otherscaleMap.put(key, bigDecimal.toPlainString() + "||" + i);
                                        valueMap.put(stockscale, cellValue);
                                    }
                                }
                            }
                    } else {
                        if (stockscale.equals("stockscale")) {
                            errorMessage = ResManager.loadKDString("组织设置页签中的库存可供比例请填写[0,1]范围内的值。", "ImportingPlugin_27", "mpscmm-msplan-formplugin", new Object[0]);
                        } else
                            errorMessage = ResManager.loadKDString("特殊物料设置页签中的库存可供比例请填写[0,1]范围内的值。", "ImportingPlugin_92", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } catch (Exception ex) {
                    errorMessage = ResManager.loadKDString("供应比例请填入数值。", "ImportingPlugin_120", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            } else {
                if (stockscale.equals("stockscale")) {
                    errorMessage = ResManager.loadKDString("组织设置页签中库存可供比例不能为空。", "ImportingPlugin_105", "mpscmm-msplan-formplugin", new Object[0]);
                } else
                    errorMessage = ResManager.loadKDString("特殊物料设置页签中的库存可供比例不能为空。", "ImportingPlugin_94", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(i, errorMessage);
        }

        /**
         * 校验仓库优先级
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkStockSetPriority(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // A blank priority fails. Negative integers fail, while text that is not an integer is
            // treated as "0". Duplicates are tracked in priority as "owner,row+1". On the material
            // tab a repeat fails only if the material matches the first user, and on the warehouse
            // tab only if the organization matches. When the owner differs, the value is accepted
            // but the map keeps the first owner.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                int i = 0;
                try {
                    i = Integer.parseInt(cellValue);
                    if (i < 0 || i > Integer.MAX_VALUE - 1) {
                        if ("supplypriority".equals(field))
                            errorMessage = ResManager.loadKDString("仓库设置页签中仓库供货优先级请填写[0,2147483646]范围内的整数。", "ImportingPlugin_116", "mpscmm-msplan-formplugin", new Object[0]);
                        else
                            errorMessage = ResManager.loadKDString("特殊物料供应设置页签中供货优先级请填写[0,2147483646]范围内的整数。", "ImportingPlugin_117", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } catch (Exception ex) {
                    cellValue = "0";
                }
                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                    if (ImportingPlugin.this.priority.containsKey(cellValue)) {
                        String s = priority.get(cellValue);
                        String[] split = s.split(",");
                        if ("prioritylevel".equals(field)) {
                            if (split[0].equals(ImportingPlugin.this.materialNumber)) {
                                // The message lists the first and current rows as index + 1. For
                                // example, organization O with priority 1 at indexes 10 and 12
                                // reports "11,13".
                                s = split[1] + "," + (errorRow + 1);
                                errorMessage = ResManager.loadKDString("第[%s]行特殊物料供应设置页签中同一库存组织下不同的仓库供货优先级重复，不允许引入。", "ImportingPlugin_30", "mpscmm-msplan-formplugin", new Object[]{s});
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            }
                        } else {
                            if (split[0].equals(ImportingPlugin.this.supplyOrgNumber)) {
                                s = split[1] + "," + (errorRow + 1);
                                errorMessage = ResManager.loadKDString("第[%s]行仓库设置页签中同一库存组织下不同的仓库供货优先级重复，不允许引入。", "ImportingPlugin_91", "mpscmm-msplan-formplugin", new Object[]{s});
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            }
                        }
                        if (ImportingPlugin.this.isCheckDeafaultSupply) {
                            valueMap.put(field, cellValue);
                        }
                    } else {
                        if ("prioritylevel".equals(field)) {
                            ImportingPlugin.this.priority.put(cellValue, ImportingPlugin.this.materialNumber + "," + (errorRow + 1));
                            valueMap.put(field, cellValue);
                        } else {
                            ImportingPlugin.this.priority.put(cellValue, ImportingPlugin.this.supplyOrgNumber + "," + (errorRow + 1));
                            valueMap.put(field, cellValue);
                        }
                    }
                }
            } else {
                if ("prioritylevel".equals(field)) {
                    errorMessage = ResManager.loadKDString("特殊物料设置页签中供货优先级不允许为空。", "ImportingPlugin_31", "mpscmm-msplan-formplugin", new Object[0]);
                } else
                    errorMessage = ResManager.loadKDString("仓库设置页签中的仓库运算范围≠全部仓库时，仓库供货优先级不允许为空。", "ImportingPlugin_32", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 校验组织设置中的组织供货优先级
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkStockPriority(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // Organization-tab priorities must be unique across the whole block, whatever the
            // organization. A blank priority fails, text that is not an integer counts as "0", and
            // the map stores the first row as index + 1 for the duplicate message.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                try {
                    int i = Integer.parseInt(cellValue);
                    if (i < 0 || i > Integer.MAX_VALUE - 1) {
                        errorMessage = ResManager.loadKDString("组织设置页签中组织供货优先级请填写[0,2147483646]范围内的整数。", "ImportingPlugin_115", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } catch (Exception ex) {
                    cellValue = "0";
                }
                if (ImportingPlugin.this.isCheckDeafaultSupply) {
                    if (ImportingPlugin.this.priority.containsKey(cellValue)) {
                        String s = ImportingPlugin.this.priority.get(cellValue);
                        s = s + "," + (errorRow + 1);
                        errorMessage = ResManager.loadKDString("组织设置页签中组织供货优先级第“%s”优先级重复。", "ImportingPlugin_33", "mpscmm-msplan-formplugin", new Object[]{s});
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    } else {
                        ImportingPlugin.this.priority.put(cellValue, errorRow + 1 + "");
                        valueMap.put(field, cellValue);
                    }
                }
            } else {
                errorMessage = ResManager.loadKDString("组织设置页签中组织供货优先级不能为空。", "ImportingPlugin_34", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 校验库存状态库存类型
         *
         * @param firstSheet 表头
         * @param rownum     行
         * @param map        组织key ，值
         */
        private void checkStocType(XSSFSheet firstSheet, int rownum, Map<String, Long> map) {
            // Reads only the first row of the block. A blank cell selects every known type or
            // status id. Otherwise the comma-separated numbers are each looked up, and the first
            // unknown one fails the block with a message on that row and leaves its array slot
            // null. The array is stored on the pojo either way.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                XSSFRow row = firstSheet.getRow(i);
                String cellValue = "";
                if (rownum == 3 || rownum == 16) {
                    cellValue = getFieldCellValue(row, "stocktype.number");
                } else
                    cellValue = getFieldCellValue(row, "stockstatus.number");
                if (i == ImportingPlugin.this.beginRow) {
                    if (cellValue.isEmpty()) {
                        Long[] pkId = new Long[map.size()];
                        int k = 0;
                        for (Map.Entry<String, Long> mapEntry : map.entrySet()) {
                            pkId[k] = mapEntry.getValue();
                            k++;
                        }
                        if (rownum == 3 || rownum == 16) {
                            ImportingPlugin.this.saveIm.setStocktype(pkId);
                        } else
                            ImportingPlugin.this.saveIm.setStockstatus(pkId);
                    } else {
                        String[] split = cellValue.split(",");
                        Long[] pkId = new Long[split.length];
                        int k = 0;
                        for (String s : split) {
                            int rowCom = i;
                            if (!map.containsKey(s) && ImportingPlugin.this.isCheckDeafaultSupply) {
                                if (rownum == 3 || rownum == 16) {
                                    recordErroTip(rowCom, ResManager.loadKDString("其中有参与MRP库存类型的编码不存在。", "ImportingPlugin_35", "mpscmm-msplan-formplugin", new Object[0]));
                                } else
                                    recordErroTip(rowCom, ResManager.loadKDString("其中有参与MRP库存状态的编码不存在。", "ImportingPlugin_36", "mpscmm-msplan-formplugin", new Object[0]));
                                ImportingPlugin.this.isCheckDeafaultSupply = false;
                            } else {
                                pkId[k] = map.get(s);
                            }
                            k++;
                        }
                        if (rownum == 3 || rownum == 16) {
                            ImportingPlugin.this.saveIm.setStocktype(pkId);
                        } else
                            ImportingPlugin.this.saveIm.setStockstatus(pkId);
                    }
                }
            }
        }


        /**
         * 校验特殊物料供应设置中的物料编码
         *
         * @param cellValue 值
         * @param i         行
         * @param valueMap  对应的值
         * @param stockorg  filed
         */
        private void checkStockMaterialNumber(String cellValue, int i, Map<String, Object> valueMap, String stockorg) {
            // The material is required on any special-material row that is validated and must
            // exist; it becomes materialNumber, which checkStockIndex and checkStockscale use in
            // their keys.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            String errorMessage = null;
            if (cellValue.isEmpty()) {
                errorMessage = ResManager.loadKDString("特殊物料供应设置页签中的库存组织编码不为空时，物料编码不允许为空。", "ImportingPlugin_37", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                if (ImportingPlugin.this.allMaterialNumberMap.containsKey(cellValue)) {
                    ImportingPlugin.this.materialNumber = cellValue;
                    valueMap.put(stockorg, ImportingPlugin.this.allMaterialNumberMap.get(cellValue));
                } else {
                    errorMessage = ResManager.loadKDString("特殊物料供应设置页签中的物料编码不存在，请确认数据状态。", "ImportingPlugin_38", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(i, errorMessage);
        }

        /**
         * 找出需求组织有哪些行，及过滤出需求组织
         *
         * @param firstSheet 页签
         */
        private void getDemandOrgRow(XSSFSheet firstSheet) {
            // Splits the data rows into demand-organization blocks, storing "number_startRow"
            // mapped to "start,end". A block runs from a row with a demand organization up to the
            // row before the next non-blank demand cell, so blank demand cells continue the block.
            // A missing row ends the block at the row above it, and the last open block ends at
            // the sheet's last row. For example, A at 4, blanks at 5–6 and B at 7 give A_4 = "4,6"
            // and B_7 = "7,last".
            String orgNumber = "";
            String befOrgNumber = "";
            for (int i = 4; i < firstSheet.getLastRowNum() + 1; i++) {
                XSSFRow row = firstSheet.getRow(i);
                if (row == null) {
                    if (!befOrgNumber.isEmpty()) {
                        ImportingPlugin.this.demandOrgMap.put(befOrgNumber, ImportingPlugin.this.demandOrgMap.get(befOrgNumber) + "," + (i - 1));
                        befOrgNumber = "";
                    }
                    orgNumber = "";
                    continue;
                }
                String cellValue = getFieldCellValue(row, "demandorg.number");
                if (!cellValue.isEmpty()) {
                    // The row index is appended so that the same organization written again later
                    // is stored as a separate block, which checkImportType then rejects as a
                    // duplicate.
                    cellValue = cellValue + "_" + i;
                    if (orgNumber.isEmpty()) {
                        if (!befOrgNumber.isEmpty()) {
                            if (ImportingPlugin.this.demandOrgMap.containsKey(befOrgNumber))
                                ImportingPlugin.this.demandOrgMap.put(befOrgNumber, ImportingPlugin.this.demandOrgMap.get(befOrgNumber) + "," + (i - 1));
                            else
                                ImportingPlugin.this.demandOrgMap.put(befOrgNumber + "_" + i, ImportingPlugin.this.demandOrgMap.get(befOrgNumber) + "," + (i - 1));
                        }
                        orgNumber = cellValue;
                        befOrgNumber = orgNumber;
                        ImportingPlugin.this.demandOrgMap.put(orgNumber, i + "");
                    } else {
                        String[] s = orgNumber.split("_");
                        String[] s1 = cellValue.split("_");
                        // A different number on the next row closes the current block there and
                        // starts a new one; the same number on consecutive rows stays in one
                        // block.
                        if (!s[0].equals(s1[0]) && !ImportingPlugin.this.demandOrgMap.containsKey(cellValue)) {
                            ImportingPlugin.this.demandOrgMap.put(befOrgNumber, ImportingPlugin.this.demandOrgMap.get(befOrgNumber) + "," + (i - 1));
                            ImportingPlugin.this.demandOrgMap.put(cellValue, i + "");
                            befOrgNumber = cellValue;
                            orgNumber = cellValue;
                        }
                    }
                } else {
                    if (i == 4)
                        continue;
                    // A blank demand cell keeps the current block as the one to close, while
                    // clearing orgNumber, so that the next non-blank cell always starts a new
                    // block, even if it repeats the same number.
                    if (!orgNumber.isEmpty()) {
                        befOrgNumber = orgNumber;
                    }
                    orgNumber = "";
                }
            }
            // Blocks never closed by a later organization or a missing row end at the sheet's last
            // row index.
            for (Map.Entry<String, String> mapEntry : ImportingPlugin.this.demandOrgMap.entrySet()) {
                String value = mapEntry.getValue();
                if (!value.contains(",")) {
                    String key = mapEntry.getKey();
                    ImportingPlugin.this.demandOrgMap.put(key, value + "," + firstSheet.getLastRowNum());
                }
            }
        }

        /**
         * 找出供应组织分类的开始行结束行
         *
         * @param firstSheet 页签
         */
        private void getSupplyType(XSSFSheet firstSheet) {
            // Splits the current block into supply-organization groups with the same rules and key
            // format as getDemandOrgRow, but only over beginRow..endRow, rebuilding supplyTypeMap
            // from scratch. For example, G1 at 10, blank at 11 and G2 at 12 in a block ending at
            // 15 give G1_10 = "10,11" and G2_12 = "12,15".
            String supplyTypeNumber = "";
            String befSupplyTypeNumber = "";
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                if (i == ImportingPlugin.this.beginRow) {
                    ImportingPlugin.this.supplyTypeMap = new HashMap<>(8);
                }
                XSSFRow row = firstSheet.getRow(i);
                if (row == null) {
                    if (!befSupplyTypeNumber.isEmpty()) {
                        ImportingPlugin.this.supplyTypeMap.put(befSupplyTypeNumber, ImportingPlugin.this.supplyTypeMap.get(befSupplyTypeNumber) + "," + (i - 1));
                        befSupplyTypeNumber = "";
                    }
                    supplyTypeNumber = "";
                    continue;
                }
                String cellValue = getFieldCellValue(row, "supplyorggroupbase.number");
                if (!cellValue.isEmpty()) {
                    cellValue = cellValue + "_" + i;
                    if (supplyTypeNumber.isEmpty()) {
                        if (!befSupplyTypeNumber.isEmpty()) {
                            if (ImportingPlugin.this.supplyTypeMap.containsKey(befSupplyTypeNumber))
                                ImportingPlugin.this.supplyTypeMap.put(befSupplyTypeNumber, ImportingPlugin.this.supplyTypeMap.get(befSupplyTypeNumber) + "," + (i - 1));
                            else
                                ImportingPlugin.this.supplyTypeMap.put(befSupplyTypeNumber + "_" + i, ImportingPlugin.this.supplyTypeMap.get(befSupplyTypeNumber) + "," + (i - 1));
                        }
                        supplyTypeNumber = cellValue;
                        befSupplyTypeNumber = supplyTypeNumber;
                        ImportingPlugin.this.supplyTypeMap.put(supplyTypeNumber, i + "");
                    } else {
                        String[] s = supplyTypeNumber.split("_");
                        String[] s1 = cellValue.split("_");
                        if (!s[0].equals(s1[0])) {
                            ImportingPlugin.this.supplyTypeMap.put(befSupplyTypeNumber, ImportingPlugin.this.supplyTypeMap.get(befSupplyTypeNumber) + "," + (i - 1));
                            ImportingPlugin.this.supplyTypeMap.put(cellValue, i + "");
                            befSupplyTypeNumber = cellValue;
                            supplyTypeNumber = cellValue;
                        }
                    }
                } else {
                    if (i == 4)
                        continue;
                    if (!supplyTypeNumber.isEmpty()) {
                        befSupplyTypeNumber = supplyTypeNumber;
                    }
                    supplyTypeNumber = "";
                }
            }
            // Groups left open when the block ends are closed at endRow.
            for (Map.Entry<String, String> mapEntry : ImportingPlugin.this.supplyTypeMap.entrySet()) {
                String value = mapEntry.getValue();
                if (!value.contains(",")) {
                    String key = mapEntry.getKey();
                    ImportingPlugin.this.supplyTypeMap.put(key, value + "," + ImportingPlugin.this.endRow);
                }
            }
        }

        /**
         * 校验物料信息
         *
         * @param cellValue 值
         * @param i         行
         * @param valueMap  对应的值
         * @param filed     filed
         */
        private void checkMaterialNumber(String cellValue, int i, Map<String, Object> valueMap, String filed) {
            // Used by the group tab. The material is required on a group's first row, must exist,
            // and may appear only once in the whole block, tracked by exitMaterialNumberList,
            // which initData resets for each block.
            String errorMessage = null;
            int errorRow = 0;
            if (cellValue.isEmpty()) {
                errorMessage = ResManager.loadKDString("物料设置页签中物料编码不能为空。", "ImportingPlugin_13", "mpscmm-msplan-formplugin", new Object[0]);
                errorRow = i;
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else if (ImportingPlugin.this.allMaterialNumberMap.containsKey(cellValue)) {
                if (ImportingPlugin.this.exitMaterialNumberList.contains(cellValue)) {
                    errorMessage = ResManager.loadKDString("物料设置页签中已存在该物料编码。", "ImportingPlugin_40", "mpscmm-msplan-formplugin", new Object[0]);
                    errorRow = i;
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                } else {
                    ImportingPlugin.this.exitMaterialNumberList.add(cellValue);
                    ImportingPlugin.this.materialNumber = cellValue;
                    valueMap.put(filed, ImportingPlugin.this.allMaterialNumberMap.get(ImportingPlugin.this.materialNumber));
                }
            } else {
                errorMessage = ResManager.loadKDString("物料设置页签中该物料编码不存在。", "ImportingPlugin_108", "mpscmm-msplan-formplugin", new Object[0]);
                errorRow = i;
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 供应规则校验
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkSupplyRule(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // A blank rule is allowed only when the organization on the same row equals the
            // block's demand organization, meaning the organization supplies itself; otherwise it
            // is required. A non-blank rule must match one of the accepted texts and is stored as
            // its code.
            String errorMessage = null;
            if (cellValue.isEmpty()) {
                if (!ImportingPlugin.this.demandOrgNumber.equals(ImportingPlugin.this.supplyOrgNumber)) {
                    if ("defaultsupplyrule".equals(field)) {
                        errorMessage = ResManager.loadKDString("默认供应设置页签中供应规则不能为空。", "ImportingPlugin_42", "mpscmm-msplan-formplugin", new Object[0]);
                    } else
                        errorMessage = ResManager.loadKDString("供应组织设置页签中供应规则不能为空。", "ImportingPlugin_103", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            } else if (!ImportingPlugin.this.supplyRuleList.contains(cellValue)) {
                if ("defaultsupplyrule".equals(field))
                    errorMessage = ResManager.loadKDString("默认供应设置页签中不存在当前供应规则。", "ImportingPlugin_43", "mpscmm-msplan-formplugin", new Object[0]);
                else
                    errorMessage = ResManager.loadKDString("供应组织设置页签中不存在当前供应规则。", "ImportingPlugin_104", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                String supplyValue = getSupplyValue(cellValue);
                valueMap.put(field, supplyValue);
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * Maps the inter-organization transfer text to "2" and the requisition text to "1";
         * everything else, which after checkSupplyRule can only be the third accepted text, maps
         * to "3".
         */
        private String getSupplyValue(String cellValue) {
            if (ResManager.loadKDString("跨组织调拨", "ImportingPlugin_1", "mpscmm-msplan-formplugin", new Object[0]).equals(cellValue)) {
                return "2";
            } else if (ResManager.loadKDString("跨组织领料", "ImportingPlugin_0", "mpscmm-msplan-formplugin", new Object[0]).equals(cellValue)) {
                return "1";
            } else
                return "3";
        }

        /**
         * 供应比例校验，组织+分类合并相同项总会=100%
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkSupplyRatio(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // The field name "supplyratio" selects the default-tab messages; any other name
            // selects the group-tab ones. The value is truncated to 10 places and must lie in
            // [0,1], so zero is accepted. It is added to supplyratio, and the row fails as soon as
            // the running total exceeds 1. For example, 0.7 then 0.5 fails on the second row at
            // 1.2. The caller checks for a total below 1.
            String errorMessage = null;
            if (cellValue.isEmpty()) {
                if (field.equals("supplyratio"))
                    errorMessage = ResManager.loadKDString("默认供应设置页签中供应比例不能为空。", "ImportingPlugin_29", "mpscmm-msplan-formplugin", new Object[0]);
                else
                    errorMessage = ResManager.loadKDString("供应组织设置页签中供应比例不能为空。", "ImportingPlugin_98", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                try {
                    // parseDouble rejects text that is not numeric before the BigDecimal
                    // conversion; either failure lands in the catch and gives the numeric-input
                    // message.
                    Double.parseDouble(cellValue);
                    BigDecimal bigDecimal = new BigDecimal(cellValue).setScale(10, BigDecimal.ROUND_DOWN);
                    if (bigDecimal.compareTo(BigDecimal.ONE) <= 0 && bigDecimal.compareTo(BigDecimal.ZERO) >= 0) {
                        ImportingPlugin.this.supplyratio = bigDecimal.add(ImportingPlugin.this.supplyratio);
                        if (ImportingPlugin.this.supplyratio.compareTo(BigDecimal.ONE) > 0) {
                            if (field.equals("supplyratio"))
                                errorMessage = ResManager.loadKDString("当前需求组织的默认供应设置供应比例大于1。", "ImportingPlugin_44", "mpscmm-msplan-formplugin", new Object[0]);
                            else
                                errorMessage = ResManager.loadKDString("当前需求组织供应组织设置页签的供应比例大于1。", "ImportingPlugin_118", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        } else valueMap.put(field, bigDecimal);
                    } else {
                        if (field.equals("supplyratio"))
                            errorMessage = ResManager.loadKDString("默认供应设置页签中的可供比例请填写[0,1]范围内的值。", "ImportingPlugin_99", "mpscmm-msplan-formplugin", new Object[0]);
                        else
                            errorMessage = ResManager.loadKDString("供应组织设置页签中可供比例请填写[0,1]范围内的值。", "ImportingPlugin_100", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } catch (Exception ex) {
                    if (field.equals("supplyratio"))
                        errorMessage = ResManager.loadKDString("默认供应设置页签中供应比例请输入数值型内容。", "ImportingPlugin_90", "mpscmm-msplan-formplugin", new Object[0]);
                    else
                        errorMessage = ResManager.loadKDString("供应组织设置页签中供应比例请输入数值型内容。", "ImportingPlugin_101", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 默认供应设置页签的值
         *
         * @param firstSheet 页签
         */
        private void checkDeafaultSupply(XSSFSheet firstSheet) {
            // Validates the default-supply tab of a supply-network block. The first row is always
            // checked, so the tab cannot be empty. Rows are checked until the first fully blank
            // row, and content after that blank fails the block at the blank row. After the loop a
            // total ratio below 1 fails the block at endRow, so the ratios must add up to exactly
            // 1.
            if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                return;
            }
            int nullRow = 0;
            Map<String, Map<String, Object>> map = new HashMap<>(8);
            for (int i = ImportingPlugin.this.beginRow; i <= ImportingPlugin.this.endRow; i++) {
                if (!ImportingPlugin.this.isCheckDeafaultSupply) {
                    break;
                }
                Map<String, Object> valueMap = new HashMap<>(8);
                XSSFRow row = firstSheet.getRow(i);
                String orgCellValue = getFieldCellValue(row, "defaultsupplyorg.number");
                String ratioCellValue = getFieldCellValue(row, "supplyratio");
                String ruleCellValue = getFieldCellValue(row, "defaultsupplyrule");
                if (i == ImportingPlugin.this.beginRow) {
                    checkDeafaultSupplyCell(orgCellValue, ratioCellValue, ruleCellValue, valueMap, map, i);
                } else {
                    if (nullRow == 0) {
                        if (orgCellValue.isEmpty() && ratioCellValue.isEmpty() && ruleCellValue.isEmpty()) {
                            // supplyOrgNumber is cleared at the first blank row so a later rule
                            // check cannot compare against an organization from an earlier row.
                            ImportingPlugin.this.supplyOrgNumber = "";
                            nullRow = i;
                        } else {
                            checkDeafaultSupplyCell(orgCellValue, ratioCellValue, ruleCellValue, valueMap, map, i);
                        }
                    } else {
                        if (!orgCellValue.isEmpty() || !ratioCellValue.isEmpty() || !ruleCellValue.isEmpty()) {
                            recordErroTip(nullRow, ResManager.loadKDString("默认供应设置页签中的库存组织编码不允许为空。", "ImportingPlugin_45", "mpscmm-msplan-formplugin", new Object[0]));
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        }
                    }
                }
            }
            if ((ImportingPlugin.this.supplyratio.compareTo(BigDecimal.ONE) < 0) && ImportingPlugin.this.isCheckDeafaultSupply) {
                recordErroTip(ImportingPlugin.this.endRow, ResManager.loadKDString("默认供应组织设置的供应比例不等于1。", "ImportingPlugin_15", "mpscmm-msplan-formplugin", new Object[0]));
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            ImportingPlugin.this.saveIm.setDefaultSupply(map);
        }

        /**
         * The organization is checked before the rule, because checkSupplyRule compares the demand
         * organization with the supplyOrgNumber that this organization check sets.
         */
        private void checkDeafaultSupplyCell(String orgCellValue, String ratioCellValue, String ruleCellValue, Map<String, Object> valueMap, Map<String, Map<String, Object>> map, int i) {
            checkSupplyOrgNumber(orgCellValue, i, valueMap, "defaultsupplyorg");
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkSupplyRatio(ratioCellValue, i, valueMap, "supplyratio");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                checkSupplyRule(ruleCellValue, i, valueMap, "defaultsupplyrule");
            }
            if (ImportingPlugin.this.isCheckDeafaultSupply) {
                map.put((i - ImportingPlugin.this.beginRow) + "", valueMap);
            }
        }

        /**
         * 检验供应组织是否存在
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkSupplyOrgNumber(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // Two modes. For default supply, the organization may appear only once in the block,
            // tracked by supplyOrgNumberList. For the group tab ("supplyorg"), it may appear only
            // once within the current group, tracked per group in specialSupplyOrgNumberMap, so
            // other groups may reuse it. Both modes require an enabled organization unit and set
            // supplyOrgNumber.
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                if (!"supplyorg".equals(field)) {
                    if (!ImportingPlugin.this.allOrgNumberMap.containsKey(cellValue)) {
                        errorMessage = ResManager.loadKDString("默认供应设置页签中的供应组织编码不存在，请确认业务单元中存在该组织。", "ImportingPlugin_119", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    } else if (ImportingPlugin.this.supplyOrgNumberList.contains(cellValue)) {
                        errorMessage = ResManager.loadKDString("默认供应设置页签中已存在该供应组织。", "ImportingPlugin_97", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    } else {
                        ImportingPlugin.this.supplyOrgNumberList.add(cellValue);
                        ImportingPlugin.this.supplyOrgNumber = cellValue;
                        valueMap.put(field, ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    }
                } else {
                    if (!ImportingPlugin.this.allOrgNumberMap.containsKey(cellValue)) {
                        errorMessage = ResManager.loadKDString("供应组织设置页签中的供应组织编码不存在，请确认业务单元中存在该组织。", "ImportingPlugin_95", "mpscmm-msplan-formplugin", new Object[0]);
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    } else {
                        List<String> list = ImportingPlugin.this.specialSupplyOrgNumberMap.get(ImportingPlugin.this.supplyOrgType);
                        if (list != null && list.contains(cellValue)) {
                            errorMessage = ResManager.loadKDString("供应组织设置页签中的供应组织编码已存在。", "ImportingPlugin_96", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        } else {
                            if (list == null) {
                                list = new ArrayList<>(8);
                            }
                            list.add(cellValue);
                            ImportingPlugin.this.supplyOrgNumber = cellValue;
                            ImportingPlugin.this.specialSupplyOrgNumberMap.put(ImportingPlugin.this.supplyOrgType, list);
                            valueMap.put(field, ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                        }
                    }
                }
            } else {
                if (!"supplyorg".equals(field)) {
                    errorMessage = ResManager.loadKDString("默认供应设置页签中供应组织编码不能为空。", "ImportingPlugin_14", "mpscmm-msplan-formplugin", new Object[0]);
                } else {
                    errorMessage = ResManager.loadKDString("供应组织设置页签中供应组织编码不能为空。", "ImportingPlugin_102", "mpscmm-msplan-formplugin", new Object[0]);
                }
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 校验库存组织是否存在
         *
         * @param cellValue 值
         * @param errorRow    行
         * @param valueMap  对应的值
         * @param field     filed
         */
        private void checkStockOrgNumber(String cellValue, int errorRow, Map<String, Object> valueMap, String field) {
            // Used by two tabs. "stockorg" (warehouse tab) accepts only organizations already
            // listed on this block's organization tab. Any other field, the organization tab, adds
            // the organization to that list and rejects repeats. Both set supplyOrgNumber for the
            // warehouse lookup that follows.
            String errorMessage = null;
            if (!cellValue.isEmpty()) {
                if (!ImportingPlugin.this.allOrgNumberMap.containsKey(cellValue)) {
                    errorMessage = ResManager.loadKDString("当前库存组织编码不存在，请确认业务单元中存在该组织。", "ImportingPlugin_18", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                } else {
                    if (field.equals("stockorg")) {
                        if (!ImportingPlugin.this.supplyOrgNumberList.contains(cellValue)) {
                            errorMessage = ResManager.loadKDString("对应组织设置页签中的库存组织，不存在当前行仓库设置中填写的的库存组织，不允许引入，请补充或变更库存组织。", "ImportingPlugin_50", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        } else {
                            ImportingPlugin.this.supplyOrgNumber = cellValue;
                            valueMap.put(field, ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                        }
                    } else {
                        if (ImportingPlugin.this.supplyOrgNumberList.contains(cellValue)) {
                            errorMessage = ResManager.loadKDString("组织设置页签中已存在该库存组织。", "ImportingPlugin_49", "mpscmm-msplan-formplugin", new Object[0]);
                            ImportingPlugin.this.isCheckDeafaultSupply = false;
                        } else {
                            ImportingPlugin.this.supplyOrgNumberList.add(cellValue);
                            ImportingPlugin.this.supplyOrgNumber = cellValue;
                            valueMap.put(field, ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                        }
                    }
                }
            } else {
                if (field.equals("storageorg")) {
                    errorMessage = ResManager.loadKDString("组织设置页签中的库存组织编码不允许为空。", "ImportingPlugin_112", "mpscmm-msplan-formplugin", new Object[0]);
                } else
                    errorMessage = ResManager.loadKDString("仓库设置页签中的库存组织编码不允许为空。", "ImportingPlugin_113", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * 根据当前列，和当前标识得到值
         *
         * @param row    行
         * @param number 组织标识
         * @return 值
         */
        private String getFieldCellValue(XSSFRow row, String number) {
            // Callers pass rows inside block ranges, which end before any missing row, so row is
            // present here. The cell is read by the column index that cellValue maps to the field
            // key.
            if (!ImportingPlugin.this.cellValue.containsKey(number))
                return "";
            return getCellValue(row.getCell(ImportingPlugin.this.cellValue.get(number)));
        }

        /**
         * 校验引入的需求组织
         *
         * @param row        行
         * @param firstSheet 表头
         */
        private void checkDemandOrgNumber(XSSFRow row, XSSFSheet firstSheet) {
            // Handles the demand-organization cell on the first row of a block. It sets the block
            // bounds and, if the organization exists, rebuilds the groups, creates a new pojo and
            // applies the import-mode rules for the current sign. An unknown organization fails
            // the block at this row. The bounds are still set, so isContinueRow skips the rest of
            // the block.
            String errorMessage = null;
            int errorRow = 0;
            int rowNum = row.getRowNum();
            String cellValue = getFieldCellValue(row, "demandorg.number");
            if (!cellValue.isEmpty()) {
                if (ImportingPlugin.this.beginRow == 0) {
                    getRnageRow(cellValue, rowNum);
                    if (ImportingPlugin.this.allOrgNumberMap.containsKey(cellValue)) {
                        getSupplyType(firstSheet);
                        ImportingPlugin.this.saveIm = new MultiorgsupdemPojo();
                        if (SUPPLYORG.equals(this.getSign())) {
                            if ("new".equals(IMPORTTYPE)) {
                                checkImportTypeNew(cellValue, rowNum, ImportingPlugin.this.demandOrgNumberMap, ImportingPlugin.this.stockDemandOrgNumberMap, SUPPLYORG);
                            } else if ("override".equals(IMPORTTYPE)) {
                                checkImportTypeOverride(cellValue, rowNum, ImportingPlugin.this.demandOrgNumberMap, SUPPLYORG);
                            } else checkImportTypeOther(cellValue, rowNum, ImportingPlugin.this.demandOrgNumberMap, SUPPLYORG);
                        } else if (STOCKSUPPLY.equals(this.getSign())) {
                            if ("new".equals(IMPORTTYPE)) {
                                checkImportTypeNew(cellValue, rowNum, ImportingPlugin.this.stockDemandOrgNumberMap, ImportingPlugin.this.demandOrgNumberMap, STOCKSUPPLY);
                            } else if ("override".equals(IMPORTTYPE)) {
                                checkImportTypeOverride(cellValue, rowNum, ImportingPlugin.this.stockDemandOrgNumberMap, STOCKSUPPLY);
                            } else
                                checkImportTypeOther(cellValue, rowNum, ImportingPlugin.this.stockDemandOrgNumberMap, STOCKSUPPLY);
                        }
                    } else {
                        errorMessage = ResManager.loadKDString("当前需求组织编码不存在，请确认业务单元中存在该组织。", "ImportingPlugin_53", "mpscmm-msplan-formplugin", new Object[0]);
                        errorRow = rowNum;
                        ImportingPlugin.this.isCheckDeafaultSupply = false;
                    }
                } else {
                    if (ImportingPlugin.this.endRow == rowNum) {
                        ImportingPlugin.this.beginRow = 0;
                        ImportingPlugin.this.endRow = 0;
                        ImportingPlugin.this.isCheckDeafaultSupply = true;
                        ImportingPlugin.this.demandOrgNumber = "";
                    }
                }
            } else {
                // A blank demand cell is an error only when no block has taken a demand
                // organization yet.
                if (ImportingPlugin.this.demandOrgNumber.isEmpty()) {
                    errorMessage = ResManager.loadKDString("请填写“需求组织”。", "ImportingPlugin_54", "mpscmm-msplan-formplugin", new Object[0]);
                    errorRow = rowNum;
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(errorRow, errorMessage);
        }

        /**
         * Mode other than "new" or "override": an organization already imported in this file is
         * rejected. One with an existing record is mapped to that record for update, and one
         * without is created new. Either way the organization id goes into demandorg or
         * stockdemandorg depending on sign.
         */
        private void checkImportTypeOther(String cellValue, int rowNum, Map<String, Long> demandOrgNumberMap_l, String sign) {
            String errorMessage = null;
            if (!demandOrgNumberMap_l.containsKey(cellValue)) {
                if (!ImportingPlugin.this.exitOrgNumber.contains(cellValue)) {
                    ImportingPlugin.this.demandOrgNumber = cellValue;
                    if (SUPPLYORG.equals(sign)) {
                        ImportingPlugin.this.saveIm.setDemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    } else
                        ImportingPlugin.this.saveIm.setStockdemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    ImportingPlugin.this.exitOrgNumber.add(cellValue);
                } else {
                    errorMessage = ResManager.loadKDString("已存在需求组织。", "ImportingPlugin_51", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            } else {
                if (!ImportingPlugin.this.exitOrgNumber.contains(cellValue)) {
                    // Mapping the pojo id to the existing record id makes saveData load and update
                    // that record instead of creating one.
                    ImportingPlugin.this.multiorgsupdemAndDny.put(ImportingPlugin.this.saveIm.getId(), demandOrgNumberMap_l.get(cellValue));
                    ImportingPlugin.this.demandOrgNumber = cellValue;
                    if (SUPPLYORG.equals(sign)) {
                        ImportingPlugin.this.saveIm.setDemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    } else
                        ImportingPlugin.this.saveIm.setStockdemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    ImportingPlugin.this.exitOrgNumber.add(cellValue);
                } else {
                    errorMessage = ResManager.loadKDString("已存在需求组织。", "ImportingPlugin_51", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(rowNum, errorMessage);
        }

        /**
         * Override mode requires an existing record for the organization under the current parent,
         * and fails the block otherwise; repeats within the file are rejected.
         */
        private void checkImportTypeOverride(String cellValue, int rowNum, Map<String, Long> demandOrgNumberMap_l, String sign) {
            String errorMessage = null;
            if (!demandOrgNumberMap_l.containsKey(cellValue)) {
                errorMessage = ResManager.loadKDString("不存在需求组织。", "ImportingPlugin_52", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                if (!ImportingPlugin.this.exitOrgNumber.contains(cellValue)) {
                    ImportingPlugin.this.multiorgsupdemAndDny.put(ImportingPlugin.this.saveIm.getId(),
                            demandOrgNumberMap_l.get(cellValue));
                    if (SUPPLYORG.equals(sign)) {
                        ImportingPlugin.this.saveIm.setDemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    } else
                        ImportingPlugin.this.saveIm.setStockdemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    ImportingPlugin.this.demandOrgNumber = cellValue;
                    ImportingPlugin.this.exitOrgNumber.add(cellValue);
                } else {
                    errorMessage = ResManager.loadKDString("已存在需求组织。", "ImportingPlugin_51", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(rowNum, errorMessage);
        }

        /**
         * New mode rejects an organization that already has a record for this sign. If the
         * organization has a record of the other kind (for a supply network, the stock-strategy
         * map is passed here, and the reverse), the pojo is mapped to that record and saveData
         * writes onto it.
         */
        private void checkImportTypeNew(String cellValue, int rowNum, Map<String, Long> demandOrgNumberMap_l, Map<String, Long> stockOrgNumberMap_l, String sign) {
            String errorMessage = null;
            if (demandOrgNumberMap_l.containsKey(cellValue)) {
                errorMessage = ResManager.loadKDString("已存在需求组织。", "ImportingPlugin_51", "mpscmm-msplan-formplugin", new Object[0]);
                ImportingPlugin.this.isCheckDeafaultSupply = false;
            } else {
                if (!ImportingPlugin.this.exitOrgNumber.contains(cellValue)) {
                    if (stockOrgNumberMap_l.containsKey(cellValue)) {
                        ImportingPlugin.this.multiorgsupdemAndDny.put(ImportingPlugin.this.saveIm.getId(),
                                stockOrgNumberMap_l.get(cellValue));
                    }
                    ImportingPlugin.this.demandOrgNumber = cellValue;
                    ImportingPlugin.this.exitOrgNumber.add(cellValue);
                    if (SUPPLYORG.equals(sign)) {
                        ImportingPlugin.this.saveIm.setDemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                    } else
                        ImportingPlugin.this.saveIm.setStockdemandorg(ImportingPlugin.this.allOrgNumberMap.get(cellValue));
                } else {
                    errorMessage = ResManager.loadKDString("已存在需求组织。", "ImportingPlugin_51", "mpscmm-msplan-formplugin", new Object[0]);
                    ImportingPlugin.this.isCheckDeafaultSupply = false;
                }
            }
            recordErroTip(rowNum, errorMessage);
        }

        /**
         * 获取需求组织所在的行的范围
         *
         * @param cellValue 值
         * @param rowNum      行
         */
        private void getRnageRow(String cellValue, int rowNum) {
            // Looks up the block that starts on this row in the ranges from getDemandOrgRow and
            // sets beginRow and endRow from "start,end".
            String rnageRow = ImportingPlugin.this.demandOrgMap.get(cellValue + "_" + rowNum);
            if (rnageRow.contains(",")) {
                ImportingPlugin.this.endRow = Integer.parseInt(rnageRow.split(",")[1]);
                ImportingPlugin.this.beginRow = Integer.parseInt(rnageRow.split(",")[0]);
            }
        }

        /**
         * 拼接此行报错的信息
         *
         * @param errorRow  行
         * @param errorString 信息
         */
        private void recordErroTip(int errorRow, String errorString) {
            // A null message records nothing, so callers can pass their errorMessage
            // unconditionally. A later message for the same row replaces the earlier one, which
            // means each row shows at most one error.
            if (errorString == null) {
                return;
            }
            ImportingPlugin.this.errorMessageMap.put(errorRow, errorString);
        }

        /**
         * 得到行的具体值
         *
         * @param cell 列
         * @return String
         */
        public String getCellValue(Cell cell) {
            // Converts a cell to the text the checks compare. Strings are returned as they are,
            // without trimming. Dates become yyyy-MM-dd. Numbers drop a trailing ".0", so 3.0
            // gives "3" and 2.5 stays "2.5". Formulas use a non-blank cached string, trimmed, and
            // otherwise the numeric value. Booleans give "true" or "false".
            if (cell == null) {
                return "";
            }
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue() == null ? "" : cell.getStringCellValue();
                case NUMERIC:
                    double d = cell.getNumericCellValue();
                    if (DateUtil.isCellDateFormatted(cell)) {
                        Date cal = DateUtil.getJavaDate(d);
                        return getStringByDate(cal);
                    }
                    BigDecimal bd = new BigDecimal(Double.toString(d));
                    String s = bd.toString();
                    if (s.endsWith(".0")) {
                        s = s.substring(0, s.length() - 2);
                    }
                    return s;
                case FORMULA:
                    String valueStr = null;
                    if (CellType.STRING.equals(cell.getCachedFormulaResultType())) {
                        valueStr = cell.getStringCellValue();
                    }
                    if (valueStr != null && valueStr.trim().length() > 0) {
                        return valueStr.trim();
                    }
                    double value = cell.getNumericCellValue();
                    bd = new BigDecimal(Double.toString(value));
                    valueStr = bd.toString();
                    if (valueStr.endsWith(".0")) {
                        valueStr = valueStr.substring(0, valueStr.length() - 2);
                    }
                    return valueStr;
                case BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case BLANK:
                    return "";
                default:
                    return cell.getStringCellValue() == null ? "" : cell.getStringCellValue().trim();
            }
        }

        /**
         * 私有方法：将Date转换成 yyyy-mm-dd格式
         */
        private String getStringByDate(Date d) {
            // Builds the date text with a zero-padded month and day from the default-time-zone
            // calendar; month index 2 and day 7 give "-03-07".
            Calendar cl = Calendar.getInstance();
            cl.setTime(d);
            StringBuilder dateStr = new StringBuilder();
            dateStr.append(cl.get(Calendar.YEAR));
            dateStr.append('-');
            int month = cl.get(Calendar.MONTH) + 1;
            if (month < 10) {
                dateStr.append('0');
            }
            dateStr.append(month);
            dateStr.append('-');
            int day = cl.get(Calendar.DATE);
            if (day < 10) {
                dateStr.append('0');
            }
            dateStr.append(day);
            return dateStr.toString();
        }

        /**
         * Opens the stream as an xlsx workbook and returns its first sheet; any parse failure
         * becomes a business exception asking for an Excel file.
         */
        public XSSFSheet getFirstSheet(InputStream inputStream) {
            XSSFWorkbook xssFWorkbook = null;
            try {
                xssFWorkbook = new XSSFWorkbook(inputStream);
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("请上传Excel格式的文件。", "ImportingPlugin_55", "mpscmm-msplan-formplugin", new Object[0]));
            }
            return xssFWorkbook.getSheetAt(0);
        }

        /**
         * 值的根据类型不同，放入不同的Map
         */
        private void getInitData() {
            // The org, existing-record and material maps are needed by every path. The column map
            // must be set before any cell is read. The sign then decides which extra lookups are
            // loaded, and an unknown sign loads the lookups of both paths.
            getAllOrgNumber();
            getExitOrgNumberList();
            getAllMaterialNumber();
            ImportingPlugin.this.IMPORTTYPE = (String) view.getFormShowParameter().getCustomParam("importtype");
            ImportingPlugin.this.cellValue = SerializationUtils.deSerializeFromBase64((String) view.getFormShowParameter().getCustomParam("cellValue"));
            if (SUPPLYORG.equals(this.getSign())) {
                getAllSupplyOrgTypeNumber();
            } else if (STOCKSUPPLY.equals(this.getSign())) {
                getStockPkId(ImportingPlugin.BD_INVTYPE);
                getStockPkId(ImportingPlugin.BD_INVSTATUS);
                getStockMap();
                getStockIndexMap();
                getSqlMaterialAndOrgData();
            } else {
                getAllSupplyOrgTypeNumber();
                getStockPkId(ImportingPlugin.BD_INVTYPE);
                getStockPkId(ImportingPlugin.BD_INVSTATUS);
                getStockMap();
                getStockIndexMap();
            }
        }

        /**
         * 得到已经存在的系数
         */
        private void getSqlMaterialAndOrgData() {
            // Preloads otherscaleMap with the material-tab ratio totals of enabled records, keyed
            // "orgId,materialId" with marker -1. Outside "new" mode, records under the current
            // parent are left out. Several rows for the same key are added together, so 0.2 and
            // 0.3 give "0.5||-1".
            QFilter ofilter = new QFilter("materialsetup.materialorg.id", "!=", 0L);
            QFilter mfilter = new QFilter("materialsetup.materiel.id", "!=", 0L);
            QFilter enablefilter = new QFilter(ENABLE, "=", "1");
            DynamicObjectCollection materials = null;
            if (!"new".equals(ImportingPlugin.this.IMPORTTYPE)) {
                QFilter notDny = new QFilter(PARENTDNYID, "!=", this.getDny());
                materials = QueryServiceHelper.query(NODEDETAILS,
                        "id,materialsetup.materialorg.id,materialsetup.materiel.id,materialsetup.stockratio",
                        new QFilter[]{ofilter.and(mfilter).and(enablefilter).and(notDny)});
            } else
                materials = QueryServiceHelper.query(NODEDETAILS,
                        "id,materialsetup.materialorg.id,materialsetup.materiel.id,materialsetup.stockratio",
                        new QFilter[]{ofilter.and(mfilter).and(enablefilter)});
            for (DynamicObject material : materials) {
                String materialorgId = material.getString("materialsetup.materialorg.id");
                String materielId = material.getString("materialsetup.materiel.id");
                String key = materialorgId + "," + materielId;
                BigDecimal bigDecimal = material.getBigDecimal("materialsetup.stockratio");
                if (ImportingPlugin.this.otherscaleMap.containsKey(key)) {
                    String value = ImportingPlugin.this.otherscaleMap.get(key);
                    String[] split = value.split("\\|\\|");
                    bigDecimal = bigDecimal.add(new BigDecimal(split[0]));
                    value = bigDecimal + "||-1";
                    ImportingPlugin.this.otherscaleMap.put(key, value);
                } else ImportingPlugin.this.otherscaleMap.put(key, bigDecimal + "||-1");
            }
        }

        /**
         * 从服务器获取仓位
         */
        private void getStockIndexMap() {
            // Builds warehouse number mapped to a map of location number and location id from all
            // warehouses; warehouses with no location are left out, so checkStockIndex rejects any
            // location given for them.
            DynamicObjectCollection stocks = QueryServiceHelper.query("bd_warehouse",
                    "number,entryentity.*,entryentity.location.*",
                    new QFilter[]{new QFilter("id", "!=", 0L)});
            for (int i = 0; i < stocks.size(); i++) {
                DynamicObject object = stocks.get(i);
                if (object.get("entryentity.location.number") != null) {
                    if (ImportingPlugin.this.stockAndStockIndexMap.containsKey(object.getString("number"))) {
                        Map<String, Long> map = ImportingPlugin.this.stockAndStockIndexMap.get(object.getString("number"));
                        map.put(object.getString("entryentity.location.number"), object.getLong("entryentity.location.id"));
                    } else {
                        Map<String, Long> map = new HashMap<>(8);
                        map.put(object.getString("entryentity.location.number"), object.getLong("entryentity.location.id"));
                        ImportingPlugin.this.stockAndStockIndexMap.put(object.getString("number"), map);
                    }
                }
            }
        }

        /**
         * 在仓库初始化中存在的数据，保存到上下文中
         */
        private void getStockMap() {
            // Builds organization number mapped to a map of warehouse number and warehouse id from
            // warehouse setups with initstatus "B"; only these warehouses pass checkStock.
            DynamicObjectCollection query = QueryServiceHelper.query("im_warehousesetup",
                    "warehouse.id,warehouse.number,org.number",
                    new QFilter[]{new QFilter("initstatus", "=", "B")});
            for (DynamicObject dynamicObject : query) {
                String orgNumber = dynamicObject.getString("org.number");
                if (orgNumber != null) {
                    if (ImportingPlugin.this.stockAndOrgMap.containsKey(orgNumber)) {
                        Map<String, Long> map = ImportingPlugin.this.stockAndOrgMap.get(orgNumber);
                        map.put(dynamicObject.getString("warehouse.number"), dynamicObject.getLong("warehouse.id"));
                    } else {
                        Map<String, Long> map = new HashMap<>(8);
                        map.put(dynamicObject.getString("warehouse.number"), dynamicObject.getLong("warehouse.id"));
                        ImportingPlugin.this.stockAndOrgMap.put(orgNumber, map);
                    }
                }
            }
        }

        /**
         * 库存类型和库存状态初始化
         *
         * @param sign 不同的标识
         */
        private void getStockPkId(String sign) {
            // The filter "1" = 1 selects every row; the entity name decides whether numbers go
            // into the type map or the status map.
            DynamicObjectCollection queryInvtype = QueryServiceHelper.query(sign,
                    "id,name,number",
                    new QFilter[]{new QFilter("1", "=", 1)});
            for (DynamicObject dynamicObject : queryInvtype) {
                if (sign.equals(ImportingPlugin.BD_INVTYPE))
                    ImportingPlugin.this.stockTypeMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
                else ImportingPlugin.this.stockStatusMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }

        /**
         * 把所有的物料存入到map中
         */
        private void getAllMaterialNumber() {
            // Every material with a non-zero id goes into the number-to-id map; the DataSet is
            // closed in finally even if reading fails.
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "!=", 0L)
            };
            DataSet dataSet = ORM.create().queryDataSet("import", "bd_material", "number,id", filters);
            try {
                for (Row row : dataSet) {
                    ImportingPlugin.this.allMaterialNumberMap.put(row.getString("number"), row.getLong("id"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        /**
         * 供应组织分类初始化
         */
        private void getAllSupplyOrgTypeNumber() {
            // Stores each group number with "id,name", which checkSpecialEntity splits on the
            // first comma; an empty result leaves the map empty, so every group number is then
            // reported as unknown.
            DynamicObjectCollection query = QueryServiceHelper.query("mrp_orgtpy", "id,number,name", new QFilter[]{new QFilter("number", "!=", null)});
            if (query == null || query.size() == 0) {
                return;
            }
            for (DynamicObject dynamicObject : query) {
                ImportingPlugin.this.supplyOrgTypeNumberMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id") + "," + dynamicObject.getString("name"));
            }
        }

        /**
         * 把所有的BOS组织放入到map中
         */
        private void getAllOrgNumber() {
            // Collects enabled organizations in the organization-unit view, ordered by level, as
            // number mapped to id; every organization check in this import accepts only numbers
            // found here.
            String selectFields = "org.number,org.id";
            QFilter viewFilter = new QFilter("view.number", "=", OrgViewTypeEnum.IS_ORGUNIT.getViewType());
            viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            QFilter[] filters = { viewFilter };
            DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level");
            if (orgCol == null || orgCol.size() == 0) {
                return;
            }
            Iterator iterator = orgCol.iterator();
            while (iterator.hasNext()) {
                DynamicObject org = (DynamicObject) iterator.next();
                ImportingPlugin.this.allOrgNumberMap.put(org.getString("org.number"), org.getLong("org.id"));
            }
        }

        /**
         * 把已存在的组织放入到列表中（包含各种组织的总和）
         */
        private void getExitOrgNumberList() {
            // Finds the enabled records under the current parent and splits them by whether they
            // carry a demand organization or a stock demand organization, giving the two
            // existing-record maps used by the import-mode checks.
            String org = "id,demandorg.number,stockdemandorg.number";
            DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, org, new QFilter[]{new QFilter(ENABLE, "=", "1")
                    .and(PARENTDNYID, "=", this.getDny())});
            for (DynamicObject dynamicObject : query) {
                if (dynamicObject.getString("demandorg.number") != null && !dynamicObject.getString("demandorg.number").isEmpty())
                    ImportingPlugin.this.demandOrgNumberMap.put(dynamicObject.getString("demandorg.number"), dynamicObject.getLong("id"));
                if (dynamicObject.getString("stockdemandorg.number") != null && !dynamicObject.getString("stockdemandorg.number").isEmpty())
                    ImportingPlugin.this.stockDemandOrgNumberMap.put(dynamicObject.getString("stockdemandorg.number"), dynamicObject.getLong("id"));
            }
        }

        /**
         * Read from the form parameters on every call, so the value is the same throughout one
         * import.
         */
        public String getSign() {
            return (String) view.getFormShowParameter().getCustomParam("sign");
        }

        public String getDny() {
            return (String) view.getFormShowParameter().getCustomParam(PARENTDNYID);
        }

        public String getNodeMessage() {
            return (String) view.getFormShowParameter().getCustomParam("nodeMessage");
        }

        /**
         * 设置进度条
         *
         * @param progress proress
         */
        protected void setProgress(int progress) {
            // Writes the progress value that onProgress polls; this task only ever writes 1.
            ImportingPlugin.this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
        }

        /**
         * Rebuilds the display entries of a stock record from its organization and warehouse rows.
         * Each organization row becomes one display row, or one per warehouse row of that
         * organization when it has any. When the warehouse tab is empty, every organization gets a
         * single row. The collection is cleared in the two override modes or when isNew is false.
         */
        private void changOrAndStockToShowentity(DynamicObject dataEntity, boolean isNew) {
            DynamicObjectCollection showentity = dataEntity.getDynamicObjectCollection("showentity");
            if (("override".equals(IMPORTTYPE) || "overridenew".equals(IMPORTTYPE))|| !isNew){
                showentity.clear();
            }
            Map<String, String> orgMap = new HashMap<>(16);
            List<String> list = new ArrayList<>(16);
            DynamicObjectCollection orgDynamicObjectCollection = dataEntity.getDynamicObjectCollection("stocksorgentrentryentity");
            DynamicObjectCollection stockDynamicObjectCollection = dataEntity.getDynamicObjectCollection("stocksetupentryentity");
            for (DynamicObject dynamicObject : orgDynamicObjectCollection) {
                // Organization rows are stored as "pk|priority|scale", which setShowEntityValue
                // splits; the key is the organization value in text form, matched against the
                // warehouse rows' stockorg in the same form.
                String value = dynamicObject.getPkValue() + "|" + dynamicObject.getString("priority") + "|" + dynamicObject.getString("stockscale");
                String key = dynamicObject.getString("storageorg");
                orgMap.put(key, value);
            }
            for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
                list.add(dynamicObject.getString("stockorg"));
            }
            if (stockDynamicObjectCollection.size() == 0 && orgDynamicObjectCollection.size() != 0) {
                for (Map.Entry<String, String> mapEntry : orgMap.entrySet()) {
                    DynamicObject dynamicObject = showentity.addNew();
                    setShowEntityValue(mapEntry, dynamicObject);
                }
            } else {
                for (Map.Entry<String, String> mapEntry : orgMap.entrySet()) {
                    String key = mapEntry.getKey();
                    if (list.contains(key)) {
                        for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
                            String orgId = dynamicObject.getString("stockorg");
                            if (key.equals(orgId)) {
                                DynamicObject showEntry = showentity.addNew();
                                showEntry.set("stocknumber1", dynamicObject.get("stocknumber"));
                                showEntry.set("stockindex1", dynamicObject.get("stockindex"));
                                // supplypriority is kept as text on the warehouse row and
                                // converted to a number for the display row.
                                showEntry.set("supplypriority1",new BigDecimal(dynamicObject.getString("supplypriority")));
                                showEntry.set("wastewarehouse1", dynamicObject.get("wastewarehouse"));
                                setShowEntityValue(mapEntry, showEntry);
                                showEntry.set("stocksetupentryentityid", dynamicObject.getPkValue());
                            }
                        }
                    } else {
                        DynamicObject dynamicObject = showentity.addNew();
                        setShowEntityValue(mapEntry, dynamicObject);
                    }
                }
            }
        }

        /**
         * Splits "pk|priority|scale" from the organization row. The scale becomes a BigDecimal,
         * and the pk links the display row back to its organization row.
         */
        private void setShowEntityValue(Map.Entry<String, String> mapEntry, DynamicObject dynamicObject) {
            String[] split = mapEntry.getValue().split("\\|");
            dynamicObject.set("storageorg1", mapEntry.getKey());
            dynamicObject.set("priority1", split[1]);
            dynamicObject.set("stockscale1", new BigDecimal(split[2]));
            dynamicObject.set("orgsetid", split[0]);
        }

        /**
         * 获取文件流，放入XSSFWorkbook
         *
         * @return InputStream
         */
        private InputStream getInputStream() {
            // Opens the same upload that setBillName and creatErrorBook read; executeData closes
            // the stream.
            String fileUrl = (String) view.getFormShowParameter().getCustomParam("url");
            FileService service = FileServiceFactory.getAttachmentFileService();
            return service.getInputStream(fileUrl);
        }

        /**
         * Fills a multi-basedata field from an id array. The referenced objects are loaded from
         * cache for the type or status entity. The collection is cleared first when isNew is
         * false. Each loaded object gets one row with a newly generated global id, so ids with no
         * object add no row.
         */
        private void setMuBaseData(DynamicObject dataEntity, Long[] muBases, String name, Boolean isNew) {
            Map<Object, DynamicObject> bd_invtype;
            if ("stocktype".equals(name)) {
                bd_invtype = BusinessDataServiceHelper.loadFromCache(muBases, ImportingPlugin.BD_INVTYPE);
            } else {
                bd_invtype = BusinessDataServiceHelper.loadFromCache(muBases, ImportingPlugin.BD_INVSTATUS);
            }
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataEntity.get(name);
            // A null load result returns before the collection is cleared, so the field keeps its
            // previous rows.
            if (bd_invtype == null) {
                return;
            }
            if (!isNew)
                dynamicObjects.clear();
            long[] longs = DB.genGlobalLongIds(bd_invtype.size());
            int i = 0;
            for (Map.Entry<Object, DynamicObject> basedataDynamicObject : bd_invtype.entrySet()) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set("pkid", longs[i]);
                dynamicObject.set("fbasedataid", basedataDynamicObject.getValue());
                dynamicObject.set("fbasedataid_id", basedataDynamicObject.getKey());
                i++;
            }
        }

    }
}
