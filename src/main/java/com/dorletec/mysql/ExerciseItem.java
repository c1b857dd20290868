/*
 * Immutable value for one exercise: the constructor sets all five fields once and each getter
 * returns its field unchanged. MainActivity's exercise page passes only getId to the detail
 * screen, as the "exercise_id" extra.
 */
package com.dorletec.mysql;

/**
 * 一道练习题：编号、标题、题目描述、参考答案 SQL（提示）和分类。
 */
public class ExerciseItem {

    private final String id;
    private final String title;
    private final String description;
    private final String hint;
    private final String category;

    public ExerciseItem(String id, String title, String description, String hint, String category) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.hint = hint;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public String getCategory() {
        return category;
    }
}
