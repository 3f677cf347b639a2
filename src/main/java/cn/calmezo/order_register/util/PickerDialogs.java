/*
 * Shows two modal dialogs that write a chosen value into a MyEditText: a three-wheel date picker
 * and a two-item gender list. The date picker covers the years from 1900 to the current year. It
 * opens on the field's existing yyyy-MM-dd text, or on today, and rebuilds the day wheel whenever
 * the year or month wheel changes so that the day range fits that month. Both dialogs ignore back
 * presses and outside taps and are closed by their own buttons or by a list tap.
 */
package cn.calmezo.order_register.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.wheel.OnWheelChangedListener;
import cn.calmezo.order_register.widget.wheel.WheelView;
import cn.calmezo.order_register.widget.wheel.adapters.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期、性别选择对话框
 */
public class PickerDialogs {

    /**
     * These are written by both wheel listeners. Each listener reads the other wheel again, so the
     * fields only hold the year and the 0-based month from the most recent change.
     */
    private static int selectedYear;
    private static int selectedMonth;

    @SuppressLint("SimpleDateFormat")
    public static void showDatePicker(final Activity activity, final MyEditText editText) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        final Calendar calendar = Calendar.getInstance();
        LayoutInflater inflater = (LayoutInflater) activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pop_dialog_date,
            (ViewGroup) activity.findViewById(R.id.dialog));
        dialog.setContentView(dialogView);

        // 1900 ~ 今年

        final WheelView yearWheel = (WheelView) dialogView
            .findViewById(R.id.mYearWheel);
        final WheelView monthWheel = (WheelView) dialogView
            .findViewById(R.id.mMonthWheel);
        final WheelView dayWheel = (WheelView) dialogView
            .findViewById(R.id.mDayWheel);
        // Year item i stands for the year 1900 + i, which is why the index conversions below add
        // or subtract 1900.
        yearWheel.setViewAdapter(new NumericWheelAdapter(activity, 1900, calendar.get(Calendar.YEAR)));
        // Items show 01–12, while the indexes run 0–11 and match Calendar.MONTH directly.
        monthWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, 12, "%02d"));
        // The initial day range is the length of the calendar's month at this point, which is the
        // current month. A stored date sets it again from its own month below.
        dayWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, calendar
            .getActualMaximum(Calendar.DATE), "%02d"));

        String currentDate = editText.getText();
        if (!TextUtils.isEmpty(currentDate)) {
            // The text must be at least 10 characters in yyyy-MM-dd layout: the year at characters
            // 0–3, the month at 5–6 and the day at 8–9. A part that cannot be parsed becomes 0.
            int inputYear = AppUtils.parseIntSafe(currentDate.substring(0, 4));
            int inputMonth = AppUtils.parseIntSafe(currentDate.substring(5, 7));
            int inputDay = AppUtils.parseIntSafe(currentDate.substring(8, 10));

            // clear() drops the current time fields, so that getActualMaximum measures the stored
            // date's month; February of a leap year, for example, gives 29.
            calendar.clear();
            // The month is reduced by one because Calendar months are 0-based. The default lenient
            // calendar rolls values that are out of range, so a day of 0 becomes the last day of
            // the previous month.
            calendar.set(inputYear, inputMonth - 1, inputDay);
            dayWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, calendar
                .getActualMaximum(Calendar.DATE), "%02d"));

            Date date = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            MessageUtils.logDebug(sdf.format(date));
            MessageUtils.logDebug(calendar.get(Calendar.YEAR) + "");
            MessageUtils.logDebug(calendar.get(Calendar.MONTH) + "");
            MessageUtils.logDebug(calendar.get(Calendar.DATE) + "");

            // Wheel indexes are year − 1900, the month unchanged, and day − 1; for example, year
            // 1995, month 7 and day 3 give items 95, 6 and 2.
            yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
            monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
            dayWheel.setCurrentItem(calendar.get(Calendar.DATE) - 1);
        } else {
            // The calendar still holds the current time here, so the wheels open on today.
            yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
            monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
            dayWheel.setCurrentItem(calendar.get(Calendar.DATE) - 1);
        }

        // 年份或月份变化时，按所选年月更新日的范围
        yearWheel.addChangedListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Only the year and month are set after clear(), which leaves the day at 1 and
                // makes getActualMaximum return that month's length.
                selectedYear = newValue + 1900;
                selectedMonth = monthWheel.getCurrentItem();
                calendar.clear();
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                dayWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, calendar
                    .getActualMaximum(Calendar.DATE), "%02d"));
            }
        });

        monthWheel.addChangedListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMonth = newValue;
                // The year wheel is read directly because this event only carries the month index.
                selectedYear = yearWheel.getCurrentItem() + 1900;
                calendar.clear();
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                dayWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, calendar
                    .getActualMaximum(Calendar.DATE), "%02d"));
            }
        });

        // 确定与取消
        final Button okBtn = (Button) dialogView.findViewById(R.id.mOkBtn);
        final Button cancelBtn = (Button) dialogView.findViewById(R.id.mCancelBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int currentYear = yearWheel.getCurrentItem() + 1900;
                int currentMonth = monthWheel.getCurrentItem();
                // Day items start at 1, so the index is increased by one.
                int currentDay = dayWheel.getCurrentItem() + 1;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                calendar.set(currentYear, currentMonth, currentDay);
                // Only the date part is formatted, so the time fields left in the calendar do not
                // reach the text.
                editText.setText(sdf.format(calendar.getTime()));
                dialog.dismiss();
            }
        });

        // 取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dialog点外部，Dialog不消失的方法
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showGenderPicker(final Context context, final MyEditText editText) {
        // The labels themselves are written into the field.
        final String[] genders = {"男", "女"};
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        // The content is set by layout id, so the child views are looked up on the dialog itself.
        dialog.setContentView(R.layout.pop_dialog_list);

        TextView dialogTitleTv = (TextView) dialog
            .findViewById(R.id.mDialogTitleTv);
        dialogTitleTv.setText("选择性别");

        // 性别列表，点击条目即填入输入框
        ListView listView = (ListView) dialog.findViewById(R.id.mContentLv);
        // BaseListAdapter calls convert once per row with that row's item; the final item is
        // captured by the click listener.
        listView.setAdapter(new BaseListAdapter<String>(context,
            Arrays.asList(genders), R.layout.item_dialog_listview) {

            @Override
            public void convert(ViewHolder holder, final String item) {
                holder.setText(R.id.mItemTv, item);

                // The listener is set on the row layout, mListItemLayout, rather than on the text
                // view.
                holder.setOnClickListener(R.id.mListItemLayout,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            editText.setText(item);
                            dialog.dismiss();
                        }
                    });
            }
        });

        // 取消
        Button cancelBtn = (Button) dialog.findViewById(R.id.mCancelBtn);

        // Dialog点外部，Dialog不消失的方法
        dialog.setCancelable(false);
        // The cancel listener is attached after show(). This still happens before any tap is
        // handled, because both run on the UI thread.
        dialog.show();

        // 取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
