/*
 * Preference whose dialog holds a TimePicker and whose value is a point in time, stored as a long
 * of milliseconds. A GregorianCalendar made in each constructor holds the current value.
 * onSetInitialValue fills it from storage or the default, and onCreateDialogView builds the
 * picker. onBindDialogView copies the calendar's hour and minute into the picker, and
 * onDialogClosed copies them back and persists the result. getSummary formats that same calendar,
 * so the summary follows every change to it.
 */
package com.zalverel.tarotcore.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {

	private TimePicker picker = null;

    private Calendar calendar;

    @Override
    public CharSequence getSummary() {
        // Uses the device's time format, so the time shows in 12- or 24-hour form as the device is
        // set; the date part of the calendar is not shown.
        return calendar == null ? null : DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");

        // Starts at the current date and time, so any field not set later keeps today's value.
        calendar = new GregorianCalendar();
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");

        calendar = new GregorianCalendar();
    }

    /**
     * Shows the stored time in the picker.
     * @param view The dialog view.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The picker already exists here because the dialog view is created before it is bound;
        // HOUR_OF_DAY gives 0 to 23, the range setCurrentHour takes.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * Creates the dialog view.
     * @return The dialog view.
     */
    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return (picker);
    }

    /**
     * Stores the picked time when the dialog is confirmed.
     * @param positiveResult The positive result.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling leaves the calendar and storage unchanged.
        if (positiveResult) {
            // The calendar is updated before the change listener is asked, so a rejected change
            // still shows in the summary while the stored long stays as it was.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

            String summa = "" + getSummary();
            setSummary(getSummary());
            // Listeners receive the full timestamp, date included, and that same value is what
            // gets persisted.
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }

        }
    }

    /**
     * Returns the default value.
     * @param a The typed array holding the attributes.
     * @param index The index.
     * @return Returns the default value.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        a.getString(index);
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                // With no default, the persisted long is read, and the current time is used when
                // nothing is stored.
                calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
            }
            else {
                // With a default, the stored value is read as a string, with the default string as
                // fallback, and is then parsed as milliseconds.
                calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
            }
        }
        else {
            if (defaultValue == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
            else {
                // The default string is taken as an hour of day: "7" gives 07:00:00 on today's
                // date. A non-numeric string throws NumberFormatException.
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) defaultValue));
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
        }
        setSummary(getSummary());
    }
}
