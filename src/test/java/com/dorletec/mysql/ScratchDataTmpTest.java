package com.dorletec.mysql;

import static org.junit.Assert.*;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchDataTmpTest {
    @Test
    public void unreadableAndExcel() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mysql.realm");
        RealmHelper h = RealmHelper.getInstance();
        h.deleteAllDbModel();
        DbModel m = new DbModel(); m.setId(3); m.setDbname("x"); h.insertDbModel(m);
        assertTrue(f.exists());
        System.out.println("SCRATCH files=" + Arrays.toString(f.getParentFile().list()));
        try (FileOutputStream o = new FileOutputStream(f)) { o.write("garbage".getBytes()); }
        assertEquals(0, h.getDbModelList().size());
        h.insertDbModel(m);
        assertEquals(1, h.getDbModelList().size());
        History a = new History(); a.setTitle("a"); a.setTime(1); h.insertHistory(a);
        History b = new History(); b.setTitle("b"); b.setTime(2); h.insertHistory(b);
        assertEquals("b", h.getHistoryList().get(0).getTitle());
        Collection c = new Collection(); c.setId(1); c.setRefreshTime(5); h.insertCollection(c);
        assertTrue(h.queryCollectionId(1));
        h.deleteCollection(1);
        assertFalse(h.queryCollectionId(1));

        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.xls").getPath();
        ExcelUtil.initExcel(path, new String[]{"id", "名字"});
        List<TableItem> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            TableItem it = new TableItem(); List<TableColumn> cols = new ArrayList<>();
            TableColumn c1 = new TableColumn(); c1.setColumnname("id"); c1.setContent("" + i); cols.add(c1);
            TableColumn c2 = new TableColumn(); c2.setColumnname("名字"); c2.setContent(i == 0 ? "张三" : null); cols.add(c2);
            it.setColumns(cols); items.add(it);
        }
        ExcelUtil.writeObjListToExcel(items, path);
        jxl.Workbook w = jxl.Workbook.getWorkbook(new File(path));
        jxl.Sheet s = w.getSheet(0);
        assertEquals(3, s.getRows());
        assertEquals("名字", s.getCell(1, 0).getContents());
        assertEquals("张三", s.getCell(1, 1).getContents());
        assertEquals("", s.getCell(1, 2).getContents());
        assertEquals("1", s.getCell(0, 2).getContents());
    }
}
