/*
 * Contract for each screen: its root view and whether it handles back itself.
 */
package com.pelrafen.videox;

import android.view.View;

public abstract class RM_Screen {

	public abstract View getContent();
	public abstract boolean backToClose();
}
