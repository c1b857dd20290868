/*
 * Builds a fixed set of eight SQL practice exercises over the students, courses and enrollments
 * tables, each with an id, title, task text, reference answer and a category word. getList creates
 * fresh items on every call, and getById scans such a list for a matching id, so lookups see the
 * same content but never share instances with earlier calls.
 */
package com.dorletec.mysql;

import java.util.ArrayList;
import java.util.List;

/**
 * 练习题数据：答案对应 students, courses, enrollments 三张表。
 */
public class ExerciseData {

    /**
     * Ids run from "1" to "8" in insertion order, and each category is one of select, insert,
     * update or delete.
     */
    public static List<ExerciseItem> getList() {
        List<ExerciseItem> list = new ArrayList<>();

        list.add(new ExerciseItem("1", "查询所有学生", "从 students 表中查询所有列。",
                "SELECT * FROM students;", "select"));
        list.add(new ExerciseItem("2", "按专业筛选", "查询 major 为「计算机」的学生姓名和年龄。",
                "SELECT name, age FROM students WHERE major = '计算机';", "select"));
        list.add(new ExerciseItem("3", "查询所有课程", "从 courses 表中查询课程名和学分。",
                "SELECT name, credit FROM courses;", "select"));
        list.add(new ExerciseItem("4", "插入一条学生记录", "向 students 表插入一条记录：姓名为「测试」，年龄 18，专业「软件工程」。",
                "INSERT INTO students (name, age, major) VALUES ('测试', 18, '软件工程');", "insert"));
        list.add(new ExerciseItem("5", "修改学生年龄", "将 students 表中姓名为「张三」的年龄改为 21。",
                "UPDATE students SET age = 21 WHERE name = '张三';", "update"));
        list.add(new ExerciseItem("6", "删除一条记录", "删除 students 表中姓名为「测试」的记录（若上题已插入）。",
                "DELETE FROM students WHERE name = '测试';", "delete"));
        list.add(new ExerciseItem("7", "多表查询：选课成绩", "查询每个学生的选课成绩，显示学生姓名、课程名、成绩。（需要关联 students、courses、enrollments）",
                "SELECT s.name, c.name, e.score FROM enrollments e JOIN students s ON e.student_id = s.id JOIN courses c ON e.course_id = c.id;", "select"));
        list.add(new ExerciseItem("8", "聚合：统计每门课选课人数", "从 enrollments 中按课程统计选课人数，显示 course_id 和人数。",
                "SELECT course_id, COUNT(*) FROM enrollments GROUP BY course_id;", "select"));
        return list;
    }

    /**
     * Linear scan over a newly built list. An unknown or null id returns null, because equals on a
     * stored id never matches null.
     */
    public static ExerciseItem getById(String id) {
        for (ExerciseItem e : getList()) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }
}
