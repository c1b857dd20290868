/*
 * Creates and seeds a small local SQLite database of students, courses and their scores, reached
 * through one process-wide helper instance. getInstance builds the helper lazily on the
 * application context, and SQLiteOpenHelper calls onCreate only when the database file does not
 * yet exist, so the tables and sample rows are made once per install.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PracticeDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "practice.db";
    private static final int DB_VERSION = 1;
    /**
     * Marked volatile and written only inside the synchronized getInstance, so a concurrent first
     * call cannot create a second helper.
     */
    private static volatile PracticeDbHelper instance;

    public static synchronized PracticeDbHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context is stored so the singleton does not keep an activity alive.
            instance = new PracticeDbHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    private PracticeDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 学生表
        db.execSQL("CREATE TABLE students ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "age INTEGER,"
                + "major TEXT)");

        // 课程表
        db.execSQL("CREATE TABLE courses ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "credit INTEGER)");

        // 选课/成绩表
        db.execSQL("CREATE TABLE enrollments ("
                + "student_id INTEGER,"
                + "course_id INTEGER,"
                + "score REAL,"
                + "PRIMARY KEY (student_id, course_id),"
                + "FOREIGN KEY (student_id) REFERENCES students(id),"
                + "FOREIGN KEY (course_id) REFERENCES courses(id))");

        // Seeding runs inside onCreate, so it happens only on the first creation and never
        // duplicates rows on later opens.
        insertSampleData(db);
    }

    /**
     * On fresh AUTOINCREMENT tables the four students get ids 1 to 4 and the three courses ids 1
     * to 3 in insertion order, which the enrollment rows rely on. Student 4 has no enrollments.
     */
    private void insertSampleData(SQLiteDatabase db) {
        db.execSQL("INSERT INTO students (name, age, major) VALUES ('张三', 20, '计算机');");
        db.execSQL("INSERT INTO students (name, age, major) VALUES ('李四', 21, '软件工程');");
        db.execSQL("INSERT INTO students (name, age, major) VALUES ('王五', 19, '计算机');");
        db.execSQL("INSERT INTO students (name, age, major) VALUES ('赵六', 22, '数据科学');");

        db.execSQL("INSERT INTO courses (name, credit) VALUES ('数据库原理', 4);");
        db.execSQL("INSERT INTO courses (name, credit) VALUES ('数据结构', 4);");
        db.execSQL("INSERT INTO courses (name, credit) VALUES ('Java程序设计', 3);");

        // The composite key on student_id and course_id would reject a second score for the same
        // pair. SQLite checks the declared foreign keys only when foreign-key enforcement is
        // turned on for the connection.
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (1, 1, 88.5);");
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (1, 2, 92.0);");
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (2, 1, 76.0);");
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (2, 3, 85.5);");
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (3, 1, 90.0);");
        db.execSQL("INSERT INTO enrollments (student_id, course_id, score) VALUES (3, 2, 88.0);");
    }

    /**
     * Empty body: if DB_VERSION is raised, existing databases keep their old tables and data
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
