/*
 * Lays the rows out on a single sheet, with row i as sheet row i and value j as column j, writes
 * the workbook to memory, stores the bytes in the temp file cache and sends the client a download
 * action with the resulting URL.
 */
package kd.mpscmm.msplan.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Exports rows of text to an Excel workbook (one sheet, one cell per value, an empty list an empty row) and has the
 * client download it as fileName.xlsx.
 */
public class ExportHelper {
    public static void export(List<List<String>> rows, String fileName, IFormView view) {
        // Try-with-resources closes both the workbook and the buffer, including when the save
        // fails.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                XSSFRow row = sheet.createRow(i);
                List<String> values = rows.get(i);
                for (int j = 0; j < values.size(); j++) {
                    row.createCell(j).setCellValue(values.get(j));
                }
            }
            wb.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 10000);
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers see a runtime exception.
            throw new UncheckedIOException(e);
        }
    }
}
