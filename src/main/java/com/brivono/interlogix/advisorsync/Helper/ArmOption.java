package com.brivono.interlogix.advisorsync.Helper;

import android.graphics.drawable.Drawable;

/**
 * One option of an ArmDisarmMenu: the id handed to the listener, the title shown and an optional
 * icon. A sticky option keeps the menu open after it is clicked; setEnabled sets the same flag.
 * A highlighted option is drawn marked.
 */
public class ArmOption {

	private int id;
	private String title;
	private Drawable icon;
	private boolean sticky;
	private boolean highlighted;

	public ArmOption(int id, String title) {
		this(id, title, null);
	}

	public ArmOption(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	/** The option stays clickable either way; an enabled option keeps the menu open like a sticky one. */
	public void setEnabled(boolean enabled) {
		this.sticky = enabled;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
