package com.dorletec.mysql;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Export of result rows to an .xls file (jxl): initExcel writes the header row, then
 * writeObjListToExcel appends the rows. A failure is thrown, so the caller can show its message.
 */
public class ExcelUtil {

    public static void initExcel(String path, String[] titles) throws IOException, WriteException {
        WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int i = 0; i < titles.length; i++) {
            sheet.addCell(new Label(i, 0, titles[i]));
        }
        workbook.write();
        workbook.close();
    }

    /** One row per item after the rows already in the file, one cell per column; NULL stays blank. */
    public static void writeObjListToExcel(List<TableItem> list, String path)
            throws IOException, BiffException, WriteException {
        File file = new File(path);
        Workbook existing = Workbook.getWorkbook(file);
        WritableWorkbook workbook = Workbook.createWorkbook(file, existing);
        WritableSheet sheet = workbook.getSheet(0);
        int row = sheet.getRows();
        for (TableItem item : list) {
            List<TableColumn> columns = item.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                String content = columns.get(i).getContent();
                if (content != null) {
                    sheet.addCell(new Label(i, row, content));
                }
            }
            row++;
        }
        workbook.write();
        workbook.close();
        existing.close();
    }
}
