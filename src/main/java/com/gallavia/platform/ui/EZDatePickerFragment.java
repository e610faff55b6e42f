/*
 * A dialog fragment that shows a date picker preset either to a date given by setDate or to June
 * 15 twenty-five years before the current year. It writes the chosen date into its own calendar
 * and reports it to the listener once. onStart and onStop tell the application state monitor that
 * an activity started or stopped.
 */
package com.gallavia.platform.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Calendar;
import java.util.GregorianCalendar;

@Instrumented
public class EZDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TraceFieldInterface {

	/**
	 * A shared object: setDate copies into it, onDateSet edits it, and the listener receives this
	 * same instance.
	 */
	private GregorianCalendar mBirthDate = new GregorianCalendar();
	private boolean mDateSet = false;

	public void setDate(GregorianCalendar date)
	{
		// Only the instant is copied; the caller's calendar object is not kept.
		mBirthDate.setTimeInMillis(date.getTimeInMillis());
		mDateSet = true;
	}

	public void setListener(EZDatePickerFragmentListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Default to June 15th, 25 years ago
		int year  = Calendar.getInstance().get(Calendar.YEAR) - 25;
		int month = Calendar.JUNE;
		int day   = 15;
		if (mDateSet)
		{
			// Calendar months are zero-based and pass straight to the dialog, which uses the same
			// numbering.
			year  = mBirthDate.get(Calendar.YEAR);
			month = mBirthDate.get(Calendar.MONTH);
			day   = mBirthDate.get(Calendar.DAY_OF_MONTH);
		}

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	private EZDatePickerFragmentListener mListener;

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// Only year, month and day change; the time of day stays whatever the calendar already
		// held.
		mBirthDate.set(Calendar.YEAR, year);
		mBirthDate.set(Calendar.MONTH, month);
		mBirthDate.set(Calendar.DAY_OF_MONTH, day);

		if (mListener != null)
		{
			mListener.onDateChanged(mBirthDate);
			// The listener is dropped after one report, so a later date choice updates the
			// calendar silently until setListener is called again.
			mListener = null;
		}
	}

	public interface EZDatePickerFragmentListener
	{
		public void onDateChanged(GregorianCalendar gregorianCalendar);
	}

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
