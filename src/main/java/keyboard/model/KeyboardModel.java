/*
 * Defines the keyboard state a caller reads and changes: the enabled, flyin, predicting and
 * shifted flags, column counts per row and row bounds, prediction paging, and the button lists,
 * whose buttons can be found by id, given a state, added or removed.
 */
package keyboard.model;

import com.bosch.myspin.keyboardlib.uielements.c_2;
import java.util.ArrayList;

public interface KeyboardModel {
	
	void reset();

	boolean isEnabled();

	boolean isFlyinVisible();

	boolean isPredicting();
	
	boolean isShifted();

	int[] getColumnsPerRow();

	int[] getPredictionColumnsPerRow();

	int getRowStart(int row);

	int getRowEnd(int row);

	int getPredictionsPage();

	int getPredictionsSize();

	ArrayList getButtons();

	ArrayList getMainButtons();

	ArrayList getFlyinButtons();

	ArrayList getPredictionButtons();

	String getFlyinChars();

	c_2 findButton(String id);

	void setButtonState(c_2 button, boolean state);

	void addButton(c_2 key);

	void removeButton(c_2 button);
}
