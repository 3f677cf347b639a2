package cn.calmezo.order_register;

/**
 * The styleable arrays the widgets read; MyEditText reads its attributes by index (see res/values/attrs.xml).
 */
public class Styleable {
    public static class EditTextStyleable {
        public static final int[] editTextViewStyle = R.styleable.MyEditText;
    }
}
