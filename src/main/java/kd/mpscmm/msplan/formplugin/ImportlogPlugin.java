/*
 * Shows the outcome of an import run and lets the user download either the uploaded workbook or an
 * error workbook. `afterCreateNewData` reads the "message" parameter, which holds a "begin,end"
 * millisecond pair, a success count, the file URL and a Base64-serialized map from row index to
 * error text. From these it fills timing, counts, the file name and a readable failure list, and
 * caches the URL. `click` reloads the file from the attachment file service through that cached
 * URL. It either re-saves the whole workbook, or builds a new one that shifts every row right by
 * one column and writes each error into column 0. Both paths go through `writeFile`, whose
 * temporary URL is handed to the client "download" action.
 */
package kd.mpscmm.msplan.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportlogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "labelap1", "labelap3" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, String> message = (Map<String, String>) formShowParameter.getCustomParam("message");
        this.getModel().setValue("from", "mrp_multiorgsupdem");
        this.getModel().setValue("creat", RequestContext.getOrCreate().getUserName());
        // Without a time pair the form keeps only the source and user fields; no counts, file name
        // or URL are set. In that case a later label click has no cached URL and ends in the
        // Excel-format error.
        if (message.get("time") == null) {
            return;
        }
        String[] times = message.get("time").split(",");
        long begin = Long.parseLong(times[0]);
        long end = Long.parseLong(times[1]);
        this.getModel().setValue("creattime", TimeServiceHelper.formatUserNow(begin));
        this.getModel().setValue("endtime", TimeServiceHelper.formatUserNow(end));
        // Whole seconds, truncated: a "1000,6500" pair gives 5.
        long seconds = (end - begin) / 1000;
        Map<Integer, String> map = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(message.get("faile"));
        int sucess = Integer.parseInt(message.get("success"));
        // Total counts every attempted row: 8 successes and 2 failed rows give 10.
        int total = sucess + map.size();
        this.getModel().setValue("time1", String.valueOf(seconds));
        this.getModel().setValue("total", total);
        if (sucess < 0) {
            sucess = 0;
        }
        this.getModel().setValue("success", sucess);
        this.getModel().setValue("fali", map.size());
        String url = message.get("url");
        this.getPageCache().put("url", url);
        String[] split = url.split("/");
        Label faillable = (Label) this.getControl("faillable");
        Label succusslable = (Label) this.getControl("succusslable");
        if (map != null) {
            // Equals the success count before its clamp, since `total` was built as success plus
            // failures.
            int i = total - map.size();
            succusslable.setText(String.valueOf(i));
            faillable.setText(String.valueOf(map.size()));
        }
        Label labelAp1 = (Label) this.getControl("labelap1");
        Label name = (Label) this.getControl("name");
        // The name shown in the label is the last URL path segment, and the same text becomes the
        // download file name.
        name.setText(split[split.length - 1]);
        labelAp1.setText(split[split.length - 1]);
        StringBuilder fmessage = new StringBuilder();
        for (Map.Entry<Integer, String> mapEntry : map.entrySet()) {
            fmessage.append(ResManager.loadKDString("第", "ImportlogPlugin_0", "mpscmm-msplan-formplugin", new Object[0]))
                    .append(mapEntry.getKey() + 1)
                    .append(ResManager.loadKDString("行", "ImportlogPlugin_1", "mpscmm-msplan-formplugin", new Object[0])).append(mapEntry.getValue())
                    .append(System.lineSeparator());
        }
        this.getModel().setValue("textareafield", fmessage.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("labelap1")) {
            try {
                FileService service = FileServiceFactory.getAttachmentFileService();
                String url = getPageCache().get("url");
                String[] split = url.split("/");
                InputStream in = service.getInputStream(url);
                // Opening fails for content that is not .xlsx; that failure, like any other here,
                // surfaces as the "upload an Excel file" message.
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(in);
                this.getView().getService(IClientViewProxy.class).addAction("download",
                        this.writeFile(xssFWorkbook, split[split.length - 1]));
            } catch (Exception e) {
                throw new KDBizException(
                        ResManager.loadKDString("请上传Excel格式的文件。", "ImportlogPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
            }

        } else if (key.equals("labelap3")) {

            try {

                FileService service = FileServiceFactory.getAttachmentFileService();

                String url = this.getPageCache().get("url");

                InputStream in = service.getInputStream(url);

                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(in);

                XSSFSheet firstSheet = xssFWorkbook.getSheetAt(0);
                XSSFWorkbook errorBook = new XSSFWorkbook();
                XSSFSheet errorSheet = errorBook.createSheet();

                // Rows are copied at the same index, so the failure map's row keys can address the
                // matching rows in the new sheet directly.
                for (int i = 0; i <= firstSheet.getLastRowNum(); i++) {
                    XSSFRow row = firstSheet.getRow(i);
                    XSSFRow errorRow = errorSheet.createRow(i);
                    // 第三行首列添加错误信息列标题
                    if (i == 2) {
                        errorRow.createCell(0)
                                .setCellValue(ResManager.loadKDString("错误信息", "ImportlogPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
                    }
                    // The caption is created first; `copyRow` writes only from column 1 onward, so
                    // it does not overwrite it.
                    copyRow(errorRow, row, errorSheet);

                }
                Map<String, String> message = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("message");
                Map<Integer, String> map = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(message.get("faile"));
                // 设置样式，设置列宽
                CellStyle style = errorBook.createCellStyle();
                XSSFFont font = errorBook.createFont();
                font.setColor((short) 10);
                style.setFont(font);
                errorSheet.setColumnWidth(0, 5000);
                for (Map.Entry<Integer, String> mapEntry : map.entrySet()) {
                    // `getRow` returns null when the source row at that index had no row object,
                    // because `copyRow` does nothing for such rows.
                    XSSFRow row = errorSheet.getRow(mapEntry.getKey());
                    XSSFCell cell = row.getCell(0);
                    if (cell == null)
                        cell = row.createCell(0);
                    cell.setCellStyle(style);
                    row.getCell(0).setCellValue(mapEntry.getValue());
                }
                // The download file is named after the uploaded file, for example "
                // 错误信息——plan.xlsx" for plan.xlsx.
                String title = String.format(ResManager.loadKDString(" 错误信息——%s.xlsx", "ImportlogPlugin_6", "mpscmm-msplan-formplugin", new Object[0]),
                        this.getExcelName());
                this.getView().getService(IClientViewProxy.class).addAction("download", this.writeFile(errorBook, title));
            } catch (Exception e) {
                throw new KDBizException(
                        ResManager.loadKDString("请上传Excel格式的文件。", "ImportlogPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
            }

        }
    }

    private String getExcelName() {

        String url = this.getPageCache().get("url");
        if (url != null && !url.isEmpty()) {
            String[] split = url.split("/");
            return split[split.length - 1];
        }

        return "";
    }

    private void copyRow(XSSFRow errorxssfRow, XSSFRow row, XSSFSheet errorSheet) {
        // 源表中的空行没有行对象
        if (row == null) {
            return;
        }
        // `getLastCellNum` is one past the last cell index, so every existing cell is visited;
        // gaps come back as null and are skipped.
        for (int i = 0; i < row.getLastCellNum(); i++) {// 设置列宽为5000
            errorSheet.setColumnWidth(i, 5000);
            XSSFCell xssfCell = row.getCell(i);
            if (xssfCell != null) {
                // Shifted one column right so that column 0 is free for the error message.
                XSSFCell newCell = errorxssfRow.createCell(i + 1);
                copyCell(xssfCell, newCell);
            }
        }
    }

    private void copyCell(XSSFCell xssfCell, XSSFCell newCell) {
        // Only string and numeric cells are copied; cells of other types are left as created, with
        // no value.
        if (CellType.STRING.equals(xssfCell.getCellType()) || CellType.NUMERIC.equals(xssfCell.getCellType())) {
            if (CellType.NUMERIC.equals(xssfCell.getCellType()))// 将数字转化位文本
            {
                // Numbers are written as text as Excel would display them, so 12.0 becomes "12"
                // rather than "12.0".
                newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
            } else {
                newCell.setCellValue(xssfCell.getStringCellValue());
            }

        }
    }

    /**
     * Serializes the workbook into memory and stores the bytes in the temporary file cache. The
     * returned URL is what the client "download" action fetches.
     */
    public String writeFile(XSSFWorkbook wb, String filename) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, inStream, 1000 * 10);
        }

        finally {
            // Both streams are closed in the finally block, so the caller still receives any
            // `IOException` from writing or saving.
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }

        }

    }
}
