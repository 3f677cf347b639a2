/*
 * Builds one form row from XML attributes: a label, a required-field marker, optional left and
 * right icons, and a value shown either in an editable ClearEditText or in a read-only TextView.
 * The constructor reads its styled attributes into fields and only then calls initViews, which
 * inflates the row layout and applies them. Only the value view chosen by useTextView is assigned
 * and the other stays null. setText, setHint and getText branch on useTextView, while
 * setRequestFocus, setRawInputType and getEditText work on the edit text alone.
 */
package cn.calmezo.order_register.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.TextInputFilter;

public class MyEditText extends RelativeLayout {
    private ClearEditText valueEditText;
    private ImageView leftIconView;
    private ImageView rightIconView;
    private TextView labelView;
    private TextView valueTextView;

    private String label;
    private String hint;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private boolean passwordMode;
    private boolean useTextView; // use TextView instead of EditText as value
    private int maxLength = 50;
    private int digitsType; // 输入控制类型 6 身份证 7 电话号码 8 数字键盘 其他值交给TextInputFilter处理
    private boolean required; // 是否为必填项
    private boolean editable = true;
    private boolean multiLine; // 是否多行可输入


    /**
     * Attributes are read before inflating because initViews relies on all of them; maxLength
     * falls back to 50, digitsType to 0, editable to true, and the other flags to false.
     */
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The array and the index constants below both come from the MyEditText declare-styleable.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyEditText, 0, 0);
        label = a.getString(R.styleable.MyEditText_label);
        hint = a.getString(R.styleable.MyEditText_hint);
        leftIcon = a.getDrawable(R.styleable.MyEditText_leftIcon);
        rightIcon = a.getDrawable(R.styleable.MyEditText_rightIcon);
        useTextView = a.getBoolean(R.styleable.MyEditText_useTextView, false);
        passwordMode = a.getBoolean(R.styleable.MyEditText_password, false);
        maxLength = a.getInt(R.styleable.MyEditText_maxLength, 50);
        digitsType = a.getInt(R.styleable.MyEditText_digitsType, 0);
        required = a.getBoolean(R.styleable.MyEditText_required, false);
        editable = a.getBoolean(R.styleable.MyEditText_editable, true);
        multiLine = a.getBoolean(R.styleable.MyEditText_multiLine, false);
        a.recycle();

        initViews();
    }

    private void initViews() {
        // init the layout
        inflate(getContext(), R.layout.widget_edittext, this);

        leftIconView = (ImageView) findViewById(R.id.mIvLeftIcon);
        if (leftIcon != null) {
            leftIconView.setVisibility(VISIBLE);
            leftIconView.setImageDrawable(leftIcon);
        }

        rightIconView = (ImageView) findViewById(R.id.mRightIconBtn);
        if (rightIcon != null) {
            rightIconView.setVisibility(VISIBLE);
            rightIconView.setImageDrawable(rightIcon);
        }


        labelView = (TextView) findViewById(R.id.mNameLabel);
        labelView.setText(label);


        // When the field is not required the marker is INVISIBLE rather than GONE, so it keeps its
        // space in the layout either way.
        if (required) {
            findViewById(R.id.mRequiredLabel).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.mRequiredLabel).setVisibility(INVISIBLE);
        }

        if (useTextView) {
            valueTextView = (TextView) findViewById(R.id.mValueTv);
            valueTextView.setVisibility(VISIBLE);
        } else {
            valueEditText = (ClearEditText) findViewById(R.id.mValueEt);
            valueEditText.setVisibility(VISIBLE);
            // setFilters replaces any filters set in the layout with a single length limit; with
            // the default of 50, a 51st character is rejected.
            valueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        if (!TextUtils.isEmpty(hint)) {
            setHint(hint);
        }

        // A content description set on this row in XML is copied to the value view only in
        // TextView mode.
        CharSequence contentDescription = getContentDescription();

        if (!TextUtils.isEmpty(contentDescription) && valueTextView != null) {
            valueTextView.setContentDescription(contentDescription);
        }

        if (passwordMode) {
            valueEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (leftIconView != null){
            leftIconView.setEnabled(editable);
        }

        if (valueEditText != null) {

            if (!editable) {
                valueEditText.setEnabled(false);
            }

            // A multi-line row sets the right icon view to GONE when no right icon was given; the
            // TextView branch below does the same.
            if (multiLine) {
                valueEditText.setSingleLine(false);

                if (rightIcon == null) {
                    rightIconView.setVisibility(GONE);
                }
            }

            // 限制可输入的字符
            if (digitsType == 6){ // 输入身份证X结尾 大小写都能输入
                // DigitsKeyListener accepts only the listed characters, so type 6 allows digits
                // plus x or X, and type 7 allows digits plus ( ) - and +; the length filter set
                // above still applies.
                valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789xX"));
            } else if (digitsType == 7){
                valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789()-+"));
            } else if (digitsType == 8){
                valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字键盘（只有0-9）
            } else {
                // Any other type, including the default 0, is handed to a TextInputFilter watcher
                // that gets both the edit text and the type code.
                valueEditText.addTextChangedListener(new TextInputFilter(valueEditText, digitsType));
            }
        }

        if (valueTextView != null) {
            if (multiLine) {
                valueTextView.setSingleLine(false);

                if (rightIcon == null) {
                    rightIconView.setVisibility(GONE);
                }
            }
        }
    }

    public void setText(String text) {
        if (useTextView) {
            valueTextView.setText(text);
        } else {
            valueEditText.setText(text);
        }
    }

    /**
     * 设置标签文字
     *
     * @param text 标签文字
     */
    public void setLabel(String text) {
        labelView.setText(text);
    }

    /**
     * Does not call super, so only the value view and the left icon change state, not this layout
     * itself; each is null-checked because only one value view exists.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (valueEditText != null) {
            valueEditText.setEnabled(enabled);
        }

        if (valueTextView != null) {
            valueTextView.setEnabled(enabled);
        }

        if (leftIconView != null){
            leftIconView.setEnabled(enabled);
        }
    }

    public void setHint(String hint) {
        if (useTextView) {
            valueTextView.setHint(hint);
        } else {
            valueEditText.setHint(hint);
        }
    }

    /**
     * Only the edit text value is trimmed: an edit text holding "  42 " returns "42", while a
     * TextView returns its text unchanged.
     */
    public String getText() {
        if (useTextView) {
            return valueTextView.getText().toString();
        } else {
            return valueEditText.getText().toString().trim();
        }
    }

    public EditText getEditText() {
        return valueEditText;
    }
    /**
     * 右侧按钮点击回调设置
     */
    public void setBtnOnClickListener(OnClickListener listener, String tag) {
        // The tag is stored on the icon view, so one listener shared by several rows can tell them
        // apart by calling getTag on the clicked view.
        rightIconView.setTag(tag);
        rightIconView.setOnClickListener(listener);
    }

    /**
     * setFocusable(true) comes first because requestFocus does nothing on a view that cannot take
     * focus.
     */
    public void setRequestFocus() {
        valueEditText.setFocusable(true);
        valueEditText.requestFocus();
    }

    public void setRawInputType() {
        valueEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Replaces the layout params with LinearLayout params of full width and the given height in
     * pixels, which fits a LinearLayout parent; any margins set earlier are lost.
     */
    public void setHeight(int height) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        setLayoutParams(layoutParams);
    }

}
