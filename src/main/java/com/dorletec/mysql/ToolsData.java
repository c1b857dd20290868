/*
 * Defines the tool ids that ToolActivity matches in setupByToolId and builds the list of tools,
 * each entry pairing one of those ids with a display title and a short description.
 */
package com.dorletec.mysql;

import java.util.ArrayList;
import java.util.List;

/**
 * 开发辅助工具列表的静态数据
 */
public class ToolsData {

    /**
     * Each value must equal the string ToolActivity compares against. An id that matches no branch
     * there opens a screen that reports the tool as not implemented.
     */
    public static final String ID_TIMESTAMP = "timestamp";
    public static final String ID_UUID = "uuid";
    public static final String ID_JSON = "json";
    public static final String ID_BASE64 = "base64";
    public static final String ID_MD5 = "md5";
    public static final String ID_RADIX = "radix";
    public static final String ID_RANDOM = "random";
    public static final String ID_CASE = "case";
    public static final String ID_ESCAPE = "escape";
    public static final String ID_CRC = "crc";

    /**
     * A plain mutable holder whose id is matched against the constants above.
     */
    public static class ToolEntry {
        public String id;
        public String title;
        public String description;

        public ToolEntry(String id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Each call builds a new list of all ten entries in this order, so changing one returned list
     * does not affect another.
     */
    public static List<ToolEntry> getList() {
        List<ToolEntry> list = new ArrayList<>();
        list.add(new ToolEntry(ID_TIMESTAMP, "时间戳转换", "Unix 时间戳 ↔ 日期时间"));
        list.add(new ToolEntry(ID_UUID, "UUID 生成", "生成唯一标识符"));
        list.add(new ToolEntry(ID_JSON, "JSON 格式化", "压缩/美化 JSON"));
        list.add(new ToolEntry(ID_BASE64, "Base64 编解码", "编码与解码"));
        list.add(new ToolEntry(ID_MD5, "MD5 / SHA", "计算字符串哈希"));
        list.add(new ToolEntry(ID_RADIX, "进制转换", "二/八/十/十六进制互转"));
        list.add(new ToolEntry(ID_RANDOM, "随机数生成", "整数/字符串"));
        list.add(new ToolEntry(ID_CASE, "驼峰/下划线", "命名风格互转"));
        list.add(new ToolEntry(ID_ESCAPE, "SQL 转义", "引号与特殊字符转义"));
        list.add(new ToolEntry(ID_CRC, "CRC 校验", "CRC32 等校验值"));
        return list;
    }
}
