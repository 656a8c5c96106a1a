/*
 * Classifies notification text with two case-insensitive, Unicode-aware regexes in a fixed order:
 * too short, then OTP or password words, then money-in words.
 */
package vn.pelreria.bank;

import java.util.regex.Pattern;

/**
 * Lọc cục bộ: thông báo có mã OTP / mật khẩu, thông báo trống và thông báo
 * không phải tiền vào không được gửi đi.
 */
final class Filter {

    static final int SEND = 0;
    static final int OTP = 1;
    static final int NOT_MONEY = 2;
    static final int EMPTY = 3;

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    private static final Pattern OTP_RE = Pattern.compile(
            "\\botp\\b|mã\\s*xác\\s*(thực|nhận)" +
            "|ma\\s*xac\\s*(thuc|nhan)|mật\\s*khẩu|mat\\s*khau|passcode",
            FLAGS);

    private static final Pattern MONEY_RE = Pattern.compile(
            "\\+\\s*\\d|nhận|nhan\\s*(duoc|tien)|tiền\\s*vào" +
            "|tien\\s*vao|ghi\\s*có|ghi\\s*co\\b|cộng|credit",
            FLAGS);

    private Filter() {}

    static int decide(String text) {
        // Length is measured after trimming, so "  ab  " counts as 2 and is EMPTY.
        if (text == null || text.trim().length() < 4) return EMPTY;
        // OTP is tested before money, so a text matching both, such as one containing "mã xác
        // nhận", which also hits "nhận", is withheld.
        if (OTP_RE.matcher(text).find()) return OTP;
        if (!MONEY_RE.matcher(text).find()) return NOT_MONEY;
        return SEND;
    }

    static String why(int v) {
        switch (v) {
            case OTP: return "có mã OTP / mật khẩu";
            case NOT_MONEY: return "không phải tiền vào";
            case EMPTY: return "trống";
            // SEND and any unknown code both map to the send label.
            default: return "gửi";
        }
    }
}
