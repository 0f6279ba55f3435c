package gui.utility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout whose preferred size wraps the rows to the width available, so a panel laid out
 * by it grows downwards instead of sideways. Inside a scroll pane the rows are wrapped to the
 * width of the viewport, so only a vertical scroll bar is needed (unless a single component is
 * wider than the viewport).
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout() {
		super();
	}

	/**
	 * @param align FlowLayout.LEFT, CENTER, RIGHT, LEADING or TRAILING
	 */
	public WrapLayout(int align) {
		super(align);
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/**
	 * Places the visible components in rows exactly as FlowLayout.layoutContainer does, with
	 * their preferred or minimum sizes, and returns the size of the whole block.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int maxWidth = getAvailableWidth(target) - (insets.left + insets.right + hgap * 2);

			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component component = target.getComponent(i);
				if (!component.isVisible())
					continue;
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// A component that does not fit starts a new row, except as the first of a row.
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
					addRow(size, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += hgap;
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(size, rowWidth, rowHeight);

			size.width += insets.left + insets.right + hgap * 2;
			size.height += insets.top + insets.bottom + vgap * 2;
			return size;
		}
	}

	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		if (size.height > 0)
			size.height += getVgap();
		size.height += rowHeight;
	}

	/**
	 * The viewport's width when the target is the view of a scroll pane, else the target's own
	 * width; before either has been given a size, nothing wraps.
	 */
	private int getAvailableWidth(Container target) {
		int width = target.getWidth();
		if (target.getParent() instanceof JViewport)
			width = target.getParent().getWidth();
		if (width <= 0)
			width = Integer.MAX_VALUE;
		return width;
	}
}
