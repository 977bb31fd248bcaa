/*
 * Lets the user pick an order's start and end dates and times of day through picker dialogs, and
 * writes each accepted choice straight into the shared OrderDraft. Opening the screen first clears
 * all four values in the draft, so values from an earlier visit never count as picked. The end
 * pickers require the matching start value to exist and refuse an end earlier than the start;
 * those checks compare the start already stored in the draft with the new end, so a start changed
 * afterwards is not checked again. The next button moves on to OrderEditActivity only once all
 * four values are present.
 */
package com.fenvitro.bwc.order;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.genius.tools.DateUtils;
import com.genius.tools.Logger;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.main.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SelectTimeActivity extends BaseActivity {
    private Button btnNext;
    private TextView textStartDate, textEndDate, textStartTime, textEndTime;
    private ImageView imageStartDate, imageEndDate, imageStartTime, imageEndTime;
    /**
     * Today's date, refreshed on each date-picker click and used only as the day the dialog first
     * shows.
     */
    private int selectedYear, selectedMonth, selectedDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_time);
        initViews();
    }

    private void initViews() {
        setTitle("选择时间");
        textStartDate = (TextView) findViewById(R.id.text_date_1);
        textEndDate = (TextView) findViewById(R.id.text_date_2);
        textStartTime = (TextView) findViewById(R.id.text_time_1);
        textEndTime = (TextView) findViewById(R.id.text_time_2);

        imageStartDate = (ImageView) findViewById(R.id.image_date_1);
        imageEndDate = (ImageView) findViewById(R.id.image_date_2);
        imageStartTime = (ImageView) findViewById(R.id.image_time_1);
        imageEndTime = (ImageView) findViewById(R.id.image_time_2);

        // Reset so the null checks in the end pickers and the next button reflect only choices
        // made on this visit.
        OrderDraft.getInstance().setStartTime(null);
        OrderDraft.getInstance().setEndTime(null);
        OrderDraft.getInstance().setStartDate(null);
        OrderDraft.getInstance().setEndDate(null);

        imageStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                selectedYear = c.get(Calendar.YEAR);
                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DATE);

                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The callback month is zero-based, hence the +1; month and day stay
                        // unpadded, so monthOfYear 2 and day 5 give month 3 and day 5 in the text.
                        textStartDate.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
                        OrderDraft.getInstance().setStartDate(textStartDate.getText().toString());
                    }
                }, selectedYear, selectedMonth, selectedDay);
                dialog.show();
            }
        });

        imageEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                selectedYear = c.get(Calendar.YEAR);
                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DATE);

                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // An end date is refused until a start date exists, since the comparison
                        // below needs it.
                        if (OrderDraft.getInstance().getStartDate() == null) {
                            showToast("请先选择开始时间");
                            return;
                        }
                        // The MM and dd pattern still reads the unpadded text the pickers produce,
                        // because SimpleDateFormat accepts fewer digits when parsing a number
                        // field between literal separators.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        // Both dates go through DateUtils.getTime with the same format and the
                        // returned strings are parsed as longs, so the comparison is numeric;
                        // Long.parseLong throws if the returned text is not a whole number.
                        long startTime = Long.parseLong(DateUtils.getTime(OrderDraft.getInstance().getStartDate(), sdf));
                        String endDateText = year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
                        long endTime = Long.parseLong(DateUtils.getTime(endDateText, sdf));
                        // Only a strictly earlier end is refused; an end on the same day as the
                        // start gives equal values and is accepted.
                        if (startTime > endTime) {
                            showToast("结束日期必须大于开始日期");
                            return;
                        }
                        // Text and draft change only after the checks pass, so a refused choice
                        // leaves the previous end date in place.
                        textEndDate.setText(endDateText);
                        OrderDraft.getInstance().setEndDate(endDateText);
                    }
                }, selectedYear, selectedMonth, selectedDay);
                dialog.show();
            }
        });

        imageStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();

                // The true argument selects the 24-hour picker, so hour runs from 0 to 23 as the
                // HH pattern below expects.
                TimePickerDialog timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Pads hour and minute to two digits, so 9 and 5 become 09:05, the form
                        // the end-time check later reads back with HH:mm.
                        String hourStr = "" + hour,
                                minuteStr = "" + minute;
                        if (hour < 10)
                            hourStr = "0" + hour;
                        if (minute < 10)
                            minuteStr = "0" + minute;
                        textStartTime.setText(hourStr + ":" + minuteStr);
                        OrderDraft.getInstance().setStartTime(textStartTime.getText().toString());
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                timePicker.show();
            }
        });


        imageEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();

                TimePickerDialog timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Without a start time there is nothing to compare against, so the end
                        // pick is dropped with a prompt.
                        if (OrderDraft.getInstance().getStartTime() == null) {
                            showToast("请先选择开始时间");
                            return;
                        }
                        // Only the time of day is compared, so both times are put on the same fixed date
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                        String time = "2017年7月7日 " + OrderDraft.getInstance().getStartTime();
                        long startTime = Long.parseLong(DateUtils.getTime(time, sdf));
                        Logger.logDebug("时间：" + startTime);
                        // This text is unpadded, so 9 and 5 give 9:5, which the HH:mm pattern
                        // still parses as 09:05; the padded form is built only after the check
                        // passes.
                        String endTimeText = hour + ":" + minute;
                        long endTime = Long.parseLong(DateUtils.getTime("2017年7月7日 " + endTimeText, sdf));
                        // Equal times pass, so a start of 10:30 accepts an end of 10:30 and
                        // refuses 10:29; only the time of day is compared, so the chosen dates
                        // play no part here.
                        if (startTime > endTime) {
                            showToast("结束时间必须大于开始时间");
                            return;
                        }
                        String hourStr = "" + hour,
                                minuteStr = "" + minute;
                        if (hour < 10)
                            hourStr = "0" + hour;
                        if (minute < 10)
                            minuteStr = "0" + minute;
                        textEndTime.setText(hourStr + ":" + minuteStr);
                        OrderDraft.getInstance().setEndTime(textEndTime.getText().toString());
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                timePicker.show();
            }
        });

        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four values must be non-null, and after the reset in initViews they can only
                // become non-null through the picker callbacks above.
                if (OrderDraft.getInstance().getStartTime() == null || OrderDraft.getInstance().getEndTime() == null || OrderDraft.getInstance().getStartDate() == null || OrderDraft.getInstance().getEndDate() == null) {
                    showToast("请把日期和时间选择完整");
                    return;
                }
                // No extras are added; the chosen values reach the next screen only through the
                // shared OrderDraft.
                Intent intent = new Intent(context, OrderEditActivity.class);
                startActivity(intent);
            }
        });
    }
}
