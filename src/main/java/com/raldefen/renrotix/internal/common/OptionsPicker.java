/*
 * Shows a toolbar with one labelled drop-down menu whose entries come from a list of options.
 * Choosing an entry passes that option to the selection consumer. The menu is built by a callback
 * that reads the options field at the moment it runs, so a list set through setOptions is used by
 * later builds.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class OptionsPicker<T> extends RfeFillingComposite {

	private Consumer<T> selectionConsumer;
	private List<T>     options;

	public OptionsPicker(Composite parent, String label, List<T> options, Consumer<T> selectionConsumer) {
		super(parent);

		this.options = options;
		this.selectionConsumer = selectionConsumer;
		
		RfeToolBar tb = new RfeToolBar(this);
		tb.addMenu(label, null, mgr -> populateOptions(mgr));
	}

	public OptionsPicker<T> setOptions(List<T> options) {
		this.options = options;
		return this;
	}

	private void populateOptions(RfeMenuManager mgr) {
		for(T option: options) {
			// A null entry becomes a menu separator rather than a choice.
			if (option == null) {
				mgr.separator();
			} else {
				mgr.add(getLabel(option), () -> selectionConsumer.accept(option));
			}
		}
	}

	private String getLabel(T option) {
		// Options that implement UILabelProvider supply their own label; any other option shows
		// its toString().
		return (option instanceof UILabelProvider) ? ((UILabelProvider)option).getUILabel() : option.toString();
	}
}
