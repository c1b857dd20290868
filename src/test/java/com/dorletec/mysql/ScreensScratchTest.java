package com.dorletec.mysql;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensScratchTest {
    @Test
    public void shot() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class);
        i.putExtra("tablename", "students"); i.putExtra("url", "sqlite://practice"); i.putExtra("sqltype", "sqlite");
        TableActivity a = Robolectric.buildActivity(TableActivity.class, i).setup().get();
        for (int k = 0; k < 100; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ListView lv = a.findViewById(R.id.mListView);
        System.out.println("CHILDREN " + lv.getChildCount() + " w=" + lv.getWidth());
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/screens-table.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        new LoadingDialog(a).show();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView c = m.findViewById(R.id.menuListView);
        shadowOf(c).performItemClick(0);
        for (int k = 0; k < 50; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        root = m.getWindow().getDecorView();
        b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/screens-main.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        BossDialog d = new BossDialog(m); d.show();
        View dv = d.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        b = Bitmap.createBitmap(Math.max(1,dv.getWidth()), Math.max(1,dv.getHeight()), Bitmap.Config.ARGB_8888);
        dv.draw(new android.graphics.Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/screens-boss.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
