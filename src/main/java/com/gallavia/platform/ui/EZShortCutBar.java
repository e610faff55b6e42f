/*
 * Horizontal bar of shortcut buttons whose set depends on the PSC shortcut types for the connected
 * user. The buttons are first built from a posted runnable, and again when the connected user
 * changes or PSC reports loaded types. A rebuild happens only if the set of types differs from the
 * one last built. addTabs recreates every button, keeps the previously selected tab by name and
 * reports the selection to the listener. Clicks select one tab and report CLICKED. Counter values
 * come from an optional CountersManager when buttons are built, and later through
 * onCountersChanged.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.ConnectedUser.ConnectedUserChangedListener;
import com.gallavia.platform.Log;
import com.gallavia.platform.PSC;
import com.gallavia.platform.PSC.PSCListener;
import com.gallavia.platform.PSC.Type;
import com.gallavia.platform.R;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.ui.Colors.ColorsListener;
import com.gallavia.webservices.alert.AlertType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class EZShortCutBar extends LinearLayout implements ColorsListener, PSCListener, ConnectedUserChangedListener{
	
	private static final String TAG = "EZShortCutBar";
	
	
	/**
	 * Enums and types declarations
	 */
	public enum ChangeType {
		CREATION,  // Creation
		CLICKED,   // User clicked
		UPDATED    // PSC
	}
	
	
	/**
	 * Color name resolved through Colors for the bar background.
	 */
	private static final String BG_COLORNAME = "control-bar-background-color";
	
	public interface EZShortCutBarListener {
		public void onShortCutChange(ShortCutButton shortCutButton, ChangeType changeType);
	}
	
	private EZShortCutBarListener mListener;
	public void setListener(EZShortCutBarListener listener) {
		mListener = listener;
	}
	
	
	
	/**
	 * Members
	 */
	private Vector<ShortCutButton> mButtons;
	/**
	 * Null until setCountersManager is called; getCounter then yields 0 for every button.
	 */
	private CountersManager mCountersManager;
	
	/**
	 * Null in edit mode; kept so finalize can remove the registration made in the constructor.
	 */
	private ConnectedUser mConnectedUser;
	
	
	/**
	 * Constants
	 */
	public static final String TAB_MENU = "menu";
	/**
	 * Tab names are matched against ShortCutButton.getName in selectTab and getButtonByName.
	 */
	public static final String TAB_VISITORS = AlertType.NormalAlertType.VISITOR.getKey();
	public static final String TAB_SPEEDFLIRT_MAN = PSC.Type.SPEEDFLIRT_MAN.getValue();
	public static final String TAB_SPEEDFLIRT_WOMAN = PSC.Type.SPEEDFLIRT_WOMAN.getValue();
	public static final String TAB_FANS = PSC.Type.FANS.getValue();
	public static final String TAB_GAY_FANS = PSC.Type.GAY_FANS.getValue();
	public static final String TAB_WOMAN_FAVORITES = PSC.Type.WOMAN_FAVORITES.getValue();
	public static final String TAB_CHAT = "message";

	
	
	/**
	 * Click listener
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			if (view instanceof ShortCutButton) {
				ShortCutButton button = (ShortCutButton)view;
				
				// Leaves exactly one button selected: the one that was clicked.
				for (ShortCutButton otherButton : mButtons) {
					otherButton.selectTab((button == otherButton));
				}
				
				if (mListener != null) {
					mListener.onShortCutChange(button, ChangeType.CLICKED);
				}
				
			}
		}
	};
	
	
	
	/**
	 * Constructor
	 */
	public EZShortCutBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		
		// Deferred because addTabs reads getLayoutParams(), which a parent assigns only after the
		// constructor returns.
		post(new Runnable() {
			
			@Override
			public void run() {
				tryToAddTabs(ChangeType.CREATION);
				onColorsLoaded();
			}
		});
		
		// The connected user is not fetched in edit mode, and no listener is registered there.
		mConnectedUser = isInEditMode() ? null : ConnectedUser.getInstance(context);
		if (mConnectedUser != null) {
			mConnectedUser.addChangeListener(this);
		}
	}


	@Override
	public void onConnectedUserChanged(ConnectedUser value) {
		tryToAddTabs(ChangeType.UPDATED);
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mConnectedUser != null) {
			mConnectedUser.removeChangeListener(this);
			mConnectedUser = null;
		}
		super.finalize();
	}


	public void setCountersManager(CountersManager cm) {
		mCountersManager = cm;
	}
	
	
	/**
	 * PSC
	 */
	private ArrayList<Type> mCurrentPSCTypes;
	
	private void tryToAddTabs(ChangeType changeType) {

		// Passes this bar as the PSCListener; onTypesLoaded runs the same change check before
		// rebuilding.
		ArrayList<Type> pscTypes = PSC.getShortCuts(getContext(), ConnectedUser.getInstance(getContext()), this);
		
		if (hasPscTypesChanged(pscTypes)) {
			addTabs(pscTypes, changeType);
		}
	}


	@Override
	public void onTypesLoaded(ArrayList<Type> pscTypes) {
		if (hasPscTypesChanged(pscTypes)) {
			addTabs(pscTypes, ChangeType.UPDATED);
		}
	}
	
	@Override
	public void onLoadFailed(String errorMessage) {
		Log.w(TAG, "Hum... Something went wrong with loading the shortcut bar, impossible to load PSC : " + errorMessage);
	}
	
	/**
	 * Compares sorted copies, so order does not matter: for example, [FANS, GAY_FANS] against
	 * [GAY_FANS, FANS] counts as unchanged. If either list is null it reports a change, so the
	 * first build always happens.
	 */
	private boolean hasPscTypesChanged(ArrayList<Type> pscTypes) {
		boolean doesNotHaveChanged = false;
		if (pscTypes != null && mCurrentPSCTypes != null) {
			
			ArrayList<Type> tempTypes = new ArrayList<Type>(pscTypes);
			ArrayList<Type> tempCurTypes = new ArrayList<Type>(mCurrentPSCTypes);
			
			Collections.sort(tempTypes);
			Collections.sort(tempCurTypes);
			
			doesNotHaveChanged = tempTypes.equals(tempCurTypes);
		}
		
		return !doesNotHaveChanged;
	}
	
	
	private void addTabs(ArrayList<Type> pscTypes, ChangeType changeType) {
		
		mCurrentPSCTypes = pscTypes;
		
		// mButtons still holds the old buttons at this point, so the previous selection can still
		// be read after the views are removed.
		removeAllViews();
		
		ShortCutButton previousSelectedButton = getSelectedButton();
		
		mButtons = new Vector<ShortCutButton>();
		
		// Every button gets the bar's layout height, so layout params must already be set.
		int tabHeight = getLayoutParams().height;

		String commonBgColorTitle = getContext().getString(
				R.string.color_control_bar_background);
		String commonTitleColor = getContext().getString(
				R.string.color_control_bar_title);
		
		
		// Visit
		ShortCutButton button = new ShortCutButton(getContext(), null);

		String title = getContext().getString(R.string.shortcut_visit_to);
		String iconStr = getContext().getString(R.string.icon_paperairplane);
		String selectedColor = getContext().getString(R.string.color_item_visit_background);
	
		button.updateContent(TAB_VISITORS, title, iconStr, tabHeight, commonTitleColor, selectedColor, commonBgColorTitle);
		
		
		String counterName = AlertType.NormalAlertType.VISITOR.getKey();
		button.initCounter(counterName, getCounter(counterName));
		
		mButtons.add(button);

		
		// PSC
		if (pscTypes != null) {
			for (PSC.Type pscType : pscTypes) {
				
				String name = pscType.getValue();
				title = pscType.getDisplayName(getContext());
				iconStr = pscType.getIconName(getContext());
				
				button = new ShortCutButton(getContext(), null);
				button.updateContent(name, title, iconStr, tabHeight, commonTitleColor, null, commonBgColorTitle);

				counterName = pscType.getCounterName();
				button.initCounter(counterName, getCounter(counterName));
				
				// Speedflirt types go to the front, ahead of visitors; all other types are
				// appended. Example: types [FANS, SPEEDFLIRT_MAN] give [SPEEDFLIRT_MAN, VISITORS,
				// FANS].
				int index = 0;
				
				if (pscType != PSC.Type.SPEEDFLIRT_MAN && pscType != PSC.Type.SPEEDFLIRT_WOMAN) {
					index = mButtons.size();
				}
				
				mButtons.add(index, button);
			}
		}
		
		
		// Main menu
		button = new ShortCutButton(getContext(), null);
		iconStr = getContext().getString(R.string.icon_menu);
		selectedColor = getContext().getString(R.string.color_item_home_background);
		counterName = TAB_MENU;

		button.updateContent(TAB_MENU, null, iconStr, tabHeight, commonTitleColor, selectedColor, commonBgColorTitle);

		button.initCounter(counterName, getCounter(counterName));

		mButtons.add(button);

		
		// Chat
		button = new ShortCutButton(getContext(), null);
		
		title = getContext().getString(R.string.shortcut_message);
		iconStr = getContext().getString(R.string.icon_textchat);
		String idleColor = getContext().getString(R.string.color_control_bar_background);
		selectedColor = getContext().getString(R.string.color_default_box_link);
		counterName = "messages";

		button.updateContent(TAB_CHAT, title, iconStr, tabHeight, idleColor, idleColor, selectedColor);
		
		button.initCounter(counterName, getCounter(counterName));
		
		// Add in the middle of the list
		mButtons.add(mButtons.size() / 2, button);
		
		
		// Listener
		for (ShortCutButton b : mButtons) {
			b.setOnClickListener(mOnClickListener);
			addView(b);
		}
		
		
		// Restore the previous selection, or select the first button
		if (mButtons.size() > 0) {
			ShortCutButton selectedButton;
			
			// If the old tab name is not in the new set, no button is found; nothing is selected
			// and the listener is not called.
			if (previousSelectedButton != null) {
				selectedButton = getButtonByName(previousSelectedButton.getName());
			}
			else {
				selectedButton = mButtons.firstElement();
			}
			
			if (selectedButton != null) {
				selectTab(selectedButton.getName());

				if (mListener != null) {
					mListener.onShortCutChange(selectedButton, changeType);
				}
			}
		}
		
		
		invalidate();
	}
	

	@Override
	public void onColorsLoaded() {
		// A null color leaves the current background.
		Integer bgColor = Colors.getColor(getContext(), this, BG_COLORNAME);
		if (bgColor != null) {
			setBackgroundColor(bgColor);
		}
		
		invalidate();
	}
	
	/**
	 * Selects each button whose name matches and deselects the rest. If no button matches, it
	 * falls back to TAB_MENU. The fallback excludes TAB_MENU itself, so the recursion stops after
	 * at most one extra call.
	 */
	public void selectTab(String name) {
		
		if (name != null) {
			boolean isFound = false;
			
			for (ShortCutButton button : mButtons) {
				String buttonName = button.getName();
				
				if (name.equals(buttonName)) {
					button.selectTab(true);
					isFound = true;
				}
				else {
					button.selectTab(false);
				}
			}
			
			if (!isFound && !name.equals(TAB_MENU)) {
				selectTab(TAB_MENU);
			}
		}
	}

	
	private ShortCutButton getSelectedButton() {
		if (mButtons != null) {
			for (ShortCutButton button : mButtons) {
				
				if (button.isSelected()) {
					return button;
				}
			}
		}
		
		return null;
	}
	
	private ShortCutButton getButtonByName(String name) {
		if (mButtons != null) {
			for (ShortCutButton button : mButtons) {
				
				if (button.getName().equals(name)) {
					return button;
				}
			}
		}
		
		return null;
	}

	private int getCounter(String counterName) {
		return (mCountersManager != null) ? mCountersManager.getCounterValue(counterName) : 0;
	}

	
	/**
	 * Reads values from the manager passed in, not the stored one; buttons without a counter name
	 * are skipped.
	 */
	public void onCountersChanged(CountersManager cm) {
		
		if (mButtons != null) {
			for (ShortCutButton button : mButtons) {
				String counterName = button.getCounterName();
				
				if (counterName != null) {
					int counter = cm.getCounterValue(counterName);
					button.updateCounter(counter);
				}
			}
		}
	}

}
