package cn.calmezo.order_register.util;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.regex.Pattern;

public class TextInputFilter implements TextWatcher {

    EditText              editText   = null;
    /**
     * Selects the pattern in filterText. -1 and any value not listed there fall back to stripping
     * : * ? & < > ' and the double quote.
     */
    private int           filterType = -1;
    private int           selectionEnd;
    private String        pendingText;
    private boolean       ignoreChange;
    private ImageView     clearIcon;

    public TextInputFilter(EditText editText, int filterType) {
        this.editText = editText;
        this.filterType = filterType;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String value = editText.getText().toString();
        String filteredValue = filterText(value);
        // The text is only reset when filtering removed something. Otherwise setText would trigger
        // this watcher again without end.
        if (!TextUtils.equals(value, filteredValue)) {
            // Marked as this watcher's own change, so pendingText keeps the text from before the
            // user's edit.
            ignoreChange = true;
            editText.setText(filteredValue);
            // The caret moves to the end because the removed characters shift every later
            // position.
            editText.setSelection(filteredValue.length());

        }
        try {
            // ignoreChange marks the change made by filtering or by restoring pendingText. That
            // nested callback is skipped and the flag is cleared there.
            if (!ignoreChange) {
                // Only inserts of two or more chars are checked, since a surrogate pair takes two
                // chars. The inserted range starts at start, where it replaced any selection.
                if (count >= 2 && containsEmoji(s.subSequence(start,
                    start + count).toString())) {
                    ignoreChange = true;
                    // 是表情符号就将文本还原为输入表情符号之前的内容
                    editText.setText(pendingText);
                    Editable editable = editText.getText();
                    if (editable != null) {
                        Selection.setSelection((Spannable) editable, editable.length());
                    }
                }
            } else {
                ignoreChange = false;
            }
        } catch (Exception e) {
            MessageUtils.logError("check emoji met exception.");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Saves the text and caret before the edit so they can be restored when an emoji is
        // rejected. Nothing is saved during the filtering or the restore itself.
        if (!ignoreChange) {
            selectionEnd = editText.getSelectionEnd();
            pendingText = s.toString();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (clearIcon != null) {
            if (s.length() == 0) {
                clearIcon.setVisibility(View.GONE);
            } else {
                clearIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public String filterText(String text) {
        String filteredValue = text;

        String regString = "[:*?&<>'\"]";
        switch (filterType) {
            case 1:
                regString = "[^a-zA-Z0-9\u4e00-\u9fa5\\s]";
                break;
            case 2:
                regString = "[^a-zA-Z0-9\\s]";
                break;
            case 3: // 字母，数字，中文，斜杆，-
                regString = "[^a-zA-Z0-9\u4e00-\u9fa5/-]";
                break;
            case 4:
                regString = "[^a-zA-Z\u4e00-\u9fa5\\s]";
                break;
            case 5:
                regString = "[^a-zA-Z0-9\u4e00-\u9fa5]";
                break;
            case 9:
                regString = "[^a-zA-Z0-9/-]";
                break;
            case 11: // 字母，数字，中文，斜杆
                regString = "[^a-zA-Z0-9\u4e00-\u9fa5//]";
                break;
            default:
                break;
        }

        filteredValue = Pattern.compile(regString).matcher(text).replaceAll("");
        return filteredValue;
    }

    // 判断是不是Emoji表情
    public boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isAllowedChar(codePoint)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAllowedChar(char codePoint) {
        // Surrogate halves D800 to DFFF fall outside every range here, so any character written as
        // a surrogate pair counts as disallowed.
        return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
            || (codePoint >= 0x20 && codePoint <= 0xD7FF)
            || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
            || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }
}
