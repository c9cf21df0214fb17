/*
 * SourceViewer that shows text with TextMate syntax coloring. Each constructor ends up in init,
 * which creates a TMPresentationReconciler and configures the viewer with a configuration that
 * returns it. The language constructor then sets an empty document, layout and font, and calls
 * setText. setText replaces the document content and installs the grammar for the given language
 * on the shared reconciler. A null language, a missing grammar or a lookup error all leave the
 * text uncolored.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.tm4e.core.grammar.IGrammar;
import org.eclipse.tm4e.registry.ITMScope;
import org.eclipse.tm4e.registry.TMEclipseRegistryPlugin;
import org.eclipse.tm4e.ui.text.TMPresentationReconciler;
import org.eclipse.tm4e.ui.themes.ITheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeViewer extends SourceViewer {

	private final static Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.common.widgets.TMViewer");
	/**
	 * Created in init before configure is called, because the configuration hands this same
	 * instance to the viewer.
	 */
	private TMPresentationReconciler reconciler;
	/**
	 * Language used by setText(String); it may be null, which means plain text.
	 */
	private CodeLanguage language;
	private StyledText styledText;
	
	public CodeViewer(Composite parent, boolean readOnly, boolean wrap) {
		this(parent, readOnly, wrap, null);
	}

	public CodeViewer(Composite parent, boolean readOnly, boolean wrap, CodeLanguage language) {		
		// Chains to the ruler constructor with no rulers and no annotation overview, so init has
		// already run before the fields below are set.
		this(parent, null, null, false, getStyleBits(readOnly, wrap));
		this.language = language;
		// A document must exist first, because setText returns early when getDocument is null.
		super.setDocument(new Document());
		
		styledText = (StyledText)getControl();
		styledText.setLayoutData(Utils.newGridDataFilling());
		styledText.setFont(Utils.getEditorTextFont());
		
		// Editing is turned off on the widget as well as through the READ_ONLY style bit.
		if(readOnly)
		 styledText.setEditable(false);

		// Installs the grammar for the starting language straight away, with empty content.
		setText(language, "");
	}

	/**
	 * For example, readOnly true and wrap false give BORDER, V_SCROLL, H_SCROLL and READ_ONLY.
	 */
	private static int getStyleBits(boolean readOnly, boolean wrap) { 
		int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
		if(readOnly)
			style = style | SWT.READ_ONLY;
		if(wrap)
			style = style | SWT.WRAP;
		
		return style;
	}

	private void addLineNumbers() 
	{
		  // Draws line numbers as text bullets: each line gets a right-aligned number in dark
		  // gray, inside a gutter wide enough for the largest number.
		  styledText.addLineStyleListener(e ->{
		      StyleRange style1 = new StyleRange();
		      style1.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		      int rowCount = styledText.getLineCount();
		      int maxDigits = Integer.toString(rowCount).length();
		      // With 120 lines, maxDigits is 3 and the width is (3+1) times the line height over
		      // 2, which is twice the line height.
		      int width = (maxDigits + 1) * styledText.getLineHeight() / 2;
		      style1.metrics = new GlyphMetrics(0, 0, width);
		      
		      e.bullet = new Bullet(ST.BULLET_TEXT, style1);
		      int lineNumber = styledText.getLineAtOffset(e.lineOffset)+1;
		      e.bullet.text = String.format("%" + maxDigits + "s",  lineNumber);
		  });
		  
		  styledText.addModifyListener(e->{
				  // A full redraw on every change refreshes the bullets when the line count or
				  // digit width changes.
				  styledText.redraw();
		  });
	}
	
	public void setText(String text) {
		setText(this.language, text);
	}
	
	public void setText(CodeLanguage language, String text) {
		if(getDocument() == null)
			return;
		// The content is replaced before the grammar changes; null text becomes an empty document.
		getDocument().set(Dtils.emptyIfNull(text));
		
		try {
			if(language != null) {
				// Looks the scope name up in the TextMate grammar registry, for example
				// "source.json" for json.
				IGrammar grammar = TMEclipseRegistryPlugin.getGrammarRegistryManager().getGrammarForScope(ITMScope.parse(language.getScopeName()));
				if(grammar == null) {
					logger.warn("Textmate Syntax not found for languate " + language);
					// Clearing the grammar stops the previous language's coloring from staying on
					// the new text.
					setGrammar(null);
				}
				else {
					setGrammar(grammar);
				}
			}
			else
				setGrammar(null);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// Any failure in the lookup falls back to plain text; the content set above is kept.
			setGrammar(null);
		}
	}
	
	/**
	 * Both ruler constructors call init, so every instance has a reconciler before setGrammar can
	 * be used.
	 */
	public CodeViewer(Composite parent, IVerticalRuler ruler, int styles) {
		super(parent, ruler, styles);
		init();
	}

	public CodeViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		init();
	}
	
	private void init() {
		reconciler = new TMPresentationReconciler();
		SourceViewerConfiguration configuration = new TMSourceViewerConfiguration();
		configure(configuration);
	}

	/**
	 * Configuration that hands the viewer the reconciler created in init, letting setGrammar
	 * change the coloring later without configuring the viewer again.
	 */
	private class TMSourceViewerConfiguration extends SourceViewerConfiguration {
		@Override
		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
			return reconciler;
		}
	}

	public void setGrammar(IGrammar grammar) {
		reconciler.setGrammar(grammar);
		// Also makes sure a document exists, so a grammar is never left without text to color.
		if(getDocument() == null)
			super.setDocument(new Document());
	}

	public void setTheme(ITheme theme) {
		StyledText styledText = getTextWidget();
		// Clears any colors set earlier so the theme's colors apply; the font is then reset to the
		// JFace text font, replacing the editor font set in the constructor.
		styledText.setForeground(null);
		styledText.setBackground(null);
		theme.initializeViewerColors(styledText);
		getTextWidget().setFont(JFaceResources.getTextFont());
	}

	
	public String getText() {
		IDocument doc = getDocument();
		// Returns null instead of throwing when no document is set.
		return doc!=null?doc.get():null;
	}

	public String getSelectedText(){
		return getTextWidget().getSelectionText();
	}

	public void setLayoutData(GridData data) {
		getControl().setLayoutData(data);
	}

	
	public void setFocus() {
		Utils.setFocus(getControl());
	}

	/**
	 * This method, addModifyListener and setEnabled use the styledText field, which is assigned
	 * only in the language constructor.
	 */
	public void setForegroundError() {
		styledText.setForeground(UIResources.getColorErrorFg());
	}

	public void addModifyListener(ModifyListener modifyListener) {
		styledText.addModifyListener(modifyListener);
	}

	public void setEnabled(boolean enabled) {
		styledText.setEnabled(enabled);
	}
	
}
