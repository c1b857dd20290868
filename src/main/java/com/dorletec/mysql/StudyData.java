/*
 * Supplies the fixed study content for a MySQL learning screen: syntax cards, concept cards and a
 * quiz bank, each reached through a static getter. The syntax and concept getters build a new list
 * on every call. The quiz bank is built once, on first request, and kept in a static field.
 * getNextQuiz walks that bank in order through a shared static counter and wraps to the first
 * question after the last, so every caller advances the same sequence.
 */
package com.dorletec.mysql;

import java.util.ArrayList;
import java.util.List;

/**
 * MySQL 基础学习数据（SQL 语法卡片、概念说明、答题题库）。
 */
public class StudyData {

    /**
     * Pairs a card heading with a sample statement that the study screen reveals when the card is
     * tapped.
     */
    public static class SyntaxItem {
        public String title;
        public String example;

        public SyntaxItem(String title, String example) {
            this.title = title;
            this.example = example;
        }
    }

    /**
     * Pairs a term with its definition, which the study screen reveals when the card is tapped.
     */
    public static class ConceptItem {
        public String term;
        public String definition;

        public ConceptItem(String term, String definition) {
            this.term = term;
            this.definition = definition;
        }
    }

    /**
     * correctIndex is a zero-based position into options, and it must stay within the options
     * array. The study screen compares it with the child index of the chosen radio button.
     */
    public static class QuizItem {
        public String question;
        public String[] options;
        public int correctIndex;
        public boolean isTrueFalse;

        public QuizItem(String question, String[] options, int correctIndex) {
            this.question = question;
            this.options = options;
            this.correctIndex = correctIndex;
            this.isTrueFalse = false;
        }

        /**
         * Builds a two-option question with 对 first and 错 second, so a true statement maps to
         * index 0 and a false one to index 1. The flag is set after construction because the
         * constructor always resets it to false.
         */
        public static QuizItem trueFalse(String question, boolean isTrue) {
            QuizItem item = new QuizItem(question, new String[]{"对", "错"}, isTrue ? 0 : 1);
            item.isTrueFalse = true;
            return item;
        }
    }

    /**
     * Returns a newly allocated list on each call, so a caller can change it without affecting
     * later calls. The insertion order is the order in which the cards are displayed.
     */
    public static List<SyntaxItem> getSyntaxList() {
        List<SyntaxItem> list = new ArrayList<>();
        list.add(new SyntaxItem("SELECT 查询", "SELECT * FROM 表名;"));
        list.add(new SyntaxItem("指定列", "SELECT 列1, 列2 FROM 表名;"));
        list.add(new SyntaxItem("WHERE 条件", "SELECT * FROM 表名 WHERE 列 = '值';"));
        list.add(new SyntaxItem("ORDER BY 排序", "SELECT * FROM 表名 ORDER BY 列 DESC;"));
        list.add(new SyntaxItem("LIMIT 分页", "SELECT * FROM 表名 LIMIT 10 OFFSET 0;"));
        list.add(new SyntaxItem("INSERT 插入", "INSERT INTO 表名 (列1,列2) VALUES ('值1','值2');"));
        list.add(new SyntaxItem("UPDATE 更新", "UPDATE 表名 SET 列='新值' WHERE 条件;"));
        list.add(new SyntaxItem("DELETE 删除", "DELETE FROM 表名 WHERE 条件;"));
        list.add(new SyntaxItem("JOIN 连接", "SELECT * FROM A JOIN B ON A.id = B.a_id;"));
        list.add(new SyntaxItem("GROUP BY 分组", "SELECT 列, COUNT(*) FROM 表 GROUP BY 列;"));
        list.add(new SyntaxItem("聚合函数", "COUNT(*), SUM(列), AVG(列), MAX(列), MIN(列)"));
        return list;
    }

    /**
     * Follows the same pattern as the syntax list: a new list on each call, in display order.
     */
    public static List<ConceptItem> getConceptList() {
        List<ConceptItem> list = new ArrayList<>();
        list.add(new ConceptItem("表 (Table)", "由行和列组成的二维数据结构，用于存储同类型数据。"));
        list.add(new ConceptItem("主键 (Primary Key)", "唯一标识表中每一行的列或列组合，不能重复、不能为空。"));
        list.add(new ConceptItem("外键 (Foreign Key)", "引用另一张表主键的列，用于建立表与表之间的关联。"));
        list.add(new ConceptItem("索引 (Index)", "加快查询速度的数据结构，类似书的目录。"));
        list.add(new ConceptItem("范式 (Normal Form)", "关系数据库设计的规范，减少数据冗余与更新异常。"));
        list.add(new ConceptItem("事务 (Transaction)", "一组 SQL 作为整体执行，要么全部成功要么全部回滚。"));
        list.add(new ConceptItem("ACID", "原子性、一致性、隔离性、持久性，事务的四个特性。"));
        list.add(new ConceptItem("SQL", "Structured Query Language，结构化查询语言，用于操作关系型数据库。"));
        list.add(new ConceptItem("DDL / DML", "DDL 定义结构(CREATE/ALTER)，DML 操作数据(SELECT/INSERT/UPDATE/DELETE)。"));
        return list;
    }

    /**
     * Filled by getQuizList on first use and never rebuilt afterwards. Like quizIndex, it is
     * shared by every caller in the process.
     */
    private static List<QuizItem> quizList;
    private static int quizIndex = 0;

    /**
     * The bank is built only while the field is still null, so later calls return the same list
     * instance.
     */
    public static List<QuizItem> getQuizList() {
        if (quizList == null) {
            quizList = new ArrayList<>();
            quizList.add(new QuizItem("SELECT 语句用于？", new String[]{"查询数据", "插入数据", "删除表", "创建数据库"}, 0));
            quizList.add(new QuizItem("主键约束的作用是？", new String[]{"唯一标识每一行", "加快查询", "连接两表", "排序"}, 0));
            quizList.add(QuizItem.trueFalse("外键必须引用另一张表的主键。", true));
            quizList.add(new QuizItem("以下哪个是聚合函数？", new String[]{"WHERE", "COUNT", "JOIN", "ORDER BY"}, 1));
            quizList.add(QuizItem.trueFalse("UPDATE 语句可以一次更新多行。", true));
            quizList.add(new QuizItem("LIMIT 子句常用于？", new String[]{"条件过滤", "分页", "排序", "分组"}, 1));
            quizList.add(QuizItem.trueFalse("事务中的操作要么全成功要么全失败。", true));
            quizList.add(new QuizItem("GROUP BY 通常与谁配合？", new String[]{"INSERT", "聚合函数", "DELETE", "CREATE"}, 1));
        }
        return quizList;
    }

    public static QuizItem getNextQuiz() {
        List<QuizItem> list = getQuizList();
        // The modulo wraps the counter back to the start. With the 8 questions in the bank, the
        // ninth call sees quizIndex 8 and returns item 0 again.
        QuizItem item = list.get(quizIndex % list.size());
        quizIndex++;
        return item;
    }
}
