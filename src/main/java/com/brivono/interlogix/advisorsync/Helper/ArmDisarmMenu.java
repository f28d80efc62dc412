package com.brivono.interlogix.advisorsync.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pop-up menu of options (ArmOption) shown at a view: the arm/disarm choice of the home screens
 * and the mode choice of the thermostat screen. Orientation 0 lays the options side by side,
 * 1 one below the other. A click hands the option's position and id to the listener and closes
 * the menu unless the option is sticky. The views are built at each show, so options may be
 * changed from any thread in between.
 */
public class ArmDisarmMenu {

	/**
	 * Told of the option clicked. Callers implement either method; the menu calls onItemClick,
	 * which by default hands on to onItemSelected.
	 */
	public interface ArmDisarmItemListener {
		default void onItemClick(ArmDisarmMenu source, int pos, int actionId) {
			onItemSelected(source, pos, actionId);
		}

		default void onItemSelected(ArmDisarmMenu source, int pos, int actionId) {
		}
	}

	/** The listener RemoteHome sets: an ArmDisarmItemListener. */
	public interface OnItemClickListener extends ArmDisarmItemListener {
	}

	private static final int BACKGROUND = Color.rgb(0x33, 0x33, 0x33);
	private static final int HIGHLIGHT = Color.rgb(0x00, 0x66, 0xCC);

	private final Context context;
	private final int orientation;
	private final List<ArmOption> options = new ArrayList<ArmOption>();
	private ArmDisarmItemListener listener;
	private PopupWindow window;
	private View[] rows;

	public ArmDisarmMenu(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public synchronized void addOption(ArmOption option) {
		options.add(option);
	}

	public void addItem(ArmOption option) {
		addOption(option);
	}

	/** Replaces all options. */
	public synchronized void setOptions(ArmOption[] newOptions) {
		options.clear();
		options.addAll(Arrays.asList(newOptions));
	}

	public synchronized ArmOption getOption(int pos) {
		return options.get(pos);
	}

	public void setOnItemClickListener(ArmDisarmItemListener listener) {
		this.listener = listener;
	}

	public void setItemListener(ArmDisarmItemListener listener) {
		this.listener = listener;
	}

	/** Marks the option at pos as highlighted and clears the mark on the others. */
	public synchronized void select(int pos) {
		for (int i = 0; i < options.size(); i++) {
			options.get(i).setHighlighted(i == pos);
		}
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				rows[i].setBackgroundColor(i == pos ? HIGHLIGHT : BACKGROUND);
			}
		}
	}

	public void selectItem(int pos) {
		select(pos);
	}

	/** Shows the menu below the anchor, or above it when there is no room below. */
	public void show(View anchor) {
		dismiss();
		final ArmOption[] shown;
		synchronized (this) {
			shown = options.toArray(new ArmOption[0]);
		}
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		content.setBackgroundColor(BACKGROUND);
		View[] newRows = new View[shown.length];
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);
		for (int i = 0; i < shown.length; i++) {
			final int pos = i;
			final ArmOption option = shown[i];
			TextView row = new TextView(context);
			row.setText(option.getTitle());
			row.setTextColor(Color.WHITE);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablesWithIntrinsicBounds(option.getIcon(), null, null, null);
			row.setCompoundDrawablePadding(padding / 2);
			row.setBackgroundColor(option.isHighlighted() ? HIGHLIGHT : BACKGROUND);
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!option.isSticky()) {
						dismiss();
					}
					if (listener != null) {
						listener.onItemClick(ArmDisarmMenu.this, pos, option.getId());
					}
				}
			});
			content.addView(row, new LinearLayout.LayoutParams(orientation == 1
					? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			newRows[i] = row;
		}
		rows = newRows;
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}
}
