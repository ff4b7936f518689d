package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvonor.mobile.appstore.R;

/**
 * Wraps two child buttons with ids dialog_btn_01 and dialog_btn_02. BTN_01 or BTN_02 selects one.
 */
public class DialogButtonView extends LinearLayout {
	
	private Button btn_01;
	private Button btn_02;

	public static final int BTN_01 = 1;
	public static final int BTN_02 = 2;
	

	public DialogButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When built from XML, the children have not been added yet at this point, so both lookups
		// return null until onFinishInflate repeats them.
		initialize();
	}
	
	public DialogButtonView(Context context){
		super(context);
		initialize();
	}

	/**
	 * initialize when button was finished inflate
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children exist now, so this second lookup binds the buttons. The setters below
		// assume it found both.
		initialize();
	}

	/**
	 * get objects of two buttons
	 */
	private void initialize(){
		btn_01 = (Button) findViewById(R.id.dialog_btn_01);
		btn_02 = (Button) findViewById(R.id.dialog_btn_02);
	}

	/**
	 * set layout background color
	 * @param color
	 */
	public void setBackgroundColor(int color){
		super.setBackgroundColor(color);
	}

	/**
	 * set button background color
	 * @param btnIndex - symbol of button position
	 * @param color
	 */
	public void setButtonBackgroundColor(int btnIndex, int color){
		// Indices other than BTN_01 and BTN_02 are silently ignored, here and in the setters
		// below.
		switch (btnIndex) {
		case BTN_01:
			btn_01.setBackgroundColor(color);
			break;
		case BTN_02:
			btn_02.setBackgroundColor(color);
			break;
		default:
			break;
		}
	}

	/**
	 * set button background Drawable
	 * @param btnIndex - symbol of button position
	 * @param drawable
	 */
	public void setButtonBackgroundDrawable(int btnIndex, Drawable drawable){
		switch (btnIndex) {
		case BTN_01:
			btn_01.setBackgroundDrawable(drawable);
			break;
		case BTN_02:
			btn_02.setBackgroundDrawable(drawable);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the listener to be called when this view is clicked.
	 * @param btnIndex
	 * @param onClickListener
	 */
	public void setButtonOnClickListener(int btnIndex, OnClickListener onClickListener){
		switch (btnIndex) {
		case BTN_01:
			dialogButtonOnClickListener(btn_01, onClickListener);
			break;
		case BTN_02:
			dialogButtonOnClickListener(btn_02, onClickListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the listener to be called when this view is clicked.
	 * @param button
	 * @param listener
	 */
	private void dialogButtonOnClickListener(Button button, OnClickListener listener){
		button.setOnClickListener(listener);
	}

	/**
	 * Sets the string value for the text displayed in the button.
	 * @param btnIndex
	 * @param buttonText
	 */
	public void setButtonText(int btnIndex, CharSequence buttonText){
		switch (btnIndex) {
		case BTN_01:
			btn_01.setText(buttonText);
			break;
		case BTN_02:
			btn_02.setText(buttonText);
			break;
		default:
			break;
		}
	}

	/**
	 * sets the layout parameters for the Layout container.
	 * @param layoutParams
	 */
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams){
		super.setLayoutParams(layoutParams);
	}

	/**
	 * set the button layout parameters for the given button.
	 * @param btnIndex
	 * @param layoutParams
	 */
	public void setButtonLayoutParams(int btnIndex, LinearLayout.LayoutParams layoutParams){
		switch (btnIndex) {
		case BTN_01:
			btn_01.setLayoutParams(layoutParams);
			break;
		case BTN_02:
			btn_02.setLayoutParams(layoutParams);
			break;
		default:
			break;
		}
	}

	/**
	 * get the button reference by giving the index of two buttons
	 * @param btnIndex 
	 * @return
	 */
	public Button getButton(int btnIndex){
		Button btn;

		switch (btnIndex) {
		case BTN_01:
			btn = btn_01;
			break;
		case BTN_02:
			btn = btn_02;
			break;
		default:
			// An unknown index returns null rather than throwing.
			btn = null;
			break;
		}
		return btn;
	}
}
