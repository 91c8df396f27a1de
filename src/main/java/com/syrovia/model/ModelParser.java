package com.syrovia.model;

/**
 * 从打印机型号名称中取出型号编码。
 */
public final class ModelParser {
    public static class Result {
        public int code;
    }

    private ModelParser() {
    }

    /** The code is the first run of digits in the model name ("B21" gives 21); 0 when there is none. */
    public static void parse(String model, Result result) {
        result.code = 0;
        if (model == null) return;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{1,9}").matcher(model);
        if (m.find()) result.code = Integer.parseInt(m.group());
    }
}
