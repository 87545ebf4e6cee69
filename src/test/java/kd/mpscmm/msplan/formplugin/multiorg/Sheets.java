package kd.mpscmm.msplan.formplugin.multiorg;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.standin.Host;

/** Filled copies of the shipped import templates, and the start of each test. */
final class Sheets {
    /**
     * Paths on the test classpath.
     */
    static final String SUPPLY = "multiorgsupdem/供应关系网络模板.xlsx";
    static final String STOCK = "multiorgsupdem/库存供应策略引入模板.xlsx";

    private Sheets() {
    }

    static Host host() {
        Host host = Host.start();
        host.run("load src/test/resources/multiorg/data.json");
        return host;
    }

    /** The template with data rows from row 4, cells separated by "|" (a cell starting with "=" is a formula). */
    static Path fill(String template, String... rows) throws Exception {
        try (InputStream in = Sheets.class.getClassLoader().getResourceAsStream(template); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            for (int i = 0; i < rows.length; i++) {
                // createRow is zero-based, so index 4 is sheet row 5.
                XSSFRow row = sheet.createRow(4 + i);
                String[] cells = rows[i].split("\\|", -1);
                for (int j = 0; j < cells.length; j++) {
                    // POI takes the formula text without its "=".
                    if (cells[j].startsWith("=")) {
                        row.createCell(j).setCellFormula(cells[j].substring(1));
                    } else if (!cells[j].isEmpty()) {
                        // Empty cells are not created at all.
                        row.createCell(j).setCellValue(cells[j]);
                    }
                }
            }
            // Stores formula results in the file, so "=3/5" is read back as 0.6.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            Path file = Files.createTempFile("import", ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                wb.write(out);
            }
            return file;
        }
    }

    /** Imports a filled sheet into the open relation bill from its supply (imp) or stock (import) tab. */
    static String importFile(Host host, String page, String opKey, Path file) {
        return host.run("item " + page + " " + opKey + "\nupload btnupload " + file + "\nclick btnok\nprogress\nshow success failed successall failpanel successpanel");
    }

    /** The cells of the first sheet of a downloaded workbook, row by row ("|" between cells). */
    static String cells(String output) throws Exception {
        // Reads the path after the last "[download] " marker (11 characters) up to the end of that
        // line.
        String path = output.substring(output.lastIndexOf("[download] ") + 11).split("\n")[0].trim();
        StringBuilder sb = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(Path.of(path)))) {
            wb.getSheetAt(0).forEach(row -> {
                // row.forEach visits only existing cells, so absent cells leave no "|".
                row.forEach(c -> sb.append(c.toString()).append('|'));
                sb.append('\n');
            });
        }
        return sb.toString();
    }
}
