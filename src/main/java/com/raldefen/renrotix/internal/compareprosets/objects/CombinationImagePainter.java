/*
 * Draws several images side by side in one NatTable cell, choosing them by the labels the cell
 * carries. Callers register label and image pairs with add. Each size query and each paint
 * rebuilds the image list from the cell's current labels. getWidth serves both the preferred width
 * and the horizontal alignment. The parent's background is painted first only when enabled.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.BackgroundPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints a row of images into one cell: every registered label found in the cell's config labels
 * contributes its image, in the order the labels were added, separated by spacing pixels. The row
 * is aligned by the cell style. With paintBg the cell background is painted first.
 */
public class CombinationImagePainter extends BackgroundPainter {

	private final int spacing;
	private final boolean paintBg;
	/**
	 * Add order is the left-to-right drawing order.
	 */
	private final List<LabelImagePair> pairs = new ArrayList<>();

	public CombinationImagePainter(int spacing, boolean paintBg) {
		this.spacing = spacing;
		this.paintBg = paintBg;
	}

	public void add(String label, Image image) {
		pairs.add(new LabelImagePair(label, image));
	}

	private List<Image> getImages(ILayerCell cell) {
		LabelStack labels = cell.getConfigLabels();
		// Pairs with a null image are dropped, so they add neither width nor spacing.
		return pairs.stream().filter(p -> p.image != null && labels.hasLabel(p.label)).map(p -> p.image)
				.collect(Collectors.toList());
	}

	private int getWidth(List<Image> images) {
		int width = images.stream().mapToInt(img -> img.getBounds().width).sum();
		// Spacing falls only between images: widths 16 and 20 with spacing 2 give 16 + 20 + 2 =
		// 38.
		return images.isEmpty() ? 0 : width + spacing * (images.size() - 1);
	}

	@Override
	public int getPreferredWidth(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		return getWidth(getImages(cell));
	}

	@Override
	public int getPreferredHeight(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		// The tallest image sets the height; with no matching image it is 0.
		return getImages(cell).stream().mapToInt(img -> img.getBounds().height).max().orElse(0);
	}

	@Override
	public void paintCell(ILayerCell cell, GC gc, Rectangle bounds, IConfigRegistry configRegistry) {
		if (paintBg) {
			super.paintCell(cell, gc, bounds, configRegistry);
		}
		List<Image> images = getImages(cell);
		IStyle style = CellStyleUtil.getCellStyle(cell, configRegistry);
		// The whole row is aligned as one block, using its total width.
		int x = bounds.x + CellStyleUtil.getHorizontalAlignmentPadding(style, bounds, getWidth(images));
		for (Image image : images) {
			Rectangle imageBounds = image.getBounds();
			// Each image is aligned on its own height, so images of different heights are placed
			// separately.
			gc.drawImage(image, x, bounds.y + CellStyleUtil.getVerticalAlignmentPadding(style, bounds, imageBounds.height));
			x += imageBounds.width + spacing;
		}
	}
}
