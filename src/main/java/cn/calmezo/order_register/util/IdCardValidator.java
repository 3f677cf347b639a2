/*
 * Checks an ID number in stages and returns the first failing stage's message, or an empty string
 * when all pass. A 15-digit number is widened to the 17-digit body of the 18-digit form, so the
 * later checks share one layout.
 */
package cn.calmezo.order_register.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 身份证号码校验（GB 11643）: 15 or 18 digits (the 18th may be X), province code, birth date and,
 * for 18 digits, the check digit.
 */
public class IdCardValidator {

    /**
     * Only the first two digits of the body are checked against this list.
     */
    private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15", "21", "22",
            "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51",
            "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * 校验身份证号码，合法时返回""，否则返回错误信息。
     */
    public static String validate(String idNum) throws ParseException {
        if (idNum == null || (idNum.length() != 15 && idNum.length() != 18)) {
            return "身份证号码长度应该为15位或18位";
        }
        // 15位号码的出生年份只有两位，按19xx补全
        String body = idNum.length() == 18 ? idNum.substring(0, 17)
                : idNum.substring(0, 6) + "19" + idNum.substring(6);
        // For 18 digits only the first 17 are checked here, so the last may be X; a widened
        // 15-digit body checks all 15 digits it came from.
        if (!body.matches("\\d+")) {
            return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字";
        }
        if (!PROVINCES.contains(body.substring(0, 2))) {
            return "身份证地区编码错误";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects dates such as 19990230 instead of rolling them over.
        format.setLenient(false);
        String birth = body.substring(6, 14);
        Date birthday;
        try {
            birthday = format.parse(birth);
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        if (birthday.before(format.parse("19000101")) || birthday.after(new Date())) {
            return "身份证生日不在有效范围";
        }
        if (idNum.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (body.charAt(i) - '0') * WEIGHTS[i];
            }
            // Each of the 17 digits is weighted and the sum mod 11 picks the check character, e.g.
            // a sum of 189 gives 189 % 11 = 2, so the last character must be X or x.
            if (Character.toUpperCase(idNum.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
                return "身份证无效，不是合法的身份证号码";
            }
        }
        return "";
    }
}
